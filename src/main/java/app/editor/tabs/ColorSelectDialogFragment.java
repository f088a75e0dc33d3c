/*
 * Runs a modal color picker in which a hue gradient, a 5×10 grid of shades derived from the
 * gradient color and an optional alpha slider all feed a private copy of a ColorState. OK hands
 * that copy to the listener, while Cancel drops it. onCreateDialog inflates the layout, binds the
 * views and calls setupViews, which wires the gradient and alpha listeners, builds the grid,
 * restores the saved cell, gradient and alpha positions, and defers thumb placement until widths
 * are known. selectedColorInt holds the chosen cell's shade, and updatePreview merges it with the
 * slider's alpha into state.color.
 */
package app.editor.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.media.MediaUtils;

import androidx.core.graphics.ColorUtils;

import com.dalrelio.videoeditor.R;
import com.lorvalor.tools.AlphaGradientView;
import com.lorvalor.tools.ColorGradientView;

public class ColorSelectDialogFragment extends DialogFragment {

    public interface ColorSelectListener {
        void onColorSelected(ColorState colorState);
    }

    /**
     * Everything needed to reopen the dialog where it was left: the final color, the selected cell
     * (gridX is the row 0–4, gridY the column 0–9), the gradient position as a fraction of picker
     * width, and the alpha as a fraction 0–1.
     */
    public static class ColorState implements Cloneable {
        public int color = 0xFFFFFFFF;
        public int gridX = 0;
        public int gridY = 0;
        public float position = 0;
        public boolean alphaEnabled = true;
        public float alpha = 1f;

        /**
         * A shallow copy is enough because every field is a primitive; the catch is not reached in
         * practice, since the class implements Cloneable.
         */
        @Override
        protected Object clone() {
            try{
                return super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private ColorSelectListener listener;
    /**
     * This is the constructor's copy, so dragging never changes the caller's object; the caller
     * only sees this copy when OK passes it on.
     */
    private ColorState state;

    private View selectedView;
    /**
     * Holds the colorInt tag of the selected cell. updateGridColors rewrites those tags, so this
     * value is re-read after every gradient move.
     */
    private int selectedColorInt = 0xFFFFFFFF;

    private View previewColor;
    private View gradientRect;
    private View gradientRectContainer;
    private View alphaThumb;
    private View alphaThumbContainer;
    private LinearLayout alphaContainer;
    /**
     * Indexed as [row][column], matching the X and Y tags set in buildGrid.
     */
    private View[][] gridViews = new View[5][10];
    private ColorGradientView colorPicker;
    private AlphaGradientView alphaPicker;
    private LinearLayout colorTable;

    /** For the system's re-creation of the dialog: it starts from a default state and reports to no one. */
    public ColorSelectDialogFragment() {
        this(null, new ColorState());
    }

    public ColorSelectDialogFragment(ColorSelectListener listener, ColorState colorState) {
        this.listener = listener;
        this.state = (ColorState) colorState.clone();
    }

    private void updatePreview(){

        if(state.alphaEnabled) {
            // The top byte comes from the alpha picker and the lower three bytes from the cell.
            // For example, slider alpha 0x80 and cell 0xFF336699 give 0x80336699.
            state.color = (alphaPicker.getSelectedColor()&0xFF000000) | (selectedColorInt&0x00FFFFFF);
        } else {
            state.color = selectedColorInt;
        }

        previewColor.setBackgroundColor(state.color);
    }

    private void buildGrid(){
        int gridSize = (int)MediaUtils.dpToPx(30f,requireContext()); // side of each grid square, in px
        for (int i = 0; i < 5; i++) {
            LinearLayout row = new LinearLayout(requireContext());
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            row.setOrientation(LinearLayout.HORIZONTAL);
            colorTable.addView(row,containerParams);

            for (int j = 0; j < 10; j++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridSize,gridSize);
                params.gravity=Gravity.CENTER_HORIZONTAL;

                View v = requireActivity().getLayoutInflater().inflate(R.layout.layout_colorgridview,null);
                // The row and column tags let the shared click listener know which cell was hit
                // without searching gridViews.
                v.setTag(R.string.colorViewX,i);
                v.setTag(R.string.colorViewY,j);

                v.setOnClickListener(gridClickListener);

                gridViews[i][j] = v;
                row.addView(v, params);
            }
            // Creating table view
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),android.R.style.Theme_Material_Dialog_Alert);

        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_colorselect, null);

