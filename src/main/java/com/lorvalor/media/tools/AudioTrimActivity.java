/*
 * Lets the user pick a start and end point on an audio clip's waveform by dragging two thumbs,
 * plays the selection, and returns the edited clip as JSON. onCreate loads an AudioObject from
 * saved state or the launching intent and opens it in an AudioRenderer. It then waits for the
 * waveform's first layout to get the microseconds-per-pixel scale that every pixel/time conversion
 * uses. Touches on the timeline move the thumbs, which rewrite the trim points, time labels and
 * shaded overlay. While playing, a background PlaybackTicker posts ticks to a main-thread handler
 * that advances the playhead.
 */
package com.lorvalor.media.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuIds;
import app.res.StringRes;
import app.res.TimelineViewIds;
import app.player2.AudioRenderer;
import app.media.MediaUtils;

import com.google.gson.Gson;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioTrimActivity extends AppCompatActivity {

    private AudioRenderer player;

    private ImageView shadowView;
    /**
     * Microseconds of audio per waveform pixel, set in the pre-draw callback. For example, a
     * duration of 10,000,000 us on a 1000 px waveform gives 10,000.
     */
    private long usPerPixel;
    /**
     * Index into thumbViews of the thumb being dragged: 0 for start, 1 for end. It is reset to -1
     * when the finger lifts.
     */
    private int activeThumb;
    private AudioObject audioObject;
    private View[] thumbViews = new View[2];
    private View playBar;
    private boolean playing;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView trimmedTimeView;
    /**
     * Width of the end thumb, read after layout. The end thumb's right edge marks the end point,
     * so its x is the end pixel minus this width.
     */
    int thumbWidth;
    ImageView playButton;
    private Toolbar topBar;
    RelativeLayout timelineContainer;
    private WaveformView waveform;
    // holds a mutable bitmap for overlay shadow area
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    private int waveformWidth;
    private TextView totalTimeView;
    /**
     * Wall-clock time when playback started; updatePlayhead estimates the position from elapsed
     * time rather than querying the renderer.
     */
    private long playStartMillis;
    private PlaybackTicker ticker;


    /**
     * Runs when the renderer reaches its end time. It clears playing before stopPlayback so the
     * next click on the play button starts playback again.
     */
    private AudioRenderer.FinishListener playerListener = new AudioRenderer.FinishListener() {
        @Override
        public void OnFinished() {
            Log.d("AudioTrimAct", "OnFinished: ");

            playing = false;
            stopPlayback();
        }
    };

    /**
     * Shared by pause and natural finish: it swaps the button icon and stops the ticker loop; the
     * renderer itself is stopped by the caller.
     */
    private void stopPlayback() {
        animatePlayButton();
        ticker.stop();
    }

    private void showUnsupportedDialog() {
        new AlertDialog.Builder(AudioTrimActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Unsupprted Audio Format")
                .setMessage("Audio Format is unsupported")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();

    }

    private void updateTimeLabels(){
        endTimeView.setText(MediaUtils.formatTime(audioObject.endPoint));
        startTimeView.setText(MediaUtils.formatTime(audioObject.startPoint));
        trimmedTimeView.setText(MediaUtils.formatTime(audioObject.length));
    }

    private void setupToolbar(){
        topBar.setSubtitle(StringRes.audiotools_subtitle);
        topBar.setTitle(StringRes.audio_tool);
        setSupportActionBar(topBar);
        topBar.setNavigationIcon(DrawableIds.ic_action_arrow_back_ios);
        topBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
    }

    /**
     * Playback always restarts from the trim start. Each call starts a new thread on the same
     * ticker, whose run sets running back to true.
     */
    private void startPlayback(){
        playing = true;
        player.seekTo(audioObject.startPoint);
        player.startReader();
        // The playhead position is derived from this timestamp, so it must be taken right after
        // the reader starts.
        playStartMillis = System.currentTimeMillis();
        new Thread(ticker).start();
        Drawable drawable = getDrawable(DrawableIds.playbut_anim03);
        playButton.setImageDrawable(drawable);
        ((AnimatedVectorDrawable)drawable).start();
    }



    /**
     * Posts through runOnUiThread so the view update happens on the main thread whichever thread
     * calls it.
     */
    private void animatePlayButton(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = getDrawable(DrawableIds.playbut_anim04);
                playButton.setImageDrawable(drawable);
                try {
                    ((AnimatedVectorDrawable) drawable).start();
                }
                catch (Exception e){
                    Log.e("AudioTrimAct",e.getMessage());
                }

            }
        });
    }

    /**
     * Guarded by playing so a second pause does nothing.
     */
    private void pausePlayback(){
        if(playing) {
            player.stopReader();
            playing = false;
            stopPlayback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_audio_crop);
        bindViews();
        setupToolbar();

        // Bundle state wins over the intent, so a recreated activity keeps the user's edited trim
        // points.
        audioObject = loadAudioObject(savedInstanceState);


        player = new AudioRenderer();

        try {
            player.open(audioObject.path);
        } catch (FFExeption e) {
            // The dialog finishes the activity. Returning here leaves ticker null, the button
            // unwired and the timeline unset, and releaseResources null-checks them.
            player = null;
            e.printStackTrace();
            showUnsupportedDialog();
            return;
        }

        // Waveform width is zero until layout, so scale, thumb setup and overlay creation wait for
        // the first pre-draw.
        MediaUtils.runOnPreDraw(waveform, new Runnable() {
            @Override
            public void run() {
                waveformWidth = waveform.getWidth();
                usPerPixel = audioObject.duration / waveformWidth;
                setupTimeline();

                createOverlay(waveformWidth, waveform.getHeight());

                updateThumbPositions();
            }
        });
        Log.d("AudioTrimAct","onCreate Duration:" + player.getDuration());
        // The renderer's duration replaces the stored one after open; usPerPixel reads
        // audioObject.duration later, in the pre-draw callback.
        audioObject.setDuration(player.getDuration());
        player.setFinishListener(playerListener);
        // The renderer stops at the current end point; updateTrimEnd keeps it in step while
        // dragging.
        player.setEndTime(audioObject.endPoint);


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               if(!playing){

                   startPlayback();
               }
               else{
                   pausePlayback();
               }

            }
        });

        // Built here on the main thread, so the handler delivers ticks to the main thread and
        // updatePlayhead may touch views.
        TickHandler h = new TickHandler(this);
        ticker = new PlaybackTicker(h);

        showTotalTime();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.videotools_toolbarmenu,menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d("AudioTrimAct","OnDestroy");

        releaseResources();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if ( id == TimelineViewIds.videotools_topbar_complete) {
            finishWithResult();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key matches the one loadAudioObject reads, which restores the trim points after
        // recreation.
        Gson gson = new Gson();
        String json = gson.toJson(audioObject);
        outState.putString("audioObject", json);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the edited clip under the same "audioObject" key used for input. Resources are
     * released first because finish() does not stop playback itself.
     */
    public void finishWithResult(){
        releaseResources();
        Gson gson = new Gson();
        String json = gson.toJson(audioObject);

        Intent data = new Intent();
        data.putExtra("audioObject", json);

        setResult(Activity.RESULT_OK, data);
        finish();
    }


    /**
     * Each member is null-checked and then nulled, so the second call from onDestroy after
     * finishWithResult does nothing.
     */
    public void releaseResources() {
        // stop and release player
        if (player != null) {
            player.release();
            player = null;
        }

        // release waveform
        if (waveform != null) {
            waveform.release();
            waveform = null;
        }

        // stop ticker thread
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }


    // get views for future reference
    public void bindViews(){
        timelineContainer = findViewById(TimelineViewIds.audiotrim_timelinecont);
        waveform = findViewById(TimelineViewIds.audiotrim_waveform);
        thumbViews[0] = findViewById(TimelineViewIds.audiotrim_thumb1);
        thumbViews[1] = findViewById(TimelineViewIds.audiotrim_thumb2);
        shadowView = findViewById(TimelineViewIds.audiotrim_shadow);

        playButton = findViewById(TimelineViewIds.audiotrim_playBut);
        playBar = findViewById(TimelineViewIds.audiotrim_playBar);
        topBar = findViewById(TimelineViewIds.audiotrim_topbar);
        totalTimeView = findViewById(TimelineViewIds.audiotrim_totalTime);
        startTimeView = findViewById(TimelineViewIds.audiotrim_startTime);
        endTimeView = findViewById(TimelineViewIds.audiotrim_endTime);
        trimmedTimeView = findViewById(TimelineViewIds.audiotrim_trimedTime);
    }


    /**
     * Maps the stored trim points to pixels. The start thumb's left edge sits on the start point
     * and the end thumb's right edge on the end point, then the overlay is redrawn to match.
     */
    public void updateThumbPositions(){

        int pt = MediaUtils.ratioOf(audioObject.startPoint, usPerPixel);
        thumbViews[0].setX(pt);
        int endby = MediaUtils.ratioOf(audioObject.endPoint, usPerPixel);
        // Subtracting thumbWidth puts the end thumb's right edge, not its left, on the end pixel.
        thumbViews[1].setX(endby - thumbWidth);

        drawSelectionOverlay(
                (int)thumbViews[0].getX(),
                (int)(thumbViews[1].getX() + thumbWidth));
    }

    // loads the waveform and registers the timeline touch listener
    public void setupTimeline(){

        // Runs inside the pre-draw callback, so thumb widths are already measured.
        thumbWidth = thumbViews[1].getWidth();
        thumbViews[1].setX(waveformWidth - thumbWidth);
        try {
            waveform.loadAudio(audioObject,waveformWidth, waveform.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }

        timelineContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN picks the nearer thumb and MOVE drags it. UP applies the last position and
                // clears the selection.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        selectThumb(event.getX());
                        break;
                    case MotionEvent.ACTION_UP:
                        moveThumb(activeThumb, event.getX());
                        activeThumb = -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveThumb(activeThumb, event.getX());
                        break;
                }
                return true;
            }
        });
    }




    public void showTotalTime(){

        totalTimeView.setText(MediaUtils.formatTime(audioObject.duration));

        updateTimeLabels();
    }



    /**
     * Elapsed wall time plus the trim start, both in milliseconds. For example, a start of
     * 2,000,000 us and 500 ms elapsed give 2500 ms, scaled by usPerPixel/1000, which is 10 ms per
     * pixel at 10,000 us. Past the end point the bar stays put.
     */
    public void updatePlayhead(){
        long _ms = System.currentTimeMillis();
        long ms = _ms - playStartMillis;
        ms = ms + audioObject.startPoint/1000;

        if(ms <= audioObject.endPoint/1000) {
            int _px = MediaUtils.ratioOf(ms, usPerPixel/1000);
            playBar.setX(_px);
        }
    }



    private void updateTrimStart(float x){
        long _start = MediaUtils.scaleToLong((int)x, usPerPixel);
        audioObject.setTrimStart(_start);
    }

    /**
     * Converts the pixel back to microseconds with the same scale, and updates the renderer as
     * well as the stored end.
     */
    private void updateTrimEnd(float x){
        long _end = MediaUtils.scaleToLong((int)x, usPerPixel);
        player.setEndTime(_end);
        audioObject.setTrimEnd(_end);
    }


    /**
     * Draws shadowed areas outside the selection border
     * @param lWidth width of the shaded area left of the selection
     * @param rPosition x position where the shaded area right of the selection starts
     */
    private void drawSelectionOverlay(int lWidth, int rPosition){

        // The CLEAR mode wipes the previous frame's shading so the old selection leaves no trace.
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Rect left = new Rect(0, 0, lWidth, overlayBitmap.getHeight());
        Paint p = new Paint();
        // A translucent orange with alpha 150 of 255, so the waveform beneath the unselected
        // regions stays visible.
        p.setARGB(150,255,152,0);
        overlayCanvas.drawRect(left, p);

        Rect right = new Rect(rPosition, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        overlayCanvas.drawRect(right, p);

        // Re-set after each draw so the ImageView shows the bitmap's new contents.
        shadowView.setImageBitmap(overlayBitmap);

    }


    // load audio object from given bundle, if bundle is null it will load from intent
    // returns null if no serialized object was found
    public AudioObject loadAudioObject(Bundle b){
        String json = null;
        if(b != null) {
            json = b.getString("audioObject");
        }else{
            Intent i =getIntent();
            json = i.getStringExtra("audioObject");
        }

        // An absent or empty string yields null instead of a Gson parse.
        if(json == null || json.isEmpty()){
            return null;
        }
        else{
            Gson gson = new Gson();
            return gson.fromJson(json, AudioObject.class);
        }
    }

    // calculate which thumb is closer to x point and select it for dragging
    public void selectThumb(float x){
        // Distance is measured to the start thumb's left edge and the end thumb's right edge, the
        // edges that mark the points. A tie selects the end thumb.
        if(Math.abs(x - thumbViews[0].getX()) < Math.abs(x - (thumbViews[1].getX() + thumbWidth))){
            activeThumb = 0;
        }
        else {
            activeThumb = 1;
        }

        moveThumb(activeThumb, x);

    }


    // updates the selected thumb position
    private void moveThumb(int thumb, float x){
        // keep the thumbs from crossing each other

        if(thumb==0 && x > thumbViews[1].getX() - 2){
            // Keeps a 2 px gap: the start point never reaches the end thumb's left edge. For
            // example, with the end thumb at x=300, dragging the start to 350 stops it at 298.
            x = thumbViews[1].getX() - 2;
        }
        else if(thumb==1 && x < thumbViews[0].getX() + thumbWidth + 2){
            // With thumbWidth 40 and the start thumb at 100, an end drag to 120 becomes 142, so
            // the end thumb's left edge lands at 102.
            x = thumbViews[0].getX() + thumbWidth + 2;
        }

        // The clamp to the 0 to waveformWidth range happens after the no-crossing adjustment, so
        // the edges win over the gap rule.
        float finalX = Math.max(0,x);
        finalX = Math.min(waveformWidth, finalX);
        if (thumb==1){
            updateTrimEnd(finalX);
            // The trim end was taken from the right-edge pixel; the view is then shifted left so
            // that edge lands there.
            finalX -= thumbWidth;
        }
        else{
            updateTrimStart(finalX);
        }

        updateTimeLabels();

        thumbViews[thumb].setX(finalX);

        drawSelectionOverlay(
                (int) thumbViews[0].getX(),
                (int) (thumbViews[1].getX() + thumbWidth));
    }

    // creates shadow overlay for the unselected area
    private void  createOverlay(int width, int height){
        overlayCanvas = new Canvas();
        overlayCanvas.drawColor(Color.LTGRAY);

        overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        overlayCanvas.setBitmap(overlayBitmap);
    }



    /**
     * Timed loop that posts a tick about every 33 ms until stop is called. stop only clears the
     * flag, so one more tick can be posted after it.
     */
    public class PlaybackTicker implements Runnable{
        // signal the thread to stop running
        volatile boolean running = false;
        final Object lock = new Object();
        private TickHandler handler;


        public PlaybackTicker(TickHandler h){
            handler = h;
        }

        public void stop(){
            Log.d("AudioTrimAct","BArRun stop");
            running = false;
        }
        @Override
        public void run() {
            running = true;
            // loop until stop was called
            while (running) {
                try {
                    // Nothing notifies this lock, so the wait always times out and acts as a 33 ms
                    // sleep.
                    synchronized (lock) {
                        // wait 33ms, about 30 updates per second
                        lock.wait(33);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Message what is 0; TickHandler ignores the contents and only uses the arrival as
                // a cue.
                handler.sendMessage(handler.obtainMessage(0));
            }
            Log.d("AudioTrimAct","run: Seekbar stoped!");
        }
    }


    /**
     * Static and holding a weak reference, so queued ticks do not keep a destroyed activity from
     * being collected.
     */
    private static class TickHandler extends Handler{

        WeakReference<AudioTrimActivity> activityRef;

        public TickHandler(AudioTrimActivity activity){
            activityRef = new WeakReference<AudioTrimActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioTrimActivity cont = activityRef.get();
            cont.updatePlayhead();

        }
    }
}
