/*
 * Holds string resource ids as int constants marked @StringRes, so lint checks that they are
 * passed where a string id is expected. SocialMediaScroll reads noapp_alert_title and
 * noapp_alert_download through getResources().getString to fill the title and download button of
 * its no-app dialog.
 */
package com.lorvalor.shareintentview;

import androidx.annotation.StringRes;

/**
 * The values are literals, not references to the generated R class, so they stay fixed whatever
 * ids the resource build assigns. getString with an id that names no string resource in the
 * running app throws Resources.NotFoundException.
 */
public final class ShareStrings {
    /**
     * Within this group each value is one more than the one before it, in the order declared.
     */
    @StringRes
    public static final int abc_action_bar_home_description = 2131820547;
    @StringRes
    public static final int abc_action_bar_up_description = 2131820548;
    @StringRes
    public static final int abc_action_menu_overflow_description = 2131820549;
    @StringRes
    public static final int abc_action_mode_done = 2131820550;
    @StringRes
    public static final int abc_activity_chooser_view_see_all = 2131820551;
    @StringRes
    public static final int abc_activitychooserview_choose_application = 2131820552;
    @StringRes
    public static final int abc_capital_off = 2131820553;
    @StringRes
    public static final int abc_capital_on = 2131820554;
    @StringRes
    public static final int abc_menu_alt_shortcut_label = 2131820555;
    @StringRes
    public static final int abc_menu_ctrl_shortcut_label = 2131820556;
    @StringRes
    public static final int abc_menu_delete_shortcut_label = 2131820557;
    @StringRes
    public static final int abc_menu_enter_shortcut_label = 2131820558;
    @StringRes
    public static final int abc_menu_function_shortcut_label = 2131820559;
    @StringRes
    public static final int abc_menu_meta_shortcut_label = 2131820560;
    @StringRes
    public static final int abc_menu_shift_shortcut_label = 2131820561;
    @StringRes
    public static final int abc_menu_space_shortcut_label = 2131820562;
    @StringRes
    public static final int abc_menu_sym_shortcut_label = 2131820563;
    @StringRes
    public static final int abc_prepend_shortcut_label = 2131820564;
    @StringRes
    public static final int abc_search_hint = 2131820565;
    @StringRes
    public static final int abc_searchview_description_clear = 2131820566;
    @StringRes
    public static final int abc_searchview_description_query = 2131820567;
    @StringRes
    public static final int abc_searchview_description_search = 2131820568;
    @StringRes
    public static final int abc_searchview_description_submit = 2131820569;
    @StringRes
    public static final int abc_searchview_description_voice = 2131820570;
    @StringRes
    public static final int abc_shareactionprovider_share_with = 2131820571;
    @StringRes
    public static final int abc_shareactionprovider_share_with_application = 2131820572;
    @StringRes
    public static final int abc_toolbar_collapse_description = 2131820573;

    /**
     * The four no-app alert ids also rise in steps of one; the title and download ids fill the
     * dialog's title and positive button.
     */
    @StringRes
    public static final int noapp_alert_body = 2131820732;
    @StringRes
    public static final int noapp_alert_download = 2131820733;
    @StringRes
    public static final int noapp_alert_share = 2131820734;
    @StringRes
    public static final int noapp_alert_title = 2131820735;

    @StringRes
    public static final int search_menu_title = 2131820771;
    @StringRes
    public static final int status_bar_notification_info_overflow = 2131820786;
}
