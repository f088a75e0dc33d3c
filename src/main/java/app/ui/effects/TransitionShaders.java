/*
 * Builds a fixed list of transition effects at class load. Each entry holds a GLSL asset path
 * under "trshaders/", a display name and a preview GIF name. The five slide-style entries also
 * carry a "rotation" parameter, with a default float of 0 and the allowed values 0, 90, 180 and
 * 270, while the other six carry no parameters. The list order is the order of the add calls.
 */
package app.ui.effects;

import java.util.ArrayList;
import java.util.HashMap;

public class TransitionShaders {

    /**
     * Shared and mutable: any code that adds to or reorders this list changes the index of every
     * later entry.
     */
    public static ArrayList<ShaderEntry> SHADERS = new ArrayList<>();

    static {
        ShaderEntry pixelate = new ShaderEntry("trshaders/pixelate_frag.glsl", "Pixelate");
        pixelate.previewGif = "pixelate.gif";
        SHADERS.add(pixelate);

        ShaderEntry fast_opacity = new ShaderEntry("trshaders/opacity_basic.glsl", "Opecity 01");
        fast_opacity.previewGif = "opacity_basic.gif";
        SHADERS.add(fast_opacity);

        ShaderEntry clock_smooth = new ShaderEntry("trshaders/clock_smooth.glsl", "Clock Smooth");
        clock_smooth.previewGif = "clock_smooth.gif";
        SHADERS.add(clock_smooth);

        ShaderEntry clock = new ShaderEntry("trshaders/clock01.glsl", "Clock 01");
        clock.previewGif = "clock01.gif";
        SHADERS.add(clock);

        ShaderEntry simple_slide = new ShaderEntry("trshaders/slide_frag.glsl", "Slide left");
        simple_slide.previewGif = "slide_left.gif";
        // The same key, "rotation", appears in both maps. floatParams holds the current value,
        // starting at 0, and intArrayParams lists the choices in degrees.
        simple_slide.floatParams.put("rotation", 0f);
        simple_slide.intArrayParams.put("rotation", new int[]{0, 90, 180, 270});
        SHADERS.add(simple_slide);

        ShaderEntry simple_slide_ivy = new ShaderEntry("trshaders/slide_ivy.glsl", "Slide Ivy");
        simple_slide_ivy.previewGif = "slide_ivy.gif";
        simple_slide_ivy.floatParams.put("rotation", 0f);
        simple_slide_ivy.intArrayParams.put("rotation", new int[]{0, 90, 180, 270});
        SHADERS.add(simple_slide_ivy);

        ShaderEntry slide_sliced = new ShaderEntry("trshaders/slide_sliced.glsl", "Slide Sliced");
        slide_sliced.previewGif = "slide_sliced.gif";
        slide_sliced.floatParams.put("rotation", 0f);
        slide_sliced.intArrayParams.put("rotation", new int[]{0, 90, 180, 270});
        SHADERS.add(slide_sliced);

        ShaderEntry slide_wave = new ShaderEntry("trshaders/slide_wave.glsl", "Slide Wave");
        slide_wave.previewGif = "slide_wave.gif";
        slide_wave.floatParams.put("rotation", 0f);
        slide_wave.intArrayParams.put("rotation", new int[]{0, 90, 180, 270});
        SHADERS.add(slide_wave);

        ShaderEntry stretch = new ShaderEntry("trshaders/stretch.glsl", "Stretch");
        stretch.previewGif = "stretch.gif";
        stretch.floatParams.put("rotation", 0f);
        stretch.intArrayParams.put("rotation", new int[]{0, 90, 180, 270});
        SHADERS.add(stretch);

        ShaderEntry sweep = new ShaderEntry("trshaders/sweep.glsl", "Sweep");
        sweep.previewGif = "sweep.gif";
        sweep.floatParams.put("rotation", 0f);
        sweep.intArrayParams.put("rotation", new int[]{0, 90, 180, 270});
        SHADERS.add(sweep);

        // Added last, so with the ten entries before it this list holds eleven entries.
        ShaderEntry circle = new ShaderEntry("trshaders/circle_frag.glsl", "Circle Out");
        circle.previewGif = "circle_out.gif";
        SHADERS.add(circle);

    }


    /**
     * A plain data holder. Only the path and name are set by the constructor, so previewGif stays
     * null unless it is assigned, and both parameter maps start empty.
     */
    public static class ShaderEntry{
        public ShaderEntry(String shaderPath, String displayName) {
            this.shaderPath = shaderPath;
            this.displayName = displayName;
        }
        public String shaderPath;
        public String displayName;
        public String previewGif;
        public HashMap<String, Float> floatParams = new HashMap<>();
        /**
         * Values are typed Object, so readers must cast each one. Every value put in this class is
         * an int[].
         */
        public HashMap<String, Object> intArrayParams = new HashMap<>();
    }
}
