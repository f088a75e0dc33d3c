/*
 * A GLSurfaceView that is its own renderer and forwards drawing, surface size changes, touches and
 * media objects to the native engine behind GLApp. The first onSurfaceChanged creates the native
 * app and keeps its handle; later ones reselect it and resize it only when the size differs.
 * releaseApp deletes the app on the GL thread and clears the handle so the next surface builds a
 * new one. Frames are drawn only after startRendering, using the time the PlaybackCallback
 * supplies.
 */
package media.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.lorvalor.editorobjects.ImageEdit;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.media.objects.BackgroundObject;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.NativeTextObject;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlVideoView extends GLSurfaceView implements GLSurfaceView.Renderer
{

    public int viewWidth;
    public int viewHeight;
    public boolean surfaceReady = false;
    /**
     * Handle returned by GLApp.Init; 0 means no native app yet. It is read and written only in
     * renderer callbacks and queued events, all on the GL thread.
     */
    private long nativeApp;
    private OnTouchUpListener touchUpListener;
    private PlaybackCallback callback;
    /**
     * volatile because startRendering runs on the caller's thread while onDrawFrame reads the flag
     * on the GL thread.
     */
    private volatile boolean rendering = false;
    /**
     * When true, onSurfaceChanged returns at once: no native init, no size update, no callbacks.
     */
    public boolean ignoreSurface = false;

    public interface OnTouchUpListener
    {
        void onTouchUp();
    }

    public interface PlaybackCallback
    {

        void onSurfaceInit();

        void onFrameDrawn();

        void onSurfaceReady();

        long getTime();
    }

    public GlVideoView(Context context)
    {
        super(context);
        initView();
    }

    public void startRendering()
    {
        rendering = true;
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {


        // The callback must be set before drawing starts, as it is used without a null check. Its
        // time is divided by 1000, so 2500000 becomes 2500, the same scale setObjectTiming uses.
        if (rendering)
        {
            GLApp.Draw(callback.getTime() / 1000);
            callback.onFrameDrawn();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        Log.d("MyGLSurfaceView", "onSurfaceChanged: w:" + width + " h:"
            + height);
        if (ignoreSurface)
            return;
        // The callback must also be set before the surface first changes, since both branches end
        // in callback.onSurfaceReady.
        if (nativeApp == 0)
        {
            nativeApp = GLApp.Init(width, height, false);
            callback.onSurfaceInit();
        } else
        {

            // Reselects this view's native app before resizing; ChangeDimension is skipped when
            // the new size equals the one stored on the previous call.
            GLApp.SetApp(nativeApp);
            if (width != viewWidth || height != viewHeight)
            {
                Log.d("MyGLSurfaceView", "onSurfaceChanged Dimesion");
                GLApp.ChangeDimension(width, height);
            }
        }
        surfaceReady = true;
        viewWidth = width;
        viewHeight = height;

        callback.onSurfaceReady();

    }

    public void setObjectTiming(MediaObjectBase obj)
    {
        // Start and end are divided by 1000 like the draw time, so an object from 0 to 5000000
        // maps to 0 to 5000.
        GLApp.SetObjectTiming(obj.id, obj.startTime / 1000,
            obj.endTime / 1000);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Log.d("MyGLSurfaceView", "onSurfaceCreated: ");
    }

    public void setCallback(PlaybackCallback callback)
    {
        this.callback = callback;
    }

    public void setOnTouchUpListener(OnTouchUpListener listener)
    {
        touchUpListener = listener;
    }

    public void setTestVideo(int objectId)
    {
        GLApp.setTestVideoObj(objectId);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        super.surfaceDestroyed(holder);
        surfaceReady = false;
        Log.d("MyGLSurfaceView", "surfaceDestroyed: INITED:"
            + surfaceReady);
    }

    public void initView()
    {
        this.setEGLContextFactory(new EglContextFactory());
        // Exact 8-bit RGBA with at least 24 bits of depth and no stencil requirement.
        setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 8, 24, 0));
        setRenderer(this);
        // With RENDERMODE_WHEN_DIRTY, onDrawFrame runs only when a render is requested, not
        // continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The last argument of OnTouch and OnMultiTouch is the phase, 0 for down, 1 for
                // move, 2 for up; multi-touch sends the first two pointers' coordinates as floats.
                switch (MotionEventCompat.getActionMasked(event))
                {
                case MotionEvent.ACTION_DOWN:
                    GLApp.OnTouch((int) event.getX(), (int) event.getY(),
                        0);

                    break;
                case MotionEvent.ACTION_UP:
                    GLApp.OnTouch((int) event.getX(), (int) event.getY(),
                        2);
                    if (touchUpListener != null)
                    {
                        touchUpListener.onTouchUp();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() > 1)
                    {
                        GLApp.OnMultiTouch(event.getX(0),
                            event.getY(0), event.getX(1), event.getY(1),
                            1);
                    } else
                    {
                        GLApp.OnTouch((int) event.getX(),
                            (int) event.getY(), 1);
                    }

                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerCount() > 1)
                    {
                        GLApp.OnMultiTouch(event.getX(0),
                            event.getY(0), event.getX(1), event.getY(1),
                            2);

                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d("MyGLSurfaceView", "ACTION_POINTER_DOWN:");
                    if (event.getPointerCount() > 1)
                    {
                        GLApp.OnMultiTouch(event.getX(0),
                            event.getY(0), event.getX(1), event.getY(1),
                            0);

                    }
                    break;
                }
                // Returning true consumes every event, so the rest of the gesture keeps arriving
                // here.
                return true;

            }
        });
    }

    public void updateVideoObject(int objectId, int width, int height,
        float[] uvs)
    {
        GLApp.updateVideoObj(objectId, width, height, uvs);
    }

    public void setBackgroundToMedia(final int layer,
        final BackgroundObject background)
    {
        // queueEvent runs the update on the renderer's GL thread, the same thread the draw and
        // surface callbacks use.
        queueEvent(new Runnable()
        {

            @Override
            public void run()
            {
                GLApp.setBackgroundToMedia(background.mediaType, layer,
                    background.type, background.data);

            }
        });

    }

    /**
     * Unlike setBackgroundToMedia this calls GLApp on the current thread without queueing, and
     * takes the media type and id as arguments instead of a layer.
     */
    public void setBackgroundToMediaNoQueue(final int mediaType, int id,
        BackgroundObject background)
    {
        Log.d("MyGLSurfaceView", "setBackgroundToMediaNoQueue: ");
        GLApp.setBackgroundToMedia(mediaType, id, background.type,
            background.data);

    }

    public void addTextObject(NativeTextObject textObject, Bitmap bitmap)
    {

        GLApp.addNativeTextObject(textObject.layer, textObject.id,
            bitmap, textObject.row);
        setObjectTiming(textObject);
        // Recycled as soon as the native call returns, so the caller must not use the bitmap
        // afterwards.
        bitmap.recycle();
    }

    public void addTextObjectAsync(final NativeTextObject textObject,
        final Bitmap bitmap)
    {
        // The bitmap must stay unrecycled until the queued run executes on the GL thread, which
        // then recycles it.
        queueEvent(new Runnable()
        {

            @Override
            public void run()
            {
                GLApp.addNativeTextObject(textObject.layer,
                    textObject.id, bitmap, textObject.row);
                setObjectTiming(textObject);

                bitmap.recycle();
            }
        });

    }

    public void addImageObject(ImageEdit imageEdit, Bitmap bitmap)
    {
        ImageObject obj = imageEdit.getMediaObject();
        GLApp.addImageObject(obj.layer, obj.id, bitmap);
        bitmap.recycle();
        GLApp.setBackgroundToMedia(obj.type, obj.id, obj
            .getBackgroundObject().type,
            obj.getBackgroundObject().data);

    }

    public void releaseApp()
    {
        queueEvent(new Runnable()
        {

            @Override
            public void run()
            {
                GLApp.DeleteApp(nativeApp);
                // The next surface creates a new native app.
                nativeApp = 0;
                // Together with the cleared handle this stops onDrawFrame from drawing until
                // startRendering is called again.
                rendering = false;
            }
        });
    }
}
