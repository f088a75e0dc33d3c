/*
 * Copies view ids of the app's R class into static int fields of this package, one per id and
 * under the same name. Views can then be found with IdResources.x wherever R.id.x would otherwise
 * be used.
 */
package com.lorvalor.mediapickeraar;

import com.dalrelio.videoeditor.R;

/** View ids read by name. */
public final class IdResources {
    /**
     * Each field takes its value from the R.id field of the same name, so it always equals the
     * app's current id. An id removed from the layouts makes this class fail to compile rather
     * than leave a stale value behind.
     */
    public static final int act_audiopicker_rcyclerview = R.id.act_audiopicker_rcyclerview;
    public static final int audioitem_duration = R.id.audioitem_duration;
    public static final int audioitem_image = R.id.audioitem_image;
    public static final int audioitem_main = R.id.audioitem_main;
    public static final int audioitem_playbut = R.id.audioitem_playbut;
    public static final int audioitem_title = R.id.audioitem_title;
    public static final int frame_layout = R.id.frame_layout;
    public static final int item_delete = R.id.item_delete;
    public static final int itempicker_pager = R.id.itempicker_pager;
    public static final int itempicker_tablayout = R.id.itempicker_tablayout;
    public static final int mp_thumbnail = R.id.mp_thumbnail;
    public static final int mp_toolbar_folderspinner = R.id.mp_toolbar_folderspinner;
    public static final int mp_videoitem_thumbnail = R.id.mp_videoitem_thumbnail;
    public static final int mp_videoitem_title = R.id.mp_videoitem_title;
    public static final int mp_videopv_mime = R.id.mp_videopv_mime;
    public static final int mp_videopv_resolution = R.id.mp_videopv_resolution;
    public static final int mp_videopv_text = R.id.mp_videopv_text;
    public static final int mp_videopv_videoView = R.id.mp_videopv_videoView;
    public static final int recyclerview = R.id.recyclerview;
    public static final int selected_video_container = R.id.selected_video_container;
    public static final int selected_video_scrollview = R.id.selected_video_scrollview;
    public static final int title = R.id.title;
    public static final int videopicker_completeButton = R.id.videopicker_completeButton;
    public static final int videopicker_recyclerview = R.id.videopicker_recyclerview;
    public static final int videopicker_selectedlist = R.id.videopicker_selectedlist;
}
