/*
 * Callbacks through which the timeline reports user actions to its host: object touches and moves,
 * range changes, menu picks, add-text clicks and the start, progress and end of scrolling.
 */
package com.lorvalor.timeline;

import android.view.MotionEvent;

import com.lorvalor.editor.EditObject;

public interface TimelineListener {
    void onTransitionClicked(int editId);

    void onObjectTouched( int objectId,  MotionEvent e);

    void onObjectRemoved( EditObject object);

    void onNewItemRequested( int trackType,  int layerId);

    void onRangeChanged( int objectId,  long start,  long end);

    void onMenuItemSelected( int itemId, int layerCount);

    void onLayoutChanged();

    void onObjectMoved( int objectId,  long time,  boolean isStart);

    void onDragEnded();

    void onScrolling( long time);

    void onScrollStarted();

    void onScrollEnded( long time);

    void onAddTextClicked();

}
