/*
 * Edits a text item's content, alignment and color through a NativeTextEdit. Alignment codes 0, 1
 * and 2 go with the dialog_alignleft, dialog_aligncenter and dialog_alignright buttons. checkAlign
 * turns a code into a radio check, and the group's change listener turns a check back into a code
 * for changeTextAlign. New text comes from EnterTextDialog. Color comes from
 * ColorSelectDialogFragment, and its state is kept in normalStyle, so the picker reopens on the
 * last choice.
 */
package app.editor.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import app.ui.EnterTextDialog;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editorobjects.NativeTextEdit;

public class TextSettingsFragment extends Fragment {
    private Button changeTextButton;
    private View colorButton;
    /**
     * Null until onCreateView runs, so checkAlign can only be called after it.
     */
    public RadioGroup alignGroup;
    private NativeTextEdit textEdit;
    /** For the system's re-creation of the page; it comes back with no editor (see onCreateView). */
    public TextSettingsFragment(){
    }
    public TextSettingsFragment(NativeTextEdit textEdit){
        this.textEdit = textEdit;
    }
    public void checkAlign(int align){
        Log.d("TextSettingsTab", "setAlign: ");

        switch (align){
            case 0:
                alignGroup.check(R.id.dialog_alignleft);
                break;
            case 1:
                alignGroup.check(R.id.dialog_aligncenter);
                break;
            case 2:
                alignGroup.check(R.id.dialog_alignright);
                break;
            // Any unknown code checks the first button, the same as code 0.
            default:
                alignGroup.check(R.id.dialog_alignleft);
        }
    }

    public void showColorPicker(){
        ColorSelectDialogFragment dial = new ColorSelectDialogFragment(new ColorSelectDialogFragment.ColorSelectListener() {
            @Override
            public void onColorSelected(ColorSelectDialogFragment.ColorState state) {
                Log.d("TextSettingsTab", "onColorSelected: COLOR:" +state.color );
                colorButton.setBackgroundColor(state.color);
                textEdit.changeColor(state.color);
                // The dialog returns a state that replaces normalStyle, and the next
                // showColorPicker passes that state to the dialog.
                textEdit.getUiSettings().normalStyle = state;
            }
        },textEdit.getUiSettings().normalStyle);
        dial.show(getChildFragmentManager(),"HEHE");
    }
    public void showTextDialog(){
        EnterTextDialog dialog = new EnterTextDialog(requireContext(), android.R.style.Theme_Material_Dialog_Alert);

        dialog.setTextAndAlign(textEdit.getText(),textEdit.getMediaObject().align);
        dialog.show();
        dialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.dialog_ok) {
                    String text = dialog.textField.getText().toString();
                    // Empty text is ignored, but the dialog is still dismissed below.
                    if (!text.isEmpty()){
                        int align = dialog.getAlignment();
                        // If the code differs from the current check, the radio change fires the
                        // group's listener. That calls changeTextAlign before changeText applies
                        // the text and alignment together.
                        checkAlign(align);
                        textEdit.changeText(text,align);
                    }
                }
                // The dialog closes for any button, not only OK.
                dialog.dismiss();
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v =  inflater.inflate(R.layout.fragment_textsettings,container,false);

        // Without a NativeTextEdit (no-argument constructor), the bare layout is returned unwired.
        if (textEdit == null) return v;
        changeTextButton = v.findViewById(R.id.textsettings_changetextbut);
        changeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialog();
            }
        });
        alignGroup = v.findViewById(R.id.dialog_align_radiobuts);
        colorButton = v.findViewById(R.id.text_color_but);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        colorButton.setBackgroundColor(textEdit.getUiSettings().normalStyle.color);
        alignGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d("TextSettingsTab", "onCheckedChanged: "+ checkedId);

                // An id that matches no case, including the -1 a cleared group reports, gives code
                // 0.
                int align = 0;
                switch (checkedId) {
                    case R.id.dialog_aligncenter:
                        align = 1;
                        break;
                    case R.id.dialog_alignright:
                        align = 2;
                        break;
                }
                textEdit.changeTextAlign(align);
            }
        });

        // This runs after the listener is attached, so if the check changes, changeTextAlign is
        // called with the object's own alignment.
        checkAlign(textEdit.getMediaObject().align);
        return v;
    }

}
