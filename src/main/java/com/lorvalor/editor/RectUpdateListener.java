package com.lorvalor.editor;

public interface RectUpdateListener {

    /**
     * Reports a video's media type, cropped width and height and new UVs.
     */
    void onRectUpdated(int objectId, int type, int width, int height, float[] uvs);
}
