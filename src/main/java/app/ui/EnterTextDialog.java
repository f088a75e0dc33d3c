/*
 * Title-less dialog with a text field, three alignment radio buttons and OK and Cancel buttons,
 * built from its layout in the constructor. Alignment is coded 0 for start, 1 for center and 2 for
 * end; setAlignment checks the matching button and aligns the field, and the group's listener
 * keeps the field in step with any later selection. getAlignment reads the code back from the
 * checked button. Both buttons share one click listener, which must tell them apart by the clicked
 * view.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dalrelio.videoeditor.R;

public class EnterTextDialog extends Dialog {
    public Button cancelButton;
    public Button okButton;
    public EditText textField;
    public RadioGroup alignGroup;

    public EnterTextDialog(Context ctx, int style) {
        super(ctx, style);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_entertext);
        cancelButton = findViewById(R.id.dialog_cancel);
        okButton = findViewById(R.id.dialog_ok);
        textField = findViewById(R.id.dialog_edittext);
        alignGroup = findViewById(R.id.dialog_align_radiobuts);
        // When the field gains focus the window's input mode is set so the soft keyboard is shown.
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EnterTextDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Runs before the group listener is attached, so this first selection only takes effect
        // through setAlignment's own setTextAlignment call.
        setAlignment(0);
        alignGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.d("EnterTextDialog", "onCheckedChanged: " + checkedId);
                // Left maps to TEXT_START and right to VIEW_END, the same pairs setAlignment and
                // getAlignment use, so all three places agree.
                switch (checkedId) {
                    case R.id.dialog_aligncenter:
                        textField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        break;
                    case R.id.dialog_alignleft:
                        textField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        break;
                    case R.id.dialog_alignright:
                        textField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                        break;
                }
            }
        });
    }

    public void setTextAndAlign(String text, int align) {
        textField.setText(text);
        setAlignment(align);
    }

    public void setAlignment(int align) {
        // Every code other than 1 or 2, including negatives, selects the left button and start
        // alignment.
        switch (align) {
            case 1:
                alignGroup.check(R.id.dialog_aligncenter);
                textField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                break;
            case 2:
                alignGroup.check(R.id.dialog_alignright);
                textField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                break;
            default:
                alignGroup.check(R.id.dialog_alignleft);
                textField.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
    }

    public int getAlignment() {
        int align = 0;
        // Besides returning the code, this re-applies the matching alignment to the field; with no
        // button checked the result is 0 and the field is left as it is.
        switch (alignGroup.getCheckedRadioButtonId()) {
            case R.id.dialog_aligncenter:
                align = 1;
                textField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                break;
            case R.id.dialog_alignright:
                align = 2;
                textField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                break;
            case R.id.dialog_alignleft:
                align = 0;
                textField.setTextAlignment((View.TEXT_ALIGNMENT_TEXT_START));

        }
        return align;
    }

    public void setButtonListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }
}
