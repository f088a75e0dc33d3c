/*
 * Copies two drawable ids of the app's R class into same-named static fields here.
 */
package com.lorvalor.mediapickeraar;

import com.dalrelio.videoeditor.R;

/** Drawables read by name. */
public final class DrawableResources {
    public static final int playbut_anim03 = R.drawable.playbut_anim03;
    public static final int playbut_anim04 = R.drawable.playbut_anim04;
}
