/*
 * Audio source that puts decoded PCM from the reader into the ring buffer unchanged. OnData writes
 * each chunk under the lock and returns whether reading should go on, true only while fewer than
 * MAX_BUFFER_SIZE bytes are buffered; a false result clears readingStarted, so read restarts the
 * reader once the buffer falls below BUFFER_PRELOAD_SIZE. OnFinished marks the file finished so
 * read can hand out the remainder.
 */
package app.buffer;

import android.util.Log;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

public class NormalAudioSource extends AudioSource {
    /**
     * Audio source constructor
     */
    public NormalAudioSource(AudioObject obj) throws FFExeption {
        super(obj);
    }

    @Override
    protected void createListener() {
        readerListener = new AudioReaderListener() {
            @Override
            public boolean OnData(byte[] buffer) {
                synchronized (lock) {
                    NormalAudioSource.this.buffer.write(buffer, buffer.length);
                    readingStarted = NormalAudioSource.this.buffer.available() < MAX_BUFFER_SIZE;
                    return readingStarted;
                }
            }

            @Override
            public void OnFinished() {
                Log.d("DataReader", "OnFinished: ");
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
