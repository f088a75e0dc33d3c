/*
 * Runs drawing for a Surface on its own HandlerThread so that all EGL work stays on one thread.
 * The public request methods only post messages, and DrawHandler runs them in order on that
 * thread. Start makes the RecordingEgl context current and notifies the listener. Each draw has
 * the listener render, then swaps buffers, stamps the presentation time and reports the frame
 * done. Stop releases EGL, calls onDestroy and quits the thread. Start must be requested before
 * any draw, because drawing relies on the current context.
 */
package com.lorvalor.render;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

import recording.egl.RecordingEgl;

public class GlDrawer {

  private RecordingEgl renderer;
  private DrawListener callback;

  private HandlerThread drawThread;
  private DrawHandler handler;

  public GlDrawer(Surface surface, DrawListener callback) {
    Log.d("GLDrawer", "new GLDrawer");
    // The EGL wrapper is built on the caller's thread but only made current later, on the draw
    // thread.
    this.renderer = new RecordingEgl(surface);
    this.callback = callback;
    drawThread = new HandlerThread("GLDrawThread");
    drawThread.start();
    // Bound to the draw thread's looper, so handleMessage and every private step run there.
    handler = new DrawHandler(this, drawThread.getLooper());
    Log.d("GLDrawer", "GLDrawer: Created");
  }

  private void startDrawing() {
    renderer.makeCurrent();
    callback.onStart();
  }

  private void release() {
    renderer.release();
    callback.onDestroy();
    // Quits last, after EGL release and the callback; messages still queued behind the stop are
    // discarded.
    drawThread.quit();
  }

  public void requestStop() {
    Log.d("GLDrawer", "stopRequest: ");
    handler.sendEmptyMessage(DrawHandler.MSG_STOP);
  }

  private void drawFrame(long currentTime) {
    callback.onDraw(currentTime);
    renderer.swapBuffers();
    // The presentation time is taken from System.nanoTime after the swap, not from the currentTime
    // passed to onDraw.
    renderer.setPresentationTime(System.nanoTime());
    callback.onFrameDone();
  }

  public void requestStart() {
    handler.sendEmptyMessage(DrawHandler.MSG_START);
  }

  public void requestDraw(long currentTime) {
    // The time is boxed into a Long as msg.obj and unboxed again in handleMessage.
    handler.obtainMessage(DrawHandler.MSG_DRAW, currentTime).sendToTarget();
  }

  private void runOnDrawThread(Runnable runnable) {
    runnable.run();
  }

  public interface DrawListener {
    public void onStart();

    public void onDraw(long currentTime);

    public void onFrameDone();

    public void onDestroy();
  }

  public static class DrawHandler extends Handler {
    /**
     * Message codes for this handler. For MSG_RUNNABLE, msg.obj is a Runnable that runs directly
     * on the draw thread.
     */
    static final int MSG_DRAW = 3;
    static final int MSG_START = 2;
    static final int MSG_RUNNABLE = 4;
    static final int MSG_STOP = 5;

    /**
     * Held weakly so queued messages do not keep the drawer alive; once it is collected, messages
     * are ignored.
     */
    WeakReference<GlDrawer> owner;

    DrawHandler(GlDrawer owner, Looper looper) {
      super(looper);
      this.owner = new WeakReference<GlDrawer>(owner);
    }

    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      GlDrawer owner = this.owner.get();
      if (owner == null) {
        return;
      }
      switch (msg.what) {
        case MSG_START: {
          owner.startDrawing();
          break;
        }
        case MSG_RUNNABLE: {
          owner.runOnDrawThread((Runnable) msg.obj);
          break;
        }
        case MSG_STOP: {
          owner.release();
          break;
        }
        case MSG_DRAW: {
          owner.drawFrame((Long) msg.obj);
          break;
        }
      }
    }
  }
}
