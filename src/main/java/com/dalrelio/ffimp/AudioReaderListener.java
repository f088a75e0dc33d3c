package com.dalrelio.ffimp;

/**
 * Receives what an AudioReader decodes: 16-bit little-endian interleaved stereo PCM at 44,100 Hz.
 * OnData and OnFinished are called on the reader's own thread; OnStop on the thread that called
 * stop(); OnDestroy on the reader's thread after its last callback (or on the caller's thread when
 * the reader was never started).
 */
public interface AudioReaderListener {

    /**
     * One chunk of PCM (at most 8 KB, always whole frames). Returning false stops delivery after
     * this chunk until start() is called again.
     */
    boolean OnData(byte[] pcm);

    /** stop() was called. */
    void OnStop();

    /** The reader was released; no callback follows. */
    void OnDestroy();

    /** Delivery reached the end time or the end of the file. */
    void OnFinished();
}
