package com.lorvalor.shareintentview;

import com.dalrelio.videoeditor.R;

/** Layouts read by name. */
public final class ShareLayouts {
    public static final int social_media_scroll = R.layout.social_media_scroll;
}
