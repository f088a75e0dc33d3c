/*
 * Shows the playback position and the project length as formatted text, and a tap on the position
 * opens a time popup that seeks the timeline. currentTime is shared between threads:
 * postCurrentTime stores it and posts TimeUpdater to the main looper, which then writes whatever
 * value is current into timeText. setCurrentTime makes the same write directly, so it belongs on
 * the UI thread.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.TimelineViewIds;
import app.media.MediaUtils;
import com.lorvalor.ui.popup.TimePopup;

public class ProjectTimeView extends RelativeLayout {
    TextView timeText;
    TextView totalTimeText;
    TimelineBase timeline;
    TimeUpdater updateTask;
    private long currentTime;


    void showTimeDialog() {
        TimePopup popup=TimePopup.create(timeline.getContext(),timeline.getActivity().getLayoutInflater());
        popup.setTime(currentTime);
        popup.setListener(new TimePopup.TimeListener() {
            @Override
            public void onTimeSet(long timeToSet) {
                // Clamps to the timeline limit. For example, with a limit of 10,000,000 µs, a
                // request for 12,000,000 seeks to 10,000,000 and reports 10,000,000, so the
                // listener gets the same clamped value as seekTo.
                timeToSet=Math.min(timeToSet,timeline.limit);
                timeline.seekTo(timeToSet);
                timeline.listener.onScrollEnded(timeToSet);
            }
        });
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setTotalTimeText(long totalTime) {
        totalTimeText.setText(MediaUtils.formatTime(totalTime));
    }

    /**
     * All three constructors call this, so the text views and updateTask exist however the view is
     * created.
     */
    public void initView() {
        inflate(getContext(), LayoutIds.view_project_time,this);
        timeText=findViewById(TimelineViewIds.projecttime_timetext);
        totalTimeText=findViewById(TimelineViewIds.projecttimee_totaltimetext);
        updateTask=new TimeUpdater();
        timeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });
    }

    public ProjectTimeView(Context context) {
        super(context);
        initView();

    }

    public ProjectTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();

    }

    public void postCurrentTime(long time)
    {
        currentTime=time;
        // Posting to the main looper lets callers on any thread change the text. If several posts
        // arrive before the runnable runs, all of them show the latest stored time.
        Handler uiHandler=new Handler(Looper.getMainLooper());
        uiHandler.post(updateTask);
    }

    public ProjectTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setCurrentTime(long time)
    {
        currentTime=time;
        // Touches a TextView, so it must run on the UI thread. TimeUpdater calls it there.
        timeText.setText(MediaUtils.formatTime(time));

    }

    private class TimeUpdater implements Runnable
    {
        @Override
        public void run() {
            setCurrentTime(currentTime);
        }
    }
}
