/*
 * Creates and destroys OpenGL ES 2 contexts for a GLSurfaceView. Context creation is bracketed by
 * checkEglError calls that drain and log every pending EGL error. The check before the call keeps
 * stale errors from being blamed on eglCreateContext.
 */
package com.lorvalor.menueffect.gl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglContextFactory implements GLSurfaceView.EGLContextFactory {
/**
 * The class which is responsible for creating, destroying
 * the rendering context.
 */

  public static void checkEglError(String prompt, EGL10 egl) {
    int error;
    // eglGetError reports one error per call, so the loop keeps reading until EGL_SUCCESS and logs
    // each error in hex.
    while ((error = egl.eglGetError())
        != EGL10.EGL_SUCCESS) {
      Log.e("ContextFactory", String.format("%s: EGL error: 0x%x", prompt, error));
    }
  }

  @Override
  public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
    checkEglError("Before eglCreateContext", egl);
    // Requests client version 2, matching the ES2 renderable bit that EglConfigChooser requires.
    int[] attrib_list = {
      EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
      EGL10.EGL_NONE
    };
    // No shared context. Errors from this call are logged by the next check, not thrown.
    EGLContext context = egl.eglCreateContext(display, eglConfig,
        EGL10.EGL_NO_CONTEXT, attrib_list);
    checkEglError("After eglCreateContext", egl);
    return context;
  }

  @Override
  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
    egl.eglDestroyContext(display, context);
  }

}
