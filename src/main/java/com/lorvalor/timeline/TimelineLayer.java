/*
 * A timeline row view that holds clip views in an inner container, with a second container stacked
 * above it for transition buttons and a ghost view that previews where a dragged clip will land.
 * The autoArrange flag picks one of two modes. In auto-arrange mode, clips are packed back to back
 * in list order, each overlapping the one before by that clip's transition duration, and a drop
 * reorders the list. Otherwise clips keep free positions and a drag is clamped into the gaps
 * between them. dragObject runs while the pointer moves, showing the ghost and reporting through
 * the listener; moveObject commits the drop and hides the ghost.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.TimelineViewIds;
import app.media.MediaUtils;
import com.lorvalor.editor.transition.TransitionEditable;
import com.lorvalor.media.objects.TransitionObject;

import java.util.ArrayList;
import java.util.Collections;

public class TimelineLayer extends RelativeLayout implements Comparable<TimelineLayer> {

    public boolean selected = false;

    /**
     * Added to objectContainer so it shares the clips' coordinate space; it stays GONE until
     * dragObject shows it and moveObject hides it again.
     */
    public View ghostView;

    /**
     * In dragObject, state 0 goes with a position where the ghost was just drawn; state 1 goes
     * with a clamped position (zero, the timeline length or a neighbour's edge) and no ghost
     * update.
     */
    public interface LayerListener {
        void onDragUpdate(int state, TimelineLayer timelineLayer, float seekResult);
        void onTransitionButtonClick(int editId);
    }

    /**
     * Keyed by edit id, so valueAt iteration follows ascending id rather than timeline order; it
     * must hold the same views as objectViewList.
     */
    public SparseArray<TimelineObjectView> objectViews = new SparseArray<>();

    /**
     * In auto-arrange mode this order alone decides every clip's start time in layoutObjects; the
     * free-mode bound searches also walk it and stop early, so they expect it sorted.
     */
    private ArrayList<TimelineObjectView> objectViewList = new ArrayList<>();
    /**
     * Keyed by the edit id of the clip a transition leads out of; the button sits where that clip
     * overlaps the next one.
     */
    private SparseArray<View> transitionButtons = new SparseArray<>();

    private RelativeLayout objectContainer;
    private RelativeLayout transitionContainer;
    private int layerId;
    public int trackType;
    /**
     * Kept in the edit objects' time units, the same values passed to microsToPixels.
     */
    private long layerLength;
    private boolean autoArrange;

    public LayerPanel layerPanel;

    /**
     * Scratch output reused by computeShiftBounds and computeDropBounds so no array is allocated
     * per drag event: [0] is the start x and [1] the end x.
     */
    float[] tempBounds = new float[2];

    LayerListener listener;

    public TimelineLayer(Context context, int layerId, int trackType, boolean autoArrange, LayerPanel layerPanel, LayerListener listener) {
        super(context);
        this.layerId = layerId;
        this.layerPanel = layerPanel;
        this.trackType = trackType;
        this.listener = listener;
        this.autoArrange = autoArrange;
        initViews();
    }

    public int getLayerId() {
        return layerId;
    }

    public long getLayerLength() {
        return layerLength;
    }

    /**
     * Returns a new array in ascending edit-id order, which is not necessarily timeline order.
     */
    public TimelineObjectView[] getLayerObjectViews() {
        TimelineObjectView[] objectViews = new TimelineObjectView[this.objectViews.size()];
        for (int i = 0; i < this.objectViews.size(); i++) {
            objectViews[i] = this.objectViews.valueAt(i);
        }
        return objectViews;
    }

    /**
     * Each view gets onRemoved and a null layer before it leaves the container, mirroring
     * removeObject; all transition buttons go too and the length returns to zero.
     */
    public void removeAllObjects() {
        for (int i = 0; i < objectViewList.size(); i++) {
            TimelineObjectView objectView = objectViewList.get(i);
            objectView.onRemoved();
            objectViews.remove(objectView.getEditId());
            objectView.setLayer(null);
            objectContainer.removeView(objectView);
        }
        objectViewList.clear();
        transitionContainer.removeAllViews();
        transitionButtons.clear();
        layerLength = 0;
    }

    /**
     * objectContainer is added first so transitionContainer, added later, draws over the clips;
     * both share one MATCH_PARENT params object.
     */
    void initViews() {
        objectContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(objectContainer, params);
        transitionContainer = new RelativeLayout(getContext());
        addView(transitionContainer, params);

        ghostView = new View(getContext());
        ghostView.setBackground(getResources().getDrawable(DrawableIds.ghost_view_bg));
        objectContainer.addView(ghostView);
        ghostView.setVisibility(View.GONE);
    }

    public void setLayerId(int id) {
        layerId = id;
    }

    /**
     * The view gets a width from its length at the current scale, and layerLength grows to the
     * latest end time: a clip ending at 5 s with layerLength at 3 s raises it to 5 s, while one
     * ending at 2 s leaves it unchanged.
     */
    public void addObject(final TimelineObjectView objectView, float startX) {
        objectViews.put(objectView.getEditId(), objectView);
        objectViewList.add(objectView);
        sortObjects();
        objectView.setLayer(this);
        int objectWidth = MediaUtils.microsToPixels(objectView.getEditObject().getLength(), TimelineBase.pixelsPerSecond);
        layerLength = Math.max(objectView.getEditObject().getEndTime(), layerLength);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(objectWidth, LayerPanel.unitHeight);
        objectContainer.addView(objectView, params);
        objectView.setX(startX);
        // Buttons are only created in auto-arrange mode, which is the only mode whose
        // layoutObjects looks them up.
        if (autoArrange)
            addTransitionButton(objectView.getEditId(), (int) (startX + objectWidth));
    }

    public void setListener(LayerListener listener) {
        this.listener = listener;
    }

    /**
     * The editId must be present: otherwise objectView is null and the onRemoved call throws a
     * NullPointerException. layerLength is left as it was.
     */
    public void removeObject(int editId) {
        TimelineObjectView objectView = objectViews.get(editId);
        objectView.onRemoved();
        objectViews.remove(editId);
        objectViewList.remove(objectView);
        objectView.setLayer(null);
        objectContainer.removeView(objectView);
        if (transitionButtons.get(editId) != null) {
            transitionContainer.removeView(transitionButtons.get(editId));
            transitionButtons.remove(editId);
        }
    }

    /**
     * Worked example: A is 4 s with a 1 s transition, B is 3 s with 0.5 s, and C is 2 s. A gets
     * 0–4 s. B starts at 4−1 = 3 s (3–6 s), and A's button is placed at 3 s. C starts at 6−0.5 =
     * 5.5 s (5.5–7.5 s), and layerLength ends at 7.5 s. Every clip's edit object must be a
     * TransitionEditable and every clip must already have a button, or the cast or lookup fails.
     */
    public void layoutObjects() {

        if (!autoArrange)
            return;

        long st = 0;
        float x = 0;
        for(int i = 0 ; i < objectViewList.size() ; i++) {
            Log.d("Layer", "put: id:" + objectViewList.get(i).getEditId() + " st:" + objectViewList.get(i).getEditObject().getStartTime());
            TimelineObjectView objectView = objectViewList.get(i);

            //To hide previous round's hidden button;
            transitionButtons.get(objectViewList.get(i).getEditId()).setVisibility(View.GONE);

            // Only a clip with a successor gets its button shown again through
            // updateTransitionButton, so the last clip's button stays hidden.
            if (i > 0) {
                TimelineObjectView prevObject = objectViewList.get(i - 1);
                TransitionEditable transitionEditable = (TransitionEditable) prevObject.getEditObject();
                long tdur = transitionEditable.getTransition().duration;
                transitionEditable.setTransitionTarget(objectView.getEditId());
                st -= tdur;
                x = MediaUtils.microsToPixels(st, TimelineBase.pixelsPerSecond);
                updateTransitionButton(prevObject.getEditId(), (int) x, transitionEditable.getTransition());
            }

            // The last clip has no successor, so its transition target is cleared to -1.
            if (i == objectViewList.size() - 1)
                ((TransitionEditable) objectViewList.get(i).getEditObject()).setTransitionTarget(-1);

            long ed = st + objectView.getLength();
            objectView.getEditObject().setStartEnd(st, ed);
            objectView.setX(x);
            objectView.setY(0);
            objectView.notifyController();
            st = ed;
        }
        // The final cursor is the last clip's end, so overlaps have already been subtracted.
        layerLength = st;

    }

    /**
     * Collections.sort is stable, so views that compare equal keep their current relative order.
     */
    public void sortObjects() {
        Collections.sort(objectViewList);
    }

    /**
     * Places the clip after the last list entry whatever autoArrange is: a previous clip ending at
     * 10 s with a 2 s transition makes a 5 s clip run 8–13 s, and layerLength becomes 13 s, not a
     * running maximum. The target is written straight onto the transition object rather than
     * through setTransitionTarget.
     */
    public void appendObject(TimelineObjectView objectView) {
        objectViews.put(objectView.getEditId(), objectView);
        objectViewList.add(objectView);
        objectView.setLayer(this);
        long transitionTime = 0;
        int transitionButtonPos = 0;
        if (objectViewList.size() > 1) {
            TimelineObjectView prevObject = objectViewList.get(objectViewList.size() - 2);
            TransitionEditable transitionEditable = (TransitionEditable) prevObject.getEditObject();
            TransitionObject t = transitionEditable.getTransition();
            transitionTime = prevObject.getEditObject().getEndTime() - t.duration;
            transitionButtonPos = MediaUtils.microsToPixels(transitionTime, TimelineBase.microsecondsPerPixel);
            transitionEditable.getTransition().targetId = objectView.getEditId();
            updateTransitionButton(prevObject.getEditId(), transitionButtonPos, t);
        }
        int width = MediaUtils.microsToPixels(objectView.getEditObject().getLength(), TimelineBase.microsecondsPerPixel);
        layerLength = transitionTime + objectView.getEditObject().getLength();
        objectView.getEditObject().setStartEnd(transitionTime, layerLength);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayerPanel.unitHeight);
        objectContainer.addView(objectView, params);
        objectView.setX(transitionButtonPos);
        addTransitionButton(objectView.getEditId(), transitionButtonPos + width);
    }

    /**
     * The button is created hidden and only the click wiring is fixed here; updateTransitionButton
     * later sets its position and width and shows it. The listener is read at click time, so a
     * later setListener takes effect.
     */
    public void addTransitionButton(final int editId, int pos) {
        View transition = LayoutInflater.from(getContext()).inflate(LayoutIds.view_transition_button, null);
        transitionButtons.put(editId, transition);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, LayerPanel.unitHeight);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        transition.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTransitionButtonClick(editId);
            }
        });
        transitionContainer.addView(transition, params);
        transition.setVisibility(View.GONE);
    }

    /**
     * objectId must already have a button from addTransitionButton, or the lookup returns null and
     * findViewById throws.
     */
    private void updateTransitionButton(int objectId, int pos, TransitionObject t) {
        View transition = transitionButtons.get(objectId);
        int availSpace = (int) MediaUtils.dpToPx(50, getContext());
        int tdur = MediaUtils.microsToPixels(t.duration, TimelineBase.microsecondsPerPixel);
        View color = transition.findViewById(TimelineViewIds.color_area);
        color.getLayoutParams().width = tdur;
        color.requestLayout();
        // Keep the button at least availSpace wide, centring the colour area when the transition is shorter
        if (tdur > availSpace) {
            transition.setX(pos);
            transition.getLayoutParams().width = tdur;
            color.setX(0);
        } else {
            // Example at density 2: availSpace is 100 px. A 40 px transition gives shift 30, so
            // the button runs from pos−30 to pos+70 and the colour area from pos to pos+40; both
            // are centred on pos+20.
            int shift = (availSpace - tdur) / 2;
            transition.setX(pos - shift);
            transition.getLayoutParams().width = availSpace;
            color.setX(shift);
        }
        transition.requestLayout();
        transition.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null for an id not on this layer.
     */
    public TimelineObjectView getObjectView(int objectID) {
        return objectViews.get(objectID);
    }

    /**
     * Returns the first non-zero overlap in key order, not the total. A clip at 100–200 against
     * the range 150–300 gives min(300,200)−max(150,100) = 50; a range of 200–300 only touches it
     * and gives 0.
     */
    public float findOverlapWidth(int editId, float start, float end) {

        for(int i = 0 ; i < objectViews.size() ; i++) {
            TimelineObjectView t = objectViews.valueAt(i);
            if (t.getEditId() != editId) {

                float ls = t.getX();

                float x = Math.max(0, Math.min(end, ls + t.getWidth()) - Math.max(start, ls));

                if(x > 0) {
                    return x;
                }
            }
        }
        return 0;

    }

    /**
     * Returns the right-most right edge among other clips overlapping the range, or start if none
     * overlap. For the range 150–300 with clips at 100–200 and 250–400, it returns 400.
     */
    public float findEndX(int editId, float start, float end) {

        float destX = start;
        float x = 0;

        for(int i = 0 ; i < objectViews.size() ; i++) {
            TimelineObjectView t = objectViews.valueAt(i);
            if (t.getEditId() != editId) {

                float ls = t.getX();
                float le = ls + t.getWidth();

                x = Math.max(0, Math.min(end, ls + t.getWidth()) - Math.max(start, ls));
                if(x > 0) {
                    if (destX < le)
                        destX = le;
                }

            }
        }
        return destX;

    }

    /**
     * The mirror of findEndX: returns the left-most left edge among overlapping clips, or end if
     * none. With the same example it returns 100.
     */
    public float findStartX(int editId, float start, float end) {

        float destX = end;
        float x = 0;

        for(int i = 0 ; i < objectViews.size() ; i++) {
            TimelineObjectView t = objectViews.valueAt(i);
            if (t.getEditId() != editId) {

                float ls = t.getX();

                x = Math.max(0, Math.min(end, ls + t.getWidth()) - Math.max(start, ls));
                if(x > 0) {
                    if (destX > ls)
                        destX = ls;
                }

            }
        }

        return destX;
    }

    /**
     * Slides the window right to the right edge of the first overlapping clip, keeping its width,
     * and retries. 150–250 against a clip at 100–200 becomes 200–300; a clip at 250–350 then moves
     * it to 350–450. An overlap requires that edge to exceed the current start, so the start
     * strictly increases and the recursion stops after at most one step per other clip.
     */
    public float[] findFreeRange(int editId, float start, float end) {

        for(int i = 0 ; i < objectViews.size() ; i++) {

            TimelineObjectView t = objectViews.valueAt(i);

            if (t.getEditId() != editId) {

                float ls = t.getX();
                float le = ls + t.getWidth();

                float x = Math.max(0, Math.min(end, ls + t.getWidth()) - Math.max(start, ls));

                if (x > 0) {
                    return findFreeRange(editId, le, end - start + le);
                }

            }
        }

        return new float[]{start, end};
    }


    /**
     * Both edges count as inside.
     */
    public boolean containsX(TimelineObjectView o, float x) {
        float start = o.getX();
        float end = start + o.getWidth();
        return x >= start && x <= end;
    }

    /**
     * Returns an index into objectViewList, skipping objectId; because edges are inclusive, at a
     * shared edge the earlier list entry wins. Returns -1 when x falls in a gap.
     */
    public int indexAtX(int objectId, float x) {
        for(int i = 0 ; i < objectViewList.size() ; i++) {
            if (objectViewList.get(i).getEditId() != objectId) {
                float start = objectViewList.get(i).getX();
                float end = start + objectViewList.get(i).getWidth();
                if (x >= start && x <= end) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A single left-to-right pass that pushes overlapping clips right: with A at 0 (width 100) and
     * B at 80 (width 50), B moves to 100 and gets start and end times rebuilt from that x, while a
     * clip already past the cursor keeps its place. Only moved clips notify their controller.
     */
    public void relayoutObjects() {
        float x = 0;
        for (int i = 0; i < objectViewList.size(); i++) {
            TimelineObjectView t = objectViewList.get(i);
            int w = MediaUtils.microsToPixels(t.getEditObject().getLength(), TimelineBase.pixelsPerSecond);
            if (t.getX() < x) {
                t.setX(x);
                long st = MediaUtils.ratioToMicros((int) x, (float) TimelineBase.pixelsPerSecond);
                long ed = st + t.getEditObject().getLength();
                t.getEditObject().setStartEnd(st, ed);
                x += w;
                t.notifyController();
            } else {
                x = t.getX() + w;
            }
        }
    }

    // Fits the shifted object into the free gap around x; falls back to its anchor position if it does not fit
    public void computeShiftBounds(TimelineObjectView o, float x, float ax, float px, float[] temp) {
        int targetIndex = indexAtX(o.getEditId(), x);
        // The width px−ax is fixed, and only the start slides. Example: ax = 120, px = 220, clips
        // at 0–100 and 180–400, x = 150. The first clip keeps startX at 120. The second caps endX
        // at 180 and pulls startX back to max(100, 80) = 100. The resulting 80 is less than 100,
        // so the view returns to anchorX.
        float startX = Math.max(ax, 0);
        float shiftWidth = px - ax;
        float endX = startX + shiftWidth;
        float iStart = 0;
        if (targetIndex <= -1) {
            for (int p = 0; p < objectViewList.size(); p++) {
                TimelineObjectView t = objectViewList.get(p);
                if (t.getEditId() == o.getEditId()) {
                    continue;
                }

                if (t.getX() + t.getWidth() < x) {
                    iStart = t.getX() + t.getWidth();
                    startX = Math.max(startX, iStart);
                    endX = startX + shiftWidth;
                }

                // The first clip starting right of x ends the scan, which is why the list must be
                // in x order.
                if(x < t.getX()) {
                    if(endX > t.getX()) {
                        endX = t.getX();
                        startX = Math.max(iStart, t.getX() - shiftWidth);
                    }
                    break;
                }

            }

            if (endX - startX < shiftWidth) {
                startX = o.anchorX;
                endX = startX + shiftWidth;
            }

        } else {
            startX = o.anchorX;
            endX = startX + shiftWidth;
        }
        temp[0] = startX;
        temp[1] = endX;
    }

    // Clamps [ax, px] to the gap between the neighbouring objects around x
    public void computeDropBounds(TimelineObjectView o, float x, float ax, float px, float []temp) {
        int target = indexAtX(o.getEditId(), x);
        float start = 0, end = getWidth();
        if (target > -1) {
            start = o.anchorX;
            end = start + (px - ax);
        } else {

            for (int i = 0; i < objectViewList.size(); i++) {
                TimelineObjectView t = objectViewList.get(i);
                if (t.getEditId() == o.getEditId()) {
                    continue;
                }
                if (t.getX() + t.getWidth() < x) {
                    start = Math.max(start, t.getX() + t.getWidth());
                }
                if (t.getX() > x) {
                    end = Math.min(end, t.getX());
                }
            }

            start = Math.max(start, ax);
            end = Math.min(end, px);
        }
        temp[0] = start;
        temp[1] = end;
    }

    /**
     * In free mode, the hasIndex(1) and hasIndex(0) checks pick the drop or the shift bounds, and
     * the ghost is drawn there without calling the listener; if neither holds, tempBounds keeps
     * the previous event's values. In auto-arrange mode, x is clamped to the timeline, and landing
     * on a clip snaps the ghost to that clip's nearer side.
     */
    public void dragObject(TimelineObjectView o, float x, float ax, float px) {

        if (!autoArrange)  {
            if (o.hasIndex(1))
                computeDropBounds(o, x, ax, px, tempBounds);
            else if (o.hasIndex(0))
                computeShiftBounds(o, x, ax, px, tempBounds);

            ghostView.setVisibility(View.VISIBLE);
            ghostView.getLayoutParams().width = (int) (tempBounds[1] - tempBounds[0]);
            ghostView.getLayoutParams().height = LayerPanel.unitHeight;
            ghostView.setX(tempBounds[0]);
            ghostView.requestLayout();
            return;
        }

        if(x <= 0) {
            listener.onDragUpdate(1, this, 0);
            return;
        }

        if(x > layerPanel.getTimelineLength()) {
            listener.onDragUpdate(1, this, layerPanel.getTimelineLength());
            return;
        }

        int editId = o.getEditId();
        float deltaX = px-ax;

        // Walks the map in key order and handles only the first other clip containing x.
        for(int i = 0 ; i < objectViews.size() ; i++) {

            TimelineObjectView t = objectViews.valueAt(i);

            if (t.getEditId() != editId) {

                float startx = t.getX();
                float endx = startx + t.getWidth();

                if (containsX(t, x)) {

                    Log.d("Layer", "tryPut: Intersect " + x);

                    // Example: a clip at 100–200 has its midpoint at 150. At x = 170 with deltaX =
                    // 60, the slot 200–260 is tested, and the ghost goes at 200 only if nothing
                    // else overlaps it.
                    if (x > (startx + endx) * 0.5f) {

                        x = endx + deltaX;

                        if(x > layerPanel.getTimelineLength()) {
                            listener.onDragUpdate(1, this, endx);
                            return;
                        }

                        float overlap = findOverlapWidth(editId, endx, x);
                        if(overlap > 0) {
                            listener.onDragUpdate(1, this, endx);
                        } else {
                            listener.onDragUpdate(0, this, endx);
                            ghostView.setVisibility(View.VISIBLE);
                            ghostView.getLayoutParams().width = (int) deltaX;
                            ghostView.getLayoutParams().height = LayerPanel.unitHeight;
                            ghostView.requestLayout();
                            ghostView.setX(endx);
                        }

                    } else {

                        // The left-side slot ends at the clip's start; with the same numbers and x
                        // = 130, the slot is 40–100.
                        x = startx - deltaX;
                        if (x <= 0) {
                            listener.onDragUpdate(1, this, startx);
                            return;
                        }

                        float overlap = findOverlapWidth(editId, x, startx);
                        if(overlap > 0) {
                            listener.onDragUpdate(1, this, startx);
                        } else {
                            listener.onDragUpdate(0, this, x);
                            ghostView.setVisibility(View.VISIBLE);
                            ghostView.getLayoutParams().width = (int) deltaX;
                            ghostView.getLayoutParams().height = LayerPanel.unitHeight;
                            ghostView.requestLayout();
                            ghostView.setX(x);
                        }

                    }
                    return;
                }

            }
        }

        // x is over no clip, so the ghost shows the full clip width at its anchor position and the
        // drop is reported as allowed.
        Log.d("Layer", "tryPut: NO Intersect " + x);
        ghostView.setVisibility(View.VISIBLE);
        ghostView.getLayoutParams().width = MediaUtils.microsToPixels(o.getEditObject().getLength(), TimelineBase.pixelsPerSecond);
        ghostView.getLayoutParams().height = LayerPanel.unitHeight;
        ghostView.requestLayout();
        ghostView.setX(o.anchorX);
        listener.onDragUpdate(0, this, o.anchorX);
    }

    /**
     * Commits a drop. In free mode, the bounds become the view's x (and, for hasIndex(1), its
     * width). Each bound is cast to int before ratioToMicros turns it into start and end times,
     * and the list is re-sorted because x changed. In auto-arrange mode, the view is taken out of
     * the list and reinserted at the front, at the end, or before or after the clip under x by its
     * midpoint, and layoutObjects then rebuilds every time.
     */
    public void moveObject(TimelineObjectView o, float x, float ax, float px) {

        ghostView.setVisibility(View.GONE);

        if (!autoArrange) {
            if (o.hasIndex(1)) {
                computeDropBounds(o, x, ax, px, tempBounds);
                o.setX(tempBounds[0]);
                o.getLayoutParams().width = (int) tempBounds[1] - (int) tempBounds[0];
            } else if (o.hasIndex(0)) {
                computeShiftBounds(o, x, ax, px, tempBounds);
                o.setX(tempBounds[0]);
            }
            o.setY(0);
            o.requestLayout();
            long start = MediaUtils.ratioToMicros((int) tempBounds[0], (float) TimelineBase.pixelsPerSecond);
            long end = MediaUtils.ratioToMicros((int) tempBounds[1], (float) TimelineBase.pixelsPerSecond);
            o.getEditObject().setStartEnd(start, end);
            o.notifyController();
            sortObjects();
            return;
        }

        // o must be in the list; indexOf would otherwise return -1 and remove(-1) throws.
        int index = objectViewList.indexOf(o);
        objectViewList.remove(index);

        if(x < 0) {
            objectViewList.add(0, o);
            layoutObjects();
            return;
        }

        if(x > layerPanel.getTimelineLength()) {
            objectViewList.add(o);
            layoutObjects();
            return;
        }

        int targetIndex = indexAtX(o.getEditId(), x);
        if (targetIndex >= 0) {
            Log.d("Layer", "put: Intersecpted " + x);
            if(x > objectViewList.get(targetIndex).getMidPoint()) {
                objectViewList.add(targetIndex + 1, o);
            } else {
                objectViewList.add(targetIndex, o);
            }
            layoutObjects();
        } else {
            Log.d("Layer", "put: NO Intercept " + x);
            // Over a gap, reinserting at the old index restores the previous order, so the view
            // snaps back to anchorX without a relayout.
            objectViewList.add(index, o);
            o.setX(o.anchorX);
            o.setY(0);
        }
    }

    @Override
    public int compareTo(TimelineLayer o) {
        // Layers sort by ascending layerId, so setLayerId changes this layer's position in that
        // order.
        return getLayerId() - o.getLayerId();
    }
}
