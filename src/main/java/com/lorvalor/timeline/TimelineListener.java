package com.lorvalor.timeline;

import android.view.MotionEvent;

import com.lorvalor.editor.EditObject;

/**
 * Callbacks from the timeline to its owner. Times passed by TimelineBase are pixel offsets scaled
 * by microsecondsPerPixel, so they are in microseconds.
 */
public interface TimelineListener {
    void onObjectClicked(int objectId);

    void onObjectTouched( int objectId,  MotionEvent e);

    void onObjectFocused( EditObject object);

    void onObjectResized( int objectId,  int sizeMs);

    void onRangeChanged( int objectId,  long start,  long end);

    void onMenuItemSelected( int itemId, int layerCount);

    void onLayoutChanged();

    void onObjectMoved( int objectId,  long startMs,  boolean ended);

    void onTimelineCleared();

    void onScrolling( long totaltimeinMS);

    void onScrollStarted();

    void onScrollEnded( long totatTimeInMS);

    void onAddTextClicked();

}
