/*
 * Lets the user trim a video and set a crop region, then returns the edited VideoObject as Gson
 * JSON under "VideoObject". Setup runs in stages tied to layout. onCreate loads the object. A
 * pre-draw pass sizes the preview and adds a SurfaceView. The first surfaceChanged with the chosen
 * size creates the MoviePlayer, and a pre-draw pass on the thumb strip then builds the timeline.
 * Two dragged thumbs turn pixels into microseconds through usPerPixel, update
 * trimStartUs/trimEndUs and the VideoObject, seek the player and redraw a shaded overlay. While
 * playing, a background ticker moves the play bar through the UI thread.
 */
package com.lorvalor.media.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuIds;
import app.res.StringRes;
import app.res.TimelineViewIds;
import app.player2.MoviePlayer;
import app.media.MediaUtils;
import app.waveform.Waveformer;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.VideoObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Serves as the touch listener for both trim thumbs, so onTouch tells them apart by view id.
 */
public class VideoToolsActivity extends AppCompatActivity implements View.OnTouchListener {

    Toolbar toolbar;
    private MoviePlayer player;

    private RelativeLayout videoViewContainer;
    private ImageView cropView;
    private SurfaceView surfaceView;
    private VideoThumbsView thumbsView;
    private RelativeLayout timelineContainer;
    private LinearLayout waveformContainer;

    //The View that displays tracks on each thumb.
    private ImageView shadowView;
    /**
     * Created in prepareScreenSize with the preview's size. onSaveInstanceState and
     * finishWithResult copy its normalized points into videoObject.uvs, so both expect it to
     * exist.
     */
    private ImageCropper cropOverlay;

    /**
     * Size chosen in prepareScreenSize; surfaceChanged acts only on a change reporting exactly
     * this size.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Microseconds of video per timeline pixel, set in initTimeline by integer division; zero
     * until then.
     */
    private long usPerPixel;
    private int timelineWidth;
    /**
     * Index 0 is the start thumb and 1 the end thumb; their X positions are the trim bounds in
     * strip pixels.
     */
    private View[] thumbs = new View[2];
    /**
     * Draws into bitmap, which is sized to the thumb strip; drawOverlay repaints it and hands it
     * to shadowView.
     */
    private Canvas canvas;
    private Bitmap bitmap;
    private PlaybackTicker playTicker;

    private ImageView playButton;
    private View playBar;
    private Waveformer extractor;
    private TextView totalTimeText;
    private TextView startTimeText;
    private TextView endTimeText;

    private TextView maxText;
    private TextView trimmedTimeText;
    /**
     * Pixel sizes of 5 dp and 10 dp set in onCreate. thumbOffset shifts the drag origin and the
     * right shaded region; thumbWidth offsets the play bar.
     */
    private float thumbOffset, thumbWidth;

    /**
     * True from startPlayback until stopPlayback, onEnded or onPause; the play button toggles on
     * it.
     */
    private boolean playing = false;

    /**
     * Zero means the thumbs move freely. Otherwise the selection may be at most this many
     * microseconds long, and the start thumb drags the end thumb along.
     */
    private long maxTrimUs = 0;
    /**
     * Selection length used to place the end thumb when the start thumb moves under a limit;
     * loadVideoObject overwrites the 20-second default.
     */
    private long currentTrimUs = 20*1000000;

    private VideoObject videoObject;

    /**
     * Touch X within the thumb and raw screen X at ACTION_DOWN; moveThumb subtracts downX so the
     * thumb keeps the point where it was grabbed.
     */
    float downX, downRawX;
    /**
     * Set when a touch on the end thumb also lies inside the start thumb's bounds; cleared on
     * ACTION_UP.
     */
    boolean draggingEnd;

    /**
     * Current trim bounds in microseconds, kept equal to the VideoObject's bounds by setTrimRange.
     */
    long trimStartUs, trimEndUs;

