/*
 * Controls selection, dragging and stretching of objects on the timeline. Screen and timeline x
 * are converted by adding or subtracting scrollX minus half the scroll view's width. movingItem is
 * the shared state: startMove or selectItem sets it, and moveDragView, dropItem, the pre-draw
 * listener and the AutoScrollTask read it. endDrag clears it. A move runs startMove, moveDragView
 * on each touch, dropItem and endDrag, in that order. startMove and startStretch launch
 * AutoScrollTask on a new thread, and dropItem stops it.
 */
package com.lorvalor.timeline;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;

import app.res.StringRes;
import app.res.TimelineViewIds;
import app.media.MediaUtils;
import app.media.ResizeAnimation;

import com.lorvalor.ui.ExtendedScrollView;
import com.lorvalor.ui.popup.TimePopup;

public class ViewObjectController
{


    /**
     * The grow animation of the drag view. It also receives this controller, the item and the drag
     * view.
     */
    ResizeAnimation moveAnimation;
    /**
     * The item being moved, stretched or showing handles. It is read from the auto-scroll thread
     * as well as the main thread.
     */
    TimelineObjectView movingItem;
    private AutoScrollTask autoScroll = new AutoScrollTask();
    public TimelineBase timeline;
    public boolean enabled = true;
    /**
     * Stays false while the drag view animates in. moveDragView ignores touches until
     * onAnimationEnd sets it.
     */
    boolean moveReady = false;
    TimelineObjectView clickedItem;
    /**
     * Scratch rect and location array reused by isPointInView on every hit test.
     */
    Rect dragBounds = new Rect();


    int[] screenLocation = new int[2];
    private ImageView leftHandle;
    private ImageView rightHandle;

    private View dragView;
    private ImageView arrow;
    private ExtendedScrollView scrollView;

