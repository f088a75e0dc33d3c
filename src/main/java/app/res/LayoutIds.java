/*
 * Copies sixteen layout resource ids from the generated R.layout class into public constants of
 * the same names, so other code can refer to them by name through this class.
 */
package app.res;

import com.dalrelio.videoeditor.R;

/** Layouts read by name. */
public final class LayoutIds {
    /**
     * Each constant is exactly its R.layout value; renaming or removing a layout file means
     * updating the matching line here, or the build fails.
     */
    public static final int activity_audio_crop = R.layout.activity_audio_crop;
    public static final int activity_video_tools = R.layout.activity_video_tools;
    public static final int dialog_time_input = R.layout.dialog_time_input;
    public static final int frag_progress = R.layout.frag_progress;
    public static final int fragment_resolution = R.layout.fragment_resolution;
    public static final int layout_objectview_edit = R.layout.layout_objectview_edit;
    public static final int layout_openproject = R.layout.layout_openproject;
    public static final int layout_resspinner_item = R.layout.layout_resspinner_item;
    public static final int popup_rate = R.layout.popup_rate;
    public static final int popup_tl_default = R.layout.popup_tl_default;
    public static final int text_view_time = R.layout.text_view_time;
    public static final int timeline_button = R.layout.timeline_button;
    public static final int timelinescrollview = R.layout.timelinescrollview;
    public static final int view_keyframe_menu = R.layout.view_keyframe_menu;
    public static final int view_project_time = R.layout.view_project_time;
    public static final int view_transition_button = R.layout.view_transition_button;
}
