/*
 * Renders video frames offscreen into an MP4 file: start creates a MediaMuxer and a surface
 * encoder, then a GL drawer whose callbacks advance a roughly 30 fps presentation clock and ask
 * the subclass to draw each frame. The encoder reports each output format through addMuxerTrack,
 * which blocks until the video track and, when audio is enabled, the audio track are both added,
 * then starts the muxer. After that, encoded samples are written and progress is reported. The
 * muxer is released and event 2 is sent once the encoder is done, audio is finished or disabled,
 * and the muxer has started. The running flag is guarded by lock, while the track-readiness waits
 * use the object's own monitor.
 */
package com.lorvalor.render;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import media.gl.SurfaceRecorder;

public abstract class RenderBase {
    private final static String TAG="RenderBase";
    /**
     * Set only in addMuxerTrack, after every needed track is added; onData and checkFinished both
     * test it before touching the muxer.
     */
    boolean muxerStarted;
    /**
     * Package-private so audio code can mark the audio side as done; checkFinished reads it and
     * start resets it.
     */
    boolean audioFinished;
    MediaMuxer muxer;
    private GlDrawer drawer;
    protected DebugLogger logger;
    protected CallbackHandler messageHandler;
    private String outputPath;
    private SurfaceRecorder encoder;
    private boolean videoTrackReady = false;
    private boolean audioTrackReady = false;
    private boolean encoderFinished = false;
    /**
     * Current frame time in microseconds, advanced only in onFrameDone and reset to 0 by start.
     */
    private long presentationTime;
    private int frameCount;
    private boolean drawingPaused;
    /**
     * Filled by setResolution; the encoder is always configured with the larger side as its width.
     */
    private int largerSide;
    private int smallerSide;
    protected Context context;
    /**
     * Microseconds, the same unit as presentationTime; used both for progress and for the
     * end-of-render test.
     */
    protected long duration;
    protected boolean audioEnabled=false;
    /**
     * Guards running; stop also takes the object's own monitor while holding it.
     */
    protected final Object lock =  new Object();
    private boolean stopped;
    /**
     * Set for portrait sizes so createMuxer writes a 90-degree orientation hint.
     */
    protected boolean rotated=false;
    volatile boolean running;
    /**
     * When true, the end-of-duration test in onFrameDone is skipped and frames keep being produced
     * until stop.
     */
    public boolean forceRender=false;

    /**
     * initialize() is the last step here, so it runs before any subclass field initializers or
     * constructor body.
     */
    public RenderBase(Context context){
        Log.d(TAG, "RenderBase: NEW RENDERBASE");
        this.context=context;
        encoder= new SurfaceRecorder();
        encoder.setCallback(encoderCallback);
        initialize();
    }

    /**
     * Both values are in microseconds and are truncated to whole milliseconds before dividing. For
     * example, 1,500,000 of 3,000,000 gives 1500/3000 = 0.5. Float division gives Infinity or NaN,
     * not an exception, when duration is under 1000.
     */
    protected void updateProgress(long presentationTimeUs){
        float cur =((float)(presentationTimeUs/1000))/((float)(duration/1000));
        reportProgress(cur);
    }

    public void setFrameRate(int frameRate){
        encoder.setFrameRate(frameRate);
    }

    public void setListener(RenderListener listener){
        messageHandler=new CallbackHandler(listener);
    }

    public void setLogger(DebugLogger logger){
        this.logger=logger;
    }



