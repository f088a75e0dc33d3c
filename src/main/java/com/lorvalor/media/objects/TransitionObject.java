package com.lorvalor.media.objects;

import java.util.Map;

/**
 * Transition from a clip into the next one on the main track. An empty effectMaterial means no
 * effect. duration is in microseconds; targetId is the edit id of the next clip, -1 for none.
 * properties are handed to the engine as a JSON settings string.
 */
public class TransitionObject {
    public String effectMaterial = "";
    public long duration;
    public int targetId = -1;
    public Map<String, Float> properties;
}
