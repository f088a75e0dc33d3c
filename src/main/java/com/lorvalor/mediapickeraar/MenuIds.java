package com.lorvalor.mediapickeraar;

import com.dalrelio.videoeditor.R;

/** Menus read by name. */
public final class MenuIds {
    public static final int mp_toolbar = R.menu.mp_toolbar;
}
