package com.lorvalor.mediapickeraar;

import com.dalrelio.videoeditor.R;

/** Styles read by name. */
public final class StyleResources {
    public static final int mpVideoPreviewDialog = R.style.mpVideoPreviewDialog;
}
