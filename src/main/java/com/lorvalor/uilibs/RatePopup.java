package com.lorvalor.uilibs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Displays a dialog for rating the app
 * <br>Create first a rating config using {@link RateConfig}
 * Then pass your config to {@link #checkAndShow}
 */

public class RatePopup {

    /**
     * Checks if the dialog should be visible or not, it gets the settings
     * from the config to know the interval between each
     * show and how much the dialog can be shown.
     * <br>The listener inside this rating popup' methods are called
     * based on the user selection.
     */
    public static void checkAndShow(RateConfig config,RateListener listener){
        // Writes go to the private "RATE" preferences file; this editor is also handed to the
        // dialog, whose buttons apply their changes later.
        final SharedPreferences.Editor editor = config.context.getSharedPreferences("RATE",Context.MODE_PRIVATE).edit();

        SharedPreferences preferences =
                config.context.getSharedPreferences("RATE",Context.MODE_PRIVATE);
        // "state" stays true until Rate or Never is pressed; "when" is the time in milliseconds of
        // the last Later press, 0 if none; "count" counts checks since then.
        boolean state = preferences.getBoolean("state",true);
        long when = preferences.getLong("when",0);
        int count = preferences.getInt("count",0);
        Log.d("RatePopup", "check: COUNT:"+count+" set:"+config.maxCount);
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        if(state){
            // With no Later press yet, the first check shows the dialog at once.
            if(when == 0){
                showDialog(config, editor, listener);
            }
            else{
                Date lastLater = calendar.getTime();
                lastLater.setTime(when);
                calendar.setTime(lastLater);
                // Date was set, so check for differences between dates
                Log.d("RatePopup", "When: "+lastLater.toString());
                // Due once dayInterval calendar days have passed since Later, or once count
                // reaches maxCount. With defaults 3 and 5: Later sets count to 1, the next four
                // checks raise it to 5, and the fifth check shows the dialog even within 3 days.
                calendar.add(Calendar.DAY_OF_MONTH,config.dayInterval);
                if(calendar.getTime().before(now) || count >= config.maxCount){
                    showDialog(config, editor, listener);
                }else{
                    // Not due yet, count this check

                        editor.putInt("count",count+1);
                        editor.apply();
                }
            }
        }
    }

    public static void showDialog(final RateConfig config, final SharedPreferences.Editor editor, final RateListener listener) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(config.context,
                        android.R.style.Theme_Material_Dialog_Alert);

        // Rate and Never both clear "state", so checkAndShow never shows the dialog again.
        dialogBuilder.setPositiveButton(config.rateNowText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onRate();
                        editor.putBoolean("state", false);
                        editor.apply();
                    }
                });
        dialogBuilder.setNegativeButton(config.laterText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Date now = Calendar.getInstance().getTime();
                // Later restarts both the day interval and the count.
                editor.putLong("when", now.getTime());
                editor.putInt("count", 1);
                editor.apply();
                listener.onLater();
            }
        });
        dialogBuilder.setView(app.res.LayoutIds.popup_rate);

        // Replace icon
        dialogBuilder.setIcon(config.context.getDrawable(DrawableIds.cat2));
        dialogBuilder.setCancelable(false);

        if(config.showNeverButton)
            dialogBuilder.setNeutralButton(config.neverText,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    editor.putBoolean("state", false);
                    editor.apply();
                    listener.onNever();
                }
            });

        TextView title = dialogBuilder.show().findViewById(ViewIds.popup_title);
        title.setText(config.title);
    }

    /**
     * Defaults: due every 3 days or after 5 checks, with a Never button. Labels come from string
     * resources and can be replaced before checkAndShow is called.
     */
    public static class RateConfig{
        public String laterText;
        public String rateNowText;
        public String title;
        public String neverText;
        public int maxCount = 5;
        /**
         * Added to DAY_OF_MONTH, so this counts calendar days; 0 makes the dialog due whenever the
         * saved time is before now.
         */
        public int dayInterval = 3;
        public boolean showNeverButton = true;
        public Context context;
        public RateConfig(Context app,String title){
            context = app;
            this.title = title;
            rateNowText = app.getString(StringIds.rate_now);
            laterText = app.getString(StringIds.later);
            neverText = app.getString(StringIds.never);
        }
    }

    public interface RateListener{

        /**
         * Called when the user pressed later.
         */
        void onLater();

        /**
         * Called when the user pressed Rate Now
         */
        void onRate();

        /**
         * Called when the user pressed never.
         */
        void onNever();
    }
}
