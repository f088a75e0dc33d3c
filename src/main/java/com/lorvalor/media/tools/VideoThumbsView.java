package com.lorvalor.media.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.media.VideoFrameExtractor;

/**
 * Shows video frames as ImageViews appended in the order the extractor delivers them.
 */
public class VideoThumbsView extends LinearLayout implements VideoFrameExtractor.FrameListener {
    private int thumbWidth;
    private VideoFrameExtractor thumbExtractor;
    private long duration;
    private long videoId;
    private int thumbHeight;
    // The extractor whose thread runs, and the handler that takes its frames.
    private VideoFrameExtractor runningExtractor;
    private VideoFrameExtractor.FrameHandler runningHandler;


    public VideoThumbsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public VideoThumbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoThumbsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public VideoThumbsView(Context ctx){
        super(ctx);
    }

    // prepares the extractor for the given video and thumb size
    public void loadVideo(long videoId, int thumbHeight, int thumbWidth){
        setThumbWidth(thumbWidth);
        // The first argument is the video's id, which the extractor opens; kept with the height so
        // that a restart can load the video again, as an extractor runs only once.
        this.videoId = videoId;
        this.thumbHeight = thumbHeight;

        thumbExtractor = new VideoFrameExtractor(getContext(), videoId);
        // The extractor's own duration is used from here on, not the argument.
        this.duration = thumbExtractor.getDuration();
        thumbExtractor.setRange(0, this.duration);
        thumbExtractor.setSize(thumbWidth, thumbHeight);
        // Needs the view to be laid out: with getWidth() at 0, thumbCount is 0 and the infinite
        // quotient casts to Integer.MAX_VALUE.
        refreshThumbs();
    }



    // removes all thumbnails from the view
    public void clearThumbs(){
        removeAllViews();
    }

    // starts extraction thread
    public void startThumbExtraction(){
        // A run still going is cancelled: its queued frames are dropped and a frame in progress
        // goes to a handler without a listener; its extractor is loaded anew unless loadVideo made
        // a new one. Clearing then keeps a restart from appending a second set of thumbnails.
        if (runningExtractor != null) {
            runningExtractor.cancel();
            runningExtractor.setHandler(new VideoFrameExtractor.FrameHandler(null));
            runningHandler.removeCallbacksAndMessages(null);
            if (runningExtractor == thumbExtractor) loadVideo(videoId, thumbHeight, thumbWidth);
        }
        clearThumbs();

        VideoFrameExtractor.FrameHandler h = new VideoFrameExtractor.FrameHandler(this);

        // The handler is set before the thread starts, so every frame has a receiver.
        thumbExtractor.setHandler(h);
        runningExtractor = thumbExtractor;
        runningHandler = h;
        new Thread(thumbExtractor).start();
    }

    // stops extraction thread
    public void stopThumbExtraction(){
        thumbExtractor.cancel();
    }

    // callback for when the thumb has been retrieved
    @Override
    public void onFrame(Bitmap frame) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView thumbImage = new ImageView(getContext());
        thumbImage.setLayoutParams(params);
        addView(thumbImage);
        thumbImage.setImageBitmap(frame);
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onCancelled() {

    }

    public void setThumbWidth(int width){
        thumbWidth = width;
    }

    // calculates how many frames will it take to fill the container
    // and updates the extractor frame interval
    public void refreshThumbs(){

        // A 1000 px view with 100 px thumbs gives 10 thumbs, so a duration of 60,000 yields an
        // interval of 6000.
        float thumbCount = (float)getWidth()/thumbWidth;

        int interval = (int)((double)duration/thumbCount);

        thumbExtractor.setFrameInterval(interval);
    }
}
