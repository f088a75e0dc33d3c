/*
 * A GLSurfaceView that acts as its own renderer and drives a native effect library. configure
 * installs the context factory, then an RGBA8888 config with 24-bit depth, then the renderer
 * itself; GLSurfaceView requires the EGL setters to be called before setRenderer. The first
 * onSurfaceChanged initializes the native side once with the surface size. Each frame passes the
 * milliseconds elapsed since the first frame to the native draw, counts frames, and reports the
 * count to the listener about once a second.
 */
package com.lorvalor.menueffect.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.lorvalor.menueffect.nativewrap.MenuEffectNativeLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class myGLSurfaceView extends GLSurfaceView implements
    GLSurfaceView.Renderer {
  private FpsListener listener;
  long startTime;
  /**
   * Makes native init run once per view, so later size changes are not forwarded to it.
   */
  boolean initialized = false;
  public myGLSurfaceView(Context context) {
    super(context);
    configure();
  }

  public void configure() {
    setEGLContextFactory(new EglContextFactory());
    setEGLConfigChooser(new EglConfigChooser(8, 8, 8, 8, 24, 0));
    setRenderer(this);
  }

  long lastFpsTime = -1;
  int frameCount = 0;

  @Override
  public void onDrawFrame(GL10 gl) {
    // On the first frame, sets the clock origin for both the FPS window and the elapsed time.
    if (lastFpsTime<0){
      startTime = lastFpsTime = System.currentTimeMillis();
    }
    frameCount++;
    // A report fires only after strictly more than 1000 ms. The listener is called without a null
    // check, so setListener must run before frames are drawn.
    if (System.currentTimeMillis() - lastFpsTime > 1000) {
      listener.onFps(frameCount);
      frameCount = 0;
      lastFpsTime = System.currentTimeMillis();
    }
    // For example, a frame 2500 ms after the first one draws with 2500.
    MenuEffectNativeLib.draw(System.currentTimeMillis() - startTime);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    Log.d("MyGLSurface", "onSurfaceCreated width:"+width+"height:"+height);
    if (!initialized){
      MenuEffectNativeLib.init(width, height);
      initialized = true;
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    Log.d("MyGLSurface", "onSurfaceCreated");
  }

  public void setListener(FpsListener listener) {
    this.listener = listener;
  }

  public interface FpsListener {
    public void onFps(int fps);
  }

  public myGLSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    configure();
  }
}
