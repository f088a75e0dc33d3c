/*
 * Creates and destroys the EGL context for a GLSurfaceView with no shared context. It drains the
 * EGL error queue to the log both before and after creation, so errors left by earlier calls are
 * logged separately from errors raised by this one.
 */
package media.gl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglContextFactory implements GLSurfaceView.EGLContextFactory
{
    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display,
        EGLConfig eglConfig)
    {
        Log.w("ContextFactory", "creating OpenGL ES 3.0 context");
        EglErrorLogger.checkEglError("ContextFactory",
            "Before eglCreateContext", egl);
        // Client version 2 asks for an OpenGL ES 2 context, the same API level the config chooser
        // filters on.
        int[] attrib_list =
            { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        EGLContext context = egl.eglCreateContext(display, eglConfig,
            EGL10.EGL_NO_CONTEXT,
            attrib_list);
        EglErrorLogger.checkEglError("ContextFactory",
            "After eglCreateContext", egl);
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display,
        EGLContext context)
    {

        egl.eglDestroyContext(display, context);
    }
}
