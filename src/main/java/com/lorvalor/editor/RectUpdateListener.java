package com.lorvalor.editor;

public interface RectUpdateListener {

    /**
     * Reports the selection rectangle for object id, with x, y and axis.
     */
    void onRectUpdated(int id, int x, int y, int axis, float[] selectRect);
}