        builder.setView(view)
                .setTitle("Select Color")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The gradient position is taken from the picker itself when OK is
                        // pressed, overwriting the fraction recorded during drags.
                        state.position = colorPicker.getPos();
                        // The listener is null after system re-creation, so the result is then
                        // discarded.
                        if (listener != null) listener.onColorSelected(state);
                    }
                });

        colorPicker = view.findViewById(R.id.colorfrag_picker);
        alphaPicker = view.findViewById(R.id.alpha_picker);
        alphaThumb = view.findViewById(R.id.alpha_thumb);
        alphaThumbContainer = view.findViewById(R.id.alpha_thumb_cont);
        previewColor = view.findViewById(R.id.preview_color);
        alphaContainer = view.findViewById(R.id.alpha_cont);
        colorTable = view.findViewById(R.id.colorfrag_table);
        gradientRect = view.findViewById(R.id.colorfrag_gradientrect);
        gradientRectContainer = view.findViewById(R.id.colorfrag_gradientrect_cont);

        // setupViews dereferences every view found above, so the lookups must come first.
        setupViews();

        return builder.create();
    }

    void setupViews(){

        colorPicker.setListener(new ColorGradientView.ColorGradientListener() {
            @Override
            public void onTouchDown(float x, int color) {

            }

            @Override
            public void onTouchMove(float x, int color) {
                // The position is stored as a fraction so it can be restored on a picker of any
                // width; for example, x=150 on a 300 px picker stores 0.5.
                state.position = x / colorPicker.getWidth();
                updateGradientIndicator(x,color);

                // Reshades all 50 cells from the new hue and rewrites their colorInt tags.
                updateGridColors(color);
                // The selected cell has a new shade, so the picked color follows it.
                selectedColorInt = (int) selectedView.getTag(R.string.colorInt);
                updatePreview();
            }

            @Override
            public void onTouchUp(float x, int color) {

            }
        });

        // When alpha is off, its row is hidden and no listener is set, so state.alpha keeps its
        // incoming value and updatePreview uses the cell color as it is.
        if(state.alphaEnabled) {

            alphaPicker.setValue(state.alpha);
            alphaPicker.setListener(new AlphaGradientView.GradientListener() {
                @Override
                public void onTouchDown(float x, int color) {

                }

                @Override
                public void onTouchMove(float x, int color) {
                    alphaThumb.setBackgroundColor(color);
                    state.alpha = x;
                    // Here x is a fraction from 0 to 1, so it is scaled by the slider width to
                    // place the thumb.
                    alphaThumbContainer.setX(x * alphaPicker.getWidth());
                    updatePreview();
                }

                @Override
                public void onTouchUp(float x, int color) {

                }
            });
        } else {
            alphaContainer.setVisibility(View.GONE);
        }

        previewColor.setBackgroundColor(state.color);

        buildGrid();
        // gridX and gridY from the incoming state choose the cell to highlight, and they must lie
        // within 0–4 and 0–9.
        selectedView = gridViews[state.gridX][state.gridY];
        selectedView.setBackgroundColor(0xffffffff);
        // The grid is shaded from the stored position before layout, so it already matches the
        // saved hue when first shown.
        final int color = colorPicker.colorAt(state.position);
        updateGridColors(color);

        // This is read after updateGridColors so the tag holds the shade just computed.
        // state.color itself is not recomputed until the user touches a control.
        selectedColorInt = (int) gridViews[state.gridX][state.gridY].getTag(R.string.colorInt);
        // The indicator's position depends on getWidth(), so its placement is deferred through
        // runOnPreDraw; for example, position 0.25 on a 400 px picker puts it at 100 px.
        MediaUtils.runOnPreDraw(colorPicker, new Runnable() {
            @Override
            public void run() {
                updateGradientIndicator(state.position * colorPicker.getWidth(),color);
            }
        });

        // The alpha thumb is placed the same way even when the alpha row is hidden.
        MediaUtils.runOnPreDraw(alphaThumbContainer, new Runnable() {
            @Override
            public void run() {
                alphaThumbContainer.setX(state.alpha * alphaPicker.getWidth());
            }
        });

    }

    private void updateGridColors(int color){
        // Populating table view
        for (int i = 0; i < 5; i++) {

            for (int j = 0; j < 10; j++) {
                View v = gridViews[i][j];
                // Column j fades from white (j=0) to the full color (j=9), and row i then darkens
                // the result toward black. Column 0 darkens by i/4, so row 4 is pure black there;
                // other columns darken by i/5, so row 4 keeps a fifth of the color. For example,
                // j=9 and i=2 blends the color 40% toward black.
                int cellColor = ColorUtils.blendARGB(0xffffffff, color, j/9f);
                if(j==0){
                    cellColor = ColorUtils.blendARGB(cellColor,0xff000000,i/4f);
                } else {
                    cellColor = ColorUtils.blendARGB(cellColor,0xff000000,i/5f);
                }

                v.findViewById(R.id.colorgridview).setBackgroundColor(cellColor);

                // Click handling and setupViews both read this tag as the cell's color.
                v.setTag(R.string.colorInt,cellColor);
            }
        }
    }

    private void updateGradientIndicator(float x, int color){
        gradientRect.setBackgroundColor(color);
        gradientRectContainer.setX(x);
    }

    View.OnClickListener gridClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Highlight the selected view
            if(selectedView!=null) {
                // Only the outer frame of the previous cell is cleared; its inner colorgridview
                // keeps its shade, and the white frame serves as the highlight.
                selectedView.setBackgroundColor(0x00000000);
            }
            selectedView = v;
            int x = (int) v.getTag(R.string.colorViewX);
            int y = (int) v.getTag(R.string.colorViewY);
            int c = (int)v.getTag(R.string.colorInt);
            v.setBackgroundColor(0xFFFFFFFF);

            // The row and column are stored so that reopening the dialog highlights this cell
            // again.
            state.gridX = x;
            state.gridY = y;
            selectedColorInt = c;

            updatePreview();
        }
    };

}