    /**
     * Moves the play bar roughly every 100 ms, reaching the activity through a WeakReference,
     * until stop() clears running.
     */
    private static class PlaybackTicker implements Runnable{
        WeakReference<VideoToolsActivity> activityRef;

        VideoToolsActivity activity;

        /**
         * Volatile because stop() is called on the UI thread while run() reads the flag on the
         * ticker thread.
         */
        volatile boolean running = false;

        PlaybackTicker(VideoToolsActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

        public void stop(){
            running = false;
        }

        @Override
        public void run() {
            // run() sets the flag itself, so each thread that startPlayback starts loops until the
            // next stop().
            this.running = true;
            while (this.running){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("VideoToolsActivity", "run: ");
                // Fetched each tick; once the activity is collected updates stop but the loop
                // keeps running until stop(). A stop() during the sleep skips the update, as the
                // player may be gone by then.
                this.activity = this.activityRef.get();
                if(this.running && this.activity != null){
                    this.activity.updatePlayBar();
                }
            }
        }
    }

    /**
     * When playback ends, this resets the state and the icon. When the player is destroyed, it
     * drops the reference and closes the activity.
     */
    MoviePlayer.PlayerListener playerListener = new MoviePlayer.PlayerListener(){

        @Override
        public void onEnded() {
            Log.d("VideoToolsActivity", "onComplete: ");
            playing = false;
            if(playTicker != null){
                playTicker.stop();
            }
            showPlayIcon();
        }

        @Override
        public void onDestroy() {
            Log.d("VideoToolsActivity", "onDestroy: ");
            player = null;
            finish();
        }

        @Override
        public void onSeeked(long position) {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onFrame(long pts) {

        }
    };

    SurfaceHolder.Callback2 surfaceCallback = new SurfaceHolder.Callback2() {


        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d("VideoToolsActivity", "surfaceChanged: w:" + width + "height:" + height);

            // Only the first change that reports the size picked by createSurface initializes.
            // Later changes, or ones with another size, skip this block.
            if(!surfaceInited && width == surfaceWidth && height == surfaceHeight){

                Log.d("VideoToolsActivity", "surfaceChanged: Surface Inited!");
                Log.d("VideoToolsActivity", "surfaceChanged: Valid:" + holder.getSurface().isValid());
                // The player is created once. initTimeline waits for the thumb strip's pre-draw,
                // so that its width and height are measured; it also needs the player to read
                // audioPlayer.
                if(player == null){
                    try {
                        player = new MoviePlayer(getApplicationContext(), videoObject,
                                playerListener);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Without a player there is nothing to preview, so the activity closes.
                        finish();
                        return;
                    }
                    MediaUtils.runOnPreDraw(thumbsView, new Runnable() {
                        @Override
                        public void run() {
                            initTimeline();
                        }


                    });
                }
                // The surface goes to the player before surfaceInited is set, so the block never
                // runs twice.
                player.setSurface(holder.getSurface());
                surfaceInited = true;
            }


            // Every surface change, including the first, shows the frame at the saved start point.
            if(player != null){
                player.seek(videoObject.startPoint);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("VideoToolsActivity", "surfaceCreated: ");
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("VideoToolsActivity", "surfaceDestroyed: ");
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            Log.d("VideoToolsActivity", "surfaceRedrawNeeded: ");
        }
    };
    boolean surfaceInited = false;

    /**
     * A single reused Runnable that carries the latest play bar X from the ticker thread to the UI
     * thread, where views may be changed.
     */
    public class PlayBarUpdater implements Runnable{

        public float playBarX;

        @Override
        public void run() {
            playBar.setX(playBarX);
        }
    }

    PlayBarUpdater playBarUpdater = new PlayBarUpdater();


    /**
     * Stops playback, the player, waveform extraction, thumb extraction and the ticker. Nothing
     * here calls finish(); in the shown code, the player listener's onDestroy finishes the
     * activity. Expects the player to exist.
     */
    private void release(){
        playing = false;
        player.release();
        if(extractor != null){
            extractor.stop();
        }
        thumbsView.stopThumbExtraction();
        playTicker.stop();
        playTicker = null;
    }

    /**
     * Reads maxTrimUs, so it must run after loadVideoObject.
     */
    private void bindViews(){
        toolbar = findViewById(TimelineViewIds.videotools_topbar);
        videoViewContainer = findViewById(TimelineViewIds.videotools_videoViewCont);
        cropView = findViewById(TimelineViewIds.videotools_cropView);

        thumbsView = findViewById(TimelineViewIds.videotools_timeline);
        timelineContainer = findViewById(TimelineViewIds.videotools_timelineCont);
        waveformContainer = findViewById(TimelineViewIds.waveform_cont);

        thumbs[0] = findViewById(TimelineViewIds.cropThumb1);
        thumbs[1] = findViewById(TimelineViewIds.cropThumb2);
        playBar = findViewById(TimelineViewIds.videotools_playBar);

        shadowView = findViewById(TimelineViewIds.videotools_shadow);
        playButton = findViewById(TimelineViewIds.videotools_playBut);

        totalTimeText = findViewById(TimelineViewIds.videotools_totalTime);
        startTimeText = findViewById(TimelineViewIds.videotools_startTime);
        endTimeText = findViewById(TimelineViewIds.videotools_endTime);
        trimmedTimeText = findViewById(TimelineViewIds.videotools_trimedTime);

        maxText = findViewById(TimelineViewIds.max_text);
        if(maxTrimUs == 0){
            maxText.setVisibility(View.GONE);
        } else {
            // Whole seconds; the int cast drops any fraction.
            int sec = (int) MediaUtils.microsToSeconds(maxTrimUs);
            maxText.setText(sec + " sec");
        }
    }

    /**
     * Shows both bounds, the selected length and the total duration from the loaded trim fields.
     */
    private void updateTimeLabels(){
        endTimeText.setText(MediaUtils.formatTime(trimEndUs));
        startTimeText.setText(MediaUtils.formatTime(trimStartUs));
        trimmedTimeText.setText(MediaUtils.formatTime(trimEndUs - trimStartUs));
        totalTimeText.setText(MediaUtils.formatTime(videoObject.duration));
    }

    private void setupToolbar(){
        toolbar.setSubtitle(StringRes.videotools_subtitle);
        toolbar.setTitle(StringRes.video_tools);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(DrawableIds.ic_action_arrow_back_ios);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Releases instead of calling super, so a back press does not finish the activity
        // directly.
        release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_video_tools);
        thumbOffset = MediaUtils.dpToPx(5, this);
        thumbWidth = MediaUtils.dpToPx(10, this);

        // Must come before bindViews and updateTimeLabels, which read maxTrimUs and the trim
        // fields it sets.
        this.videoObject = loadVideoObject(savedInstanceState);
        // Without JSON and without a readable file at the path there is no video to edit.
        if(this.videoObject == null){
            finish();
            return;
        }

        bindViews();
        updateTimeLabels();

        // Deferred until the container is measured, because prepareScreenSize reads its width.
        MediaUtils.runOnPreDraw(videoViewContainer, new Runnable() {
            @Override
            public void run() {
                prepareScreenSize(videoObject.width, videoObject.height);
            }
        });
        setupListeners();
        // One ticker is reused; each startPlayback runs it on a new thread.
        playTicker = new PlaybackTicker(this);
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.videotools_toolbarmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The complete action returns the edited object to the caller.
        if(item.getItemId() == TimelineViewIds.videotools_topbar_complete){
            finishWithResult(true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Log.d("VideoToolsActivity", "onPause: ");
        super.onPause();
        // The player is null until the surface first matches, so a pause before that only stops
        // the ticker and resets the flag.
        if(player != null){
            player.flush();
        }
        if(playTicker != null){
            playTicker.stop();
        }
        playing = false;

    }

    @Override
    protected void onResume() {
        Log.d("VideoToolsActivity", "onResume: ");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the crop points, the trim limit and the current trim length under the keys that
        // loadVideoObject reads first on recreation.
        com.google.gson.Gson gson = new com.google.gson.Gson();

        videoObject.uvs = cropOverlay.getNormalizedPoints();
        outState.putString("VideoObject", gson.toJson(videoObject));
        outState.putLong("maxTrim", maxTrimUs);
        outState.putLong("currentTrim", currentTrimUs);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Any touch on a thumb halts playback before the trim changes.
        stopPlayback();
        //0 is left thumb 1 is right.
        int thumb = (v.getId() == TimelineViewIds.cropThumb1) ? 0 : 1;
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                Log.d("VideoToolsActivity", "ACTION_DOWN: thumb:" + thumb);
                downX = event.getX();
                downRawX = event.getRawX();

                // The two thumbs can overlap. A touch on the end thumb that also lies inside the
                // start thumb is flagged, so that a leftward drag can be passed on.
                if(thumb == 1 && MediaUtils.isPointInsideView(thumbs[0],
                        (int) event.getRawX(),
                        (int) event.getRawY())){
                    Log.d("VideoToolsActivity", "onTouch: IN BOUNDS");
                    draggingEnd = true;
                }

            } break;
            case MotionEvent.ACTION_MOVE: {

                // No horizontal movement since the down event, so there is nothing to move.
                if (Math.abs(downRawX - event.getRawX()) == 0) {
                    return true;
                }

                // On a leftward move while overlapping, the event goes to the start thumb instead,
                // so the start thumb moves left rather than the end thumb.
                if(draggingEnd && thumb == 1 && (downRawX - event.getRawX()) > 0){
                    boolean handled = thumbs[0].dispatchTouchEvent(event);
                    Log.d("VideoToolsActivity", "DILEMMA: " + handled);
                    return true;
                }

                Log.d("VideoToolsActivity", "ACTION_MOVE: thumb:" + thumb);
                long position = moveThumb(thumb, event.getRawX());

                // The preview shows the frame at the dragged bound.
                this.player.seek(position);


            } break;
            case MotionEvent.ACTION_UP: {
                draggingEnd = false;
            } break;
        }

        // Consumes every event, so the thumb keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Runs once, from the thumb strip's pre-draw after the player exists. Builds the pixel-to-time
     * scale, starts thumb images and, when the player has audio, a waveform. Without audio, the
     * timeline shrinks to 50 dp.
     */
    public void initTimeline(){
        Log.d("VideoToolsActivity", "initVideoTimeline" );

        timelineWidth = thumbsView.getWidth();
        float videoDuration = MediaUtils.microsToSeconds(videoObject.duration);

        //Microseconds per pixel in the timeline
        usPerPixel = videoObject.duration / timelineWidth;
        Log.d("VideoToolsActivity", "initVideoTimeline: Video Sec:" + videoDuration + " PixelToUS:" + usPerPixel);

        //Start thumb extraction
        thumbsView.loadVideo(videoObject.dataId, thumbsView.getHeight(),
                thumbsView.getHeight());
        thumbsView.startThumbExtraction();

        if(player.audioPlayer == null){
            timelineContainer.getLayoutParams().height = (int) MediaUtils.dpToPx(50, this);
            timelineContainer.requestLayout();
        }else{
            try {
                extractor = new Waveformer(this,
                        videoObject.path,
                        waveformContainer, timelineWidth,
                        (int) MediaUtils.dpToPx(30, this));

                extractor.setStartEnd(0, videoObject.duration);

                extractor.startExtraction(3, 3);

            } catch (FFExeption e) {
                // With extractor null, release() skips stopping it.
                extractor = null;
                e.printStackTrace();
            }
        }

        thumbs[1].getWidth();
        // The overlay bitmap matches the strip, so drawOverlay works in strip pixels.
        createCanvas(thumbsView.getWidth(), thumbsView.getHeight());

        Log.d("VideoToolsActivity", "initVideoTimeline: ID:" + this.videoObject.id);
        // A non-negative id marks an object edited before, and its saved bounds place the thumbs.
        // Under a limit, the end thumb sits maxTrimUs after the start.
        if(this.videoObject.id > -1){
            Log.d("VideoToolsActivity", "initVideoTimeline: POS0");
            updateThumbPosition(0, videoObject.startPoint);
            if(this.maxTrimUs == 0){
                updateThumbPosition(1, videoObject.endPoint);
            } else {
                updateThumbPosition(1, videoObject.startPoint + this.maxTrimUs);
            }
        }else{
            // For a new video, the end thumb goes to the strip's right edge, pulled back by half
            // its width.
            thumbs[1].setX(thumbsView.getWidth() - this.thumbWidth / 2);
        }
    }

    /**
     * Each call starts a fresh thread for the shared ticker and swaps in the play-to-pause
     * animation.
     */
    public void startPlayback(){
        playing = true;
        player.play();
        new Thread(playTicker, "Play Bar Tasl").start();

        Drawable drawable = getDrawable(DrawableIds.ic_anim_playtopause);
        playButton.setImageDrawable(drawable);
        ((AnimatedVectorDrawable) drawable).start();
    }

    /**
     * Called on the ticker thread. Example: a position of 30,000,000 with a duration of 60,000,000
     * gives 0.5, so on a 1000 px timeline the bar goes to 500 plus thumbWidth. The /1000 on both
     * values cancels out in the ratio.
     */
    public void updatePlayBar(){
        try{
            float pPos = player.getPosition()/1000.f;
            float playPerc = pPos/(videoObject.duration/1000.f);
            float pos = (timelineWidth * playPerc);

            playBarUpdater.playBarX = pos + thumbWidth;
            runOnUiThread(playBarUpdater);

        }catch (IllegalStateException e){
            // A player call failing with this skips the tick; the next tick tries again.
            e.printStackTrace();
        }
    }

    /**
     * Used by stopPlayback and onEnded to run the pause-to-play animation.
     */
    public void showPlayIcon(){
        Drawable drawable = getDrawable(DrawableIds.ic_anim_pausetoplay);
        playButton.setImageDrawable(drawable);
        ((AnimatedVectorDrawable) drawable).start();
    }

    public void setupListeners(){
        this.thumbs[0].setOnTouchListener(this);
        this.thumbs[1].setOnTouchListener(this);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!playing){
                    startPlayback();
                }else {
                    stopPlayback();
                }
            }
        });
    }

    public void stopPlayback(){
        Log.d("VideoToolsActivity", "stop: ");
        // Does nothing when not playing, so onTouch can call it on every event.
        if(playing){
            player.stop();
            playing = false;
            playTicker.stop();

            showPlayIcon();
        }
    }

    private void finishWithResult(boolean e){

        // Copies the crop points into the object, returns it as JSON with RESULT_OK, then
        // releases.
        videoObject.uvs = cropOverlay.getNormalizedPoints();

        String str = new com.google.gson.Gson().toJson(videoObject);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("VideoObject", str);
        setResult(Activity.RESULT_OK, resultIntent);

        release();
    }

    private void createSurface(int width, int height){
        // Stores the size that surfaceChanged waits for. Adding at index 0 places the surface
        // first in the container's drawing order, beneath its other children.
        surfaceHeight = height;
        surfaceWidth = width;
        RelativeLayout.LayoutParams surfaceLparams = new RelativeLayout.LayoutParams(
                width, height);
        surfaceView = new SurfaceView(this);
        videoViewContainer.addView(surfaceView, 0, surfaceLparams);
        surfaceView.getHolder().addCallback(surfaceCallback);
    }

    //Call this method after everything is measured.
    //Size the video view to the video's orientation.
    private void prepareScreenSize(int videoWidth, int videoHeight){
        Log.d("VideoToolsActivity", "prepareVideoScreenSize: ");

        // The preview is bounded by the container's width and half the display height; fitSize
        // picks the size within those bounds.
        int maxWidth = videoViewContainer.getWidth();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int maxHeight = (int) (displayMetrics.heightPixels*0.5f);

        int[] size = MediaUtils.fitSize(videoWidth,
                videoHeight,
                maxWidth, maxHeight);

        ViewGroup.LayoutParams lParams = videoViewContainer.getLayoutParams();
        lParams.width = size[0]; lParams.height = size[1];
        videoViewContainer.setLayoutParams(lParams);

        createSurface(size[0], size[1]);

        // The crop overlay takes the same size as the preview, so its normalized points refer to
        // the video area.
        cropOverlay = new ImageCropper(cropView);
        cropOverlay.setImageSize(lParams.width, lParams.height);

        // Edited objects get their saved crop points back.
        if(videoObject.id > -1){
            cropOverlay.setNormalizedPoints(videoObject.uvs);
        }
    }

    /**
     * Saved state wins over the intent. From the intent, currentTrimUs starts at maxTrimUs, so a
     * limited selection opens at its full allowed length. With no JSON, a new object is built from
     * the "path" extra if that file exists and is non-empty; the trim fields then keep their
     * defaults.
     */
    public VideoObject loadVideoObject(Bundle savedInstanceState){
        String json = null;
        if(savedInstanceState != null){
            json = savedInstanceState.getString("VideoObject");
            maxTrimUs = savedInstanceState.getLong("maxTrim", 0);
            currentTrimUs = savedInstanceState.getLong("currentTrim", 0);
        } else {
            json = getIntent().getStringExtra("VideoObject");
            maxTrimUs = getIntent().getLongExtra("maxTrim", 0);
            currentTrimUs = maxTrimUs;
        }

        VideoObject videoObject = null;
        // Null or empty JSON is ignored, which leads to the path fallback.
        if(json != null && !json.isEmpty()){
            Log.d("VideoToolsActivity", "setup: " + json);
            videoObject = new com.google.gson.Gson().fromJson(json, VideoObject.class);
        }

        if(videoObject != null){
            Log.d("VideoToolsActivity", "Setup: Video Object Exists");
            trimStartUs = videoObject.startPoint;
            trimEndUs = videoObject.endPoint;
        } else {
            Log.d("VideoToolsActivity", "setup: Noo video obj");
            String path = getIntent().getStringExtra("path");

            File file = new File(path);
            if(file.exists() && file.length() > 0){
                videoObject = new VideoObject(0, path);
                videoObject.fileSize = file.length();
            }
        }
        return videoObject;
    }

    //Move a thumb to a certain time in the video.
    //Updates the position, Draws the overlay
    //usec: Micro seconds
    private void updateThumbPosition(int thumb, long usec){

        // ratioOf with usPerPixel turns the time into a strip X; the overlay is then redrawn from
        // both thumbs' current positions.
        int pos = MediaUtils.ratioOf(usec, usPerPixel);
        thumbs[thumb].setX(pos);

        drawOverlay(
                (int) thumbs[0].getX(),
                (int) (thumbs[1].getX() + thumbOffset)
        );
    }

    //Draw thumb overlay for editing.
    private void drawOverlay(int leftWidth, int rightStart){

        //Clear canvas
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        //Left side thumb
        Rect rectangle = new Rect(0,0, leftWidth, bitmap.getHeight());
        // An alpha-150 fill shades what lies outside the selection: from 0 to the start thumb, and
        // from the end thumb plus thumbOffset to the right edge.
        Paint paint = new Paint();
        paint.setARGB(150, 255, 152, 0);
        canvas.drawRect(rectangle, paint);

        //Right side thumb.
        rectangle = new Rect(rightStart, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRect(rectangle, paint);

        // Setting the bitmap again makes shadowView show the new drawing.
        shadowView.setImageBitmap(bitmap);
    }

    //Move thumb across timeline, returns position the thumb was moved to.
    private long moveThumb(int thumb, float rawX){
        // Example: rawX 300, thumbOffset 10 and downX 8 give 282, which is then clamped to the
        // range 0 to timelineWidth.
        float pos = Math.min(Math.max(0, rawX - thumbOffset - downX), timelineWidth);
        Log.d("VideoToolsActivity", "positionThumb " + thumb + ":" + pos);

        //Stop thumb0/start thumb from going past thumb1/end.
        if(thumb == 0 && pos > thumbs[1].getX()){
            pos = thumbs[1].getX();
        }
        //Stop thumb1/end thumb from going before thumb0/start.
        else if(thumb == 1 && pos < thumbs[0].getX()){
            pos = thumbs[0].getX();
        }
        // Time at the clamped position; the caller seeks the player to it.
        long us = MediaUtils.scaleToLong((int) pos, usPerPixel);

        if(maxTrimUs != 0){
            //We need to keep both thumbs a fixed distance from each other.
            if(thumb == 0){
                thumbs[0].setX(pos);
                // The end thumb follows at currentTrimUs distance, held at the strip's right edge.
                // Its time comes from where it actually landed.
                int endX = Math.min((int) (pos + MediaUtils.ratioOf(currentTrimUs, usPerPixel)), timelineWidth);
                thumbs[1].setX(endX);
                long endUs = MediaUtils.scaleToLong(endX, usPerPixel);

                updateTimeText(0, us); updateTimeText(1, endUs);
                setTrimRange(us, endUs);

            } else{
                long trimSize = MediaUtils.scaleToLong(
                        (int) (pos - thumbs[0].getX()),
                        usPerPixel);
                // Over the limit, the end thumb stops at maxTrimUs past the start thumb, and the
                // returned time follows that position.
                if((trimSize) > maxTrimUs){
                    pos = Math.min(thumbs[0].getX() + MediaUtils.ratioOf(maxTrimUs, usPerPixel),
                            timelineWidth);
                    us = MediaUtils.scaleToLong((int) (pos), usPerPixel);
                } else {
                    //Update the current trim time of the visible video.
                    currentTrimUs = trimSize;
                }
                thumbs[1].setX(pos);
                setTrimRange(trimStartUs, us);
                updateTimeText(1, us);
                // The player gets the new end whenever the end thumb moves, in both modes.
                this.player.setAudioEnd(us);
            }

        }else{
            // In free mode, only the dragged thumb and its bound change.
            thumbs[thumb].setX(pos);
            updateTimeText(thumb, us);
            if(thumb == 0){
                setTrimRange(us, trimEndUs);
            } else{
                this.player.setAudioEnd(us);
                setTrimRange(trimStartUs, us);
            }
        }


        drawOverlay(
                (int)thumbs[0].getX(),
                (int)(thumbs[1].getX() + thumbOffset)
        );

        return us;
    }

    public void updateTimeText(int thumb, long micros){
        Log.d("VideoToolsActivity", thumb + " updateTimeText: US" + micros);
        if(thumb == 0){
            startTimeText.setText(
                    MediaUtils.formatTime(micros));
        } else {
            endTimeText.setText(
                    MediaUtils.formatTime(micros));
        }
    }

    /**
     * Keeps the activity fields, the VideoObject and the length label in step.
     */
    private void setTrimRange(long start, long end){
        trimStartUs = start; trimEndUs = end;
        videoObject.setTrimStartEnd(start, end);
        trimmedTimeText.setText(
                        MediaUtils.formatTime(end - start));
    }

    private void createCanvas(int width, int height){
        // drawOverlay clears this canvas before each drawing, so earlier content does not show.
        canvas = new Canvas();
        canvas.drawColor(Color.LTGRAY);

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
    }

}
