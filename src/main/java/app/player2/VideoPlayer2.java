/*
 * Decodes the video track of a media-store item onto a Surface built from a SurfaceTexture, pacing
 * frames against a clock the listener supplies. The public request methods post the what-codes 0
 * to 3 to a handler on this player's own HandlerThread, so playing, seeking and releasing run on
 * that thread in the order they were posted. A seek target passes from the caller to the worker
 * through pendingSeekUs and seekRequested under lock. prepare opens the extractor and initSurface
 * creates the surface that configureDecoder hands to the decoder, so both come before the first
 * play or seek. The state bits record init, seeking, playing and ended for hasState.
 */
package app.player2;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import app.media.MediaUtils;

import com.lorvalor.media.objects.VideoObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoPlayer2 {
    /**
     * Supplies the clock and render rate and receives the frame, end, seek, error and release
     * callbacks; the loops and release code call it from the handler thread.
     */
    private PlaybackListener listener;

    // OBJECTS
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat format;
    private String mimeType;

    private Surface surface;
    private SurfaceTexture surfaceTexture;

    /**
     * Target in file time, set by seekExtractor and compared with each decoded frame's
     * presentation time in the seek loop.
     */
    private long seekPositionUs;
    private VideoObject videoObject;
    /**
     * outputEnded stops the play loop, inputEnded stops feeding samples, and holdFrame means
     * pendingOutputIndex holds a decoded buffer that is not released yet.
     */
    private boolean outputEnded = false;
    private boolean inputEnded = false;
    private boolean holdFrame = false;
    /**
     * When true, the decoder is released as soon as playback reaches the end.
     */
    public boolean releaseOnEnd = true;

    /**
     * Reused on every getTextureMatrix call, so callers get the same array, overwritten each time.
     */
    private float[] textureMatrix = new float[16];
    /**
     * Shared by both loops; getClockUs reads the presentation time of the last buffer dequeued
     * here.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Written under lock by requestSeek and cleared under lock by the seek loop, which picks up a
     * newer target on its next pass.
     */
    private volatile boolean seekRequested; // flag set by requestSeek
    private long pendingSeekUs;              // seek target set by requestSeek
    private final Object lock = new Object();


    private PlayerHandler handler;
    private HandlerThread handlerThread;

    /**
     * When the seek loop sees this set, it clears it and leaves without rendering.
     */
    private volatile boolean releaseRequested;

    /**
     * The state values are single bits, so hasState can test several at once, e.g. a mask of
     * STATE_SEEKING | STATE_PLAYING matches either.
     */
    private int state = STATE_INIT;
    private int pendingOutputIndex;

    private static final int STATE_INIT = 1;
    private static final int STATE_SEEKING = 2;
    private static final int STATE_PLAYING = 4;
    private static final int STATE_ENDED = 8;


    /**
     * Each player starts its own thread; its looper stays running until releaseAll quits it.
     */
    public VideoPlayer2(VideoObject videoObject, PlaybackListener listener) {
        this.videoObject = videoObject;
        this.listener = listener;

        handlerThread = new HandlerThread("VideoThread");
        handlerThread.start();
        handler = new PlayerHandler(handlerThread.getLooper(), this);
    }

    /**
     * Needs mimeType and format from prepare; the decoder renders into surface, which is null
     * unless initSurface ran. Leaves the state at STATE_PLAYING.
     */
    private void configureDecoder() throws IOException {
        Log.d("VideoPlayer", "configure Video Decoder"+videoObject.id);
        codec = MediaCodec.createDecoderByType(mimeType);
        codec.configure(format, surface, null, 0);
        codec.start();
        state = STATE_PLAYING;
    }

    /**
     * Handles one play message: it loops until one frame is handed to the listener, output ends or
     * an error occurs, so the next frame needs another requestPlay.
     */
    private void runPlayLoop() {
        boolean done = false;
        int dequeueOutputResult;
        if (codec == null) {
            try {
                configureDecoder();
            } catch (Exception e) {
                releaseCodec();
                listener.onError(e);
                return;
            }
        }

        // A frame held because it was early is rendered once its due time passes; e.g. startPoint
        // 2,000,000, presentation 2,500,000 and speed 2 make it due 250,000 µs after startTime.
        // The listener is told either way so it keeps posting plays.
        if (holdFrame) {
            long elapsed = listener.getPlaybackTimeUs() - videoObject.startTime;
            if (elapsed > (long) ((double) (bufferInfo.presentationTimeUs - videoObject.startPoint) / videoObject.getSpeed())) {
                codec.releaseOutputBuffer(pendingOutputIndex, true);
                holdFrame = false;
            }
            listener.onFrameAvailable(this);
            return;
        }


        // Each pass feeds at most one sample and checks for at most one output buffer, waiting up
        // to 10,000 µs for each.
        while (!done && !outputEnded) {

            try {
                int inIndex;
                if (!inputEnded) {
                    inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {

                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        int sampleSize = extractor.readSampleData(buffer, 0);

                        // A negative size means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued to let the decoder drain.
                        if (sampleSize < 0) {

                            Log.d("VideoPlayer", "play: Sendint EOS: " + extractor.getSampleTime());
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            long presentationTimeUs = extractor.getSampleTime();
                            codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                            // Advancing only after queueing makes the next pass read the following
                            // sample.
                            extractor.advance();
                        }
                    }
                }

                dequeueOutputResult = codec.dequeueOutputBuffer(bufferInfo, 10000);
                if (dequeueOutputResult >= 0) {
                    int renderFps = listener.getRenderFps();
                    // Reaching endPoint in file time counts as the end, even when the file still
                    // has frames.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || bufferInfo.presentationTimeUs >= videoObject.endPoint) {
                        outputEnded = true;
                        if(releaseOnEnd){
                            releaseCodec();
                        }
                        state = STATE_ENDED;
                        listener.onPlaybackEnded(this);
                        continue;
                    }

                    // The render rate is compared with the clip's effective rate fps × speed; e.g.
                    // fps 30 and speed 2 give 60. At 60 every frame is rendered at once, above 60
                    // early frames wait, below 60 late frames are dropped.
                    if (renderFps == videoObject.fps * videoObject.getSpeed()) {
                        // A zero-size buffer carries no picture, so it is released without
                        // rendering.
                        codec.releaseOutputBuffer(dequeueOutputResult, bufferInfo.size != 0); // true or false based on actual decoding
                        listener.onFrameAvailable(this);
                        done = true;
                    } else if (renderFps > videoObject.fps * videoObject.getSpeed()) {


                        // Renderer is faster than the clip: a frame whose due time is reached is
                        // rendered now, an earlier one is kept for the hold path above.
                        long elapsed = listener.getPlaybackTimeUs() - videoObject.startTime;
                        if (elapsed >= (long) ((double) (bufferInfo.presentationTimeUs - videoObject.startPoint) / videoObject.getSpeed())) {
                            codec.releaseOutputBuffer(dequeueOutputResult, bufferInfo.size != 0); // true or false based on actual decoding
                            listener.onFrameAvailable(this);
                            done = true;
                        } else {
                            pendingOutputIndex = dequeueOutputResult;
                            holdFrame = true;
                            listener.onFrameAvailable(this);
                            done = true;
                        }

                    } else {
                        // Renderer is slower: frames already past due are released unrendered and
                        // the loop moves on, and the first frame not yet due is rendered at once.
                        long elapsed = listener.getPlaybackTimeUs() - videoObject.startTime;
                        if (elapsed > (long) ((double) (bufferInfo.presentationTimeUs - videoObject.startPoint) / videoObject.getSpeed())) {
                            codec.releaseOutputBuffer(dequeueOutputResult, false);
                        } else {
                            codec.releaseOutputBuffer(dequeueOutputResult, true);
                            listener.onFrameAvailable(this);
                            done = true;
                        }
                    }
                } else if (dequeueOutputResult == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                }
            } catch (Exception e) {
                Log.e("VideoPlayer", "PlayTask decoder failed id:" + videoObject.id);
                // Released, and the state goes back to STATE_INIT, so the next render seeks with a
                // new decoder.
                releaseCodec();
                listener.onError(e);
                done = true;
            }
        }
    }

    /**
     * Discards queued input and output so decoding restarts cleanly from the new extractor
     * position; needs a live codec.
     */
    private void flushDecoder() {
        Log.d("VideoPlayer", "flushDecoder: ");
        codec.flush();
    }

    /**
     * Renders the first decoded frame at or past the seek target. lastFrameIndex keeps the newest
     * frame before the target, with -1000 meaning none, so it can be shown if the stream ends
     * first. A newer seek arriving mid-loop is taken on the next pass, which flushes and re-seeks
     * without leaving.
     */
    private void runSeekLoop() {
        boolean done = false;
        int dequeueOutputResult;
        int failCount = 0;
        int lastFrameIndex = -1000;
        boolean seekInputEnded = false;
        // A second seek message whose request an earlier loop already took has nothing to do.
        if (!seekRequested) {
            return;
        }
        // Clears the play flags so a later play message feeds input again from the new position.
        outputEnded = false;
        inputEnded = false;
        holdFrame = false;


        while (!done) {
            synchronized (lock) {
                if (releaseRequested) {
                    Log.d("VideoPlayer", "preciseSeekRun: Releasing codec vid:" + videoObject.id);
                    releaseRequested = false;
                    return;
                }

                if (seekRequested) {
                    seekRequested = false;

                    // The decoder is created on the first seek or after a release; otherwise it is
                    // flushed so frames from the old position are dropped.
                    if (codec == null) {
                        try {
                            configureDecoder();
                        } catch (Exception e) {
                            releaseCodec();
                            listener.onError(e);
                            return;
                        }
                    } else {
                        try {
                            flushDecoder();
                        } catch (Exception e) {
                            releaseCodec();
                            listener.onError(e);
                            return;
                        }
                    }

                    seekExtractor(pendingSeekUs);
                    // Flushing invalidates every earlier buffer index, so the held index must be
                    // forgotten rather than released.
                    lastFrameIndex = -1000;
                    seekInputEnded = false;
                }
            }

            try {
                if (!seekInputEnded) {

                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {

                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        int sampleSize = extractor.readSampleData(buffer, 0);

                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            seekInputEnded = true;
                        } else {
                            long presentationTimeUs = extractor.getSampleTime();
                            codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                            extractor.advance();
                        }
                    } else if (inIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d("VideoPlayer", "SeekRun input buffer not available");
                    }

                }

                dequeueOutputResult = codec.dequeueOutputBuffer(bufferInfo, 10000);
                if (dequeueOutputResult >= 0) {
                    // Frame at or past the target: any held earlier frame is dropped and this one
                    // is rendered. E.g. with target 5,000,000, a frame at 4,966,666 stays held and
                    // the one at 5,000,000 is shown.
                    if (bufferInfo.presentationTimeUs >= seekPositionUs) {
                        Log.d("VideoPlayer", "preciseSeekRun: Seek Value Reached ft:" + bufferInfo.presentationTimeUs);
                        if (lastFrameIndex != -1000) {
                            codec.releaseOutputBuffer(lastFrameIndex, false);
                        }
                        codec.releaseOutputBuffer(dequeueOutputResult, true); // render at target
                        listener.onFrameAvailable(this);
                        done = true;
                    } else {
                        // The stream ended before the target: the newest earlier frame is shown if
                        // one is held, otherwise the end-of-stream buffer itself.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("VideoPlayer", "preciseSeekRun: End Of Stream" + bufferInfo.presentationTimeUs);
                            if (lastFrameIndex == -1000) {
                                codec.releaseOutputBuffer(dequeueOutputResult, true); // render decodedFrame
                                listener.onFrameAvailable(this);
                                done = true;
                            } else {
                                codec.releaseOutputBuffer(lastFrameIndex, true); // render last decoded frame

                                codec.releaseOutputBuffer(dequeueOutputResult, false); // drop end-of-stream buffer
                                listener.onFrameAvailable(this);
                                done = true;
                            }

                        } else {
                            // Only one pre-target buffer is held at a time; the older one is
                            // released unrendered so the decoder gets its buffers back.
                            if (lastFrameIndex != -1000) {
                                codec.releaseOutputBuffer(lastFrameIndex, false);
                            }
                            lastFrameIndex = dequeueOutputResult;
                        }
                    }
                    failCount = 0; // valid output → reset counter
                } else if (dequeueOutputResult == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    failCount++;
                    // All input is queued and nothing came out within the timeout, so the seek
                    // ends as playback ended and onSeekCompleted is not called.
                    if (seekInputEnded) {
                        listener.onPlaybackEnded(this);
                        return;
                    }
                } else if (dequeueOutputResult == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d("VideoPlayer", "SeekRun codec INFO_OUTPUT_BUFFERS_CHANGED");

                } else if (dequeueOutputResult == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d("VideoPlayer", "SeekRun output format changed:" + codec.getOutputFormat());

                } else {
                    Log.e("VideoPlayer", "SeekRun unexpected result from decoder.dequeueOutputBuffer");
                }
                // failCount counts only try-again results and any real output resets it. After 51
                // in a row the decoder is released, a new one configured and the extractor re-seeked.
                if (failCount > 50) {
                    Log.e("VideoPlayer", "Seek Failed");
                    releaseCodec();
                    configureDecoder();
                    extractor.seekTo(seekPositionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    lastFrameIndex = -1000;
                    failCount = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(e);
                return;
            }
        }
        // The state goes back to playing only after a frame has been rendered.
        state = STATE_PLAYING;
        listener.onSeekCompleted(this);
    }

    /**
     * Final teardown on the handler thread; each resource has its own try so one failure does not
     * skip the rest. After quit, messages still queued are not handled.
     */
    private void releaseAll() {
        releaseCodec();
        if (extractor != null) {
            try {
                extractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (surfaceTexture != null) {
            try {
                surfaceTexture.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        extractor = null;
        surface = null;
        surfaceTexture = null;

        listener.onReleased(this);
        handlerThread.quit();
    }

    /**
     * Does nothing to the codec when it is null and swallows release errors; resetting to
     * STATE_INIT makes the next play or seek configure a new decoder.
     */
    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.release();
            } catch (Exception e) {
            }
        }
        state = STATE_INIT;
        codec = null;
    }


    public VideoObject getVideoObject() {
        return videoObject;
    }

    /**
     * Releases only the decoder; extractor and surface stay, so a later seek can build a new one.
     */
    public void requestCodecRelease() {
        handler.sendEmptyMessage(2);
    }


    /**
     * updateTexImage latches the newest decoded frame into the texture and must run on the thread
     * whose GL context owns that texture.
     */
    public float[] getTextureMatrix() {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureMatrix);
        return textureMatrix;
    }


    /**
     * Runs on the caller's thread. Rotation defaults to 0 when absent, while fps keeps its earlier
     * value when the format has no frame rate.
     */
    public void prepare(Context context) throws IOException {
        openExtractor(context);
        Log.d("VideoPlayer", format.toString());
        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            videoObject.rotation = format.getInteger(MediaFormat.KEY_ROTATION);
        } else {
            videoObject.rotation = 0;
        }
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            videoObject.fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        videoObject.trackCount = extractor.getTrackCount();
    }


    /**
     * inputTex is the GL texture name that decoded frames are delivered to.
     */
    public void initSurface(int inputTex) {
        surfaceTexture = new SurfaceTexture(inputTex);
        surface = new Surface(surfaceTexture);
    }

    public void requestPlay() {
        handler.sendEmptyMessage(0);
    }

    public int getVideoId() {
        return videoObject.id;
    }

    /**
     * Converts an offset on the clip into file time; e.g. time 1,000,000, speed 1.5 and startPoint
     * 2,000,000 give 3,500,000. SEEK_TO_PREVIOUS_SYNC lands on a key frame at or before it, so the
     * seek loop decodes forward.
     */
    private void seekExtractor(long time) {
        Log.d("VideoPlayer", "Seek to time:" + time + " st:" + videoObject.startPoint + " vid:" + videoObject.id);
        seekPositionUs = videoObject.startPoint + (long) (time * videoObject.getSpeed());
        extractor.seekTo(seekPositionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * timeUs is on the player timeline; it becomes an offset from startTime clamped at zero, e.g.
     * 500,000 with startTime 1,000,000 gives 0. Several requests before the worker runs collapse
     * to the last target.
     */
    public void requestSeek(long timeUs) {
        Log.d("VideoPlayer", "startSeek: ");

        state = STATE_SEEKING;
        long seekTime = timeUs - videoObject.startTime;
        seekTime = Math.max(0, seekTime);
        synchronized (lock) {
            this.pendingSeekUs = seekTime;
            this.seekRequested = true; // signal worker thread
        }
        handler.sendEmptyMessage(1);
    }

    public void requestRelease() {
        handler.sendEmptyMessage(3);
    }

    /**
     * getPlaybackTimeUs is on the same timeline as startTime, and getRenderFps is the rate at
     * which the renderer consumes frames.
     */
    public interface PlaybackListener {

        public void onFrameAvailable(VideoPlayer2 videoPlayer);


        public long getPlaybackTimeUs();

        public int getRenderFps();


        public void onPlaybackEnded(VideoPlayer2 videoPlayer);

        public void onSeekCompleted(VideoPlayer2 videoPlayer);

        public void onError(Exception e);

        public void onReleased(VideoPlayer2 videoPlayer);
    }

    /**
     * Static with a weak reference so queued messages do not keep the player alive; once it is
     * collected, messages are ignored.
     */
    public static class PlayerHandler extends Handler {

        WeakReference<VideoPlayer2> playerRef;

        PlayerHandler(Looper looper, VideoPlayer2 videoPlayer) {
            super(looper);
            playerRef = new WeakReference<VideoPlayer2>(videoPlayer);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayer2 videoPlayer = playerRef.get();
            if (videoPlayer == null) return;
            switch (msg.what) {
                case 0:
                    videoPlayer.runPlayLoop();
                    break;
                case 1:
                    videoPlayer.runSeekLoop();
                    break;
                case 2:
                    videoPlayer.releaseCodec();
                    break;
                case 3:
                    videoPlayer.releaseAll();
            }
        }
    }

    /**
     * dataId is appended to the external video content URI and opened read-only; the descriptor is
     * closed in finally even when setDataSource throws. A negative track index from MediaUtils
     * becomes an IOException.
     */
    private void openExtractor(Context context) throws IOException {
        ParcelFileDescriptor fd = context
                .getContentResolver()
                .openFileDescriptor(
                        ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                videoObject.dataId
                        ),
                        "r"
                );
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fd.getFileDescriptor());
        } finally {
            fd.close();
        }
        Log.d("VideoPlayer", "prepareExtractor: " + extractor.getTrackCount());
        Log.d("VideoPlayer", "prepareExtractor: " + extractor.getTrackFormat(0).toString());
        int trackIndex = MediaUtils.findTrackByMime(extractor, "video/");

        if (trackIndex <= -1) {
            throw new IOException();
        }
        extractor.selectTrack(trackIndex);
        format = extractor.getTrackFormat(trackIndex);
        mimeType = format.getString(MediaFormat.KEY_MIME);

    }

    /**
     * Negative before the clip starts, positive after it ends, zero inside; e.g. startTime
     * 1,000,000 and endTime 4,000,000 give -500,000 at 500,000, 200,000 at 4,200,000 and 0 at
     * 2,000,000.
     */
    public long getTimeBeyondEnd(long playerTime) {
        long timeFromStart = playerTime - videoObject.startTime;
        if (timeFromStart < 0) {
            return timeFromStart;
        } else if (playerTime - videoObject.endTime > 0) {
            return playerTime - videoObject.endTime;
        }
        return 0;
    }

    /**
     * True when any bit of the mask matches the current state.
     */
    public boolean hasState(int stateMask) {
        return (stateMask & state) != 0;
    }

    /**
     * Time in file time, not on the player timeline.
     */
    public long getClockUs() {
        return bufferInfo.presentationTimeUs;
    }

    /**
     * Same as getTimeBeyondEnd but in frame numbers of 33,333 µs each; e.g. playerTime 100,000
     * gives frame 4, startTime 0 frame 1 and endTime 66,666 frame 2, so it returns 2.
     */
    public long getFrameBeyondEnd(long playerTime) {
        int frameFromStart = (int) (playerTime / 33333.0f) + 1;
        int startFrame = (int) (videoObject.startTime / 33333.0f) + 1;
        int endFrame = (int) (videoObject.endTime / 33333.0f) + 1;
        if (frameFromStart - startFrame < 0) {
            return frameFromStart - startFrame;
        } else if (frameFromStart - endFrame > 0) {
            return frameFromStart - endFrame;
        }
        return 0;
    }
}
