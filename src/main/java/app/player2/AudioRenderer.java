/*
 * Plays a file's audio by letting an AudioReader decode it and push byte chunks to a listener that
 * writes them into a streaming AudioTrack. open must run first, since it creates both the reader
 * and the track that the other methods use. startReader and stopReader drive decoding, seekTo
 * drops queued audio before moving the reader, and the reader's end is passed on to an optional
 * FinishListener.
 */
package app.player2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dalrelio.ffimp.AudioReader;
import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;

import app.media.MediaUtils;

public class AudioRenderer {
    private AudioTrack track;
    private AudioReader reader;
    private FinishListener listener;
    AudioReaderListener readerListener = new AudioReaderListener() {
        @Override
        public boolean OnData(byte[] data) {
            // OnDestroy nulls the track, so this check drops chunks that arrive after it; in
            // stream mode write blocks until the whole chunk is queued.
            if (track != null) {
                track.write(data, 0, data.length);
            }
            return true;
        }

        @Override
        public void OnStop() {

        }

        @Override
        public void OnDestroy() {
            // The track is released only here, not by release().
            track.release();
            track=null;
        }

        @Override
        public void OnFinished() {
            if(listener!=null){
                listener.OnFinished();
            }
        }
    };

    private void startTrack() {
        // Bytes written are read as 16-bit stereo PCM at 44100 Hz, with the smallest buffer the
        // platform allows for that format.
        int trackMinBuff = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack
                (AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, trackMinBuff, AudioTrack.MODE_STREAM);
        track.play();

    }

    public void startReader() {
        if (reader != null) {
            reader.start();
        }
    }

    public void stopReader() {
        if (reader != null) {
            reader.stop();
        }
    }



    // The file's duration, in microseconds.
    public long getDuration() {
        return reader.getDuration();
    }

    public int open(String path) throws FFExeption {
        reader = new AudioReader();
        // The listener is attached only after open returns; if open throws, no track is created.
        int res = reader.open(path);
        reader.setListener(readerListener);
        startTrack();
        return res;
    }

    // Playback stops at the end time. It is in microseconds; the reader expects milliseconds.
    public void setEndTime(long endTime) {
        reader.setEndTimeMs((int) (endTime / 1000));
    }


    public void setFinishListener(FinishListener listener) {
        this.listener = listener;
    }

    public void seekTo(long position) {
        // Flushing first discards audio still queued from the old position; position is in
        // microseconds.
        track.flush();
        if (reader != null) {
            reader.seekSeconds(MediaUtils.microsToSeconds(position));
        }
    }
    
    public void release() {
        reader.release();
    }

    public interface FinishListener {

        void OnFinished();
    }
}
