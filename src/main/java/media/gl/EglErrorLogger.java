/*
 * Logs every pending EGL error in hex under the given tag, looping until eglGetError returns
 * EGL_SUCCESS.
 */
package media.gl;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;

public class EglErrorLogger
{
    public static void checkEglError(String tag, String msg, EGL10 egl)
    {
        int eglError;

        while ((eglError = egl.eglGetError()) != EGL10.EGL_SUCCESS)
        {
            Log.e(tag, String.format("%s: EGL error: 0x%x", msg,
                eglError));
        }
    }
}
