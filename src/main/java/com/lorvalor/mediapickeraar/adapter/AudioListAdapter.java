/*
 * Shows audio items as rows with a title, an hh:mm:ss duration and a play button, and turns taps
 * into select, play and stop requests for a host-supplied AudioActionListener. All holders share
 * one click handler that keeps two pieces of state, the holder drawn as playing and the item being
 * played, and onBindViewHolder reads the same state so a recycled row shows the play mark of the
 * item it now holds. setActionListener must be called before any row is tapped, because the click
 * handler calls the action listener directly.
 */
package com.lorvalor.mediapickeraar.adapter;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.mediapickeraar.AnimResources;
import com.lorvalor.mediapickeraar.DrawableResources;
import com.lorvalor.mediapickeraar.IdResources;
import com.lorvalor.mediapickeraar.LayoutIds;
import com.lorvalor.mediapickeraar.model.AudioItem;

import java.util.List;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder> {
    private List<AudioItem> items;
    private AudioActionListener listener;
    /**
     * Holder currently shown as playing, or null when no row shows a playing item.
     */
    private AudioViewHolder selectedHolder;
    /**
     * Item being played, or null; kept while its row is scrolled away.
     */
    private AudioItem playingItem;
    /**
     * Stores the given list itself rather than a copy, so getItemCount and binding read that same
     * list until updateItems replaces it.
     */
    public AudioListAdapter(List<AudioItem> items, Context context){
        this.items = items;
    }

    /**
     * Connects each holder's views back to the adapter; every holder gets the single instance
     * below.
     */
    public interface AudioItemClickListener{
        void onItemClick(AudioViewHolder holder);
        void onPlayClick(AudioViewHolder holder);
    }

    /**
     * One shared instance for all holders, which is what lets it keep track of the single playing
     * row across them.
     */
    public AudioItemClickListener itemClickListener = new AudioItemClickListener() {
        @Override
        public void onItemClick(AudioViewHolder holder) {
            listener.selectAudio(holder.item);
        }
        @Override
        public void onPlayClick(AudioViewHolder holder) {
            // With a row already playing, the tapped row is either the same one, which stops
            // playback, or a new one, which takes over.
            if(selectedHolder != null){
                // Tapping the playing item again stops playback
                if(selectedHolder.position == holder.position){
                    selectedHolder.setPlaying(false);
                    selectedHolder = null;
                    playingItem = null;
                    listener.stopAudio();
                    return;
                }
                // Switches the old row's icon back before marking the new one, so only one row
                // ever shows as playing.
                selectedHolder.setPlaying(false);
            }
            selectedHolder = holder;
            selectedHolder.setPlaying(true);
            // Remembering the item, not just the holder, lets onBindViewHolder put the play mark
            // back when the row is scrolled away and bound again.
            playingItem = holder.item;
            listener.playAudio(holder.item);
        }
    };

    @NonNull
    @Override
    public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(LayoutIds.layout_item_audio_pick, parent, false);
        AudioViewHolder holder = new AudioViewHolder(item);
        holder.setItemClickListener(itemClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final AudioViewHolder holder, int position) {
        AudioItem item = items.get(position);
        // A recycled row shows the play state of the item it now holds.
        if (selectedHolder != null && (selectedHolder == holder || item == playingItem)) {
            selectedHolder.setPlaying(false);
            selectedHolder = null;
        }
        // Matching is by reference, so only the same AudioItem object counts as playing, not an
        // equal copy from a new list.
        if (item == playingItem) {
            selectedHolder = holder;
            holder.setPlaying(true);
        }
        holder.item = item;
        holder.setTitle(item.title);
        holder.setDuration(item.durationMs);
        holder.setPosition(position);
    }

    /**
     * RecyclerView calls this three-argument form; super forwards to the two-argument bind above,
     * and then every bind also plays the fall-down animation on the row.
     */
    @Override
    public void onBindViewHolder(@NonNull AudioViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        final Animation animation = AnimationUtils.loadAnimation(holder.root.getContext(), AnimResources.mp_item_fall_down);
        holder.root.startAnimation(animation);
        Log.d("AudioListAdapter", "Bind:" + position);
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder{
        AudioItemClickListener itemClickListener;
        View root;
        TextView title;
        TextView duration;
        ImageView image;
        ImageView playButton;
        LinearLayout mainLayout;
        public AudioItem item;
        public int position;

        public AudioViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            image = itemView.findViewById(IdResources.audioitem_image);
            title = itemView.findViewById(IdResources.audioitem_title);
            duration = itemView.findViewById(IdResources.audioitem_duration);
            playButton = itemView.findViewById(IdResources.audioitem_playbut);
            mainLayout = itemView.findViewById(IdResources.audioitem_main);
            // The play button goes to onPlayClick, while the main layout and the image both go to
            // onItemClick.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onPlayClick(AudioViewHolder.this);
                }
            });
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(AudioViewHolder.this);
                }
            });
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(AudioViewHolder.this);
                }
            });
        }

        public void setTitle(String text){
            this.title.setText(text);
        }

        /**
         * Loads a fresh animated drawable for the chosen state and starts it at once, so each
         * switch plays its transition from the start.
         */
        public void setPlaying(boolean playing){
            Drawable drawable;
            if(playing)
                drawable = itemView.getContext().getDrawable(DrawableResources.playbut_anim03);
            else
                drawable = itemView.getContext().getDrawable(DrawableResources.playbut_anim04);
            playButton.setImageDrawable(drawable);
            ((AnimatedVectorDrawable)drawable).start();
        }

        public void setPosition(int position){
            this.position = position;
        }

        /**
         * Treats the value as milliseconds and truncates to whole seconds; for example 3 725 000
         * ms gives 3725 s, hours 1, minutes 62 % 60 = 2, seconds 5, shown as "01:02:05". Hours do
         * not wrap, so they can take more than two digits.
         */
        public void setDuration(int duration){
            int seconds = duration / 1000;
            int hours = seconds / 3600;
            int min = seconds / 60 % 60;
            seconds = seconds % 60;
            String text = String.format("%02d:%02d:%02d" ,hours,min,seconds);
            this.duration.setText(text);
        }

        public void setItemClickListener(AudioItemClickListener clickListener){
            this.itemClickListener = clickListener;
        }
    }

    public void setActionListener(AudioActionListener listener){
        this.listener = listener;
    }
    /**
     * Callbacks to the host: selection of a row, start of playback of an item and stop of
     * playback.
     */
    public interface AudioActionListener{
        void selectAudio(AudioItem audioItem);
        void playAudio(AudioItem audioItem);
        void stopAudio();
    }

    /**
     * Replaces the list and rebinds every row; playingItem is kept, so the play mark only comes
     * back if the same object is in the new list.
     */
    public void updateItems(List<AudioItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
