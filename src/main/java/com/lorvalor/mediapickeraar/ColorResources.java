package com.lorvalor.mediapickeraar;

import com.dalrelio.videoeditor.R;

/** Colours read by name. */
public final class ColorResources {
    public static final int tranparent_gray = R.color.tranparent_gray;
}
