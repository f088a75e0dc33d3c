/*
 * A block on a timeline layer that stands for one EditObject, built by bind and sized by
 * updateWidth from the edit's length at the shared TimelineBase scale. Touches go through an
 * ObjectState machine. A tap selects; a long press, or a press while in SelectedMove, starts a
 * move or a left or right stretch. Each stage is reported to the shared ViewObjectController,
 * which owns dragging, dropping and handle movement. The layer's findStartX and findEndX stop
 * stretches at neighbouring objects, and each stretch keeps at least one second of length.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.TimelineViewIds;
import app.media.MediaUtils;

import com.lorvalor.editor.EditObject;

public class TimelineObjectView<T extends EditObject> extends RelativeLayout implements View.OnTouchListener, Comparable<TimelineObjectView> {
    /**
     * Normal by default, Selected after a tap and SelectedMove after showMoveHandles. Moving and
     * the two stretch states last only for one touch and change back on up or cancel.
     */
    public enum ObjectState {
        Normal, Selected, SelectedMove, Moving, StretchRight, StrtchLeft
    }

    /**
     * Restored by unselect. It is set only through setBackgroundDrawble and stays null until then.
     */
    protected Drawable background;
    public boolean clickable = true;
    protected ObjectState state = ObjectState.Normal;
    protected RelativeLayout contentView;
    protected LinearLayout handleContainer;
    /**
     * Marks that the view has been hidden and startMove sent for this gesture, so both happen
     * once. It is cleared on up or cancel.
     */
    public boolean hiddenWhileMoving = false;
    /**
     * True once startStretch has been sent in this gesture. A stretch touch released without it
     * opens the item menu instead.
     */
    public boolean stretchStarted = false;
    /**
     * The meaning depends on the state: the pointer's position within the view for moves, and its
     * distance from the grabbed edge, in controller coordinates, for stretches.
     */
    public float touchOffsetX;
    public float touchOffsetY;
    /**
     * The fixed right edge during a left stretch, and the starting x during a move.
     */
    public float anchorX;

    private int index;

    private int editId;
    private T editObject;
    private ViewObjectController viewController;
    private TimelineLayer layer;
    /**
     * Used for the tap threshold on release and for skipping stretch moves with no horizontal
     * change.
     */
    public float downRawX;
    public float downRawY;
    public boolean longPressActive = false;

    /**
     * Set on each touch event and cleared on up, cancel or any other action. The long-click
     * listener acts only while it is non-null.
     */
    public MotionEvent lastEvent;

    public TimelineObjectView(Context ctx) {
        super(ctx);
    }

    /**
     * Must run before most other methods, since contentView and handleContainer are created here.
     * handleContainer is added after contentView, so select and showMoveHandles bring the content
     * back to the front.
     */
    public void bind(T editObject, int index) {
        this.index = index;
        this.editObject = editObject;
        this.editId = editObject.getId();
        setClickable(clickable);
        setHapticFeedbackEnabled(false);
        contentView = (RelativeLayout) RelativeLayout.inflate(getContext(), LayoutIds.layout_objectview_edit, null);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(contentView, lp);
        handleContainer = new LinearLayout(getContext());
        handleContainer.setBackground(getResources().getDrawable(DrawableIds.gray_rectangle));
        addView(handleContainer);

    }

    public int getEditId() {
        return editId;
    }

    public T getEditObject() {
        return editObject;
    }

    public TimelineLayer getLayer() {
        return layer;
    }

    public long getLength() {
        return getEditObject().getLength();
    }

    /**
     * The left edge plus half the width, truncated to int.
     */
    public int getMidPoint() {
        return (int) (getX() + getWidth() * .5f);
    }


    /**
     * This override does not reach the platform setter; it attaches or removes this view's touch
     * and long-click listeners.
     */
    @Override
    public void setClickable(boolean state) {
        if (state) {
            setOnTouchListener(this);
            setLongClickable(true);
            setOnLongClickListener(longClickListener);
        } else {
            setOnTouchListener(null);
            setLongClickable(false);
            setOnLongClickListener(null);
        }
    }

    public void setLayer(TimelineLayer layer) {
        this.layer = layer;
    }

    public void setViewController(ViewObjectController viewController) {
        this.viewController = viewController;
    }


    /**
     * Icons are 20 dp square, tinted with the accent colour and added to handleContainer in call
     * order.
     */
    public void addHandleIcon(int resId) {
        int size = (int) MediaUtils.dpToPx(20, getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(getResources().getDrawable(resId));
        icon.setColorFilter(getResources().getColor(ColorIds.colorAccent), PorterDuff.Mode.MULTIPLY);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams params = new LayoutParams(size, size);
        icon.setPadding(5, 5, 5, 5);
        handleContainer.addView(icon, params);
    }

    public void notifyController() {
        viewController.onItemPressed(this);
    }

    /**
     * Brings the view in line with its edit after a change: width from the length, then content.
     */
    public void refresh() {
        updateWidth();
        updateContent();
    }

    /**
     * The width follows the edit length at the timeline scale. The view must already be on a layer.
     */
    public void updateWidth() {
        getLayoutParams().width = MediaUtils.ratioOf(getLength(), TimelineBase.microsecondsPerPixel);
        requestLayout();
    }

    /**
     * Does nothing in this class; refresh calls it after the width update.
     */
    public void updateContent() {

    }

    public void onRemoved() {

    }

    /**
     * Unlike select, this also makes the content visible. Only this state lets a press start a
     * move or stretch directly.
     */
    public void showMoveHandles() {
        state = ObjectState.SelectedMove;
        contentView.setVisibility(View.VISIBLE);
        contentView.setBackground(getResources().getDrawable(DrawableIds.rectengle));
        contentView.requestLayout();
        contentView.bringToFront();
    }

    public void select() {
        Log.d("TimelineObjectView", "select: ");
        state = ObjectState.Selected;
        contentView.setBackground(getResources().getDrawable(DrawableIds.customborder));
        contentView.requestLayout();
        contentView.bringToFront();
    }

    public void unselect() {
        Log.d("TimelineObjectView", "unselect: ");
        state = ObjectState.Normal;
        contentView.setBackground(background);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // While the controller is disabled, for example with the keyframe menu shown, touches fall
        // through to the view's own handling.
        if (!viewController.enabled) {
            return false;
        }
        lastEvent = e;
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downRawX = e.getRawX();
                downRawY = e.getRawY();
                touchOffsetX = e.getX();
                touchOffsetY = e.getY();
                if (state == ObjectState.SelectedMove) {
                    // In SelectedMove the id of the touched view picks the action: the left
                    // handle, the right handle, or anything else for a move.
                    if (v.getId() == TimelineViewIds.timeline_lefthandle) {
                        Log.d("TimelineObjectView", "Stretch Left");
                        state = ObjectState.StrtchLeft;
                        anchorX = getX() + getWidth();
                        // Offset from the left edge in controller coordinates, so later a new
                        // start of raw + centerOffset − offset keeps the edge under the finger.
                        // For example, with getX 200, raw 150 and centre offset 60, the offset is
                        // 10; moving to raw 130 gives a start of 180.
                        touchOffsetX = e.getRawX() + viewController.getCenterOffset() - getX();
                    } else if (v.getId() == TimelineViewIds.timeline_righthandle) {
                        Log.d("TimelineObjectView", "Stretch Right");
                        state = ObjectState.StretchRight;
                        touchOffsetX = e.getRawX() + viewController.getCenterOffset() - (getX() + getWidth());
                    } else {
                        Log.d("TimelineObjectView", "Moving");
                        touchOffsetX = e.getX();
                        touchOffsetY = e.getY();

                        anchorX = getX();
                        state = ObjectState.Moving;
                    }
                } else {
                    // Returning false hands the down to the view's own touch handling, which arms
                    // the long-click listener. In SelectedMove the down is consumed here, so no
                    // long click follows.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log.d("TimelineObjectView", "onTouch: ACTION_UP");
                boolean endMove = false;

                if (state == ObjectState.Moving) {
                    setVisibility(View.VISIBLE);
                    // A move begun by long press ends with reset on the controller, after its drop
                    // below; one begun from SelectedMove returns to it.
                    if (longPressActive) {
                        endMove = true;
                    } else {
                        state = ObjectState.SelectedMove;
                    }
                    longPressActive = false;
                } else if (state == ObjectState.StrtchLeft) {
                    // Only a real ACTION_UP, not a cancel, with no stretch started opens the item
                    // menu. The last argument tells the side: false for left, true for right.
                    if (!stretchStarted && action == MotionEvent.ACTION_UP) {
                        viewController.showItemMenu(this, v, false);
                    }
                    state = ObjectState.SelectedMove;
                } else if (state == ObjectState.StretchRight) {
                    state = ObjectState.SelectedMove;
                    if (!stretchStarted && action == MotionEvent.ACTION_UP) {
                        viewController.showItemMenu(this, v, true);
                    }
                } else {
                    // A tap only counts as a click if the finger stayed within a quarter layer height
                    if (action == MotionEvent.ACTION_UP && Math.abs(downRawY - e.getRawY()) < LayerPanel.unitHeight / 4) {
                        Log.d("TimelineObjectView", "onTouch: " + LayerPanel.unitHeight);
                        select();
                        viewController.onItemClicked(this, e);
                    }
                }
                // Runs on every up or cancel, whatever the state.
                viewController.dropItem(this, e);
                if (endMove) {
                    viewController.reset();
                }
                // Per-gesture fields are cleared whatever state the gesture ended in.
                lastEvent = null;
                hiddenWhileMoving = false;
                stretchStarted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == ObjectState.Moving) {

                    // The first move in Moving hides this view and starts the controller's move
                    // once. Every move then drags with the offsets taken at the down.
                    if (!hiddenWhileMoving) {
                        hiddenWhileMoving = true;
                        setVisibility(View.GONE);
                        viewController.startMove(this);
                    }
                    viewController.moveDragView(this, touchOffsetX, touchOffsetY, e);
                } else if (state == ObjectState.StretchRight) {
                    // Only x is compared. While the pointer is still level with the down, the
                    // event is consumed without resizing or sending startStretch.
                    if (downRawX - e.getRawX() == 0) {
                        return true;
                    }
                    if (!stretchStarted) {
                        stretchStarted = true;
                        viewController.startStretch(true);
                    }
                    // Keep the object at least one second long
                    float newEnd = e.getRawX() + viewController.getCenterOffset() - touchOffsetX;
                    // With getX() 100 and 64 px per second, a pointer at 120 is clamped to 164,
                    // giving a width of 64. findStartX may then stop it short of a neighbour.
                    float min = getX() + TimelineBase.pixelsPerSecond;
                    newEnd = MediaUtils.clamp(min, layer.getWidth(), newEnd);
                    float end = layer.findStartX(editId, getX(), newEnd);
                    getLayoutParams().width = (int) (end - getX());
                    requestLayout();
                    // The controller gets the new right edge in pixels; false marks the right
                    // handle.
                    viewController.moveHandle(editId, (int) end, false);
                } else if (state == ObjectState.StrtchLeft) {
                    if (downRawX - e.getRawX() == 0) {
                        return true;
                    }
                    if (!stretchStarted) {
                        stretchStarted = true;
                        viewController.startStretch(false);
                    }
                    float newStart = e.getRawX() + viewController.getCenterOffset() - touchOffsetX;
                    float min = 0;
                    // The start cannot go below 0 or within one second of the fixed right edge.
                    // For example, with anchorX 500 and 64 px per second, max is 436, so a pointer
                    // giving 470 is clamped to 436 and the width becomes 64. findEndX may then
                    // push the start later to clear a neighbour.
                    float max = anchorX - TimelineBase.pixelsPerSecond;
                    newStart = MediaUtils.clamp(min, max, newStart);
                    newStart = layer.findEndX(editId, newStart, anchorX);
                    float newWidth = anchorX - newStart;

                    // Width and x change together, so the right edge stays at anchorX while the
                    // left edge follows the finger.
                    LayoutParams lp = (LayoutParams) getLayoutParams();
                    lp.width = (int) newWidth;
                    setLayoutParams(lp);
                    setX(newStart);
                    viewController.moveHandle(editId, (int) newStart, true);
                }
                break;
            default:
                lastEvent = null;
                Log.d("TimelineObjectView", "onTouch: event:" + e.getAction());
                break;
        }

        return true;
    }

    protected void setBackgroundDrawble(Drawable drawable) {
        background = drawable;
        contentView.setBackground(drawable);
    }


    public boolean isInState(ObjectState state) {
        return this.state == state;
    }


    /**
     * Same rules as a left-stretch drag, but the fixed edge is the current right edge and the
     * start is given directly, with no pointer offset.
     */
    public void stretchLeftTo(float sx) {
        float endX = getX() + getWidth();
        // Keep the object at least one second long
        float newStart = sx;

        float min = 0;
        float max = endX - TimelineBase.pixelsPerSecond;
        newStart = MediaUtils.clamp(min, max, newStart);
        newStart = layer.findEndX(editId, newStart, endX);
        float newWidth = endX - newStart;

        getLayoutParams().width = (int) newWidth;
        requestLayout();
        setX(newStart);
        viewController.moveHandle(editId, (int) newStart, true);
    }

    /**
     * Same rules as a right-stretch drag, with the end given directly.
     */
    public void stretchRightTo(float sx) {
        // Keep the object at least one second long
        float newEnd = sx;

        float min = getX() + TimelineBase.pixelsPerSecond;
        newEnd = MediaUtils.clamp(min, layer.getWidth(), newEnd);
        float end = layer.findStartX(editId, getX(), newEnd);
        getLayoutParams().width = (int) (end - getX());
        requestLayout();
        viewController.moveHandle(editId, (int) end, false);
    }

    /**
     * Orders by media start time, dividing each by 1000 before subtracting and casting. For
     * example, 2500000 against 1000000 gives 2500 − 1000 = 1500, a positive result.
     */
    @Override
    public int compareTo(TimelineObjectView o) {
        return (int) (editObject.getMediaObject().startTime / 1000 - o.getEditObject().getMediaObject().startTime / 1000);
    }

    public boolean hasIndex(int index) {
        return this.index == index;
    }

    /**
     * A long press on an unselected, unmoved view during a touch enters Moving at once: it hides
     * the view, starts the controller's move and vibrates. Because hiddenWhileMoving is already
     * set, ACTION_MOVE skips a second startMove. longPressActive makes the release call reset on
     * the controller. The click is always reported as consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!viewController.enabled) {
                return true;
            }
            if (lastEvent != null && state != ObjectState.Selected && !longPressActive && state != ObjectState.Moving) {
                Log.d("TimelineObjectView", "onLongClick: +++++");
                longPressActive = true;
                anchorX = getX();
                state = ObjectState.Moving;
                hiddenWhileMoving = true;
                setVisibility(View.GONE);
                viewController.startMove(TimelineObjectView.this);
                MediaUtils.vibrate(getContext());
            }
            return true;
        }
    };
}