    /**
     * Returns early with a warning if already running. A muxer failure sends message 5 with code
     * 300 and an encoder failure sends code 500; either one returns before the flags and counters
     * are reset.
     */
    public void start(final  String outpath){
        synchronized (lock){
            if(running) {
                // messageHandler is dereferenced without a check, so setListener must be called
                // before start.
                messageHandler.sendWarning(0, "RenderBase already Running!");
                return;
            }
        }
        // createMuxer reads outputPath, so it has to be stored first.
        this.outputPath=outpath;
        try {
            createMuxer();
        } catch (IOException e) {
            messageHandler.sendMessage(messageHandler.obtainMessage(5,300,0,e));
            return;
        }

        Surface encoderSurface=null;
        //configuring media encoder
        try {
            // Width and height are the larger and smaller sides; portrait output is turned through
            // the muxer's orientation hint instead.
            encoderSurface = encoder.prepareEncoder(largerSide,smallerSide);
        } catch (IOException e) {
            messageHandler.sendMessage(messageHandler.obtainMessage(5,500,0,e));
            return;
        }
        // Running and the counters are set before the drawer starts, because the draw thread's
        // first frame request checks running.
        drawingPaused=false;
        stopped=false;
        synchronized (lock){
            running=true;
        }
        videoTrackReady = false;
        audioTrackReady = false;
        encoderFinished = false;
        audioFinished=false;
        presentationTime=0;
        frameCount=0;
        // With no surface, no drawer is created, yet running is still true.
        if(encoderSurface!=null) {
            initDrawer(encoderSurface);
        }else Log.d(TAG, "Surface is null");

        // Audio hooks run only when audio is enabled.
        if(audioEnabled)onStart();
    }

    public boolean isRunning(){
        synchronized (lock){
            return running;
        }
    }

    /**
     * The drawer reports back through drawerCallback; logger must already be set, because it is
     * used here without a check.
     */
    private void initDrawer(Surface encoderSurface) {
        logger.log(TAG, "initDrawer");
        drawer= new GlDrawer(encoderSurface,drawerCallback);
        drawer.requestStart();
    }

    /**
     * onFrameDone ends the render or drains the encoder, advances the clock and calls drawAtTime,
     * while onDraw renders through drawFrame. Both return early once stopped or no longer running.
     */
    private GlDrawer.DrawListener drawerCallback =new GlDrawer.DrawListener() {

        @Override
        public void onStart() {
            messageHandler.sendEmptyMessage(0);
            onSurfaceReady();
        }

        @Override
        public void onFrameDone() {

            if(stopped) return;
            synchronized (lock) {
                if (!running) return;
            }

            // Stops once less than one frame remains, unless forceRender is set. Frame times fall
            // a fraction of a microsecond short of n*33333.3 (33333, 66666, 100000), so the bound
            // is 33334: with duration 3,000,000 the 90th frame, at 2,966,666, is the last.
            if(drawingPaused||(presentationTime >=(duration-33334)&&!forceRender)){
                Log.d(TAG, "onDrawFrame Ended: frametime:"+presentationTime);
                finishFrame();
                return;
            }
            // A non-final drain; finishFrame passes true at the end.
            encoder.requestDrain(false);
            frameCount++;

            // ~30 fps: every third frame is one microsecond longer
            presentationTime+=(frameCount%3==0)?33334:33333;
            drawAtTime(presentationTime);

        }

        @Override
        public void onDraw(long timestamp) {
            if(stopped) return;
            synchronized (lock) {
                if (!running) return;
            }
            // The timestamp argument is ignored; frames are always drawn at this class's own
            // clock.
            drawFrame(presentationTime);
        }

        @Override
        public void onDestroy() {
            logger.log(TAG, "GLDrawThDst");
            // Cleared so that renderCurrentFrame and stop skip the destroyed drawer.
            drawer =null;
        }
    };

    protected abstract void drawAtTime(long presentationTime);

    protected abstract void drawFrame(long presentationTime);

    protected abstract void onSurfaceReady();

    public abstract void onStart();

    public abstract void onRelease();

    public abstract void initialize();

    public abstract void onTimeUpdate(long duration);

    /**
     * muxerStarted and running are cleared first, so that racing onData calls return without
     * writing. Clearing running and audioEnabled ends both wait loops in addMuxerTrack, and
     * notifyAll wakes them. The drawer, encoder, subclass resources and muxer are then released in
     * that order.
     */
    public void stop(){
        logger.log(TAG,"StpCall");
        muxerStarted=false;
        synchronized (lock) {
            running = false;
            audioEnabled=false;
            // wakes a track that waits for the other in addMuxerTrack
            synchronized (this) {
                notifyAll();
            }
            if (drawer != null) {
                drawer.requestStop();
            }
            if (encoder != null) {
                encoder.release();
            }
            onRelease();
            releaseMuxer();
        }
    }

