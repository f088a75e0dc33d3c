/*
 * Hosts a horizontally scrolling editing timeline as a fragment. onCreateView binds the views;
 * onActivityCreated then sets the shared pixel scale and wires the scroll callback, the add-text
 * button and the vertical-scroll syncing. Scroll gestures from the ExtendedScrollView are turned
 * into times and passed to the time view, the keyframe menu and the TimelineListener, while seekTo
 * drives the scroll the other way. Objects sit on layers held by a LayerPanel, and their touch
 * handling goes through one shared ViewObjectController. setLimit sizes the ruler, scroll range
 * and top container from the total time, using the measured width of the root view.
 */
package com.lorvalor.timeline;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.TimelineViewIds;
import app.media.MediaUtils;

import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.settings.EditSettings;
import com.lorvalor.ui.ExtendedScrollView;
import com.lorvalor.ui.LayersVerticalScroll;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TimelineBase extends Fragment {
    public ExtendedScrollView scrollView;
    public LayersVerticalScroll verticalScroll;
    public RelativeLayout optionsContainer;
    public View fakeView;
    /**
     * The four scale values are static, so every instance and TimelineObjectView share them; they
     * stay 0 until initScrollView runs. For example, if 32 dp gives 64 px, microsecondsPerPixel is
     * 1000000 / 64 = 15625 (integer division), pixelsPerFrame is 6.4 and pixelsPerMarker is 320.
     */
    public static int pixelsPerSecond;
    public static int pixelsPerMarker;
    public static float pixelsPerFrame;
    public static long microsecondsPerPixel;
    /**
     * Set by onPress and consulted in onReleased, so onScrollEnded fires only after a press
     * started the scroll.
     */
    public boolean scrolling = false;
    public ViewObjectController viewController;
    public LayerPanel layerManager;
    public RelativeLayout horScrollContainer;
    LinearLayout topContainer;
    /**
     * Used without null checks by the scroll callback, the add-text button, the popup menu,
     * addObject and placeObjectAtScroll, so it must be set before any of them runs.
     */
    TimelineListener listener;
    View emptyLayer;
    public ImageView addTextButton;
    private RelativeLayout timeSpace;
    private ProjectTimeView timeView;
    private int menuResId;
    /**
     * limit is the total time given to setLimit; limitPixels is the same span converted through
     * ratioOf and is used as the scroll limit and the ruler length.
     */
    long limit;
    int limitPixels;
    public TLKeyframeMenu keyframeMenu;
    private LayoutReadyListener layoutReadyListener;

    public TimelineBase() {
        Log.d("TimelineBase", "TimelineBase: EMPTY");
    }

    /**
     * Runs from onActivityCreated, after bindViews has filled the view fields it uses. The statics
     * are set first, so LayerPanel and ViewObjectController are constructed with the scale already
     * known.
     */
    private void initScrollView() {
        Log.d("TimelineBase", "TimeLineScrollview Init");
        pixelsPerSecond = (int) MediaUtils.dpToPx(32, this.getContext());
        Log.d("TimelineBase", "Sec2Pix:" + pixelsPerSecond);
        microsecondsPerPixel = (1000000 / pixelsPerSecond);
        pixelsPerFrame = ((float) pixelsPerSecond) / 10;
        pixelsPerMarker = 5 * pixelsPerSecond;
        Log.d("TimelineBase", "Frame2Pix:" + pixelsPerFrame);
        layerManager = new LayerPanel(this);
        viewController = new ViewObjectController(this);
        scrollView.setCallback(scrollCallback);
        // Padding needs the fragment view's measured width, so it is applied just before the first
        // draw, not here.
        MediaUtils.runOnPreDraw(scrollView, new Runnable() {
            @Override
            public void run() {
                Log.d("TimelineBase", "runJustBeforeBeingDrawn");
                applyPadding();
            }
        });
        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddTextClicked();
            }
        });
        // Keeps the options column at the same vertical offset as the layers whenever the vertical
        // scroll moves.
        verticalScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                optionsContainer.scrollTo(0, verticalScroll.getScrollY());
            }
        });
    }

    /**
     * These lifecycle overrides, through onStop, only log; none of them releases views or
     * listeners.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TimelineBase", "onDestroy: ");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("TimelineBase", "onDestroyView: ");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("TimelineBase", "onDetach: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("TimelineBase", "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TimelineBase", "onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("TimelineBase", "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("TimelineBase", "onStop: ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.timelinescrollview, container, false);
        this.bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initScrollView();
    }

    /**
     * Assumes the object's layer and view exist in layerManager. refresh recomputes the view's
     * width from the object's length and then updates its content.
     */
    public void selectObject(EditObject object) {
        int layerId = object.getLayer();
        TimelineLayer layer = layerManager.getLayer(layerId);
        TimelineObjectView view = layer.getObjectView(object.getId());
        view.refresh();
    }

    public void bindViews(View root) {
        scrollView = root.findViewById(TimelineViewIds.timeline_ScrollView);
        topContainer = root.findViewById(TimelineViewIds.timeline_topContainer);
        horScrollContainer = root.findViewById(TimelineViewIds.timeline_horscroll_cont);
        timeSpace = root.findViewById(TimelineViewIds.timeline_timespace);
        timeView = root.findViewById(TimelineViewIds.timeline_timeview);

        // The time view gets a back reference to this fragment; the keyframe menu gets one at the
        // end of this method.
        timeView.timeline = this;
        addTextButton = root.findViewById(TimelineViewIds.timeline_addtextbut);
        verticalScroll = root.findViewById(TimelineViewIds.timeline_verticalscroll);
        emptyLayer = root.findViewById(TimelineViewIds.timeline_emptylayer);
        optionsContainer = root.findViewById(TimelineViewIds.timeline_options_container);
        fakeView = root.findViewById(TimelineViewIds.timeline_fakeview);
        keyframeMenu = root.findViewById(TimelineViewIds.keyframe_menu);
        keyframeMenu.setTimelineBase(this);
    }

    /**
     * Scroll position and time display are set directly here. onTimeChanged uses the posting
     * variants instead. The keyframe menu follows only while it is visible.
     */
    public void seekTo(long time) {
        int scrollX = MediaUtils.ratioOf(time, microsecondsPerPixel);
        this.scrollView.scrollTo(scrollX, 0);
        this.timeView.setCurrentTime(time);
        if (keyframeMenu.getVisibility() == View.VISIBLE) {
            keyframeMenu.setFrameFromTime(time);
        }
    }

    /**
     * A press that hits no object, as judged by the controller's hitTest on raw screen
     * coordinates, ends any drag in progress.
     */
    public void onTimelineTouch(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (!viewController.hitTest((int) e.getRawX(), (int) e.getRawY())) {
                viewController.endDrag();
            }
        }
    }

    public void setLayoutReadyListener(LayoutReadyListener readyListener) {
        layoutReadyListener = readyListener;
    }

    /**
     * Rebuilds the ruler from scratch: one tick and label every pixelsPerMarker px, each marker
     * standing for 5 seconds.
     */
    void buildRuler(int sizePixels) {
        timeSpace.removeAllViews();
        // With sizePixels 1000 and 320 px per marker, 1000 / 320 + 1 gives 4 markers, at i = 0 to
        // 3.
        int numMarker = sizePixels / pixelsPerMarker + 1;
        int height = (int) MediaUtils.dpToPx(20, getContext());
        int smallHeight = (int) MediaUtils.dpToPx(5, getContext());
        int imageSize = smallHeight * 2;
        // One LayoutParams object is shared by every tick and another by every label; only setX
        // differs between them.
        RelativeLayout.LayoutParams tickParams = new RelativeLayout.LayoutParams(2, smallHeight);
        tickParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ViewGroup.LayoutParams labelParams = new ViewGroup.LayoutParams(imageSize * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The ruler is the view width plus the content length wide, so the last marker can still
        // reach the centre.
        RelativeLayout.LayoutParams rulerParams = new RelativeLayout.LayoutParams(getView().getWidth() + sizePixels, height);
        timeSpace.setLayoutParams(rulerParams);
        // The 10 dp start offset matches the 10 dp subtracted from the ruler padding in
        // applyPadding. As a result, the tick at i = 0 lines up with the half-width padding of the
        // top container.
        float startX = MediaUtils.dpToPx(10, getContext());
        for (int i = 0; i < numMarker; i++) {
            ImageView newView = new ImageView(getContext());
            newView.setImageResource(DrawableIds.smallsquare);
            newView.setX(i * pixelsPerMarker + startX);
            newView.setLayoutParams(tickParams);
            timeSpace.addView(newView);
            TextView label = (TextView) View.inflate(getContext(), LayoutIds.text_view_time, null);
            label.setLayoutParams(labelParams);
            // Labels are 2 × imageSize wide and shifted left by imageSize, so each one is centred
            // on its tick.
            label.setX(i * pixelsPerMarker - imageSize + startX);
            timeSpace.addView(label);
            // Whole minutes get an orange "m" label and other marks show seconds within the
            // minute. For example, i = 12 gives 60 s and "1m", and i = 13 gives 65 s and "5s". i =
            // 0 shows "0".
            int seconds = i * 5;
            int r = seconds % 60;
            if (r != 0) {
                label.setText(r + "s");
            } else if (i != 0) {
                int minutes = seconds / 60;
                label.setTextColor(getResources().getColor(ColorIds.colorOrange));
                label.setText(minutes + "m");
            } else {
                label.setTextColor(getResources().getColor(ColorIds.colorOrange));
                label.setText("0");
            }
        }
    }

    /**
     * Half the view width of left padding puts time zero under the centre of the screen. The
     * listener is told only after this, once the layout is usable.
     */
    public void applyPadding() {
        int size = getView().getWidth();
        Log.d("TimelineBase", "size:" + size + " h:" + getView().getHeight());
        this.topContainer.setPadding(size / 2, 0, 0, 0);
        int smallSize = (int) MediaUtils.dpToPx(10f, getContext());
        this.timeSpace.setPadding(size / 2 - smallSize, 0, 0, 0);
        if (layoutReadyListener != null) {
            layoutReadyListener.onLayoutReady();
        }
    }

    public void resetLayers() {
        layerManager.removeAllObjects();
    }

    /**
     * Returns the scroll view's isCountingDown state.
     */
    public boolean isScrollable() {
        return scrollView.isCountingDown();
    }


    /**
     * menuResId must have been set through setMenuResId before this is called. The popup is
     * anchored to the add-text button.
     */
    public void showPopupMenu() {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        PopupMenu popup = new PopupMenu(wrapper, addTextButton);

        // Force the popup to show the menu item icons
        try {
            // Reflection looks for PopupMenu's declared field named "mPopup" and calls its
            // setForceShowIcon(true). Any exception is only printed, and the menu then shows
            // without forced icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        popup.getMenuInflater().inflate(menuResId, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Selection is passed on with the current layer count and is reported as handled.
                listener.onMenuItemSelected(item.getItemId(), layerManager.getLayerCount());
                return true;
            }
        });
        popup.show();
    }

    public void refreshLayers() {
        layerManager.relayout();
    }

    public void resetViewController() {
        viewController.stopSelection();
    }

    public void setListener(TimelineListener listener) {
        this.listener = listener;
    }

    /**
     * Expects initScrollView to have run (for the scale) and the view to be laid out (for
     * getWidth).
     */
    public void setLimit(long totalTime) {
        Log.d("TimelineBase", "setLimit: " + totalTime);
        limit = totalTime;
        limitPixels = MediaUtils.ratioOf(limit, microsecondsPerPixel);
        this.scrollView.setLimit(this.limitPixels);
        this.buildRuler(this.limitPixels);
        this.setTotalTime(totalTime);
        ViewGroup.LayoutParams lpr = topContainer.getLayoutParams();
        // The container width is the content length plus half the view width, on top of its
        // half-width left padding from applyPadding.
        lpr.width = limitPixels + getView().getWidth() / 2;
        topContainer.setLayoutParams(lpr);
    }

    public void addObject(TimelineObjectView objectView, TimelineLayer layer, long startTime) {
        objectView.setViewController(this.viewController);
        // Pixel start from the time through ratioOf at the current scale.
        float start = MediaUtils.ratioOf(startTime, microsecondsPerPixel);
        // The listener hears of the position, marked as the start, before the view joins the layer.
        this.listener.onObjectMoved(objectView.getEditId(), startTime, true);
        layer.addObject(objectView, start);
    }

    public void setTotalTime(long totalTime) {
        this.timeView.setTotalTimeText(totalTime);
    }

    /**
     * Places the object at the current scroll position in the first free range that findFreeRange
     * gives between there and one marker span (5 seconds) further on. rng[0] and rng[1] are cast
     * to int before being turned back into times, so the listener gets pixel-rounded times. The
     * returned value is the pixel start used for the view.
     */
    public float placeObjectAtScroll(TimelineObjectView objectView, TimelineLayer layer) {
        objectView.setViewController(this.viewController);
        int currentX = this.scrollView.getScrollX();
        int endX = this.scrollView.getScrollX() + pixelsPerMarker;
        float[] rng = layer.findFreeRange(objectView.getEditObject().getId(), currentX, endX);
        long start = MediaUtils.scaleToLong((int) rng[0], microsecondsPerPixel);
        long end = MediaUtils.scaleToLong((int) rng[1], microsecondsPerPixel);
        listener.onRangeChanged(objectView.getEditId(), start, end);
        layer.addObject(objectView, rng[0]);
        return rng[0];
    }

    /**
     * Unlike addObject and placeObjectAtScroll, the listener is not told of any position; the
     * layer decides where the view goes through appendObject.
     */
    public void attachObject(TimelineObjectView objectView, TimelineLayer layer) {
        objectView.setViewController(this.viewController);
        layer.appendObject(objectView);
    }

    /**
     * Puts the object's view into SelectedMove and makes it the controller's selection. The
     * horizontal scroll stops intercepting and the vertical scroll is locked while the object is
     * being moved.
     */
    public void startMoving(EditObject object) {
        int layerId = object.getLayer();
        Log.d("TimelineBase", "setMovingView: LAer ID:" + layerId);
        TimelineLayer l = layerManager.getLayer(layerId);

        TimelineObjectView nView = l.getObjectView(object.getId());
        nView.showMoveHandles();
        viewController.selectItem(nView);
        scrollView.blockIntercept();
        verticalScroll.lockScroll();
    }

    /**
     * The other views in the layer are laid out again after the removal.
     */
    public void removeObject(EditObject object) {
        int layerId = object.getLayer();
        TimelineLayer layer = layerManager.getLayer(layerId);
        layer.removeObject(object.getId());
        layer.layoutObjects();
    }

    /**
     * The keyframe view comes from layerManager for the target object's view, and the menu is
     * synced to the current time. Setting viewController.enabled to false makes every
     * TimelineObjectView ignore touches and long clicks. Nothing in this class turns it back on.
     */
    public void showKeyframeMenu(EditSettings settings) {
        keyframeMenu.setVisibility(View.VISIBLE);
        int layerId = settings.getTarget().getLayer();
        int objectId = settings.getTargetId();
        TimelineLayer layer = layerManager.getLayer(layerId);
        TimelineObjectView obj = layer.getObjectView(objectId);
        KeyframeView kView = layerManager.showKeyframes(obj);
        kView.setInitialKeys(settings.getValues());

        keyframeMenu.setKeyframeView(kView);
        keyframeMenu.setSettingController(settings);
        keyframeMenu.setFrameFromTime(timeView.getCurrentTime());

        viewController.enabled = false;
        this.addTextButton.setVisibility(View.GONE);

    }

    public interface LayoutReadyListener {
        void onLayoutReady();
    }

    /**
     * Installed on the scroll view in initScrollView. Each scroll offset is turned into a time
     * through scaleToLong with the shared microsecondsPerPixel.
     */
    public ExtendedScrollView.ScrollCallback scrollCallback = new ExtendedScrollView.ScrollCallback() {
        @Override
        public void onScrolled(int scrollX) {
            long totalTimeThusFar = MediaUtils.scaleToLong(scrollX, microsecondsPerPixel);
            onTimeChanged(totalTimeThusFar);
            listener.onScrolling(totalTimeThusFar);
        }

        @Override
        public void onReleased(int scrollX, boolean dragging) {
            long totalTimeThusFar = MediaUtils.scaleToLong(scrollX, microsecondsPerPixel);
            Log.d("TimelineBase", "OnScrollEnded:" + totalTimeThusFar);
            onTimeChanged(totalTimeThusFar);
            // onScrollEnded is reported only after onPress. scrolling then takes the dragging
            // flag, so a release that is still dragging leaves it set.
            if (scrolling) {
                scrolling = dragging;
                listener.onScrollEnded(totalTimeThusFar);
            }
        }

        @Override
        public void onPress() {
            scrolling = true;
            listener.onScrollStarted();
        }
    };

    /**
     * Uses the posting setters of the time view and keyframe menu, unlike seekTo's direct ones.
     */
    public void onTimeChanged(long time) {
        timeView.postCurrentTime(time);
        if (keyframeMenu.getVisibility() == View.VISIBLE) {
            keyframeMenu.postFrameUpdate(time);
        }
    }

    public void setMenuResId(int res) {
        this.menuResId = res;
    }
}
