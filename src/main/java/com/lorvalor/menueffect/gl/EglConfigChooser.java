/*
 * Picks the EGL configuration for a GLSurfaceView. chooseConfig first asks EGL how many configs
 * meet a fixed base spec: at least 4 bits per color channel and ES 2 renderable. It then fetches
 * those configs and passes them to findMatchingConfig, which returns the first one whose depth and
 * stencil sizes are at least the requested sizes and whose red, green, blue and alpha sizes equal
 * the requested sizes exactly. If either step finds nothing, chooseConfig throws
 * IllegalArgumentException.
 */
package com.lorvalor.menueffect.gl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

/**
 * The class which is responsible for choosing an appropriate
 * EGLConfig to create the rendering context. It depends on the
 * desired color format and depth parameters of the surface.
 */

  protected int redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize;
  /**
   * Base filter shared by every instance; the exact per-instance color sizes are checked
   * afterwards in findMatchingConfig.
   */
  private static int[] configSpec = new int[]{
    EGL10.EGL_RED_SIZE, 4,
    EGL10.EGL_GREEN_SIZE, 4,
    EGL10.EGL_BLUE_SIZE, 4,
    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
    EGL10.EGL_NONE
  };
  /**
   * One-slot output for eglGetConfigAttrib, reused by every getConfigAttrib call on this instance;
   * each value is read out before the next query.
   */
  private int[] valueBuffer = new int[1];

  public EglConfigChooser(int redSize, int greenSize, int blueSize,
      int alphaSize, int depthSize, int stencilSize) {
    this.redSize = redSize;
    this.greenSize = greenSize;
    this.blueSize = blueSize;
    this.alphaSize = alphaSize;
    this.depthSize = depthSize;
    this.stencilSize = stencilSize;
  }

  /**
   * Depth and stencil are minimums, colors are exact. With the request (8,8,8,8,24,0), a config
   * with 24-bit depth, 8-bit stencil and RGBA8888 matches, but an RGB565 config with 24-bit depth
   * is skipped. The first match in array order wins, and null means none matched.
   */
  public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display,
      EGLConfig[] configs) {
    for (EGLConfig config : configs) {
      int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
      int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
      if ((d >= depthSize) && (s >= stencilSize)) {
        int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
        int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
        int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
        int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
        if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
          return config;
        }
      }
    }
    return null;
  }

  @Override
  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    int[] numConfig = new int[1];
    // This first call passes a null array with size 0 only so that EGL writes the count of
    // matching configs into numConfig.
    egl.eglChooseConfig(display, configSpec, null, 0, numConfig);
    int numConfigs = numConfig[0];

    if (numConfigs <= 0) {
      throw new IllegalArgumentException("No configs match configSpec");
    }

    EGLConfig[] configs = new EGLConfig[numConfigs];
    // This second call fills the array, now sized to the count from the first call.
    egl.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig);
    EGLConfig config = findMatchingConfig(egl, display, configs);
    if (config == null) {
      throw new IllegalArgumentException("No config matches the requested sizes");
    }
    return config;
  }

  private int getConfigAttrib(EGL10 egl, EGLDisplay display,
      EGLConfig config, int attribute, int defaultValue) {
    // If the query fails, defaultValue is returned; it is 0 at every call site, so a failed depth
    // read fails any positive depth minimum.
    if (egl.eglGetConfigAttrib(display, config, attribute, valueBuffer)) {
      return valueBuffer[0];
    }
    return defaultValue;
  }

}
