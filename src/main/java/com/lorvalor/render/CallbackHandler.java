/*
 * A Handler that turns integer event codes into calls on a RenderListener, run on the looper this
 * handler was created on. The listener is held weakly, so events that arrive after it is collected
 * are dropped. Codes 0 to 6 map in order to display ready, progress, finished, destroy, released,
 * error and warning; other codes are ignored.
 */
package com.lorvalor.render;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CallbackHandler extends Handler {
  WeakReference<RenderBase.RenderListener> owner;

  public CallbackHandler(RenderBase.RenderListener owner) {
    this.owner = new WeakReference<RenderBase.RenderListener>(owner);

  }

  public void sendEvent(int eventType) {
    // Carries no payload, so this fits only codes that need no obj or arg1, such as 0, 2, 3 and 4.
    this.obtainMessage(eventType).sendToTarget();
  }

  @Override public void handleMessage(Message msg) {
    super.handleMessage(msg);
    RenderBase.RenderListener owner = this.owner.get();
    if (owner == null) {
      return;
    }
    switch (msg.what) {
      case 0: {
        owner.onDisplayReady();
        break;
      }
      case 1: {
        // For this code, msg.obj must be a boxed Float.
        owner.onProgress((float) msg.obj);
        break;
      }
      case 2: {
        owner.onFinished();
        break;
      }
      case 3: {
        owner.onDestroy();
        break;
      }
      case 4: {
        owner.onReleased();
        break;
      }
      case 5: {
        // For this code, arg1 carries the error code and obj must be an Exception.
        owner.onError(msg.arg1, (Exception) msg.obj);
        break;
      }
      case 6: {
        owner.onWarning(msg.arg1, (String) msg.obj);
        break;
      }
    }
  }

  public void sendWarning(int warningCode, String text) {
    // Always sends code 6, with the warning code carried in arg1.
    this.obtainMessage(6, warningCode, 0, text).sendToTarget();
  }
}
