package com.lorvalor.uilibs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.dalrelio.videoeditor.R;

/**
 * A SeekBar that carries what its value means: the key it is reported under, the value at
 * progress 0 (min, added to the progress), and whether the value is reported as a fraction of
 * min + max (normalized) instead of as is. In a layout they are the attributes app:key, app:min
 * and app:normalized.
 */
public class ProgressSeekBar extends SeekBar {
    public String key;
    public int min;
    public boolean normalized;

    public ProgressSeekBar(Context context) {
        super(context);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressSeekBar);
        key = a.getString(R.styleable.ProgressSeekBar_key);
        min = a.getInt(R.styleable.ProgressSeekBar_min, 0);
        normalized = a.getBoolean(R.styleable.ProgressSeekBar_normalized, false);
        a.recycle();
    }
}
