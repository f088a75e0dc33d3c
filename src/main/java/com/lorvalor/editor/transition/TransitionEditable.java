/*
 * Contract for clips whose transition can be read and edited: duration, effect material with its
 * properties, and target id.
 */
package com.lorvalor.editor.transition;

import com.lorvalor.media.objects.TransitionObject;

import java.util.Map;

public interface TransitionEditable {
    TransitionObject getTransition();

    void setTransitionDuration(long duration);

    void setTransitionMaterial(String effect, long duration, Map<String, Float> properties);

    void setTransitionTarget(int targetId);

}
