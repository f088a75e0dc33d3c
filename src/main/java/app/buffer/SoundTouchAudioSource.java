/*
 * Audio source for speeds other than 1 that passes decoded PCM through a SoundTouch tempo stage
 * before buffering. The constructor sets 44100 Hz stereo, tempo equal to the object's speed, rate
 * 1 and no pitch shift, so duration changes while pitch stays. OnData feeds each chunk in, moves
 * every processed block the stage has ready into the ring buffer, then reports whether reading
 * should go on.
 */
package app.buffer;

import android.util.Log;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

import net.surina.soundtouch.SoundTouch;

public class SoundTouchAudioSource extends AudioSource {

    private SoundTouch soundTouch = new SoundTouch();

    /**
     * Audio source constructor
     */
    public SoundTouchAudioSource(AudioObject obj) throws FFExeption {
        super(obj);
        soundTouch.setSampleRateChannels(44100, 2);
        soundTouch.setTempo(obj.speed);
        soundTouch.setRate(1.0F);
        soundTouch.setPitchSemiTones(0.0F);
    }

    @Override
    protected void createListener() {
        readerListener = new AudioReaderListener() {
            @Override
            public boolean OnData(byte[] buffer) {
                byte[] transienBuff;
                soundTouch.putBytes(buffer, buffer.length);
                // receiveBytes can return an empty array while the stage holds too little input
                // for a block, so the loop ends on the first empty result and the rest comes out
                // after later chunks.
                do {
                    transienBuff = soundTouch.receiveBytes();
                    if (transienBuff.length > 0) {
                        SoundTouchAudioSource.this.buffer.write(transienBuff, transienBuff.length);
                    }
                } while (transienBuff.length > 0);
                synchronized (lock) {
                    // As in the plain source, reading continues only while fewer than
                    // MAX_BUFFER_SIZE bytes are buffered.
                    SoundTouchAudioSource.this.readingStarted = SoundTouchAudioSource.this.buffer.available() < MAX_BUFFER_SIZE;
                }
                return readingStarted;
            }

            @Override
            public void OnFinished() {
                Log.d("DataReaderST", "OnFinished: ");
                synchronized (lock) {
                    finished = true;
                }
            }

            @Override
            public void OnDestroy() {
            }

            @Override
            public void OnStop() {
            }
        };
    }
}