    public ViewObjectController(TimelineBase timeline)
    {
        this.timeline = timeline;
        scrollView = timeline.scrollView;
        dragView = timeline.getView().findViewById(TimelineViewIds.timeline_dragView);
        arrow = timeline.getView().findViewById(TimelineViewIds.timeline_arrow);

        leftHandle = timeline.getView().findViewById(TimelineViewIds.timeline_lefthandle);
        rightHandle = timeline.getView().findViewById(TimelineViewIds.timeline_righthandle);
        arrow.setVisibility(View.GONE);

        // The layer drag position is recomputed before each draw, not only on touch, so the
        // dragged object tracks content moved by auto-scroll while the finger holds still. For
        // example, rawX 300, scrollX 1000 and width 800 give timeline x 900. touchOffsetX 50 then
        // gives a start of 850, and a 200 px item ends at 1050.
        scrollView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        TimelineObjectView it = movingItem;

                        if (it != null && it.hiddenWhileMoving)
                        {
                            MotionEvent event = it.lastEvent;
                            if (event != null)
                            {
                                // Both values are clamped at 0, so an object cannot be dragged
                                // before the timeline start.
                                float rawX = Math.max(event.getRawX() + scrollView.getScrollX() - scrollView.getWidth() / 2f, 0);

                                float offsetX = Math.max(rawX - movingItem.touchOffsetX, 0);

                                float len = MediaUtils.microsToPixels(movingItem.getLength(), TimelineBase.pixelsPerSecond);
                                movingItem.getLayer().dragObject(movingItem, rawX, offsetX, len + offsetX);
                            }
                        }

                        // Returning true lets the draw go ahead.
                        return true;
                    }
                });

    }

    private void hideHandles()
    {
        leftHandle.setVisibility(View.GONE);
        rightHandle.setVisibility(View.GONE);
    }

    /**
     * Requires movingItem to be set, because its length and position place the handles.
     */
    private void showHandles()
    {
        leftHandle.setVisibility(View.VISIBLE);
        rightHandle.setVisibility(View.VISIBLE);
        float handleMargin = MediaUtils.dpToPx(5f, timeline.getContext());
        float width = MediaUtils.microsToPixels(movingItem.getLength(), TimelineBase.pixelsPerSecond);
        // Converts the item's timeline x to screen x. For example, getX 900, scrollX 1000 and
        // width 800 give 300.
        float x = movingItem.getX() - scrollView.getScrollX() + scrollView.getWidth() / 2f;

        float y = movingItem.getLayer().getY() + handleMargin;

        // The left handle ends 6 × handleMargin (5dp) before the item's start. The right handle starts at
        // its end. Both sit handleMargin below the layer's top.
        leftHandle.setX(x - 6 * handleMargin);
        leftHandle.setY(y);
        rightHandle.setX(x + width);
        rightHandle.setY(y);

        // The item itself is the touch listener, so handle touches drive its stretch logic.
        leftHandle.setOnTouchListener(movingItem);
        rightHandle.setOnTouchListener(movingItem);
    }

    public void stopSelection()
    {
        // clickedItem must already have been set by onItemClicked.
        clickedItem.unselect();
    }

    public void onItemClicked(TimelineObjectView _item, MotionEvent _event)
    {
        Log.d("ViewObjectController","Timeline Object clicked:"+_item.getEditId());
        clickedItem = _item;
        timeline.listener.onObjectTouched(_item.getEditId(),_event);
    }

    int getCenterOffset()
    {
        // The timeline x under the scroll view's left edge. For example, scrollX 1000 and width
        // 800 give 600.
        return timeline.scrollView.getScrollX() - (int) (timeline.scrollView.getWidth() / 2f);
    }

    public void reset()
    {
        endDrag();
    }


    public void startMove(TimelineObjectView item)
    {
        Log.d("ViewObjectController","startMoveView: ");
        movingItem = item;
        // Built from the item's stored down coordinates, and used here only to read them back as
        // raw x and y.
        MotionEvent fake = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, item.downRawX, item.downRawY, 0);
         Log.d("ViewObjectController","startMoveView: RAWX" +fake.getRawX());
        // Stop the scroll views, then start dragging

        scrollView.blockIntercept();

        timeline.verticalScroll.lockScroll();
        hideHandles();

        int itemW = MediaUtils.microsToPixels(movingItem.getLength(), TimelineBase.pixelsPerSecond);
        // The drag view is never wider than the options container. For example, a 1500 px item in
        // a 1080 px container gives a 1080 px drag view.
        int dragItemW =  Math.min(timeline.optionsContainer.getWidth(), itemW);

        int leftScrollBounds = scrollView.getWidth()/2;
        int rightScrollBounds = scrollView.getWidth();
        int left = scrollView.getScrollX();

        // Item starts left of the visible area
        if (!((movingItem.getX() + leftScrollBounds - scrollView.getScrollX()) >= 0))
        {
            float halfWidth = rightScrollBounds / 2f;
            if (rightScrollBounds + left > (movingItem.getX() + halfWidth + itemW))
            {
                // The item ends on screen, so the finger's distance from the item's end is kept.
                // For example, itemW 1000, touchOffsetX 900 and dragItemW 800 give a new offset of
                // 700.
                movingItem.touchOffsetX = dragItemW - (int) (itemW - movingItem.touchOffsetX);
            } else {
                // The item also runs past the right edge, so the hidden left part, scrollX -
                // halfWidth - getX, is subtracted. The offset is then measured from the screen's
                // left edge.
                movingItem.touchOffsetX = movingItem.touchOffsetX-(scrollView.getScrollX()-movingItem.getX())+halfWidth;
            }
        }

        Log.d("ViewObjectController","startMoveView w:"+itemW+" getL:"+movingItem.getLength());
        dragView.setVisibility(View.VISIBLE);

        dragView.getLayoutParams().width = dragItemW;
        dragView.getLayoutParams().height = LayerPanel.unitHeight;
        dragView.requestLayout();
        Bitmap bmp = MediaUtils.captureView(item);
        // The drag view shows a bitmap snapshot of the item rather than the item itself.
        dragView.setBackground(new BitmapDrawable(timeline.getContext().getResources(), bmp));

        int[] y = new int[2];
        timeline.optionsContainer.getLocationInWindow(y);

        // The y position is made relative to the options container's top in the window. Both axes
        // subtract the touch offset so the grab point stays under the finger.
        dragView.setX(fake.getRawX() - movingItem.touchOffsetX);
        dragView.setY(fake.getRawY() - y[1] - movingItem.touchOffsetY);

        moveAnimation = new ResizeAnimation(
                this,
                movingItem,
                dragView,
                 (int) MediaUtils.dpToPx(80f, timeline.getContext()),
                dragItemW);
        // A 300 ms decelerating animation. Its listener keeps moveReady false until it ends.
        moveAnimation.setDuration(300);
        moveAnimation.setInterpolator(new DecelerateInterpolator());
        moveAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                moveReady = false;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                moveReady = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        dragView.startAnimation(moveAnimation);

        // A new thread runs the shared AutoScrollTask each time. run sets running back to true
        // itself.
        new Thread(autoScroll, "moveT").start();
    }

    public void selectItem(TimelineObjectView _item)
    {
        movingItem = _item;
        // Handles are shown only for items where hasIndex(1) holds.
        if (_item.hasIndex(1))
        {
            showHandles();
        }
    }

    public void moveHandle(int editId, int x, boolean left)
    {
        // x is a timeline pixel position, reported to the listener in microseconds at
        // pixelsPerSecond along with which side moved.
        long timeUS = MediaUtils.ratioToMicros(x, (float) TimelineBase.pixelsPerSecond);
        timeline.listener.onObjectMoved(editId, timeUS, left);
        if (left)
        {
            // The left handle's right edge is aligned to x, while the right handle's left edge
            // sits at x.
            leftHandle.setX(x - scrollView.getScrollX() + scrollView.getWidth() / 2f - leftHandle.getWidth());
        }
        else
        {
            rightHandle.setX(x - scrollView.getScrollX() + scrollView.getWidth() / 2f);
        }
    }

    public void startStretch(boolean left)
    {
        if (left)
        {
            // Only the dragged side's handle is hidden. Stretching also auto-scrolls near the
            // edges.
            leftHandle.setVisibility(View.GONE);
        }
        else
        {
            rightHandle.setVisibility(View.GONE);
        }
        new Thread(autoScroll, "stretchThread").start();
    }

    public void showItemMenu(TimelineObjectView it, View v, boolean toRight)
    {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(timeline.getContext(), android.R.style.Theme_Material_Dialog_Alert);

        PopupMenu popupMenu = new PopupMenu(wrapper, v);

        // Item id 0 moves the chosen edge to the layer end or start. Id 1 moves it to scrollX, the
        // timeline x under the view's centre. Id 2 opens a time picker.
        if (toRight){
            popupMenu.getMenu().add(0,0,0,timeline.getContext().getString(StringRes.mtoend));
        } else {
            popupMenu.getMenu().add(0,0,0,timeline.getContext().getString(StringRes.mtostart));
        }
        popupMenu.getMenu().add(0, 1, 0,"Move to Current");
        popupMenu.getMenu().add(0, 2, 0,"Move to Time");


        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        Log.d("ViewObjectController", "onMenuItemClick: "+item.getItemId());
                        if (toRight){
                            switch (item.getItemId()){

                                case 0:
                                    // With toRight, the right edge is stretched. Otherwise, the
                                    // left edge is stretched in the branch below.
                                    it.stretchRightTo(it.getLayer().getWidth());
                                    break;
                                case 1:

                                    it.stretchRightTo(scrollView.getScrollX());
                                    break;
                                case 2:
                                    showTimePicker(it,it.getX()+it.getWidth(),true);
                                    break;

                            }
                        } else {
                            switch (item.getItemId()){
                                case 0:
                                    it.stretchLeftTo(0);
                                    break;
                                case 1:
                                    it.stretchLeftTo(scrollView.getScrollX());
                                    break;
                                case 2:
                                    showTimePicker(it,it.getX(),false);
                                    break;

                            }

                        }

                        // Returning false reports the click as not consumed.
                        return false;
                    }
                });

        popupMenu.show();
    }

    void showTimePicker(TimelineObjectView it, float x, boolean toRight){
        TimePopup timePopup = TimePopup.create(timeline.getContext(), timeline.getActivity().getLayoutInflater());
        // The picker starts at the edge's pixel x converted to microseconds. onTimeSet converts
        // the chosen time back to pixels before stretching that edge.
        timePopup.setTime(MediaUtils.ratioToMicros((int) x, (float) TimelineBase.pixelsPerSecond));
        timePopup.setListener(new TimePopup.TimeListener()
        {
            @Override
            public void onTimeSet(long value)
            {
                float x = MediaUtils.microsToPixels(value,TimelineBase.pixelsPerSecond);
                if (toRight){
                    it.stretchRightTo(x);
                } else {
                    it.stretchLeftTo(x);
                }
            }
        });
    }

    public void moveDragView(TimelineObjectView _item,float x,float y,MotionEvent event)
    {
        // Only moves while the item is hidden for a move and the intro animation has finished.
        if (_item.hiddenWhileMoving && moveReady)
        {
            int[] yS = new int[2];
            timeline.optionsContainer.getLocationInWindow(yS);
            // The drag view is centred horizontally on the finger, and the touch offset is kept
            // vertically.
            dragView.setX(event.getRawX() - dragView.getWidth()/2f);
            dragView.setY(event.getRawY() - yS[1]-_item.touchOffsetY);
        }

    }

    public void showArrow(int state, TimelineLayer layer, float timelineX)
    {
        // State 0 hides the insertion arrow. Otherwise the arrow is centred on timelineX, converted
        // to screen x, at the layer's bottom edge.
        if (state == 0)
        {
            arrow.setVisibility(View.GONE);
        }
        else
        {
            arrow.setVisibility(View.VISIBLE);
            float y = layer.getHeight();
            float x = timelineX - scrollView.getScrollX() + scrollView.getWidth() / 2f;
            arrow.setX(x - arrow.getWidth() / 2f);
            arrow.setY(layer.getY() + y);
        }
    }

    /**
     * Requires movingItem to be non-null. It undoes startMove's intercept block and vertical
     * scroll lock, and clearing movingItem stops the pre-draw listener and auto-scroll from
     * acting.
     */
    public void endDrag()
    {
        timeline.listener.onDragEnded();
        movingItem.unselect();
        scrollView.allowIntercept();
        timeline.verticalScroll.unlockScroll();
        movingItem = null;
        hideHandles();
    }

    public void onItemPressed(TimelineObjectView _item)
    {
    }

    /**
     * Commits the position with the same coordinate math as the pre-draw listener, calling
     * moveObject instead of dragObject. Auto-scroll is stopped even when _item is null.
     */
    public void dropItem(TimelineObjectView _item,MotionEvent event)
    {
        if (_item != null)
        {
            if (_item.hiddenWhileMoving)
            {
                dragView.setVisibility(View.GONE);
                dragView.clearAnimation();
                float rawX = Math.max(event.getRawX() + scrollView.getScrollX() - scrollView.getWidth() / 2f, 0);
                float offsetX = Math.max(rawX - _item.touchOffsetX, 0);
                float len = MediaUtils.microsToPixels(_item.getLength(), TimelineBase.pixelsPerSecond);
                _item.getLayer().moveObject(_item, rawX, offsetX, len + offsetX);
                arrow.setVisibility(View.GONE);
            }
            // An item still selected for moving gets its handles back after the drop.
            if (_item.isInState(TimelineObjectView.ObjectState.SelectedMove) && _item.hasIndex(1))
            {
                showHandles();
            }
        }
        autoScroll.stop();
    }

    // True when nothing is selected, or the point lies on the selected item or one of its handles
    public boolean hitTest(int x, int y)
    {
        if (movingItem == null) return true;
        if (isPointInView(movingItem, x, y) || isPointInView(leftHandle, x, y) || isPointInView(rightHandle, x, y))
        {
            return true;
        }
        return false;
    }

    private boolean isPointInView(View view, int rawX, int rawY)
    {
        // The drawing rect is in the view's own coordinates. Offsetting it by the on-screen
        // location lets it be compared with raw touch coordinates.
        view.getDrawingRect(dragBounds);
        view.getLocationOnScreen(screenLocation);
        dragBounds.offset(screenLocation[0], screenLocation[1]);
        boolean isInBounds = dragBounds.contains(rawX, rawY);
        Log.d("ViewObjectController", "inViewInBounds: Contains:" + isInBounds);
        return isInBounds;
    }

    /**
     * The loop runs on its own thread while running is true. It ticks every 32 ms and sends all
     * view work to the main looper.
     */
    class AutoScrollTask implements Runnable
    {
        /**
         * Volatile because stop is called from the main thread while run reads the flag on the
         * worker thread.
         */
        volatile boolean running=false;

        public void stop()
        {
            running=false;
        }

        @Override
        public void run()
        {
            running=true;
            // Scroll when the touch is in the outer thirds of the timeline
            int leftZoneEnd = timeline.optionsContainer.getWidth()/3;
            int rightZoneStart = leftZoneEnd*2;
            // Scrolling moves a view, so each step is posted to the main looper.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            while (running)
            {
                try
                {
                    Thread.sleep(32);
                    scrollView.setPlaying(true);
                    TimelineObjectView it = movingItem;
                    // Acts only while an item is hidden for a move or is being stretched and has a
                    // recorded touch.
                    if (it != null && it.lastEvent != null && (it.hiddenWhileMoving || it.stretchStarted))
                    {
                      if (it.lastEvent.getRawX() > rightZoneStart)
                        {
                            // Scroll speed grows with how far the touch is into the edge zone. For
                            // example, with rightZoneStart 600 and rawX 800, the view scrolls 20 px per tick.
                            // The left zone gives negative steps.
                            int d=(int)((it.lastEvent.getRawX()-rightZoneStart)/10);
                            uiHandler.post(() -> scrollView.scrollBy(d, 0));

                            scrollView.setPlaying(true);
                        }
                        else if (it.lastEvent.getRawX() < leftZoneEnd)
                        {
                            // This step is negative. For example, with leftZoneEnd 300 and rawX
                            // 100, the view scrolls by -20 px.
                            int d=(int)((it.lastEvent.getRawX()-leftZoneEnd)/10);
                            uiHandler.post(() -> scrollView.scrollBy(d, 0));
                            scrollView.setPlaying(true);
                        } else {
                            scrollView.setPlaying(false);
                        }
                        Handler handler = new Handler(Looper.getMainLooper());
                        // During a stretch, the last touch is replayed to the matching handle
                        // after each scroll step so the edge follows the scrolled content.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (movingItem != null && movingItem.lastEvent != null){
                                    if (movingItem.isInState( TimelineObjectView.ObjectState.StretchRight)){
                                        movingItem.onTouch(rightHandle,movingItem.lastEvent);
                                    } else if (movingItem.isInState(TimelineObjectView.ObjectState.StrtchLeft)){
                                        movingItem.onTouch(leftHandle,movingItem.lastEvent);
                                    }
                                }
                            }
                        });
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt is logged and the loop continues. Only stop ends it.
                    e.printStackTrace();
                }
            }
            // Runs once the loop exits after stop.
            scrollView.setPlaying(false);
        }
    }


}
