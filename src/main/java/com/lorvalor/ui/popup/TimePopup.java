/*
 * Builds and at once shows an alert dialog with three fields for minutes, seconds and hundredths
 * of a second. On OK, the fields are combined into one long count of microseconds and passed to
 * TimeListener. Because create returns only after the dialog is shown, setTime and setListener act
 * on a dialog that is already visible. The listener must be set before OK is pressed. The seconds
 * field is clamped to 59 and the fraction field to 99 while typing. setTime takes the same
 * microsecond unit that submit produces.
 */
package com.lorvalor.ui.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.res.LayoutIds;
import app.res.TimelineViewIds;

/**
 * This is used to make it easier for the user to access timeline time
 * in a form of popup dialog.
 *
 * <br>Set the displayed time using {@link #setTime(long)}
 * <br>Set the {@link TimeListener} using
 * {@link #setListener(TimeListener)}
 */
public class TimePopup{
    /**
     * Package-private and null until setListener runs; submit calls it without a check.
     */
    TimeListener listener;
    EditText minuteEdit;
    EditText secEdit;
    EditText milliEdit;
    public interface TimeListener{
        /**
         * This is called when the user ok the dialog
         * @param time The current time that was set by the user.
         */
        void onTimeSet(long time);
    }

    /**
     * This constructor of TimePopup is used to create the dialog itself.
     * @param context Activity context
     */
    private TimePopup(Context context,
                      LayoutInflater layoutInflater){
        androidx.appcompat.app.AlertDialog.Builder
                builder = new androidx.appcompat.app.AlertDialog.Builder(context,
                android.R.style.Theme_Material_Dialog_Alert);

        // Inflated with a null root and attachToRoot false; the builder attaches it through
        // setView below.
        View view = layoutInflater.inflate(LayoutIds.dialog_time_input, null,false);
        minuteEdit = view.findViewById(TimelineViewIds.minute_edittext);
        secEdit = view.findViewById(TimelineViewIds.sec_edittext);
        milliEdit = view.findViewById(TimelineViewIds.milisec_edittext);
        minuteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Caps the seconds field on every edit; the minutes field has no such cap.
        secEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text is skipped because Integer.parseInt throws on an empty string.
                if(charSequence.length() >0) {
                    try {
                        int num = Integer.parseInt(charSequence.toString());
                        Log.d("TimePopup", "onTextChanged: "+num);
                        // setText re-enters this callback with "59", which passes the check, so
                        // the clamp does not recurse.
                        if (num > 59) {
                            secEdit.setText("59");
                            // setText moves the cursor back to the start, so it is put at the end
                            // again to keep typing natural.
                            secEdit.setSelection(secEdit.length());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        milliEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.length()>0) {
                    try {
                        int num = Integer.parseInt(charSequence.toString());
                        Log.d("TimePopup", "onTextChanged: "+num);

                        // The fraction field is treated as hundredths, so any value above two
                        // digits' worth is cut to 99.
                        if (num > 99) {
                            milliEdit.setText("99");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submit();
            }
        });
        // A null listener means Cancel only closes the dialog, and TimeListener is not called.
        builder.setNegativeButton(android.R.string.cancel,null);
        builder.show();
    }

    /**
     * @param context Activity context.
     * @return Dialog instance for use.
     */
    public static TimePopup create(Context context,
                                   LayoutInflater layoutInflater){
        // The returned instance already has its dialog on screen.
        return new TimePopup(context, layoutInflater);
    }
    /**
     * Takes microseconds. Example: 83_450_000 becomes 83450 ms; hundredths is (450)/10 = 45;
     * 83450/1000 gives 83 s, which is 1 minute and 23 s. The fields show "1", "23", "45".
     * Hundredths are zero-padded to two digits so submit reads them back as the same fraction.
     */
    public void setTime(long time){
        time /= 1000;
        int hundredths = (int) ((time%1000)/10);
        int sec = (int) (time / 1000.0F);
        int minute = sec/60;
        sec %= 60;
        minuteEdit.setText(minute+"");
        secEdit.setText(sec+"");
        milliEdit.setText(String.format("%02d",hundredths));

    }
    public void setListener(TimeListener listener){
        this.listener = listener;
    }
    /**
     * Each empty field counts as zero, so an all-empty dialog reports 0.
     */
    private void submit(){

        long totalTime = 0;
        long minute = 0;
        long sec = 0;
        int fractionMicros = 0;
        Editable minuteText = minuteEdit.getText();
        if(minuteText.length()>0)
            minute = Long.parseLong(minuteText.toString());

        Editable secText = secEdit.getText();
        if(secText.length() >0)
            sec = Long.parseLong(secText.toString());

        Editable milliText = milliEdit.getText();
        if(milliText.length()>0){
            int fraction = Integer.parseInt(milliText.toString());
            // Typed digits are a decimal fraction of a second, leading zeros included
            int scale = (int) Math.pow(10,milliText.length());
            Log.d("TimePopup", "complete: "+scale);
            // Example: "45" gives scale 100 and 0.45 s = 450000 µs; "5" gives 0.5 s = 500000 µs;
            // "05" gives 50000 µs.
            fractionMicros = (int) (((Float.valueOf(fraction))/scale)*1000000);
        }

        totalTime += fractionMicros;
        // Minutes and seconds are converted to whole seconds and then to microseconds. For 1 min
        // 23 s with "45", the total is 83 × 1000000 + 450000 = 83450000.
        totalTime+=((minute*60)+sec) * 1000000;

        listener.onTimeSet(totalTime);
    }

}
