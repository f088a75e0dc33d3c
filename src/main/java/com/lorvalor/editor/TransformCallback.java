package com.lorvalor.editor;

/**
 * Called back by the engine after GLApp.TargetTransformer with the target's new transform:
 * position, scale and rotation on x, y and z.
 */
public interface TransformCallback {
    void onTransform(float px, float py, float pz, float sx, float sy, float sz, float rx, float ry, float rz);
}
