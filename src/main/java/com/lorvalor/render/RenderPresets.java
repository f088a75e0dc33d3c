/*
 * Static export tables: the output heights offered in the picker, and the screen width-to-height
 * ratios indexed by a project's screenRatioId.
 */
package com.lorvalor.render;

import java.util.ArrayList;

public class RenderPresets {

  public static float[][] presets = {{480, 0.5f, 3}, {640, 1, 5}, {720, 2, 10}, {1080, 4, 16}};

  public static ArrayList<Integer> getResolutions() {
    return resolutions;
  }

  /**
   * Filled once by the static initializer. getResolutions returns this same mutable list to
   * callers, not a copy.
   */
  public static ArrayList<Integer> resolutions = new ArrayList<>();

  /**
   * Width multipliers for a height: index 0 is 16:9, 1 is square, 2 is 4:3, and 3 is 9:16.
   */
  public static float[] screenRatios = {16.0f / 9, 1, 4.0f / 3, 9.0f / 16};

  static {
    resolutions.add(240);
    resolutions.add(360);
    resolutions.add(480);
    resolutions.add(640);
    resolutions.add(720);
    resolutions.add(1080);
  }

}
