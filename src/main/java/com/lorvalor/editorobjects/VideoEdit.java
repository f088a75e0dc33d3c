/*
 * Edit wrapper for a video clip, built on AudioEdit for volume and the audio player, that adds
 * filter, crop UV, speed, trim, background and transition edits. Each edit writes into the
 * VideoObject and then tells the matching listener in ObjectListeners. The filter, UV and
 * background listeners are checked for null, while the speed and transition listeners are called
 * directly and must be set. videoRenderer is transient and only held here for callers.
 */
package com.lorvalor.editorobjects;

import android.util.Log;

import app.player2.VideoPlayer2;

import com.lorvalor.editor.BackgroundProvider;
import com.lorvalor.editor.SpeedEditor;
import com.lorvalor.editor.ObjectListeners;
import com.lorvalor.editor.settings.BackgroundSettings;
import com.lorvalor.editor.transition.TransitionEditable;
import com.lorvalor.media.objects.BackgroundObject;
import com.lorvalor.media.objects.FilterObject;
import com.lorvalor.media.objects.TransitionObject;
import com.lorvalor.media.objects.VideoObject;

import java.util.Map;

 public class VideoEdit extends AudioEdit<VideoObject> implements BackgroundProvider, SpeedEditor, TransitionEditable {
    public static final String TAG = "VideoEdit";
    public transient VideoPlayer2 videoRenderer;

    private BackgroundSettings backgroundSettings;

    public VideoEdit(VideoObject mediaObject) {
        super(mediaObject);
        this.backgroundSettings = new BackgroundSettings();
        Log.d(TAG, "VideoEdit: Constructor");
        // Same media type that updateBackground writes into the BackgroundObject; ImageEdit uses
        // 3.
        this.backgroundSettings.mediaType = 0;
    }

    public void setFilter(FilterObject filter) {
        this.mediaObject.filterObject = filter;
        if (this.objectListeners.filterListener != null) {
            this.objectListeners.filterListener.onFilterChanged(getId(), filter);
        }
    }

    /**
     * The UV listener receives the crop size and rotated UVs the VideoObject derives from the new
     * array, not the raw array.
     */
    public void updateUVs(float[] uvs) {
        getMediaObject().uvs = uvs;
        if (this.objectListeners.uvListener != null) {
            this.objectListeners.uvListener.onRectUpdated(getId(), getMediaObject().type, getMediaObject().getCropedWidth(), getMediaObject().getCropedHeight(), getMediaObject().getRotatedUVs());
        }
    }

    public BackgroundObject getBackgroundObject() {
        return getMediaObject().backgroundObject;
    }

    public BackgroundSettings getBackgroundSettings() {
        return this.backgroundSettings;
    }

    public float getSpeed() {
        return this.mediaObject.getSpeed();
    }

    public TransitionObject getTransition() {
        return this.mediaObject.transitionObject;
    }

    public void setBackgroundSettings(BackgroundSettings backgroundSettings) {
    }

    /**
     * Speed is stored in the media object, and passed to the audio player only when one exists, as
     * for a video without sound.
     */
    public void setSpeed(float speed) {
        this.mediaObject.setSpeed(speed);
        if (this.audioPlayer != null) {
            this.audioPlayer.setSpeed(speed);
        }
        this.objectListeners.speedListener.onSpeedEdited(this);
    }

    /**
     * Re-applies the end point only when an audio player exists, so trimming a silent video still
     * updates the media object.
     */
    public void setStartEndTrim(long start, long end) {
        getMediaObject().setTrimStartEnd(start, end);
        if (this.audioPlayer != null) {
            this.audioPlayer.applyEndPoint();
        }
    }

    /**
     * Duration and target changes fire onTransitionChange, while a new material fires
     * onTransitionAdded.
     */
    public void setTransitionDuration(long duration) {
        getTransition().duration = duration;
        this.objectListeners.onTransitionChange(this);
    }

    public void setTransitionMaterial(String effect, long duration, Map<String, Float> properties) {
        getTransition().effectMaterial = effect;
        getTransition().properties = properties;
        getTransition().duration = duration;
        this.objectListeners.onTransitionAdded(this);
    }

    public void setTransitionTarget(int targetId) {
        getTransition().targetId = targetId;
        this.objectListeners.onTransitionChange(this);
    }

    public void setVideoRenderer(VideoPlayer2 videoRenderer) {
        this.videoRenderer = videoRenderer;
    }

    /**
     * Same encoding as in ImageEdit but with media type 0; the color keeps only its low 24 bits,
     * so 0x80FF0000 becomes 16711680.
     */
    public void updateBackground() {
        if (this.objectListeners.backgroundListener != null) {
            BackgroundObject obj = getMediaObject().getBackgroundObject();
            obj.mediaType = 0;
            obj.type = this.backgroundSettings.type;
            if (obj.type == 0) {
                obj.data = "{\"resolution\":" + this.backgroundSettings.resolution + ",\"iteration\":" + this.backgroundSettings.iteration + "}";
            } else {
                obj.data = "{\"color\":" + (this.backgroundSettings.selectedColor & 16777215) + "}";
            }
            this.objectListeners.backgroundListener.accept(this);
        }
    }

    /**
     * Each time listeners are assigned, timingListener is also registered as the position update
     * listener.
     */
    public void setListeners(ObjectListeners objectListeners) {
        super.setListeners(objectListeners);
        setOnPositionUpdateListener(this.objectListeners.timingListener);
    }
}
