/*
 * Mixes the added audio objects with an AudioMixer that has encoding turned on, and feeds the
 * mixer's encoded output into the base renderer's muxer. The callback built here is the only path
 * back from the mixer: it asks the base for a muxer track, writes each encoded sample, marks audio
 * finished and reports errors. initialize must run first, because it creates the mixer that
 * addAudio, onStart, onTimeUpdate and onRelease all call.
 */
package com.lorvalor.render;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import app.buffer.AudioMixer;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

import java.nio.ByteBuffer;

/**
 * Renderer base that mixes the added audio objects and writes the encoded
 * audio samples to the muxer.
 */

public abstract class AudioRenderer extends RenderBase {

    /**
     * Null until initialize runs, and a new mixer replaces it each time initialize is called.
     */
    private AudioMixer audioMixer;

    public AudioRenderer(Context context){
        super(context);
    }


    private AudioMixer.MixerCallback createMixerCallback() {
        return new AudioMixer.MixerCallback() {
            @Override
            public void onStep(int step,String msg) {
                RenderBase.DebugLogger logger=AudioRenderer.this.logger;
                if (logger!=null) logger.log("RenderWAudioMixer",msg);
            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onFinished(int id) {
                logger.log("RenderWAudioMixer","AuComp");

                // The flag is set before checkFinished, so that check already counts the audio as
                // done.
                audioFinished=true;
                checkFinished();
            }

            @Override
            public void onError(Exception e,int errorCode) {
                stop();
                // The mixer's error code goes in arg1 and the exception in obj of message 5, and
                // the render is stopped before the message is sent.
                messageHandler.sendMessage(messageHandler.obtainMessage(5, errorCode, 0, e));
            }

            @Override
            public int addTrack(int type, MediaFormat format) {
                return addMuxerTrack(type,format);
            }

            @Override
            public void onEncodedData(int id, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
                // Samples that arrive before the muxer has started, or after running is cleared,
                // are dropped rather than held back.
                if (muxerStarted) {
                    if (!running) return;
                    muxer.writeSampleData(id,buffer,bufferInfo);

                }

            }
        };
    }

    @Override
    public void initialize() {
        audioMixer=new AudioMixer();
        audioMixer.setEncodeEnabled(true);
        audioMixer.setCallback(createMixerCallback());
        // The initial cap is the duration; onTimeUpdate later replaces it with the end time.
        audioMixer.setMaxDuration(duration);
    }

    @Override
    public void onTimeUpdate(long endTime){
        Log.d("RenderWAudioMixer","setAudioEndTime: EndTime"+endTime);
        audioMixer.setMaxDuration(endTime);
    }

    @Override
    public void onStart() {
        audioMixer.requestStart();
    }

    @Override
    public void onRelease() {
        audioMixer.requestStop();
    }

    public void addAudio(AudioObject audioObject) throws FFExeption
    {
        // If the mixer throws FFExeption, audioEnabled is left as it was.
        audioMixer.addAudioObject(audioObject);
        audioEnabled = true;
    }

}
