/*
 * Sets an object's duration, and a callback reports which object was edited.
 */
package com.lorvalor.editor;

public interface DurationEditor {
    void setDuration(float duration);

    public interface DurationEditCallback
    {
        void onDurationEdited(EditObject editObject);
    }
}
