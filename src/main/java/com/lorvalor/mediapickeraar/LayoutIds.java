/*
 * Copies layout ids of the app's R class into same-named static fields, so a layout can be
 * inflated through LayoutIds.x where R.layout.x would be used.
 */
package com.lorvalor.mediapickeraar;

import com.dalrelio.videoeditor.R;

/** Layouts read by name. */
public final class LayoutIds {
    /**
     * Each value comes from R.layout, so a renamed or deleted layout breaks compilation here
     * rather than failing at inflation.
     */
    public static final int activity_audio_picker = R.layout.activity_audio_picker;
    public static final int activity_image_picker = R.layout.activity_image_picker;
    public static final int activity_media_picker = R.layout.activity_media_picker;
    public static final int activity_video_picker = R.layout.activity_video_picker;
    public static final int fragment_item_recycler = R.layout.fragment_item_recycler;
    public static final int layout_image_item = R.layout.layout_image_item;
    public static final int layout_item_audio_pick = R.layout.layout_item_audio_pick;
    public static final int layout_selected_video = R.layout.layout_selected_video;
    public static final int layout_selected_video_item = R.layout.layout_selected_video_item;
    public static final int layout_video_item = R.layout.layout_video_item;
    public static final int mp_dialog_videopreview = R.layout.mp_dialog_videopreview;
    public static final int mp_spinner_item = R.layout.mp_spinner_item;
}
