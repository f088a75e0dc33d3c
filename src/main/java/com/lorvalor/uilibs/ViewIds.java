package com.lorvalor.uilibs;

import com.dalrelio.videoeditor.R;

/** View ids read by name. */
public final class ViewIds {
    public static final int popup_title = R.id.popup_title;
}
