/*
 * Pulls evenly spaced thumbnail frames from a MediaStore video on a worker thread and posts them
 * to a listener on the handler's thread. Size, range, frame interval and handler must be set
 * before run, and cancel() may be called from another thread. run sends message 1 with each scaled
 * frame, then 2 when done, or 3 after a cancel. FrameHandler maps those codes to FrameListener
 * calls, holding the listener weakly so messages for a collected listener are dropped. The
 * retriever is released and cleared at the end of run, so each instance runs once.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoFrameExtractor implements Runnable {

    private int width;
    private int height;
    private long frameInterval;
    /**
     * volatile so a handler set on another thread is seen by the worker.
     */
    private volatile FrameHandler handler;
    private long startTime;
    private long endTime;
    private long rangeLength;
    private MediaMetadataRetriever retriever;
    /**
     * Set by cancel() from any thread and checked before each frame, so a cancel takes effect
     * between frames, not during one.
     */
    private volatile boolean cancelled = false;

    public static class FrameHandler extends Handler {

        /**
         * A weak reference so queued messages do not keep the listener alive.
         */
        WeakReference<FrameListener> listener;

        public FrameHandler(FrameListener listener) {
            this.listener = new WeakReference<FrameListener>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;
            FrameListener l = listener.get();
            switch (msgType) {
                case 1:
                    if (l != null) l.onFrame((Bitmap) msg.obj);
                    break;
                case 2:
                    if (l != null) l.onFinished();
                    break;
                case 3:
                    if (l != null) l.onCancelled();
                    break;
            }
        }

    }

    public interface FrameListener {
        void onFrame(Bitmap frame);

        void onFinished();

        void onCancelled();
    }

    /**
     * Only opens the video; the size, range, frame interval and handler must still be set before
     * run.
     */
    public VideoFrameExtractor(Context c, long videoID) {
        openVideo(c, videoID);
    }

    public VideoFrameExtractor(Context c, long videoID, int width, int height, long thumbSpan, long timelineStart, long timelineEnd, float speed) {
        setSize(width, height);
        setRange(timelineStart, timelineEnd);
        // For example, a span of 1_000_000 at speed 2 gives an interval of 2_000_000.
        frameInterval = (long) (thumbSpan * (double) speed);
        openVideo(c, videoID);
    }

    public void setFrameInterval(long f) {
        frameInterval = f;
    }

    public void setRange(long start, long end) {
        startTime = start;
        endTime = end;
        rangeLength = end - start;
    }

    public void setHandler(FrameHandler handler) {
        this.handler = handler;
    }

    public void setSize(int newWidth, int newHeight) {
        height = newHeight;
        width = newWidth;
    }

    private void openVideo(Context c, long videoID) {

        Uri videoURI =
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoID);

        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(c, videoURI);
    }

    public long getDuration() {
        // METADATA_KEY_DURATION is in milliseconds, so "12345" gives 12_345_000 µs.
        return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
    }

    @Override
    public void run() {
        // Rounds up so a partial last interval still gets a frame: a range of 5_000_000 with an
        // interval of 2_000_000 gives 3 frames, at 0, 2_000_000 and 4_000_000 past startTime.
        int frameCount = (int) Math.ceil((float) rangeLength / frameInterval);

        for (int i = 0; i < frameCount; i++) {

            if (cancelled) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                retriever = null;
                handler.sendMessage(handler.obtainMessage(3));
                return;
            }

            long time = frameInterval * i + startTime;
            // OPTION_CLOSEST_SYNC returns the nearest key frame, so the image may come from
            // slightly before or after the requested time. A null result skips this slot without
            // sending anything.
            Bitmap originalBitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (originalBitmap == null) continue;
            Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);
            // The last frame only covers part of an interval, so crop it to that share of the width
            if (endTime - time < frameInterval) {
                // Example: the third frame above has 1_000_000 left of a 2_000_000 interval, so
                // 0.5 of the width; a width of 120 gives a 60 px crop.
                long remainingDuration = endTime - time;
                float percLastFrame = (float) remainingDuration / frameInterval;
                int scaledWidth = (int) (width * percLastFrame);
                // A crop narrower than one pixel is skipped, since a zero-width bitmap cannot be
                // created.
                if (scaledWidth > 0) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, scaledWidth, height);
                    if (bitmap != null) handler.sendMessage(handler.obtainMessage(1, bitmap));
                }
            } else {
                if (bitmap == null) continue;
                handler.sendMessage(handler.obtainMessage(1, bitmap));
            }

        }

        // The finish message is queued before the retriever is released.
        handler.sendMessage(handler.obtainMessage(2));
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        retriever = null;

    }

    public void cancel() {
        cancelled = true;
    }

}
