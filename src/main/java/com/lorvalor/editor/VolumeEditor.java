/*
 * Reads and writes an object's volume as a float.
 */
package com.lorvalor.editor;

public interface VolumeEditor {
    float getVolume();

    void setVolume(float volume);
}
