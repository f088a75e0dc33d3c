package com.lorvalor.editor;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.dalrelio.videoeditor.R;
import com.lorvalor.timeline.TimelineContainer;
import com.lorvalor.timeline.TimelineListener;

/**
 * [TimelineListener] implementation that receives timeline events and forwards
 * them to the [EditorController], its object container, tab actions and tools manager.
 */
public class EditorTimelineListener implements TimelineListener
{

    private TimelineContainer timeline;
    private EditorController editor;


    /**
     * editor is taken from timeline.editor, so it must be set on the timeline before this
     * listener is built.
     */
    public EditorTimelineListener(TimelineContainer timeline){
        this.timeline = timeline;
        editor = timeline.editor;
    }

    @Override
    public void onScrollEnded(long newTime)
    {
        editor.seekTo(newTime, false);
    }

    /**
     * Routes to the picker or dialog matching {@code trackType}.
     */
    @Override
    public void onNewItemRequested(final int trackType, final int layerId)
    {
        // Types 0 to 3 each route to one picker or dialog for the layer; any other type is
        // ignored.
        if(trackType == 0) editor.resultRouter.launchMediaPicker(layerId);
        else if(trackType == 2) editor.objectsController.openTextDialog(layerId);
        else if(trackType == 1) editor.resultRouter.launchMediaSelect(layerId);
        else if(trackType == 3) editor.resultRouter.launchImagePicker(layerId);
    }

    @Override
    public void onScrollStarted()
    {

        // Playback pauses while the user scrolls; the new position is applied in onScrollEnded.
        editor.stopPlayback(false);
    }

    @Override
    public void onAddTextClicked() {
        timeline.showPopupMenu();
    }

    @Override
    public void onObjectTouched(int id, MotionEvent event) {
        editor.timelineActions.showPopup(editor.objectContainer.get(id), event);
    }

    @Override
    public void onObjectRemoved(EditObject editObject) {
        editor.objectContainer.removeObject(editObject, false);
    }

    @Override
    public void onTransitionClicked(int id) {
        editor.objectsController.openTransitionEditor(id);
    }

    @Override
    public void onLayoutChanged()
    {
        editor.activity.showMenus();
        editor.preview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onObjectMoved(int objectId, long time, boolean isStart) {
        editor.objectContainer.setObjectTime(objectId, time, isStart);
    }


    @Override
    public void onRangeChanged(int objectId, long start, long end) {
        editor.objectContainer.setObjectStartEnd(objectId, start, end);
    }

    @Override
    public void onMenuItemSelected(final int selectedId, int layer) {
        // Menu ids other than these three are ignored.
        switch (selectedId)
        {
            case R.id.menu_image:
                editor.resultRouter.launchImagePicker(layer);
                break;
            case R.id.menu_text:
                editor.objectsController.openTextDialog(layer);
                break;
            case R.id.menu_audio:
                editor.resultRouter.launchMediaSelect(layer);
                break;
        }
    }

    /**
     * Left empty: seeking happens once, in onScrollEnded.
     */
    @Override
    public void onScrolling(long newTime)
    {
    }

    /**
     * A drag ended: the main track is laid out again, the length and limit follow, and the moved
     * or trimmed times are saved.
     */
    @Override
    public void onDragEnded() {
        editor.restoreSeekPosition();
    }
}
