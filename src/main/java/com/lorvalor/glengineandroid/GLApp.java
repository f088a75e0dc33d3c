/*
 * Declares the Java side of a native rendering engine as static JNI methods; the static block
 * loads the GLAppLib library when the class is first initialized. Each method is a native call
 * into that library. The calls cover the engine lifecycle (asset manager, Init, SetApp, DeleteApp,
 * ChangeDimension, Draw), adding and removing image, video, text and floating image objects by
 * integer id, per-object transitions, filters, backgrounds, timing and transforms, and touch
 * input. No state is kept in Java, so the integer ids and the long app handle are the only links
 * between calls.
 */
package com.lorvalor.glengineandroid;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.lorvalor.editor.TransformCallback;

public class GLApp {
    public static final String TAG = "GLApp";
    // Used to load the 'GLAppLib' library on class initialization.
    static {
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError during class
        // initialization, so no native method here can be reached.
        System.loadLibrary("GLAppLib");
    }
    public native static void SetAssetManager(AssetManager assetManager);
    /**
     * Returns the app's long handle, which SetApp and DeleteApp take.
     */
    public native static long Init(int width, int height, boolean isOnApp);
    public native static void ChangeDimension(int width, int height);
    public native static void addTransition(int objectId, String type, String data);
    public native static void updateTransition(int objectId, int targetId, long transitionDuration, String settings);
    public native static void Draw(long timeMs);

    public native static void updateUV(int id, float[] modelUVs);

    public native static void addImageObject(int layer, int id, Bitmap bitmap);

    public native static void addFloatingImageObject(int layer, int id, Bitmap bitmap);

    public native static void removeRenderObject(int id);

    public native static int addVideoObject(int id, int layer, int w, int h, float rotation, float[] modelUVs);

    public native static void videoApplyFilter(int id, String path);

    public native static void setBackgroundToMedia(int mediaType, int id, int type, String data);

    public native static void setTestVideoObj(int id);

    public native static void updateVideoObj(int id, int width, int height, float[] modelUVs);

    public native static void addNativeTextObject(int layer, int id, Bitmap bitmap, int rows);

    public native static void OnMultiTouch(float x1, float y1, float x2, float y2, int action);

    public native static void OnTouch(int x, int y, int action);

    public native static void TargetTransformer(int id, TransformCallback transformCallback);

    public native static void CancelTransformer();

    public native static void SetApp(long appId);

    public native static void DeleteApp(long appId);

    public native static void SetObjectTiming(int id,long startTime,long endTime);

    /**
     * After the id and key index k, the arguments match the fields of
     * MediaObjectBase.TransformKey: a 2D position, a 2D scale and a z rotation.
     * DeleteObjectTransformKey takes the same id and k.
     */
    public native static void SetObjectTransformKey(int id,int k,float posx, float posy, float scalex, float scaley, float rotz);

    /**
     * Takes all nine values of MediaObjectBase.Transform, in the same order as Transform.set.
     */
    public native static void SetObjectTransform(int id, float posx, float posy, float posz, float scalex, float scaley, float scalez, float rotx, float roty, float rotz);
    public native static void DeleteObjectTransformKey(int id,int k);
}
