/*
 * Shows a video edit on the timeline as a row of thumbnails whose total width follows the edit's
 * length. bindEdit must run first: it creates the thumbnail container, stores the height and binds
 * the edit. refresh and loadThumbnails then start a VideoFrameExtractor on a new thread. Its
 * frames come back through onFrame and are appended as ImageViews. frameTask holds the running
 * extraction: onFinished and onCancelled clear it, and onRemoved cancels it.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.media.MediaUtils;
import app.media.VideoFrameExtractor;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editorobjects.VideoEdit;

public class VideoTimelineView extends TimelineObjectView<VideoEdit> implements  VideoFrameExtractor.FrameListener{

    /**
     * The handler created in loadThumbnails compares this field against its own task to decide
     * whether messages still count.
     */
    private VideoFrameExtractor frameTask;

    LinearLayout thumbnailContainer;
    /**
     * Used as both the width and the height of each extracted frame, and as the pixel span of one
     * thumbnail.
     */
    int height;

    public VideoTimelineView(Context context) {
        super(context);

    }

    private void addToolButtons() {
        addHandleIcon(R.drawable.ic_cut);//"Trim"

        addHandleIcon(R.drawable.ic_penw);


    }

    /**
     * Bind an edit to this view
     * @param edit the edit
     * @param height the thumbnail height
     */
    public void bindEdit(VideoEdit edit, int height, int min) {
        // loadThumbnails needs both thumbnailContainer and height, so both are set here. Calling
        // refresh before bindEdit would find a null container.
        thumbnailContainer = new LinearLayout(getContext());
       LinearLayout.LayoutParams tParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        thumbnailContainer.setLayoutParams(tParams);

        this.addView(thumbnailContainer);


        setHeight(height);

        super.bind(edit, 0);

        addToolButtons();

        setBackgroundDrawble(getResources().getDrawable(R.drawable.white_view_rect));

    }


    @Override
    public void onFinished() {
        // Clearing the reference means a later onRemoved does not cancel a task that has already
        // ended.
        frameTask = null;
    }

    @Override
    public void onCancelled() {
        frameTask = null;
    }

    @Override
    public void onRemoved() {
        Log.d("VideoTimelineView","Video View Destroyed");
        super.onRemoved();
        // A local copy is used so the null check and cancel act on the same reference.
        VideoFrameExtractor task = frameTask;
        if (task!=null){
            task.cancel();
        }
    }

    @Override
    public void refresh(){

        loadThumbnails();
    }




    public void setHeight(int height) {
        this.height=height;
    }



    public void clearThumbnails(){
        thumbnailContainer.removeAllViews();
    }

    public void loadThumbnails() {
        clearThumbnails();
        // A task still running stops; the handler below drops whatever it still sends.
        if (frameTask != null) frameTask.cancel();
        long lengthMicros =  getEditObject().getLength();
        // The span of time one square thumbnail covers is its height in pixels converted to
        // microseconds at the current zoom.
        long thumbnailSpan = MediaUtils.ratioToMicros(height,TimelineBase.microsecondsPerPixel);

        // The extractor reads the media's dataId, makes height-by-height frames one thumbnailSpan
        // apart, and keeps to the trim range scaled by the media speed.
        VideoFrameExtractor task = frameTask = new VideoFrameExtractor(getContext(),getEditObject().getMediaObject().dataId,height,height,thumbnailSpan,getEditObject().getTrimStart(),getEditObject().getTrimEnd(),getEditObject().getMediaObject().getSpeed());

        VideoFrameExtractor.FrameHandler frameHandler = new VideoFrameExtractor.FrameHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                // Messages pass only while this task is still current. A newer loadThumbnails, or
                // onFinished or onCancelled setting the field to null, makes later messages from
                // this task go nowhere.
                if (frameTask == task) super.handleMessage(msg);
            }
        };
        frameTask.setHandler(frameHandler);

            new Thread(frameTask).start();

        // The view width comes from the edit length at pixelsPerSecond, not from the number of
        // frames received.
        getLayoutParams().width = MediaUtils.microsToPixels(lengthMicros, TimelineBase.pixelsPerSecond);
        requestLayout();
    }

    /**
     * Callback from VideoFrameExtractor
     * @param bmp the extracted frame
     */
    @Override
    public void onFrame(Bitmap bmp) {
        // Frames are appended in arrival order. WRAP_CONTENT lets each bitmap's size set its slot.
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        iv.setLayoutParams(params);
        thumbnailContainer.addView(iv);
        iv.setImageBitmap(bmp);
    }




}
