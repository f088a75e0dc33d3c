package com.lorvalor.media.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.waveform.Waveformer;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

/**
 * A LinearLayout that the Waveformer fills with the waveform of one audio file.
 */
public class WaveformView extends LinearLayout {

    private Waveformer extractor;

    public WaveformView(Context context) {
        super(context);
    }

    public void loadWaveform(AudioObject audioObject, int width, int height){
        extractor = new Waveformer(
                getContext(),
                audioObject.path,
                this, width, height
        );
        extractor.setStartEnd(0, audioObject.duration);
        try {
            extractor.startExtraction(3, 6);
        } catch (FFExeption e) {
            // After a failed start extractor stays null, so cancel() does nothing.
            extractor = null;
            e.printStackTrace();
        }
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Does nothing when no extraction was started or starting it failed.
     */
    public void cancel() {
        if(extractor != null){
            extractor.stop2();
        }
    }
}
