/*
 * Shows a plain image edit on the timeline as a micro thumbnail tiled along the clip, with a
 * duration icon and a cyan border. bindEdit inflates the layout, binds the edit and then starts a
 * thread that loads the thumbnail from MediaStore by the edit's data id. ThumbnailHandler carries
 * the bitmap back to the thread that created it and sets it on imageView. updateWidth resizes the
 * view whenever the edit's length changes.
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
import com.lorvalor.editorobjects.ImageEdit;

public class ImageTimelineView extends TimelineObjectView<ImageEdit> {
    /**
     * Set in bindEdit before the loader thread starts. handleMessage clears it after the single
     * bitmap has been delivered.
     */
    ThumbnailHandler thumbnailHandler;
    private ImageView imageView;

    public ImageTimelineView(Context context,ImageEdit edit) {
        super(context);
        bindEdit(edit);
    }

    private void loadThumbnail() {
        ContentResolver resolver = getContext().getContentResolver();
        // Called on the loader thread because the MediaStore query can block. When no thumbnail
        // comes back, the error is logged and the image view stays empty.
        Bitmap bmThumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, getEditObject().getDataId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);

        if (bmThumbnail != null) {
            thumbnailHandler.sendMessage(thumbnailHandler.obtainMessage(1, bmThumbnail));
        }
        else{
            Log.e("ImageTimelineView", "Thumb Micro is null");
        }
    }

    /**
     * Built with no looper argument, so it runs handleMessage on the looper of the thread that
     * constructs it, which is where imageView gets updated.
     */
    private class ThumbnailHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap bm= (Bitmap) msg.obj;
            if(bm!=null) {
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
                // Tiling along X repeats the small thumbnail across the full clip width rather
                // than stretching it.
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
        // The width in pixels comes from the edit length in microseconds at the timeline's current
        // scale, and requestLayout applies it.
        getLayoutParams().width= MediaUtils.microsToPixels(getLength(),TimelineBase.microsecondsPerPixel);
        requestLayout();

    }

    public void bindEdit(ImageEdit edit) {
        // Inflation has to come before findViewById, which only finds image_view once the layout
        // is part of this view.
        inflate(getContext(), R.layout.layout_tl_imageview, this);
        imageView = findViewById(R.id.image_view);
        super.bind(edit, 0);
        addDurationIcon();
        setBackgroundDrawble(getResources().getDrawable(R.drawable.cyan_border_rect));
        thumbnailHandler = new ThumbnailHandler();
        // The thumbnail is fetched on its own thread and handed back through thumbnailHandler.
        Thread thumbnailTask = new Thread(new Runnable() {
            @Override
            public void run() {
                loadThumbnail();
            }
        }, "ImageThumbTask");
        thumbnailTask.start();
    }
}