    public void setBitrate(int bitRate){
        encoder.setBitRate(bitRate);
    }

    /**
     * Only redraws while running and the drawer exists, at the current presentation time.
     */
    public void renderCurrentFrame(){
        synchronized (lock){
            if(running&&drawer!=null){
                drawer.requestDraw(presentationTime);
            }
        }
    }

    public Context getContext(){
        return  context;
    }

    /**
     * Microseconds, like presentation times; subclasses are told at once through onTimeUpdate.
     */
    public void setDuration(long duration){
        this.duration=duration;
        onTimeUpdate(duration);
    }



    /**
     * Creates a throwaway AVC encoder only to read its supported width and height ranges. It
     * releases the encoder and returns {maxWidth, maxHeight}.
     */
    public int[] getMaxResolution() throws IOException {
        MediaCodec codec= MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        if(codec!=null) {
            MediaCodecInfo info = codec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilities=info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            Log.d(TAG, "MIME TYPE: " + capabilities.getMimeType());
            Range<Integer> widthrange =capabilities.getVideoCapabilities().getSupportedWidths();
            Range<Integer> heightrange =capabilities.getVideoCapabilities().getSupportedHeights();
            Log.d(TAG, "Dims Low:" + widthrange.getLower() + "x" + heightrange.getLower() + " Hight:" + widthrange.getUpper() + "x" + heightrange.getUpper());
            codec.release();
            return new int[]{widthrange.getUpper(), heightrange.getUpper()};
        }
        return null;
    }

    public int getLargerSide() {
        return largerSide;
    }

    public int getSmallerSide() {
        return smallerSide;
    }

    public void createMuxer() throws IOException {
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // rotated comes from setResolution, so setResolution must run before start for the hint to
        // apply.
        if(rotated)muxer.setOrientationHint(90);
    }


    public long getPresentationTime(){
        return presentationTime;
    }

    /**
     * Sorts the sides: 720x1280 gives largerSide 1280, smallerSide 720 and rotated true, and
     * 1280x720 gives the same sides without rotation. Once set, rotated is not cleared by a later
     * call.
     */
    public void setResolution(int width, int height){
        if(height>width){
            rotated=true;
            largerSide=height;
            smallerSide=width;
        }else{
            largerSide=width;
            smallerSide=height;
        }
    }

