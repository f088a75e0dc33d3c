/*
 * A fragment tab that inflates a given layout and wires its controls. Each ProgressSeekBar gets
 * one shared change listener and an optional starting value, buttons and linear layouts get the
 * preset click listener, and an ok button confirms the tab. Seek bar changes reach the
 * ValueListener, when one is set, as a one-entry map from the bar's key to its value, and only
 * when the user lifts off the bar. The click listener and initial values are read once in
 * initViews, so they must be set before onCreateView runs. Pending actions here use their own
 * field, apart from BaseTab's.
 */
package com.lorvalor.editor.tab;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lorvalor.uilibs.widget.ProgressSeekBar;

import app.res.TimelineViewIds;
import app.media.MediaUtils;

import java.util.HashMap;
import java.util.Map;

public class EditTab extends BaseTab {
    private int layoutId;
    private ValueListener valueListener;
    public Runnable pendingAction2;
    private View.OnClickListener clickListener;
    private Map<String, Object> initialValues;
    /**
     * Reports only at touch release; the value is progress offset by the bar's min, so min 10 and
     * progress 40 give 50.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar ssb) {
            ProgressSeekBar seekBar = (ProgressSeekBar) ssb;
            int min = seekBar.min;
            float progress = ssb.getProgress() + min;
            // Normalized seek bars report a fraction of their full range
            if (seekBar.normalized) {
                // Divides by the full span min plus max: with min 0, max 100 and progress 25 the
                // reported value is 0.25.
                progress = progress / (min + ssb.getMax());
            }
            // The value is stored as a boxed Float under the bar's key.
            Map<String, Object> map = new HashMap<>();
            map.put(seekBar.key, progress);
            if (EditTab.this.valueListener != null) {
                EditTab.this.valueListener.onValuesChanged(map);
            }
        }

        public void onStartTrackingTouch(SeekBar ssb) {
        }

        public void onProgressChanged(SeekBar ssb, int progress, boolean fromUser) {
        }
    };

    public interface ValueListener {
        void onValuesChanged(Map<String, Object> map);
    }

    public void initViews(View valuesLayout) {
        for (View child : MediaUtils.collectViews(valuesLayout)) {
            if (child instanceof ProgressSeekBar) {
                ProgressSeekBar seekBar = (ProgressSeekBar) child;
                seekBar.setOnSeekBarChangeListener(this.seekBarListener);
                // Starting values are accepted as Double or Float; any other type leaves value at
                // 0, which still sets the bar to progress minus min.
                if (this.initialValues != null && this.initialValues.containsKey(seekBar.key)) {
                    float value = 0;
                    if (this.initialValues.get(seekBar.key) instanceof Double) {
                        Log.d("EditTab", "initViews: Double");
                        value = (float) ((Double) this.initialValues.get(seekBar.key)).doubleValue();
                    } else if (this.initialValues.get(seekBar.key) instanceof Float) {
                        Log.d("EditTab", "initViews: Float");
                        value = ((Float) this.initialValues.get(seekBar.key)).floatValue();
                    }
                    if (seekBar.normalized) {
                        // Inverse of the normalized report: 0.25 with min 0 and max 100 becomes
                        // 25, then it is truncated to int and min is subtracted to get raw
                        // progress.
                        value *= seekBar.getMax() + seekBar.min;
                    }
                    seekBar.setProgress(((int) value) - seekBar.min);
                }
            } else if (child instanceof Button) {
                child.setOnClickListener(this.clickListener);
            } else if (child instanceof LinearLayout) {
                Log.d("EditTab", "initViews: LINEARRERA" + child.isClickable());
                child.setOnClickListener(this.clickListener);
            } else {
                Log.d("EditTab", "initViews: " + child.getClass());
            }
        }
        // confirm pops the back stack before notifying the tab listener.
        View okButton = valuesLayout.findViewById(TimelineViewIds.ok_button);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditTab.this.confirm();
                }
            });
        }
    }

    /**
     * Runs and clears only pendingAction2, the field setPendingAction fills here, so a pending
     * action runs at most once.
     */
    @Override
    public void runPendingAction() {
        if (this.pendingAction2 != null) {
            this.pendingAction2.run();
            this.pendingAction2 = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment system adds the returned view to the container.
        View layout = inflater.inflate(this.layoutId, container, false);
        initViews(layout);
        return layout;
    }

    public EditTab(int layoutId, Map<String, Object> initialValues) {
        this.layoutId = layoutId;
        this.initialValues = initialValues;
    }

    /**
     * Without initial values the seek bars keep the progress from the layout.
     */
    public EditTab(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void setPendingAction(Runnable runnable) {
        this.pendingAction2 = runnable;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
