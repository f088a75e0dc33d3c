/*
 * Embeds the same gradient-and-grid color picker inline, without the alpha row or preview, and
 * reports to a ColorSelectCallback. Gradient drags are forwarded as start, change and end events.
 * Tapping a grid cell records the cell, the gradient position and the color in a ColorSelection
 * and reports the color as chosen. setup must be called before the view is created; without it,
 * onCreateView returns the bare layout. The getters expose the selection so the caller can keep it
 * and later pass it back through setup.
 */
package app.editor.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.media.MediaUtils;

import androidx.core.graphics.ColorUtils;

import com.dalrelio.videoeditor.R;
import com.lorvalor.tools.ColorGradientView;

public class ColorSelectFragment extends Fragment {

    public interface ColorSelectCallback{
        void onDragStart(int color);
        void onDragChange(int color);
        void onDragEnd(int color);
        void onColorChosen(int color);
    }

    /**
     * Holds the values a caller keeps to restore the picker: the chosen color, the grid cell as
     * {row, column}, and the gradient position as a fraction of picker width.
     */
    public static class ColorSelection{
        public int color = 0xFFFFFFFF;
        public int[] gridPosition = {0,0};
        public float position = 0;
    }

    private ColorSelectCallback callback;

    private View selectedView;

    private View gradientRect;
    private View gradientRectContainer;
    private View[][] gridViews = new View[5][10];
    private ColorGradientView colorPicker;
    private LinearLayout colorTable;

    private ColorSelection selection;

    public void setup(int color, int[] gridPos, float position, ColorSelectCallback callback){
        this.callback = callback;
        selection = new ColorSelection();
        selection.color = color;
        // The array is kept, not copied, so grid clicks write the new row and column straight into
        // the caller's array.
        selection.gridPosition = gridPos;
        selection.position = position;
    }

    public int getSelectedColor(){
        return selection.color;
    }

    public float getPosition(){
        return selection.position;
    }

    /**
     * Returns the same array that setup received and that clicks update.
     */
    public int[] getGridPosition(){
        return selection.gridPosition;
    }

    private void updateGridColors(int color){

        Log.d("ColorSelectFragment", "setTableColors: Color:"+color);

        // Populating table view
        for (int i = 0; i < 5; i++) {

            for (int j = 0; j < 10; j++) {
                View v = gridViews[i][j];
                // Uses the same shading as the dialog: column 0 runs from white down to pure black
                // by row 4, and column 9 is the full color darkened by up to 80%.
                int cellColor = ColorUtils.blendARGB(0xffffffff, color, j/9f);
                if(j==0){
                    cellColor = ColorUtils.blendARGB(cellColor,0xff000000,i/4f);
                } else {
                    cellColor = ColorUtils.blendARGB(cellColor,0xff000000,i/5f);
                }

                v.findViewById(R.id.colorgridview).setBackgroundColor(cellColor);

                v.setTag(R.string.colorInt,cellColor);
            }
        }
    }

    private void updateGradientIndicator(float x, int color){
        gradientRect.setBackgroundColor(color);
        gradientRectContainer.setX(x);
    }

    private View.OnClickListener gridClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Highlight the selected view
            if(selectedView!=null) {
                selectedView.setBackgroundColor(0x00000000);
            }
            selectedView = v;
            int x = (int) v.getTag(R.string.colorViewX);
            int y = (int) v.getTag(R.string.colorViewY);
            int c = (int)v.getTag(R.string.colorInt);
            v.setBackgroundColor(0xFFFFFFFF);

            selection.gridPosition[0] = x;
            selection.gridPosition[1] = y;
            // Only a click updates the stored gradient position and color, so a drag with no later
            // click leaves both unchanged.
            selection.position = colorPicker.getPos();
            selection.color = c;

            // The callback is set by setup, and the grid only exists when setup ran first.
            callback.onColorChosen(c);
        }
    };

    private void buildGrid(){
        int gridSize = (int)MediaUtils.dpToPx(30f,requireContext()); // side of each grid square, in px
        for (int i = 0; i < 5; i++) {
            LinearLayout row = new LinearLayout(requireContext());
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            row.setOrientation(LinearLayout.HORIZONTAL);
            colorTable.addView(row,containerParams);

            for (int j = 0; j < 10; j++) {
                LinearLayout.LayoutParams params;
                if(j==0){
                    // The first column is twice as wide as the others.
                    params = new LinearLayout.LayoutParams(gridSize*2,gridSize);
                } else {
                    params = new LinearLayout.LayoutParams(gridSize,gridSize);
                }
                params.gravity=Gravity.CENTER_HORIZONTAL;

                View v = getLayoutInflater().inflate(R.layout.layout_colorgridview,null);
                v.setTag(R.string.colorViewX,i);
                v.setTag(R.string.colorViewY,j);

                v.setOnClickListener(gridClickListener);

                gridViews[i][j] = v;
                row.addView(v, params);
            }
            // Creating table view
        }
    }

    private void setupPicker(){

        colorPicker.setListener(new ColorGradientView.ColorGradientListener() {
            @Override
            public void onTouchDown(float x, int color) {
                callback.onDragStart(color);
            }

            // Drag events pass only the color to the callback; x is used just to move the
            // indicator.
            @Override
            public void onTouchMove(float x, int color) {
                callback.onDragChange(color);
                updateGradientIndicator(x,color);

                updateGridColors(color);
            }

            @Override
            public void onTouchUp(float x, int color) {
                callback.onDragEnd(color);
            }
        });

        buildGrid();
        // gridPosition {row, column} must lie within the 5×10 grid.
        selectedView = gridViews[selection.gridPosition[0]][selection.gridPosition[1]];
        selectedView.setBackgroundColor(0xffffffff);
        // The grid is shaded from the stored gradient position, so the saved cell shows the shades
        // the user chose from.
        final int color = colorPicker.colorAt(selection.position);
        updateGridColors(color);
        // The indicator's placement scales by the picker width, so it waits on runOnPreDraw.
        MediaUtils.runOnPreDraw(colorPicker, new Runnable() {
            @Override
            public void run() {
                updateGradientIndicator(selection.position * colorPicker.getWidth(),color);
            }
        });

    }

    private void bindViews(View v){
        colorPicker = v.findViewById(R.id.colorfrag_picker);
        colorTable = v.findViewById(R.id.colorfrag_table);
        gradientRect =  v.findViewById(R.id.colorfrag_gradientrect);
        gradientRectContainer =  v.findViewById(R.id.colorfrag_gradientrect_cont);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colorselect, container, false);

        // selection is null when setup was never called, for example after system re-creation, so
        // nothing is bound.
        if(selection==null){
            return view;
        }

        // The shared layout's alpha row and preview swatch are hidden, because this fragment
        // reports colors through its callback instead.
        LinearLayout alphaCont = view.findViewById(R.id.alpha_cont);
        alphaCont.setVisibility(View.GONE);

        LinearLayout previewCont = view.findViewById(R.id.preview_color_cont);
        previewCont.setVisibility(View.GONE);
        bindViews(view);

        setupPicker();

        return view;
    }
}
