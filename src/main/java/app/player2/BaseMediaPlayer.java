/*
 * Sets up one media track for decoding: open records the video, builds a MediaExtractor over its
 * content URI, selects the first track of the given mime, then sets state 0. Subclasses supply
 * decodeNext and call createDecoder, which uses the mime type read from the selected track. state
 * is guarded by lock, the volatile flags carry stop and seek requests between threads, and
 * waitUntil paces output between frame timestamps.
 */
package app.player2;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvalor.media.objects.VideoObject;

import app.media.MediaUtils;

import java.io.IOException;

public abstract class BaseMediaPlayer {
    protected MediaExtractor extractor;
    protected MediaCodec decoder;
    protected VideoObject video;
    protected String mimeType;
    protected MediaFormat format;
    protected volatile boolean seekRequested;
    public volatile boolean stopPlayback;
    public volatile boolean stopSeek;
    protected long timestamp;
    protected MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected final Object lock = new Object();
    public int state;

    public void open(Context context, VideoObject video, String mime) throws IOException {
        this.video = video;
        prepareExtractor(context, mime);
        setState(0);
    }

    public void flushDecoder() throws IOException {
        Log.d("MediaPlayer", "flushDecoder: ");
        try {
            // If flush throws, the exception is printed and decodeNext runs instead, so the flush
            // failure itself is not rethrown.
            decoder.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
            decodeNext();
        }
    }


    public void createDecoder() throws IOException {
        // mimeType is set only by prepareExtractor, so this must follow open.
        decoder = MediaCodec.createDecoderByType(mimeType);
    }

    public abstract void decodeNext() throws IOException;

    public void reset() {

    }

    public void prepareExtractor(Context context, String mime) throws IOException {
        // The file is looked up by video.dataId in the external video store, not by path; the
        // descriptor is closed in finally even if setDataSource throws.
        ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.dataId), "r");
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fileDescriptor.getFileDescriptor());
        } finally {
            fileDescriptor.close();
        }
        Log.d("MediaPlayer", "prepareExtractor: " + extractor.getTrackCount());
        Log.d("MediaPlayer", "prepareExtractor: " + extractor.getTrackFormat(0).toString());
        int trackIndex = MediaUtils.findTrackByMime(extractor, mime);
        // No track of the requested mime means an IOException with no message.
        if (trackIndex <= -1) {
            throw new IOException();
        }
        extractor.selectTrack(trackIndex);
        format = extractor.getTrackFormat(trackIndex);
        // mimeType comes from the chosen track's format rather than from the mime argument.
        mimeType = format.getString(MediaFormat.KEY_MIME);
    }

    public void setState(int state) {
        // The log reads video.id, so video must be set before the first call.
        Log.d("MediaPlayer", "<==setState: " + StateNames.describe(state) + " vid:" + video.id + "c" + getClass().getSimpleName());
        synchronized (lock) {
            this.state = state;
        }
    }

    public boolean isState(int state) {
        synchronized (lock) {
            return this.state == state;
        }
    }

    // Waits on the monitor for the gap between the two timestamps (microseconds), at most 100 ms.
    protected boolean waitUntil(Object monitor, long currentUs, VideoObject video, long nextFrameUs) {
        // Example: current 1,000,000 and next 1,040,000 give a 40 ms wait and true; a gap of
        // 500,000 is capped to 100 ms; a gap under 1,000 µs, or next not after current, truncates
        // to 0 and returns false at once.
        long waitTime = (nextFrameUs - currentUs) / 1000;
        waitTime = Math.min(waitTime, 100);
        if (waitTime > 0) {
            synchronized (monitor) {
                try {
                    // A notify on the same monitor ends the wait early. True is still
                    // returned in that case.
                    monitor.wait(waitTime);
                } catch (InterruptedException e) {
                    // Catching the interrupt clears the thread's interrupted status, and true is
                    // still returned.
                    Log.e("MediaPlayer", e.getMessage());
                }

            }

            return true;
        }

        return false;
    }
}
