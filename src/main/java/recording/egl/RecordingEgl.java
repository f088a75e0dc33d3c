/*
 * Builds an EGL14 display, an OpenGL ES 2.0 context and a window surface over a given Surface, all
 * inside the constructor. Callers then make the context current, draw, stamp each frame with
 * setPresentationTime and call swapBuffers. release destroys the EGL objects, releases the Surface
 * and nulls every field; after that, swapBuffers only logs.
 */
package recording.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import media.gl.DebugTrace;

public class RecordingEgl {
    private Surface surface = null;

    private EGLDisplay display = null;
    private EGLContext context = null;
    private EGLSurface eglSurface = null;

    /**
     * Construction returns only after every setup step has passed its check; any failure surfaces
     * as an exception.
     */
    public RecordingEgl(Surface surface) {
        if (surface == null) {
            throw new NullPointerException();
        }
        this.surface = surface;
        setupEgl();
    }

    private void setupEgl(){
        Log.d("RecordingEGL", "eglSetup call");

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (display == EGL14.EGL_NO_DISPLAY) throw new RuntimeException("unable to get EGL14 display");

        //fetch major and minor version
        int[] version = new int[2];
        // version[0] receives the major version and version[1] the minor; on failure, display is
        // cleared before the exception is thrown.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // configure EGL

        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };

        EGLConfig[] config = new EGLConfig[1];
        int[] numConfigs = new int[1];

        // A single config slot is filled with the best match for 8-bit red, green and blue, ES2
        // rendering and the recordable flag.
        if (!EGL14.eglChooseConfig(display, attribList, 0, config, 0, config.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        // The calling thread's current context becomes the share context, so textures and other
        // objects are shared with it; when no context is current, nothing is shared.
        context = EGL14.eglCreateContext(display, config[0], EGL14.eglGetCurrentContext(), attrib_list, 0);
        DebugTrace.trace("eglCreateContext");

        if (context == null) {
            throw new RuntimeException("null context");
        }

        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };

        eglSurface = EGL14.eglCreateWindowSurface(display, config[0], surface, surfaceAttribs, 0);

        DebugTrace.trace("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Needed on the drawing thread before any GL calls; it binds one surface for both drawing and
     * reading.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void release() {
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);

        surface.release();
        surface = null;
        display = null;
        context = null;
        eglSurface = null;
    }

    public void swapBuffers() {
        //surface variable used to detect a null pointer after release
        if (surface != null) {
            if (!EGL14.eglSwapBuffers(display, eglSurface)) {
                Log.e("RecordingEGL", "swapBuffers:Swap Buffers failed");
            }
        } else {
            Log.d("RecordingEGL", "swapBuffers: Surface IS NULL");
        }
    }

    /**
     * Sets the nanosecond timestamp attached to the frame sent by the next swapBuffers, so call it
     * before each swap.
     */
    public void setPresentationTime(long nsec) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsec);
    }

}
