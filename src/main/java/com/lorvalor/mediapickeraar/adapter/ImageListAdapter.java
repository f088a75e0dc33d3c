/*
 * Shows image items as grid cells whose height is a third of the screen width, each captioned with
 * the image's width x height. Each bind clears the cell and enqueues a thumbnail request keyed by
 * the holder's id with a ThumbnailLoader, and the loader's callback hands the bitmap and target
 * view to ThumbnailDisplayer. When a finger lifts from a cell, the item and the bitmap the cell
 * shows at that moment go to the ThumbnailListener, if one is set.
 */
package com.lorvalor.mediapickeraar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.mediapickeraar.IdResources;
import com.lorvalor.mediapickeraar.LayoutIds;
import com.lorvalor.mediapickeraar.ThumbnailDisplayer;
import com.lorvalor.mediapickeraar.ThumbnailLoader;
import com.lorvalor.mediapickeraar.model.ImageItem;

import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

    private List<ImageItem> items;
    private ThumbnailLoader thumbnailLoader;
    private ThumbnailListener listener;
    /**
     * Static, so every instance shares it and the most recently built adapter's value applies;
     * onCreateViewHolder reads it for the cell height.
     */
    public static int thumbnailSize;
    public static int screenWidth;
    /**
     * Counts holders created by this adapter instance, giving each one a distinct id for its
     * loader requests.
     */
    int holderCounter = 0;

    public interface ThumbnailListener{
        void onThumbnailSelected(ImageItem item, Bitmap thumbnail);
    }

    public ImageListAdapter(List<ImageItem> items, Context context) {
        this.items = items;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        ImageListAdapter.screenWidth = displayMetrics.widthPixels;
        // Integer division, for example a 1080 px wide screen gives 360 px cells.
        ImageListAdapter.thumbnailSize = ImageListAdapter.screenWidth / 3;
        this.thumbnailLoader = new ThumbnailLoader(context, new ThumbnailLoader.ThumbnailCallback() {
            @Override
            public void onThumbnailLoaded(ImageView view, Bitmap thumbnail) {
                ThumbnailDisplayer.showThumbnail(view, thumbnail);
            }
        }, 3);
    }

    /**
     * Delegates to the loader's stopAll for every request this adapter has queued.
     */
    public void cancelLoading(){
        thumbnailLoader.stopAll();
    }

    public void setThumbnailListener(ThumbnailListener listener){
        this.listener = listener;
    }

    public void updateItems(List<ImageItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(LayoutIds.layout_image_item, parent, false);
        ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
        // Only the height is forced, and only when inflation against the parent produced layout
        // params; the width is left to the item layout.
        if(layoutParams != null) {
            layoutParams.height = ImageListAdapter.thumbnailSize;
        }
        final ImageViewHolder holder = new ImageViewHolder(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ImageListAdapter", "What");
            }
        });
        // Returns false so the touch still reaches the view's normal handling, including the click
        // listener set above.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(action == MotionEvent.ACTION_UP){
                    onThumbnailTouch(holder);
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Reports the bitmap the cell shows at the time of the touch rather than loading one, and does
     * nothing when no listener is set.
     */
    public void onThumbnailTouch(final ImageViewHolder holder){
        if(listener != null){
            Drawable image = holder.thumbnail.getDrawable();
            Bitmap thumbnail = ((BitmapDrawable)image).getBitmap();
            listener.onThumbnailSelected(holder.item, thumbnail);
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        public ImageItem item;
        int holderId;
        public ImageViewHolder(View view) {
            super(view);
            // The id is fixed at creation and stays with the holder through every rebind, so all
            // requests from one holder carry the same key.
            this.holderId = holderCounter++;
            this.thumbnail = view.findViewById(IdResources.mp_thumbnail);
            this.title = view.findViewById(IdResources.title);
        }

        public void bind(ImageItem item, int position) {
            this.thumbnail.clearAnimation();
            this.item = item;
            // For example a 1920 by 1080 image is captioned "1920x1080".
            this.title.setText(item.width + "x" + item.height);
            // Hiding and clearing the view keeps a recycled cell from showing the previous item's
            // thumbnail until the new one is displayed.
            this.thumbnail.setVisibility(View.INVISIBLE);
            this.thumbnail.setImageBitmap(null);
            ThumbnailLoader.ThumbnailRequest request = new ThumbnailLoader.ThumbnailRequest();
            request.key = holderId;
            request.mediaId = item.id;
            request.target = thumbnail;
            // 1 requests an image thumbnail
            request.mediaType = 1;
            thumbnailLoader.enqueue(request);
        }
    }

}
