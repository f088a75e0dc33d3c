/*
 * Picks an EGL configuration for a GLSurfaceView in two stages. EGL is first asked for the configs
 * that are OpenGL ES 2 renderable with at least 4 bits per colour channel. selectConfig then keeps
 * the first of those whose depth and stencil meet the requested minimums and whose red, green,
 * blue and alpha sizes equal the requested values exactly. Failure at either stage throws
 * IllegalArgumentException.
 */
package media.gl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    /**
     * Only the floor for the first pass, as key/value pairs ended by EGL_NONE; the exact sizes
     * come from the constructor fields.
     */
    private static int[] EGL_CONFIG_SPEC = new int[]{EGL10.EGL_RED_SIZE, 4,
        EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL10.EGL_NONE };

    /**
     * One-element out parameter reused by every getConfigAttrib call, so each value is copied out
     * before the next query.
     */
    private int[] valueBuffer = new int[1];

    // Subclasses can adjust these values:
    protected int red;
    protected int green;
    protected int blue;
    protected int alpha;
    protected int depth;
    protected int stencil;

    public EglConfigChooser(int red, int green, int blue, int alpha,
        int depth, int stencil)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.depth = depth;
        this.stencil = stencil;
    }

    /*
     * This EGL config specification is used to specify 2.0 rendering. We
     * use a minimum size of 4 bits for red/green/blue, but will perform
     * actual matching in selectConfig() below.
     */

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {

        // Get the number of minimally matching EGL configurations
        int[] num_config = new int[1];
        // A null array with size 0 only counts the matching configs; the second call below fills
        // an array of that size.
        egl.eglChooseConfig(display, EGL_CONFIG_SPEC, null, 0, num_config);

        int numConfigs = num_config[0];

        if (numConfigs <= 0)
        {
            throw new IllegalArgumentException(
                "No configs match configSpec");
        }

        // Allocate then read the array of minimally matching EGL configs
        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(display, EGL_CONFIG_SPEC, configs, numConfigs,
            num_config);

        // Now return the "best" one
        EGLConfig config = selectConfig(egl, display, configs);
        if (config == null)
        {
            throw new IllegalArgumentException(
                "No config matches the requested sizes");
        }
        return config;
    }

    public EGLConfig selectConfig(EGL10 egl, EGLDisplay display,
        EGLConfig[] configs)
    {
        for (EGLConfig config : configs)
        {
            int d = getConfigAttrib(egl, display, config,
                EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config,
                EGL10.EGL_STENCIL_SIZE, 0);
            // Depth and stencil are minimums but colours must match exactly: with (8, 8, 8, 8, 24,
            // 0), 8/8/8/8 colour with 24 depth and 8 stencil passes, while 8/8/8/0 colour or
            // 16-bit depth fails.
            if ((d >= depth) && (s >= stencil))
            {
                int r = getConfigAttrib(egl, display, config,
                    EGL10.EGL_RED_SIZE, 0);
                int g = getConfigAttrib(egl, display, config,
                    EGL10.EGL_GREEN_SIZE, 0);
                int b = getConfigAttrib(egl, display, config,
                    EGL10.EGL_BLUE_SIZE, 0);
                int a = getConfigAttrib(egl, display, config,
                    EGL10.EGL_ALPHA_SIZE, 0);
                if ((r == red) && (g == green) && (b == blue)
                    && (a == alpha))
                {
                    return config;
                }
            }
        }
        return null;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display,
        EGLConfig config, int attribute, int defaultValue)
    {
        // A failed query yields the default, so with 0 a requested depth of 24 rejects the config
        // while a stencil of 0 still accepts it.
        if (egl
            .eglGetConfigAttrib(display, config, attribute, valueBuffer))
        {
            return valueBuffer[0];
        }
        return defaultValue;
    }

}
