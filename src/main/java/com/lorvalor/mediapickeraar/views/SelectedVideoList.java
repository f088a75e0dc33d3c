/*
 * Horizontal strip of selected media that the user can reorder by dragging. Each entry's view sits
 * in one container inside a SelectedScrollView, placed by hand at x = itemWidth × index, and
 * carries its index as a tag. A long click starts a drag in pickItem, which takes the entry out of
 * items. The touch listener then moves the view, opens a gap with shiftItems and, on release,
 * dropItem reinserts the entry at dropIndex. While the drag lasts, an AutoScroller thread scrolls
 * the strip when the finger nears either edge. Every change to the order rewrites positions and
 * tags so that the tags keep matching list indices.
 */
package com.lorvalor.mediapickeraar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvalor.mediapickeraar.IdResources;
import com.lorvalor.mediapickeraar.LayoutIds;
import com.lorvalor.mediapickeraar.ThumbnailDisplayer;
import com.lorvalor.mediapickeraar.ThumbnailLoader;
import com.lorvalor.mediapickeraar.model.ImageItem;
import com.lorvalor.mediapickeraar.model.MediaItem;
import com.lorvalor.mediapickeraar.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class SelectedVideoList extends RelativeLayout {
    /**
     * Order here is the on-screen order, and each view's tag must equal its index here, because
     * the delete and long-click handlers find entries by that tag.
     */
    public List<SelectedItem> items;
    SelectedScrollView scrollView;
    RelativeLayout container;
    /**
     * Slot width in pixels; it also sets the lift of a dragged item (a fifth of this width).
     */
    float itemWidth;
    float itemHeight;
    /**
     * Distance from the touch point to the dragged view's origin, so the view keeps its grip point
     * instead of jumping under the finger.
     */
    float dragOffsetX;
    float dragOffsetY;
    float touchDownX;
    float touchDownY;
    SelectedItem draggedItem;
    MotionEvent lastTouchEvent;
    /**
     * Slot where the dragged entry will be inserted; -1 while no drag is in progress.
     */
    int dropIndex;
    /**
     * Set by addItem and consumed by the layout listener once the widened container has been laid
     * out.
     */
    private boolean scrollToEndPending = false;
    private ThumbnailLoader thumbnailLoader;
    private AutoScroller autoScroller = new AutoScroller();
    private boolean dragging = false;
    private int thumbnailKey = 0;
    View.OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            pickItem((Integer) v.getTag(IdResources.videopicker_selectedlist));
            // touchDownX was refreshed by the touch listener on the same gesture. For example,
            // with a view at x=240 and a touch at container x=300, the offset is 60.
            dragOffsetX = touchDownX - v.getX();
            dragOffsetY = touchDownY - (v.getY() - SelectedVideoList.this.getY());
            v.bringToFront();
            return true;
        }
    };
    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Computed before the switch for every action, so the long-click handler sees
            // container coordinates (raw x plus scroll) for the latest event.
            touchDownX = event.getRawX() + scrollView.getScrollX();
            touchDownY = event.getRawY() - SelectedVideoList.this.getY();

            switch (event.getAction()) {
                // Unlock scrolling before placing the item; a cancelled drag ends the same way.
                // pickItem sets dropIndex again to the picked slot.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        dragging = false;
                        scrollView.setLockSlide(false);
                        dropItem();
                        dropIndex = -1;
                        autoScroller.stop();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        v.setX(event.getRawX() - dragOffsetX + scrollView.getScrollX());
                        v.setY(event.getRawY() - dragOffsetY - itemWidth / 5);
                        // The finger's container x picks the gap slot; the y argument is not read
                        // by shiftItems.
                        shiftItems(event.getRawX() + scrollView.getScrollX(), 0);
                        // Kept for AutoScroller, which reads it from its own thread. A copy, because the
                        // framework recycles the event it dispatched.
                        lastTouchEvent = MotionEvent.obtain(event);
                    }

                    break;
            }
            // Returning false lets the view run its own touch handling, which is what detects the
            // long press that starts a drag.
            return false;
        }
    };

    public SelectedVideoList(Context context) {
        super(context);
        initViews();
    }

    public SelectedVideoList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectedVideoList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        dropIndex = -1;
        items = new ArrayList<>();
        LayoutInflater
                .from(getContext())
                .inflate(LayoutIds.layout_selected_video, this, true);

        container = findViewById(IdResources.selected_video_container);
        scrollView = findViewById(IdResources.selected_video_scrollview);
        // Truncated to whole pixels. For example, 120dp at densityDpi 320 gives 240px.
        itemWidth = (int) dpToPx(120, getContext());
        itemHeight = (int) dpToPx(100, getContext());

        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Scrolling only after layout means fullScroll sees the container's new width, so
                // the newly added item comes into view.
                if (scrollToEndPending) {
                    // 滚动到末尾
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                    scrollToEndPending = false;
                }
            }
        });

        thumbnailLoader = new ThumbnailLoader(getContext(), new ThumbnailLoader.ThumbnailCallback() {
            @Override
            public void onThumbnailLoaded(ImageView imageView, Bitmap bitmap) {
                ThumbnailDisplayer.showThumbnail(imageView, bitmap);
            }
        }, 1);

        thumbnailLoader.requestCheckEnabled = false;
    }


    /**
     * Converts to the package's other MediaItem type in the current on-screen order, with type 0
     * for videos and 1 for everything else.
     */
    public List<com.lorvalor.mediapickeraar.MediaItem> getList() {
        List<com.lorvalor.mediapickeraar.MediaItem> localMedia = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            localMedia.add(new com.lorvalor.mediapickeraar.MediaItem(items.get(i).item.id, items.get(i).item instanceof VideoItem ? 0 : 1, items.get(i).item.path));
        }
        return localMedia;
    }

    /**
     * position comes from the view's tag. The entry leaves items, but its view stays in the
     * container and follows the finger until dropItem puts it back.
     */
    public void pickItem(int position) {
        Log.d("SelectedVideoList", "pickItem: ");
        dragging = true;
        scrollView.setLockSlide(true);
        draggedItem = items.get(position);
        items.remove(position);
        // The gap starts at the picked slot, so a release without a move puts the item back.
        dropIndex = position;
        draggedItem.view.findViewById(IdResources.item_delete).setVisibility(View.GONE);

        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        draggedItem.view.animate()
                .scaleX(0.6f)
                .scaleY(0.6f)
                .setDuration(150)
                .setInterpolator(decelerateInterpolator)
                .translationY(-itemWidth / 5.0f)
                .start();

        // 震动一下，提醒用户可以拖动
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }

        // A new thread is started for each pick; the touch listener's release branch ends its loop
        // through stop().
        new Thread(autoScroller, "DragTimer").start();
    }

    public void dropItem() {
        Log.d("SelectedVideoList", "insertVideo: ");
        // 插入位置限制在列表范围内
        int insertIndex = Math.max(0, Math.min(dropIndex, items.size()));
        items.add(insertIndex, draggedItem);
        // 重新布置
        for (int i = 0; i < items.size(); i++) {
            items.get(i).view.setX(itemWidth * i);
            items.get(i).view.setY(0);
            items.get(i).view.setTag(IdResources.videopicker_selectedlist, i);
        }

        draggedItem.view.findViewById(IdResources.item_delete).setVisibility(View.VISIBLE);
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        draggedItem.view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(200)
                .setInterpolator(decelerateInterpolator)
                .start();
    }

    public void addItem(MediaItem mediaItem, Bitmap thumb) {
        View videoItem = LayoutInflater.from(getContext()).inflate(LayoutIds.layout_selected_video_item, null);
        final ImageView thumbnail = videoItem.findViewById(IdResources.mp_videoitem_thumbnail);
        // Without a ready bitmap the thumbnail is loaded asynchronously into the ImageView; media
        // that is not a video is requested as type 1.
        if (thumb == null) {
            ThumbnailLoader.ThumbnailRequest thumbnailRequest = new ThumbnailLoader.ThumbnailRequest();
            // Each request gets its own key, so a pending one is not replaced by the next.
            thumbnailRequest.key = thumbnailKey++;
            thumbnailRequest.mediaId = mediaItem.id;
            thumbnailRequest.target = thumbnail;
            thumbnailRequest.mediaType = mediaItem instanceof VideoItem ? 0 : 1;
            thumbnailLoader.enqueue(thumbnailRequest);
        } else {
            thumbnail.setImageBitmap(thumb);
        }

        TextView duration = videoItem.findViewById(IdResources.mp_videoitem_title);

        if (mediaItem instanceof VideoItem) {
            duration.setText(formatDuration(mediaItem.duration));
        } else {
            // Anything that is not a VideoItem is shown as an ImageItem's width x height label.
            duration.setText(((ImageItem) mediaItem).width + "x" + ((ImageItem) mediaItem).height);
        }

        ImageView delete = videoItem.findViewById(IdResources.item_delete);
        delete.setVisibility(View.VISIBLE);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored during a drag, because items then lacks the dragged entry and the tags
                // no longer match indices.
                if (!dragging) {
                    // The tag lives on the delete button's parent, the item view.
                    v = (View) v.getParent();
                    removeItem(((int) v.getTag(IdResources.videopicker_selectedlist)));
                }
            }
        });

        LayoutParams videoItemLayoutParams = new LayoutParams((int) itemWidth, (int) itemHeight);
        container.addView(videoItem, videoItemLayoutParams);
        // items.size() is read before the add, so it is the new entry's index: it sets the slot
        // position and the tag.
        videoItem.setX(items.size() * itemWidth);
        videoItem.setTag(IdResources.videopicker_selectedlist, items.size());
        SelectedItem selectedItem = new SelectedItem(mediaItem, videoItem);
        items.add(selectedItem);
        // 重新调整 container 宽度
        int marginEnd = (int) dpToPx(5, getContext());  // 结尾留一点空间
        // For example, 3 items of 240px plus 5dp (10px at 2x) give a width of 730px.
        container.getLayoutParams().width = (int) (itemWidth * items.size() + marginEnd);
        container.requestLayout();

        videoItem.setOnLongClickListener(longClickListener);
        videoItem.setOnTouchListener(touchListener);

        scrollToEndPending = true;
    }

    /**
     * Removes both the view and the entry, then closes the gap by repositioning and retagging the
     * rest, so later taps on delete still find the right index.
     */
    public void removeItem(int position) {
        View view = items.get(position).view;
        container.removeView(view);
        items.remove(position);
        // 重新布置
        for (int i = 0; i < items.size(); i++) {
            items.get(i).view.setX(itemWidth * i);
            items.get(i).view.setY(0);
            items.get(i).view.setTag(IdResources.videopicker_selectedlist, i);
        }
        // 重新调整 container 大小
        int marginEnd = (int) dpToPx(10, getContext());  // 结尾留一点空间
        // The trailing margin here is 10dp, while addItem uses 5dp.
        container.getLayoutParams().width = (int) (itemWidth * items.size() + marginEnd);
        container.requestLayout();
    }

    /**
     * Finds the slot under x and, when it changes, moves each entry at or after that slot one slot
     * right, leaving an empty slot for the dragged item. For example, with itemWidth 240 and
     * x=500, the slot is 2: entries 0 and 1 stay at 0 and 240, and entry 2 moves to 720. A
     * negative x below one width truncates to slot 0, and dropItem clamps slots past the end.
     */
    private void shiftItems(float x, float y) {
        int slot = (int) (x / itemWidth);
        if (dropIndex != slot) {
            dropIndex = slot;
            for (int j = 0; j < items.size(); j++) {
                if (j >= dropIndex) {
                    items.get(j).view.setX(itemWidth * (j + 1));
                } else {
                    items.get(j).view.setX(itemWidth * j);
                }
            }
        }
    }

    public static float dpToPx(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline. For example, 5dp at 320 dpi gives 10px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Drops any sub-second remainder. For example, 3725000 ms gives 3725 s, which formats as
     * 01:02:05.
     */
    public String formatDuration(int millis) {

        int totalSeconds = millis / 1000;  // 将毫秒转换为秒
        int hours = totalSeconds / 3600;  // 计算小时数
        int minutes = (totalSeconds / 60) % 60;  // 计算分钟数
        int seconds = totalSeconds % 60;  // 计算剩余秒数


        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void releaseThumbnails() {
        thumbnailLoader.stopAll();
    }

    /**
     * Pairs an entry's data with the view that displays it.
     */
    class SelectedItem {

        MediaItem item;
        View view;

        public SelectedItem(MediaItem item, View view) {
            this.item = item;
            this.view = view;
        }
    }

    /**
     * Runs on its own thread. Every 32 ms it reads the last move event and, if its raw x lies in
     * the outer third on either side of the list's width, posts a scroll to the UI thread. The
     * scroll speed grows with the distance past the threshold. For example, with width 900 the
     * thresholds are 300 and 600: x=700 scrolls by +10, and x=100 scrolls by -20.
     */
    public class AutoScroller implements Runnable {

        /**
         * volatile so that a stop() called on the UI thread is seen by the loop on the scroller
         * thread.
         */
        volatile boolean running = false;

        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            running = true;
            // Thresholds are taken once per drag, from the width at the time the thread starts.
            int leftThreshold = getWidth() / 3;
            int rightThreshold = leftThreshold * 2;
            while (running) {
                try {
                    Thread.sleep(32);

                    if (lastTouchEvent != null) {
                        if (lastTouchEvent.getRawX() > rightThreshold) {
                            int x = (int) ((lastTouchEvent.getRawX() - rightThreshold) / 10);
                            scrollView.post(() -> scrollView.scrollBy(x, 0));
                        } else if (lastTouchEvent.getRawX() < leftThreshold) {
                            int x = (int) ((lastTouchEvent.getRawX() - leftThreshold) / 10);
                            scrollView.post(() -> scrollView.scrollBy(x, 0));
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
