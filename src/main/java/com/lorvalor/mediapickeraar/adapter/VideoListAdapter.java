/*
 * Shows video items as grid cells whose height is a third of the screen width, with the video's
 * duration in hh:mm:ss as the cell text. Each bind clears the thumbnail and enqueues a request
 * keyed by the holder's id with a ThumbnailLoader whose callback passes the result to
 * ThumbnailDisplayer. A long press sends the item to the VideoActionListener's onVideoLongClick,
 * and a finger lift sends the item plus the currently shown bitmap, or null if none is shown yet,
 * to onThumbnailTouched. The holder counter and size fields are static, so they are shared by
 * every instance.
 */
package com.lorvalor.mediapickeraar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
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
import com.lorvalor.mediapickeraar.model.VideoItem;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private ThumbnailLoader thumbnailLoader;
    private VideoActionListener listener;
    private List<VideoItem> items;
    /**
     * Static, so holder ids keep rising across all adapter instances and never restart for a new
     * adapter.
     */
    public static int holderCounter = 0;
    public static int thumbnailSize;
    public static int screenWidth;

    public VideoListAdapter(List<VideoItem> items, Context context){
        this.items = items;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        VideoListAdapter.screenWidth = displayMetrics.widthPixels;
        // Integer division, for example a 720 px wide screen gives 240 px cells.
        VideoListAdapter.thumbnailSize = VideoListAdapter.screenWidth/ 3;
        thumbnailLoader = new ThumbnailLoader(context, new ThumbnailLoader.ThumbnailCallback() {
            @Override
            public void onThumbnailLoaded(ImageView view, Bitmap thumbnail) {
                ThumbnailDisplayer.showThumbnail(view, thumbnail);
            }
        }, 3);
    }

    public interface VideoActionListener{
        void onVideoLongClick(VideoItem item);
        void onThumbnailTouched(VideoItem item, Bitmap thumbnail);
    }

    /**
     * Only calls super; recycling does nothing else here.
     */
    @Override
    public void onViewRecycled(VideoViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public void cancelLoading(){
        thumbnailLoader.stopAll();
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(LayoutIds.layout_video_item, parent, false);
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if(layoutParams != null) {
            layoutParams.height = VideoListAdapter.thumbnailSize;
        }
        final VideoViewHolder holder = new VideoViewHolder(v);
        // Returning true consumes the long press, so no further click handling follows it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handleLongClick(holder);
                return true;
            }
        });
        // Returns false so the event keeps flowing to the view's own handling, which long-press
        // detection depends on.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if(action == MotionEvent.ACTION_UP){
                    handleTouch(holder);
                }
                return false;
            }
        });
        return holder;
    }

    public void handleLongClick(VideoViewHolder holder){
        if(listener != null)
            listener.onVideoLongClick(holder.item);
    }

    public void setListener(VideoActionListener listener){
        this.listener = listener;
    }

    public void updateItems(List<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Because bind clears the drawable to null, a touch before the thumbnail arrives reports a
     * null bitmap instead of failing on the cast.
     */
    public void handleTouch(final VideoViewHolder holder){
        if(listener != null){
            Drawable image = holder.thumbnail.getDrawable();
            Bitmap thumbnail = null;
            if (image != null) {
                thumbnail = ((BitmapDrawable) image).getBitmap();
            }
            listener.onThumbnailTouched(holder.item, thumbnail);
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        ImageView thumbnail;
        public VideoItem item;
        int holderId;

        public VideoViewHolder(View v) {
            super(v);
            // Assigned once per holder; every request from this holder reuses it as its key.
            holderId = holderCounter ++;
            title = v.findViewById(IdResources.mp_videoitem_title);
            thumbnail = v.findViewById(IdResources.mp_videoitem_thumbnail);
        }

        public void bind(VideoItem item, int position){
            this.item = item;
            // Clearing and hiding the view keeps a recycled cell from showing the previous video's
            // frame until the new thumbnail is displayed.
            this.thumbnail.setImageDrawable(null);
            this.thumbnail.setVisibility(View.INVISIBLE);
            this.setDuration(item.duration);
            ThumbnailLoader.ThumbnailRequest request = new ThumbnailLoader.ThumbnailRequest();
            request.key = holderId;
            request.mediaId = item.id;
            request.target = thumbnail;
            // 0 requests a video thumbnail
            request.mediaType = 0;
            thumbnailLoader.enqueue(request);
        }
        /**
         * Writes into the title view; the value is treated as milliseconds and truncated, for
         * example 59 999 ms gives 59 s and shows "00:00:59".
         */
        public void setDuration(int duration){
            int seconds = duration / 1000;
            int hours = seconds / 3600;
            int min = seconds / 60 % 60;
            seconds = seconds % 60;
            String text = String.format("%02d:%02d:%02d" ,hours,min,seconds);
            title.setText(text);
        }
    }
}