    /**
     * type 0 is video; any other type is audio. Returns -1 when not running, also when stop ends
     * the wait. MediaMuxer needs every track added before start(). Video therefore waits for audio
     * when audio is enabled, and audio always waits for video.
     */
    int addMuxerTrack(int type, MediaFormat format){
        synchronized (lock) {
            if(!running)return -1;
        }
        // Both tracks have to be added before the muxer can start
        synchronized (this) {
            int trackIndex=-1;
            if (type == 0) {
                // The index is returned to the encoder through onFormatChanged and comes back as
                // trackIndex in onData.
                trackIndex=muxer.addTrack(format);
                videoTrackReady = true;
                notifyAll();
                while (!audioTrackReady&&audioEnabled){
                    try {
                        logger.log(TAG, "VidReady!");
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                trackIndex= muxer.addTrack(format);
                audioTrackReady = true;
                notifyAll();
                while (!videoTrackReady&&running) {
                    try {
                        logger.log(TAG, "AudioReady!");
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached when stop ended the wait; returns -1 rather than starting a muxer that stop
            // has released.
            if(!running)return -1;
            // Whichever track passes this point first starts the muxer, and the flag stops the
            // second from calling start again, which MediaMuxer rejects.
            if (!muxerStarted) {
                logger.log(TAG,type+"MUXERStrt");
                muxer.start();
                muxerStarted = true;
            }
            return trackIndex;
        }
    }

    /**
     * Called from both stop and checkFinished; the null check and the nulling make any second call
     * a no-op. Exceptions from release are only printed.
     */
    private void releaseMuxer() {
        logger.log(TAG, "MuxerRls");
        if (muxer != null) {
            try {
                muxerStarted = false;
                muxer.release();
            }catch (Exception e){
                e.printStackTrace();
            }
            muxer = null;
        }
    }

    /**
     * Message code 1 carries the fraction as its object.
     */
    protected void reportProgress(float progress){
        messageHandler.obtainMessage(1,progress).sendToTarget();
    }

    /**
     * Connects the encoder to the muxer: formats become tracks, data becomes samples, and
     * completion, errors and release become events.
     */
    private SurfaceRecorder.RecorderCallback encoderCallback =new SurfaceRecorder.RecorderCallback() {

        @Override
        public int onFormatChanged(int type, MediaFormat format) {
            logger.log(TAG,"vidEncFmtChanged");
            return addMuxerTrack(type,format);

        }

        @Override
        public void onDestroy() {
            if(logger!=null)logger.log(TAG,"Surface Destroy");
            encoder=null;
        }

        @Override
        public void onData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {

            synchronized (lock) {
                if (!running) return;
            }

            // Samples that arrive before the muxer starts are dropped, but they still advance the
            // progress report.
            if(muxerStarted){
                try {
                    muxer.writeSampleData(trackIndex, buffer, bufferInfo);
                } catch (Exception e) {
                    // A failed write stops the whole render, then sends a warning with the
                    // buffer's offset, time, size and flags, and error code 601.
                    stop();
                    messageHandler.sendWarning(0,"ofset:"+bufferInfo.offset+"time"+bufferInfo.presentationTimeUs+"limit:"+bufferInfo.size+"flag:"+bufferInfo.flags);
                    messageHandler.sendMessage(messageHandler.obtainMessage(5, 601,0,e));
                    return;
                }
            }
            updateProgress(bufferInfo.presentationTimeUs);

        }

        @Override
        public void onFinished(int trackIndex) {
            logger.log(TAG, "vidEncComp");
            // Finishing also needs audio drained (audioFinished) or disabled, and a started muxer.
            encoderFinished = true;
            checkFinished();
        }

        @Override
        public void onError(int error, Exception exception) {
            // Drain requests queued before the stop fail the same way; only the first is reported.
            synchronized (lock) {
                if (!running) return;
            }
            stop();
            // The encoder's own error code is passed through as the message argument.
            messageHandler.sendMessage(messageHandler.obtainMessage(5,error,0,exception));
        }

        @Override
        public void onReleased() {
            logger.log(TAG, "vidEncRls");
            // Event 4 tells the listener that the encoder has been released.
            messageHandler.sendEvent(4);

        }

    };

    /**
     * Runs on each completion signal; only the call that finds all three conditions true clears
     * running, releases the muxer and sends event 2.
     */
    void checkFinished(){
        if (encoderFinished &&(audioFinished||!audioEnabled)&& muxerStarted) {
            synchronized (lock) {
                running = false;
            }
            releaseMuxer();
            messageHandler.sendEvent(2);
        }
    }

    /**
     * Stops the drawer and asks for the final drain, which is the only place the drain flag is
     * true.
     */
    private void finishFrame(){
        drawer.requestStop();
        encoder.requestDrain(true);
    }

    /**
     * Delivered through CallbackHandler, which is built from this listener in setListener.
     */
    public interface RenderListener {
        void onProgress(float progress);
        void onReleased();
        void onDisplayReady();
        void onFinished();
        void onError(int errorCode, Exception e);
        void onWarning(int errorCode, String message);
        void onDestroy();
    }

    /**
     * Sink for the short tagged messages logged throughout the render.
     */
    public interface DebugLogger {
        void log(String tag, String message);
    }
}
