package app.buffer;

import android.util.Log;

import app.media.MediaUtils;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFAudioReader;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

/**
 * Base source with a buffer of at most about 2.09 s (368,640 bytes) of 44.1 kHz 16-bit stereo,
 * refilled below about 0.23 s (40,960 bytes). createListener runs inside this constructor, before
 * subclass field initializers, so listeners may touch subclass fields only when they are called
 * later.
 */
public class AudioSource {
    /**
     * the maximum size of the buffer before reading switch off
     */
    protected static final int MAX_BUFFER_SIZE = 368640;
    /**
     * buffered size below which reading is started again
     */
    protected static final int BUFFER_PRELOAD_SIZE = 40960;


    protected volatile boolean finished = false;
    // set when all buffered data has been read out after the file finished
    protected volatile boolean drained = false;
    protected RingBuffer buffer;

    protected FFAudioReader reader;

    protected AudioObject audioObject;

    protected AudioReaderListener readerListener;

    protected final Object lock = new Object();
    public boolean started = false;
    protected volatile boolean readingStarted = false;

    /**
     * Audio source constructor
     */
    public AudioSource(AudioObject obj) throws FFExeption {
        audioObject = obj;
        reader = new FFAudioReader();
        buffer = new RingBuffer();

        // put file path to reader object for later use
        reader.open(audioObject.path);
        createListener();
        reader.setListener(readerListener);
        reader.setEndTimeMs((int) (obj.endPoint / 1000));
    }

    protected void createListener() {
    }

    /**
     * Read data from buffer.
     * If more than len bytes are buffered, len bytes are read; once the file is finished
     * and no more than len bytes are left, all of them are read and the source is marked drained.
     * Otherwise nothing is read. Reading from the file is started again when the buffer runs low.
     * @param toBuffer destination array
     * @param len number of bytes wanted
     * @return number of bytes read
     */
    public int read(byte[] toBuffer, int len) {
        // If exactly len bytes are buffered and the file is unfinished, neither branch runs and 0
        // is returned. Once finished, whatever remains is returned, possibly 0, and drained is
        // set.
        synchronized (lock) {
            int got = 0;
            int available = buffer.available();
            if (finished && len >= available) {
                got = buffer.available();
                buffer.read(toBuffer, got);
                drained = true;
            } else if (available > len) {
                got = buffer.read(toBuffer, len);
            }
            // Restarts the reader only when it has stopped itself and the file is not finished.
            if (!readingStarted && !finished && (buffer.available() < BUFFER_PRELOAD_SIZE)) {
                reader.start();
                readingStarted = true;
                Log.d("DataReader", this.audioObject.dataId + "Reading Started!");
            }
            return got;
        }
    }

    public AudioObject getAudioObject() {
        return audioObject;
    }

    public boolean isDrained() {
        return drained;
    }

    /**
     * Seeks to the trimmed start (startPoint in microseconds, converted to seconds) before
     * reading. started keeps the mixer from starting this source twice.
     */
    public void start() {
        reader.seekSeconds(MediaUtils.microsToSeconds(audioObject.startPoint));
        readingStarted = true;
        reader.start();
        started = true;
    }

    public void close() {
        reader.release();
    }

}
