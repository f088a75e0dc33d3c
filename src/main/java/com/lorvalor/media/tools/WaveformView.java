/*
 * A LinearLayout that hosts an audio waveform. loadAudio builds a Waveformer that draws into this
 * layout across the audio's full duration and starts extraction; release stops it.
 */
package com.lorvalor.media.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.waveform.Waveformer;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

import java.io.IOException;

public class WaveformView extends LinearLayout {

    private Waveformer extractor;

    public WaveformView(Context context) {
        super(context);
    }

    /**
     * An IOException from building the Waveformer reaches the caller. An FFExeption from starting
     * extraction is caught and logged.
     */
    public void loadAudio(AudioObject audioObject, int width, int height) throws IOException {
        extractor = new Waveformer(
                getContext(),
                audioObject.path,
                this, width, height
        );
        extractor.setStartEnd(0, audioObject.duration);
        try {
            extractor.startExtraction(3, 6);
        } catch (FFExeption e) {
            // After a failed start extractor stays null, so release() does nothing.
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
     * Does nothing before loadAudio has created an extractor.
     */
    public void release() {
        if(extractor != null){
            extractor.stop();
        }
    }
}
