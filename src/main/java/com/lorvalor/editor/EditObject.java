/*
 * Editor-side wrapper around a media object. Getters read the object's fields and setters write
 * straight into it, so the wrapper holds no timing of its own. setStartTime and setEndTime keep
 * start, end and length consistent: with isScalable, length is recomputed; otherwise length stays
 * fixed and the other edge moves. All three timing setters then notify the position listener, if
 * one is set; setId and setLayer don't.
 */
package com.lorvalor.editor;

import com.lorvalor.media.objects.MediaObjectBase;

public class EditObject<T extends MediaObjectBase, K extends EditorReserved> {
    public String deleteTitle;
    // When set, moving one edge changes the length instead of shifting the whole object
    public boolean isScalable = false;
    public T mediaObject;

    /**
     * Gson skips transient fields, so listeners aren't saved with a serialized project and must be
     * set again after loading.
     */
    protected transient K objectListeners;
    protected transient PositionUpdateListener mOnPositionUpdateListener;
    public static final String TAG = EditObject.class.getSimpleName();

    public EditObject(T obj)
    {
        mediaObject = obj;
    }

    public long getDataId() {
        return mediaObject.dataId;
    }

    public long getEndTime() {
        return mediaObject.endTime;
    }

    public int getId() {
        return mediaObject.id;
    }

    public int getLayer() {
        return mediaObject.layer;
    }

    public long getLength() {
        return mediaObject.length;
    }

    public T getMediaObject() {
        return mediaObject;
    }

    public long getStartTime() {
        return mediaObject.startTime;
    }

    /**
     * Both ends are inclusive: with start 1000 and end 2000, both 1000 and 2000 give true.
     */
    public boolean isInTime(long time) {
        return time >= mediaObject.startTime && time <= mediaObject.endTime;
    }

    public void setEndTime(long endTime) {
        mediaObject.endTime = endTime;
        // For a non-scalable object with length 500, setEndTime(3000) moves start to 2500. For a
        // scalable one with start 1000, length becomes 2000.
        if (isScalable)
            mediaObject.length = mediaObject.endTime - mediaObject.startTime;
        else mediaObject.startTime = mediaObject.endTime - mediaObject.length;

        if (mOnPositionUpdateListener != null)
            mOnPositionUpdateListener.update(mediaObject);
    }

    public void addPosKey()
    {
    }

    public void setId(int id) {
        mediaObject.id = id;
    }

    public void setLayer(int layer) {
        mediaObject.layer = layer;
    }

    public void setListeners(K listeners) {
        this.objectListeners = listeners;
    }

    public void setOnPositionUpdateListener(
            PositionUpdateListener onPositionUpdateListener) {
        this.mOnPositionUpdateListener = onPositionUpdateListener;
    }

    public void setStartEnd(long start, long end) {
        mediaObject.startTime = start;
        mediaObject.endTime = end;
        // Without isScalable, length is left as it was, even if end minus start differs from it.
        if (isScalable)
            mediaObject.length = mediaObject.endTime - mediaObject.startTime;
        if (mOnPositionUpdateListener != null)
            mOnPositionUpdateListener.update(mediaObject);
    }

    public void setStartTime(long startTime) {
        mediaObject.startTime = startTime;
        // For a scalable object with end 5000, setStartTime(2000) gives length 3000. For a
        // non-scalable one with length 500, end becomes 2500.
        if (isScalable)
            mediaObject.length = mediaObject.endTime - mediaObject.startTime;
        else mediaObject.endTime = mediaObject.startTime + mediaObject.length;

        if (mOnPositionUpdateListener != null)
            mOnPositionUpdateListener.update(mediaObject);
    }

    public interface PositionUpdateListener {
        void update(MediaObjectBase mediaObjBase);
    }
}
