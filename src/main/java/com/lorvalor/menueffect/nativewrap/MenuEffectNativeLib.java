/*
 * Static bindings to the native menu effect library, which is loaded once when this class is first
 * initialized, before any of its native methods run.
 */
package com.lorvalor.menueffect.nativewrap;

import android.content.res.AssetManager;

public class MenuEffectNativeLib {
  static {
    System.loadLibrary("menu_effect_lib");
  }

  public native static void draw(long elapsedTime);
  public native static void init(int width, int height);
  public native static void SetAssetManager(AssetManager am);
}
