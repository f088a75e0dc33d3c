/*
 * Gets and sets an object's speed, and a callback reports the edited object.
 */
package com.lorvalor.editor;

public interface SpeedEditor {
    float getSpeed();

    void setSpeed(float speed);

    public interface SpeedEditCallback
    {
        void onSpeedEdited(EditObject editObject);
    }
}
