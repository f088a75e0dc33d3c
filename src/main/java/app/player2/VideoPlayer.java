/*
 * Plays one video track by feeding samples from a MediaExtractor into a MediaCodec that renders to
 * a Surface, with all decoding done on one background HandlerThread. Public calls (play, seekTo,
 * flush, release) set shared flags and post message codes 2, 1, 4 and 5 to PlayerHandler, which
 * runs runPlayback, runPreciseSeek, resetDecoder or shutdown on that thread, so these never
 * overlap. The loops check stopPlayback, stopSeek and seekRequested on each pass, which lets a
 * caller stop or redirect a loop that is already running. A precise seek decodes forward until the
 * first frame at or past the target, renders it and pauses; runPlayback then decodes on from
 * there. Outcomes go back through the PlaybackListener, which is called without a null check.
 */
package app.player2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.lorvalor.media.objects.VideoObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoPlayer extends BaseMediaPlayer
{
    private static final String TAG = "SimpleVideoPlayer";

    /**
     * Values passed to setState and isState; the seek loop, the playback loop and resetDecoder
     * move the player between them.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_SEEKING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_ENDED = 5;
    private static final int STATE_ERROR = 6;

    private HandlerThread handlerThread;
    private PlayerHandler handler;
    private Surface surface;

    /**
     * While this stays -1, decodeNext configures the decoder with the surface from setSurface; a
     * value above -1 makes it build a new SurfaceTexture and Surface from this id instead.
     */
    private int textureId=-1;
    private SurfaceTexture surfaceTexture;
    PlaybackListener listener;
    /**
     * Target of the current seek, in the microseconds of presentationTimeUs; frames before it are
     * decoded and dropped.
     */
    private long seekTarget;
    /**
     * Time of the last sample queued into the decoder, recorded before the extractor advances;
     * seekExtractor uses it to tell whether input is already past a target.
     */
    private long lastSampleTime;
    /**
     * Presentation time of the last frame released to the surface, or video.duration after a seek
     * hit end of stream; seekExtractor measures its gap from here.
     */
    private long lastRenderTime;
    VideoObject videoObject;
    Context context;
    /**
     * Guards timestamp and seekRequested as a pair, and is also handed to waitUntil during
     * playback.
     */
    private final Object seekLock = new Object();

    /**
     * Callbacks run on the handler thread; getPosition is read once per rendered frame during
     * playback.
     */
    public interface PlaybackListener
    {
        void onFrameRendered();
        long getPosition();
        void onEnd();
        void onError(Exception e);
        void onStopped();
        void onReleased();
        void onSeekDone();
    }

    /**
     * The base class opens the media with the "video/" mime prefix, and any IOException from it
     * escapes the constructor. The frame rate is copied into video.fps only when the format
     * carries it.
     */
    public VideoPlayer(Context context, VideoObject video) throws IOException {
        this.videoObject =video;
        this.context=context;
        super.open(context,video, "video/");
        if(format.containsKey(MediaFormat.KEY_FRAME_RATE)){
            this.video.fps=format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        handlerThread = new HandlerThread("VideoThread");
        handlerThread.start();
        // getLooper waits until the started thread has its looper, so the handler is bound to that
        // thread.
        handler=new PlayerHandler(handlerThread.getLooper(),this);
    }

    /**
     * Runs on the handler thread for message 5. Both media objects are released before the
     * listener hears onReleased, and quitting the looper drops any messages still queued, so none
     * sent later are handled.
     */
    private void shutdown() {
        releaseExtractor();
        if(decoder!=null) {
            decoder.release();
            decoder=null;
        }
        listener.onReleased();
        handlerThread.quit();
    }


    /**
     * Runs for message 4 from flush. It returns at once when already stopped, so repeated flushes
     * do nothing; otherwise the decoder is released, and the next seek sees a null decoder and
     * builds a new one through decodeNext.
     */
    private void resetDecoder(){
            if(isState(STATE_STOPPED))return;
            setState(STATE_STOPPED);
            if(decoder!=null) {
                decoder.release();
                decoder=null;
            }
            lastSeekValue=-100;
            // A new decoder starts at a sync frame: the extractor counts as past any target, so
            // the next seek moves it.
            lastSampleTime=Long.MAX_VALUE;
    }


    /**
     * Static and holding the player weakly, so queued messages don't keep the player reachable;
     * once it is collected, messages are ignored.
     */
    public static class PlayerHandler extends Handler{
        WeakReference<VideoPlayer> owner;
        public PlayerHandler(Looper looper, VideoPlayer player) {
            super(looper);
            this.owner=new WeakReference<>(player);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoPlayer player=owner.get();
            if(player==null){
                return;
            }
            // seekTo sends 1, play sends 2, flush sends 4 and release sends 5.
            switch (msg.what) {
                case 0:
                    player.reset();
                    break;
                case 1:
                    player.runPreciseSeek();
                    break;
                case 2:
                    player.runPlayback();
                    break;
                case 4:
                    player.resetDecoder();
                    break;
                case 5:
                    player.shutdown();
                    break;
            }
        }
    }

    /**
     * Written by play() on the caller's thread and read on the handler thread, hence volatile;
     * -100 marks that no completed seek target is current.
     */
    volatile long lastSeekValue = -100;
    /**
     * Ensures a started decoder, then loops: take any new target under seekLock, queue one input
     * sample, poll one output frame. Frames before the target are held back one at a time, so if
     * end of stream arrives first the last decoded frame can still be shown. The loop ends when a
     * frame at or past the target is rendered, at end of stream, or after long silence once input
     * has ended, leaving the state PAUSED and calling onSeekDone.
     */
    private void runPreciseSeek(){
        // A seek message sent while an earlier loop ran, which took its target, has nothing to do.
        if(!seekRequested){
            return;
        }
        if(isState(STATE_SEEKING)){
            Log.d(TAG, "preciseSeekRun: already seeking");
            return;
        }
        setState(STATE_SEEKING);
        Log.d(TAG, "preciseSeekRun: Started");
        // The decoder is null on first use and after resetDecoder; decodeNext prepares any missing
        // extractor and decoder and starts it, and a failure leaves the player in the error state.
        if(this.decoder==null){
            try {
                decodeNext();
            } catch (Exception e) {
                releaseExtractor();
                setState(STATE_ERROR);
                listener.onError(e);
                this.decoder=null;
                return;
            }
        }
        boolean decodeEnded = false;
        boolean outEndEncountered = false;
        // -1000 means no output buffer is being held back
        int previousOutputBufferIndex=-1000;
        int nextOutputBufferIndex;
        // Counts consecutive output polls that returned INFO_TRY_AGAIN_LATER; any delivered frame
        // or a new target sets it back to 0.
        int noOfRetries=0;
        while (!outEndEncountered) {
            // seekTo() writes timestamp and seekRequested under seekLock, so a new target is read
            // here as one consistent pair. The first pass also takes this branch, because seekTo()
            // always sets seekRequested.
            synchronized (seekLock) {
                if (stopSeek) {
                    Log.d(TAG, "preciseSeekRun: Stopping:"+video.id);
                    stopSeek = false;
                    stopPlayback = false;
                    return;
                }
                if (seekRequested) {
                    seekRequested = false;
                    // The held-back frame is returned unrendered before retargeting, because a
                    // flush in seekExtractor would invalidate its index.
                    if (previousOutputBufferIndex != -1000) {
                        try {
                            decoder.releaseOutputBuffer(previousOutputBufferIndex, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A repeated seek to the time last reached only pauses. lastSeekValue is set
                    // when a seek ends, and back to -100 in play() and resetDecoder(), so after
                    // those a seek to the same time decodes again.
                    if(lastSeekValue==timestamp){
                        setState(STATE_PAUSED);
                        return;
                    }
                    try {
                        seekExtractor(timestamp);
                        // Bookkeeping is per target, so a new target starts with no held frame, no
                        // retries and input reopened.
                        previousOutputBufferIndex=-1000;
                        noOfRetries=0;
                        decodeEnded=false;
                    } catch (Exception e) {
                        setState(STATE_ERROR);
                        listener.onError(e);
                        return;
                    }
                }
            }
            try {
                if (!decodeEnded) {
                    // Waits up to 10,000 µs for a free input buffer; the output poll below uses
                    // the same timeout.
                    int nextInputBufferIndex = decoder.dequeueInputBuffer(10000);
                    if (nextInputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = decoder.getInputBuffer(nextInputBufferIndex);
                        int chunkSize = extractor.readSampleData(inputBuffer, 0);
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged END_OF_STREAM lets the decoder push out the frames it still
                        // holds.
                        if (chunkSize < 0) {//End of stream
                            decoder.queueInputBuffer(nextInputBufferIndex, 0,0,0L,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decodeEnded=true;
                        } else {
                            this.lastSampleTime=extractor.getSampleTime();
                            decoder.queueInputBuffer(nextInputBufferIndex, 0, chunkSize, lastSampleTime, 0);
                            extractor.advance();
                        }
                    }else if(nextInputBufferIndex!=MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d(TAG, "SeekRun input buffer not available");
                    }
                }
                nextOutputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (nextOutputBufferIndex>=0) {
                    noOfRetries=0;
                    // The first frame at or past the target is rendered and any held frame
                    // dropped. Example: target 2,400,000 with frames at 2,366,666 then 2,400,000;
                    // the first is held, then released unrendered when the second arrives and is
                    // shown.
                    if (bufferInfo.presentationTimeUs>=this.seekTarget) {
                            Log.d(TAG, "preciseSeekRun: Seek Value Reached ft:"+bufferInfo.presentationTimeUs);
                            if (previousOutputBufferIndex != -1000) {
                                try {
                                    decoder.releaseOutputBuffer(previousOutputBufferIndex, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            decoder.releaseOutputBuffer(nextOutputBufferIndex,true);
                            outEndEncountered = true;
                            this.lastRenderTime=bufferInfo.presentationTimeUs;
                    } else {//keep looping
                        // An earlier frame replaces the held one, so at most one output buffer is
                        // kept from the codec at a time.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                            Log.d(TAG, "preciseSeekRun: Skipping Frame ft:"+bufferInfo.presentationTimeUs);
                            if (previousOutputBufferIndex != -1000) {
                                try {
                                    decoder.releaseOutputBuffer(previousOutputBufferIndex, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            previousOutputBufferIndex = nextOutputBufferIndex;
                        }else{
                                Log.d(TAG, "preciseSeekRun: End Of Stream"+bufferInfo.presentationTimeUs);
                                // End of stream came before the target: the held frame, the last
                                // real picture, is rendered and the end buffer dropped; with
                                // nothing held, the end buffer itself is released for rendering.
                                if(previousOutputBufferIndex==-1000){
                                    decoder.releaseOutputBuffer(nextOutputBufferIndex,true);
                                }else {
                                    decoder.releaseOutputBuffer(previousOutputBufferIndex, true);
                                    decoder.releaseOutputBuffer(nextOutputBufferIndex, false);
                                }
                                outEndEncountered = true;
                                this.lastRenderTime=video.duration;
                        }
                    }
                } else {
                    // An empty poll gives back the held frame, so after a stall the end-of-stream
                    // branch has nothing held to show.
                    if(nextOutputBufferIndex==MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (previousOutputBufferIndex != -1000) {
                            try {
                                decoder.releaseOutputBuffer(previousOutputBufferIndex, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        ++noOfRetries;
                        previousOutputBufferIndex = -1000;
                        Log.d(TAG, "Seek Output Buffer INFO_TRY_AGAIN_LATER");
                        // Once input has ended, 51 empty polls in a row, about 51 × 10,000 µs ≈
                        // 0.5 s, end the loop and the seek completes as if it had succeeded.
                        if (decodeEnded && noOfRetries > 50) {
                            Log.d(TAG, "preciseSeekRun: NO Input Ending");
                            break;
                        }
                    }else if(nextOutputBufferIndex==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.d(TAG, "SeekRun codec INFO_OUTPUT_BUFFERS_CHANGED");
                    }else if(nextOutputBufferIndex==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.d(TAG,"SeekRun output format changed:"+decoder.getOutputFormat());
                    }else{
                        Log.e(TAG, "SeekRun unexpected result from decoder.dequeueOutputBuffer");
                    }
                    // Retries above 50 reach the rebuild below only while input is still flowing,
                    // since the branch above breaks out first once input has ended.
                    if(noOfRetries<=50){
                        continue;
                    }else{
                        Log.e(TAG, "Seek Failed");
                    }
                    // too many retries: rebuild the decoder and seek again
                    noOfRetries=0;
                    // resetDecoder sets the state to STOPPED and releases the decoder; decodeNext
                    // then creates and starts a new one, and the extractor goes back to the sync
                    // frame before the target.
                    resetDecoder();
                    decodeNext();
                    extractor.seekTo(seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            } catch (Exception e) {
                // A failure within one pass retries through decodeNext and goes on looping; if
                // that also throws, the decoder is dropped and the error is reported.
                e.printStackTrace();
                try {
                    decodeNext();
                }catch (Exception e2){
                    this.decoder=null;
                    setState(STATE_ERROR);
                    listener.onError(e2);
                    return;
                }
            }
        }
        // Recorded so that a repeated seek to this same time only pauses instead of decoding
        // again.
        lastSeekValue=seekTarget;
        setState(STATE_PAUSED);
        Log.d(TAG, "preciseSeekRun: ENDED");
        listener.onSeekDone();
    }

    /**
     * Nulling the field makes the next decodeNext prepare a fresh extractor; a failure in release
     * is only logged.
     */
    private void releaseExtractor(){
        if(extractor!=null) {
            try {
                extractor.release();
            }catch (Exception e){
                e.printStackTrace();
            }
            extractor=null;
        }
    }


    /**
     * Relies on a decoder and extractor already set up, in practice by a prior seek. Each pass
     * queues one sample and renders at most one frame; the loop ends on an output end-of-stream
     * flag, or when input has ended and a poll returns nothing, and then reports onEnd.
     */
    private void runPlayback(){

        setState(STATE_PLAYING);
        boolean decodeEnded = false;
        boolean outEndEncountered = false;

        int frameNoOutputReceived=0;
        while (!outEndEncountered) {
            if(stopPlayback){
                Log.d(TAG, "play: Stoping  vid:"+this.video.id);
                stopPlayback = false;
                stopSeek = false;
                setState(STATE_PAUSED);
                listener.onStopped();
                return;
            }
            try {
                if (!decodeEnded) {
                    int nextInputBufferIndex = decoder.dequeueInputBuffer(10000);
                    if (nextInputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = decoder.getInputBuffer(nextInputBufferIndex);
                        int chunkSize = extractor.readSampleData(inputBuffer, 0);
                        // A sample past video.endPoint ends input just as the real end of stream
                        // would, so playback stops at the end point.
                        if (chunkSize < 0||extractor.getSampleTime()>this.video.endPoint) {//End of stream
                            Log.d(TAG, "render: End of Stream!!"+video.endPoint);
                            decoder.queueInputBuffer(nextInputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decodeEnded = true;
                        } else {
                            this.lastSampleTime=extractor.getSampleTime();
                            decoder.queueInputBuffer(nextInputBufferIndex, 0, chunkSize, this.lastSampleTime, 0);
                            extractor.advance();
                        }
                    }
                }
                int nextOutputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (nextOutputBufferIndex >= 0) {
                    frameNoOutputReceived++;
                    // Only buffers with data are rendered; the end-of-stream buffer can have size
                    // 0.
                    decoder.releaseOutputBuffer(nextOutputBufferIndex, bufferInfo.size != 0);
                    this.lastRenderTime=bufferInfo.presentationTimeUs;
                    this.listener.onFrameRendered();
                    // Each delivered frame hands the listener's position and the frame's
                    // presentation time to waitUntil before the next pass.
                    waitUntil(seekLock,listener.getPosition(),video,bufferInfo.presentationTimeUs);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outEndEncountered = true;
                    }

                } else if (nextOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // With input finished, one 10,000 µs poll with no output ends playback without
                    // waiting for the end-of-stream flag.
                    if (decodeEnded) {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "PlayTask decoder failed id:"+this.video.id);
                e.printStackTrace();
                try {
                    // Back to the uninitialized state, in which decodeNext can configure it; with
                    // no decoder yet, decodeNext creates one.
                    if(decoder!=null) {
                        decoder.reset();
                    }
                    decodeNext();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    setState(STATE_ERROR);
                    listener.onError(e1);
                    return;
                }
            }
        }
        setState(STATE_ENDED);
        Log.d(TAG, "Video is ended.FrameCount:"+frameNoOutputReceived);
        listener.onEnd();
    }


    /**
     * Both flags make a running loop return at its next check, so the shutdown message queued next
     * is handled soon after.
     */
    public void release(){
        this.stopSeek=true;
        this.stopPlayback=true;
        handler.sendEmptyMessage(5);
    }

    /**
     * Clearing lastSeekValue means a later seek to the last seek time decodes again rather than
     * only pausing.
     */
    public void play(){
        lastSeekValue=-100;
        this.stopPlayback=false;
        handler.sendEmptyMessage(2);
    }

    /**
     * Only the playback loop checks stopPlayback, so this stops playback but not the seek loop.
     */
    public void pause(){
        if(isState(STATE_PLAYING)||isState(STATE_SEEKING))
            this.stopPlayback=true;
    }

    /**
     * Stops both loops and queues resetDecoder; when already stopped, no message is sent.
     */
    public void flush(){
       if(isState(STATE_STOPPED))return;
       this.stopSeek=true;
       this.stopPlayback=true;
       handler.sendEmptyMessage(4);
    }

    /**
     * The surface is used only when decodeNext next configures the decoder.
     */
    public void setSurface(Surface surface){
        this.surface=surface;
    }


    /**
     * timeStamp is in microseconds, the unit of presentationTimeUs it is compared with once it
     * becomes seekTarget.
     */
    public void seekTo(long timeStamp) {
        Log.d(TAG, "seekTo: "+timeStamp);
        synchronized (seekLock) {
            this.timestamp = timeStamp;
            seekRequested = true;
            // Stops a running playback loop, so the seek is taken next.
            stopPlayback = true;
            stopSeek = false;
        }
        // Only one seek message stays queued. Later targets are picked up by the running seek loop
        // through seekRequested.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    public void setListener(PlaybackListener listener){
        this.listener=listener;
    }

    @Override
    public void decodeNext()throws IOException {
        if(extractor ==null) {
            prepareExtractor(context, "video/");
        }
        if(decoder==null){
            createDecoder();
        }
        // A new SurfaceTexture and Surface are made on every call while textureId is set.
        if(textureId>-1) {
            this.surfaceTexture = new SurfaceTexture(textureId);
            this.surface = new Surface(surfaceTexture);
        }
        decoder.configure(format, surface, null, 0);
        decoder.start();
    }

    /**
     * Sets seekTarget, which the seek loop compares each output frame against, and chooses between
     * decoding on from the current position and jumping back to a sync frame.
     */
    public void seekExtractor(long seekValue)throws IOException {
        long gap=seekValue-this.lastRenderTime;
        Log.d(TAG, "ExtractorSeek to time:"+seekValue +" lastRenderTime:"+this.lastRenderTime+" gap:"+gap+" lastSampleTime:"+this.lastSampleTime);
        this.seekTarget=seekValue;
        // A forward gap under one second (1,000,000 µs), with the extractor not yet past the
        // target, is decoded straight on from the current position without an extractor seek or
        // flush. Example: lastRenderTime 2,000,000 and seek to 2,400,000 gives gap 400,000, so
        // decoding continues forward. Seeking back to 1,500,000 gives a negative gap, so the
        // extractor jumps to the previous sync frame and the decoder is flushed.
        if(gap>0&&gap<1000000L&&lastSampleTime<seekValue){
            //start seeking from input
            Log.d(TAG, "extractorSeek: SMOL GAP");
        }else {
            extractor.seekTo(this.seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            flushDecoder();
        }
    }
}
