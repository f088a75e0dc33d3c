/*
 * Wraps an AudioReader so decoded PCM passes through SoundTouch for tempo change before it reaches
 * the caller's listener. setListener keeps the caller's listener and registers the inner
 * readerListener with the base reader instead. That inner listener pushes each buffer into
 * SoundTouch and forwards every processed chunk, while the lifecycle callbacks pass straight
 * through. SoundTouch is set up for 44100 Hz stereo with unchanged rate and pitch, so only
 * setTempo alters playback.
 */
package app.tempo;

import android.util.Log;

import com.dalrelio.ffimp.AudioReader;
import com.dalrelio.ffimp.AudioReaderListener;

import net.surina.soundtouch.SoundTouch;

public class TempoAudioReader extends AudioReader {
    private SoundTouch soundTouch;
    AudioReaderListener listener;

    public TempoAudioReader() {
        super();
        soundTouch = new SoundTouch();

        soundTouch.setSampleRateChannels(44100, 2);
        soundTouch.setRate(1f);
        soundTouch.setPitchSemiTones(0f);
    }

    public void setTempo(float tempo) {
        soundTouch.setTempo(tempo);
    }

    @Override
    public void seekSeconds(float time) {
        super.seekSeconds(time);
        // Drain whatever SoundTouch still holds from before the seek
        byte[] data;
        // Repeats until receiveBytes() returns an empty array, so nothing produced before the seek
        // is delivered afterwards.
        do {
            data = soundTouch.receiveBytes();

            Log.d("AudioReader", "seek: Ar:" + data.length);
        } while (data.length > 0);
    }

    // Feeds decoded audio through SoundTouch and forwards the processed output
    AudioReaderListener readerListener = new AudioReaderListener() {

        @Override
        public boolean OnData(byte[] buffer) {
            // One input buffer can yield zero or several output chunks, and each chunk is
            // forwarded before returning true.
            soundTouch.putBytes(buffer, buffer.length);
            byte[] data;
            do {
                data = soundTouch.receiveBytes();

                if (data.length > 0) listener.OnData(data);
            } while (data.length > 0);
            return true;
        }

        @Override
        public void OnDestroy() {
            listener.OnDestroy();
        }

        @Override
        public void OnFinished() {
            listener.OnFinished();
        }

        @Override
        public void OnStop() {
            listener.OnStop();
        }

    };

    @Override
    public void setListener(AudioReaderListener listener) {
        // Must be called before reading starts, since every readerListener callback uses this
        // field.
        this.listener = listener;
        super.setListener(readerListener);
    }

}
