/*
 * Edit wrapper for a floating image that marks the object scalable and, each time listeners are
 * assigned, also registers the shared timingListener as its position update listener.
 */
package com.lorvalor.editorobjects;

import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.ObjectListeners;
import com.lorvalor.media.objects.FloatingImage;

public class FloatingImageEdit extends EditObject<FloatingImage, ObjectListeners> {
    public static final String TAG = "FloatingImageEdit";

    public FloatingImageEdit(FloatingImage object) {
        super(object);
        this.isScalable = true;
    }

    @Override
    public void setListeners(ObjectListeners objectListeners) {
        super.setListeners(objectListeners);
        setOnPositionUpdateListener(this.objectListeners.timingListener);
    }
}
