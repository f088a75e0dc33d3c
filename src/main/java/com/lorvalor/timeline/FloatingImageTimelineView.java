/*
 * Shows a floating image edit on the timeline as a tiled micro thumbnail, with a duration icon and
 * a cyan border. bindEdit inflates the layout and binds the edit, then starts a background thread
 * that fetches the thumbnail from MediaStore by the edit's data id. The bitmap comes back through
 * ThumbnailHandler, which puts it on imageView on the thread that created the handler. updateWidth
 * sets the view's width from the edit's length.
 */
package com.lorvalor.timeline;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.media.MediaUtils;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editorobjects.FloatingImageEdit;

public class FloatingImageTimelineView extends TimelineObjectView<FloatingImageEdit> {
    /**
     * Assigned in bindEdit before the thumbnail thread starts. handleMessage sets it back to null
     * once it has delivered the bitmap.
     */
    ThumbnailHandler thumbnailHandler;
    private ImageView imageView;

    public FloatingImageTimelineView(Context context,FloatingImageEdit edit) {
        super(context);
        bindEdit(edit);
    }

    private void loadThumbnail() {
        ContentResolver resolver = getContext().getContentResolver();
        // This runs on the background thread because the MediaStore thumbnail query can block. A
        // null result is only logged, and the image view is left without a picture.
        Bitmap bmThumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, getEditObject().getDataId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);

        if (bmThumbnail != null) {
            thumbnailHandler.sendMessage(thumbnailHandler.obtainMessage(1, bmThumbnail));
        }
        else{
            Log.e("ImageTimelineView", "Thumb Micro is null");
        }
    }

    /**
     * The no-argument Handler constructor ties the handler to the looper of the thread that
     * creates it, and handleMessage touches imageView on that thread.
     */
    private class ThumbnailHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap bm= (Bitmap) msg.obj;
            if(bm!=null) {
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
                // Repeating along X fills the whole clip width with copies of the small thumbnail
                // instead of stretching a single copy.
                drawable.setTileModeX(Shader.TileMode.REPEAT);
                imageView.setImageDrawable(drawable);
            }
            thumbnailHandler=null;
        }
    }

    private void addDurationIcon() {
        int s = (int) MediaUtils.dpToPx(20, getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_duration_24dp));
        icon.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(s, s);
        icon.setPadding(5, 5, 5, 5);
        this.handleContainer.addView(icon, p);
    }
    @Override
    public void updateWidth()
    {
        // Converts the edit length from microseconds to pixels at the timeline's current scale,
        // then requests a layout so the new width takes effect.
        getLayoutParams().width= MediaUtils.microsToPixels(getLength(),TimelineBase.microsecondsPerPixel);
        requestLayout();

    }

    public void bindEdit(FloatingImageEdit edit) {
        // The layout must be inflated into this view first, or findViewById on the next line would
        // not find image_view.
        inflate(getContext(), R.layout.layout_tl_imageview, this);
        imageView = findViewById(R.id.image_view);
        super.bind(edit, 1);
        addDurationIcon();
        setBackgroundDrawble(getResources().getDrawable(R.drawable.cyan_border_rect));
        thumbnailHandler = new ThumbnailHandler();
        // The thumbnail query runs off the calling thread, and its result comes back through
        // thumbnailHandler.
        Thread thumbnailTask = new Thread(new Runnable() {
            @Override
            public void run() {
                loadThumbnail();
            }
        }, "ImageThumbTask");
        thumbnailTask.start();
    }
}
