/*
 * A keyframe bar over the timeline. It shows the current frame number and lets the user add or
 * delete a keyframe at that frame, open settings, or close the bar. One click listener serves all
 * four buttons and dispatches on the integer tag that initViews gives each of them. The frame
 * comes from a playback time in microseconds, either directly through setFrameFromTime or through
 * postFrameUpdate, which posts the refresh to the main thread. The keyframe view, settings
 * controller and timeline must be set through their setters before any button is pressed, because
 * the handlers dereference them.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.TimelineViewIds;
import com.lorvalor.editor.settings.EditSettings;

public class TLKeyframeMenu extends RelativeLayout {
    private KeyframeView keyframeView;
    private View deleteButton,settingButton;
    private TextView frameNumberText;
    private Button setButton;
    private FrameUpdater frameUpdater;
    private EditSettings settingController;
    private TimelineBase timeline;
    /**
     * A 1-based frame index derived from time. It stays 0 only until the first time update.
     */
    int frame=0;
    private Handler handler;

    private void openSettings()
    {
        settingController.reset();
    }


    /**
     * Runs after every frame change and after a delete, so the label and the delete button follow
     * the current frame. Delete is shown only when the controller reports that the frame can be
     * selected.
     */
    public void refresh()
    {
        frameNumberText.setText(frame+"");
        if(settingController.canSelect(frame))
        {
            deleteButton.setVisibility(VISIBLE);
        }
        else {
            deleteButton.setVisibility(GONE);
        }
    }

    public void setKeyframeView(KeyframeView keyframeView) {
        this.keyframeView = keyframeView;
    }

    public void setSettingController(EditSettings controller)
    {
        settingController = controller;
        // The settings button is offered only when the controller has a tab.
        if(settingController.tab!=null) {
            settingButton.setVisibility(VISIBLE);
        }
        else {
            settingButton.setVisibility(GONE);
        }
    }


    public void setTimelineBase(TimelineBase b) {
        timeline = b;
    }

    private void deleteKeyframe()
    {
        // The keyframe is removed from the view first and the controller is told next, then
        // refresh decides whether delete stays visible.
        keyframeView.removeKeyframe(frame);
        settingController.select(frame);
        refresh();
    }

    private void closeMenu()
    {
        settingController.refresh();
        setVisibility(GONE);
        // Closing gives control back to the timeline: its view controller is enabled again, the
        // transform is hidden, the add-text button comes back and the listener is told that the
        // layout changed.
        timeline.viewController.enabled = true;
        timeline.layerManager.hideTransform();
        timeline.addTextButton.setVisibility(VISIBLE);
        timeline.listener.onLayoutChanged();
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every view using this listener needs an Integer tag, set in initViews. Tags outside
            // 0 to 3 do nothing.
            int tag = (int) v.getTag();
            switch (tag) {
                case 0:
                    //set keyframe
                    addKeyframe();

                    break;
                case 1:
                    //delete
                    deleteKeyframe();
                    break;
                case 2:
                    closeMenu();
                    break;
                case 3:
                    openSettings();
                    break;
            }
        }
    };

    private void initViews() {
        inflate(getContext(), LayoutIds.view_keyframe_menu, this);
        frameNumberText= findViewById(TimelineViewIds.keyframe_frame_number);
        deleteButton = findViewById(TimelineViewIds.keyframe_delete);
        deleteButton.setTag(1);
        deleteButton.setOnClickListener(clickListener);
        setButton=findViewById(TimelineViewIds.keyframe_set);
        setButton.setTag(0);
        setButton.setOnClickListener(clickListener);

        settingButton = findViewById(TimelineViewIds.setting_but);
        settingButton.setTag(3);
        settingButton.setOnClickListener(clickListener);


        View b = findViewById(TimelineViewIds.keyframe_done);
        b.setTag(2);
        b.setOnClickListener(clickListener);
        frameUpdater = new FrameUpdater();
        // Bound to the main looper so that postFrameUpdate can be called from a thread other than
        // the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void addKeyframe() {
        // Sets the frame the menu shows, as set from the time.
        Log.d("TLKeyframeMenu", "onClick: " + frame);
        keyframeView.addKeyframe(frame);
        settingController.setValue(frame);
        // The delete button is shown at once, without the canSelect check that refresh makes.
        deleteButton.setVisibility(VISIBLE);
    }

    public TLKeyframeMenu(Context context) {
        super(context);
        initViews();
    }

    public TLKeyframeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TLKeyframeMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void postFrameUpdate(long time) {
        // Each frame spans 100,000 µs. For example, time 250,000 gives 2 + 1 = frame 3, and time 0
        // gives frame 1. Unlike setFrameFromTime, this does not update the controller's position.
        frame = (int) (time / 100000L) + 1;
        handler.post(frameUpdater);
    }

    public void setFrameFromTime(long time)
    {
        frame = (int) (time / 100000L) + 1;
        // Keeps the settings controller's position in step with the shown frame, then refreshes on
        // the calling thread.
        settingController.position = frame;
        refresh();
    }

    private class FrameUpdater implements Runnable {
        @Override
        public void run() {
            refresh();
        }
    }
}
