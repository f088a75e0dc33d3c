/*
 * Copies three animation ids of the app's R class into same-named static fields of this package.
 */
package com.lorvalor.mediapickeraar;

import com.dalrelio.videoeditor.R;

/** Animations read by name. */
public final class AnimResources {
    public static final int mp_item_alphain = R.anim.mp_item_alphain;
    public static final int mp_item_fall_down = R.anim.mp_item_fall_down;
    public static final int mp_layout_falldown = R.anim.mp_layout_falldown;
}
