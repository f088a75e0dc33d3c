/*
 * Adds edits of each kind to the timeline as views on TimelineLayer rows taken from layerManager.
 * Video and plain images share layer 0, the main track. Audio, native text and floating images go
 * on their own layer numbers, and getOrAddLayer is called with 1, 2 and 3 for them. An edit that
 * already has a start time is placed at that time. Otherwise it is placed by the layer or at the
 * scroll position, and for audio, text and floating images the editor is then moved to the new
 * object. bindEditor supplies the editor and the listener that these moves use.
 */
package com.lorvalor.timeline;

import android.util.Log;

import app.media.MediaUtils;
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.EditorController;
import com.lorvalor.editor.EditorTimelineListener;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.editorobjects.FloatingImageEdit;
import com.lorvalor.editorobjects.ImageEdit;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.editorobjects.VideoEdit;

public class TimelineContainer extends TimelineBase {
    private EditorTimelineListener timelineListener;
    public EditorController editor;

    /**
     * Must run before the add methods that seek, since they use editor.
     */
    public void bindEditor(EditorController editor) {
        this.editor = editor;
        setMenuResId(com.dalrelio.videoeditor.R.menu.add_option_menu);
        setListener(this.timelineListener = new EditorTimelineListener(this));
    }

    /**
     * Layer 0 is the main track shared by video and images, and its length is returned. A project
     * without one (an emptied draft) gets an empty main track, as addVideo and addImage create it.
     */
    public long getMainTrackLength() {
        return layerManager.getOrAddLayer(0, 0, true).getLayerLength();
    }

    public void resetTrack() {
        // Creates the main track if it is missing, then lays its objects out again.
        layerManager.getOrAddLayer(0, 0, true).layoutObjects();
    }

    public void addVideo(VideoEdit videoEdit) {
        TimelineLayer layer = layerManager.getOrAddLayer(0, 0, true);
        layer.selected = true;
        final VideoTimelineView videoView = new VideoTimelineView(getContext());
        // The 40 dp band is passed as both the second and the third argument to bindEdit.
        final int editBand = (int) MediaUtils.dpToPx(40, getContext());
        videoView.bindEdit(videoEdit, editBand, editBand);
        // A start time of 0 or more counts as already placed. A negative value means the edit has
        // no position yet and is left to attachObject.
        if (videoEdit.getStartTime() >= 0) {
            Log.d("TimelineContainer", "addVideo: Have time s:"+videoEdit.getStartTime()+" e:"+videoEdit.getEndTime());
            addObject(videoView, layer, videoEdit.getStartTime());
        } else {
            attachObject(videoView, layer);
        }
        // Thumbnails start loading only after the view has been added to the layer.
        videoView.loadThumbnails();
    }

    public void addAudio(int layer, AudioEdit audioEdit) {
        TimelineLayer tl = layerManager.getOrAddLayer(layer, 1, false);
        AudioTimelineView audioTimelineView = new AudioTimelineView(audioEdit, LayerPanel.unitHeight, getContext());
        // The scroll position and the clip length in pixels are used only when the audio has no
        // start time.
        int px = scrollView.getScrollX();
        int len = MediaUtils.microsToPixels(audioEdit.getLength(), pixelsPerSecond);
        if (audioEdit.getStartTime() > -1) {
            addObject(audioTimelineView, tl, audioEdit.getStartTime());
        } else {
            int editId = audioEdit.getId();
            // Looks for room on the layer from the scroll position over the clip's pixel length.
            // range[0] is the start pixel chosen.
            float[] range = tl.findFreeRange(editId, px, px + len);
            addObject(audioTimelineView, tl, MediaUtils.ratioToMicros((int) range[0], microsecondsPerPixel));
            // The playhead goes one pixel past the chosen start. If the free room lies away from
            // the scroll position (say scroll 300 and range[0] 450), the editor seeks there. If
            // the room starts right at the scroll position, only the timer is synced.
            long time = MediaUtils.ratioToMicros((int) range[0] + 1, microsecondsPerPixel);
            if (px != range[0]) {
                editor.seekTo(time, true);
            } else {
                editor.timer.syncPosition(time);
            }
        }

    }

    /**
     * Redraws the object's view after its length or content changed. The layer and view must
     * exist.
     */
    public void refreshObject(EditObject object) {
        layerManager.getLayer(object.getLayer()).getObjectView(object.getId()).refresh();
    }

    public void updateAudio(AudioEdit edit)
    {
        // The edit is selected through the base class before its layer lays its objects out again.
        super.selectObject(edit);
        layerManager.getLayer(edit.getLayer()).relayoutObjects();
    }

    public void addNativeText(NativeTextEdit edit) {
        int layer = edit.getLayer();
        TimelineLayer tl = layerManager.getOrAddLayer(layer, 2, false);
        TextLayerView tv = new TextLayerView(getContext(), edit);
        if (edit.getStartTime() > -1) {
            addObject(tv, tl, edit.getStartTime());
        } else {
            float startX = placeObjectAtScroll(tv, tl);
            // Seeks five pixels past the placed start. For example, a startX of 120.7 truncates to
            // 120, so the seek lands on pixel 125, converted to microseconds.
            long seekTime = MediaUtils.ratioToMicros((int) startX + 5, microsecondsPerPixel);
            editor.seekTo(seekTime, true);
        }
    }

    public void addImage(final ImageEdit edit, final int layer) {
        // Images always go on the main track, layer 0, the same track as video.
        TimelineLayer tl = layerManager.getOrAddLayer(0, 0, true);

        ImageTimelineView imageTimelineView = new ImageTimelineView(getContext(),edit);

        if (edit.getStartTime() > -1) {
            addObject(imageTimelineView, tl, edit.getStartTime());
        } else {
            attachObject(imageTimelineView, tl);
        }
    }

    public void addFloatingImage(FloatingImageEdit edit) {
        int layer = edit.getLayer();
        TimelineLayer tl = layerManager.getOrAddLayer(layer, 3, false);
        FloatingImageTimelineView iv = new  FloatingImageTimelineView(getContext(),edit);
        if (edit.getStartTime() > -1) {
            addObject(iv, tl, edit.getStartTime());
        } else {
            // Placed the same way as native text: the object goes at the scroll position and the
            // editor seeks five pixels into it.
            float startX = placeObjectAtScroll(iv, tl);
            long seekTime = MediaUtils.ratioToMicros((int) startX + 5, microsecondsPerPixel);
            editor.seekTo(seekTime, true);
        }

    }
}
