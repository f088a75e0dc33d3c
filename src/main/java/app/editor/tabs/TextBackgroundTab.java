/*
 * Edits a text object's background: its color or none, its thickness and the separate flag. Each
 * change goes to a TextBackgroundListener. onCreateView seeds the controls from the
 * NativeTextObject and from uiSettings.activeStyle, where color 0 is shown as no background, with
 * the cancel icon and the clear button hidden. Picking a color in ColorSelectDialogFragment, or
 * clearing it, updates the buttons, the listener and activeStyle together, so the picker reopens
 * on the last choice. The lifecycle overrides only log and pass through to Fragment.
 */
package app.editor.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.media.objects.NativeTextObject;

public class TextBackgroundTab extends Fragment {

    private ImageView colorButton;
    private ImageView noBackgroundButton;
    private CheckBox separateCheckBox;
    private SeekBar thicknessSeekBar;

    public interface TextBackgroundListener{
        void onThicknessChanged(float thickness);
        void onColorChanged(int color);
        void onSeparateChanged(boolean separated);

    }
    TextBackgroundListener listener ;
    private NativeTextObject textObject;

    private ColorSelectDialogFragment.ColorSelectListener colorListener = new ColorSelectDialogFragment.ColorSelectListener() {
        @Override
        public void onColorSelected(ColorSelectDialogFragment.ColorState state) {
            // The whole returned state, alpha included, becomes activeStyle, and showColorPicker
            // passes it back to the next dialog as its starting state.
            Log.d("TextBacgroundSegment", "onColorSelected: COLOR:" + state.color + " alphaPos:"+state.alpha);
            colorButton.setBackgroundColor(state.color);
            noBackgroundButton.setVisibility(View.VISIBLE);
            listener.onColorChanged(state.color);
            uiSettings.activeStyle = state;

        }
    };

    public void showColorPicker(){
        // The dialog is shown through the child fragment manager, so it belongs to this fragment.
        ColorSelectDialogFragment dial = new ColorSelectDialogFragment(colorListener, uiSettings.activeStyle);
        dial.show(getChildFragmentManager(),"HEHE");
    }

    private NativeTextEdit.UiSettings uiSettings;
    /** For the system's re-creation of the page; it comes back with no text object (see onCreateView). */
    public TextBackgroundTab(){
    }
    /**
     * Past onCreateView's check of uiSettings, the listener and uiSettings are used without null
     * checks, so both must be given.
     */
    public TextBackgroundTab(NativeTextObject textObject, TextBackgroundListener listener, NativeTextEdit.UiSettings uiSettings){
        Log.d("TextBacgroundSegment", "TextBacgroundSegment: Constructor");
        this.textObject = textObject;
        this.listener = listener;
        this.uiSettings = uiSettings;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TextBacgroundSegment", "onDestroy: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("TextBacgroundSegment", "onDestroyView: ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("TextBacgroundSegment", "onDetach: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("TextBacgroundSegment", "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TextBacgroundSegment", "onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("TextBacgroundSegment", "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("TextBacgroundSegment", "onStop: ");
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

    }

    @Override
    public void onAttach(Context context) {
        Log.d("TextBacgroundSegment", "onAttach: ");
        super.onAttach(context);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("TextBacgroundSegment", "onViewCreated: ");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TextBacgroundSegment", "onCreateView: ");

        View v =  inflater.inflate(R.layout.seg_text_bacground,container,false);
        // Without the text's settings, the bare layout is returned with nothing wired.
        if (uiSettings == null) return v;
        colorButton = v.findViewById(R.id.bg_color_but);
        noBackgroundButton = v.findViewById(R.id.no_bg_button);
        separateCheckBox = v.findViewById(R.id.separate_checkbox);
        // Color 0 is treated as no background.
        int color = uiSettings.activeStyle.color;
        if (color == 0){
            Drawable d = getResources().getDrawable(R.drawable.ic_cancel);
            colorButton.setBackground(d);
            noBackgroundButton.setVisibility(View.GONE);
        }else{
            colorButton.setBackgroundColor(color);
            noBackgroundButton.setVisibility(View.VISIBLE);
        }
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        noBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing 0 into activeStyle makes a re-created view show the no-background state
                // as well.
                uiSettings.activeStyle.color = 0;
                Drawable d = getResources().getDrawable(R.drawable.ic_cancel);
                colorButton.setBackground(d);
                noBackgroundButton.setVisibility(View.GONE);
                listener.onColorChanged(0);
            }
        });

        thicknessSeekBar = v.findViewById(R.id.seek_bar);
        // textObject is read with no null check, so it must be given along with uiSettings. The
        // float thickness is truncated, so 3.7 shows as 3.
        thicknessSeekBar.setProgress((int)textObject.backgroundThickness);
        // The listener is attached after setProgress, so the starting value is not reported. After
        // that, every progress change is reported, whether the user made it or not.
        thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onThicknessChanged(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set before the listener is attached, so seeding the box does not call onSeparateChanged.
        separateCheckBox.setChecked(textObject.separate);
        separateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onSeparateChanged(isChecked);
            }
        });
        return v;
    }

}
