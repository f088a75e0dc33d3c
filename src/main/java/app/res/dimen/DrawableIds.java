package app.res.dimen;

/**
 * Every field is a static final int set from a literal, so each is a compile-time constant that
 * javac copies into any class that reads it. Changing a value here does not reach those callers
 * until they are recompiled as well. Being constants, the fields can also serve as switch case
 * labels. The fields appear in name order, and their values rise with that order. No two values
 * are equal, which matters for such a switch, since two equal case labels would not compile.
 */
public final class DrawableIds {
    /**
     * This field starts an unbroken run in which each field adds exactly one, through
     * abc_vector_test. So 2131230741 here is followed by 2131230742 on the next field, and the run
     * reaches 2131230826 after 86 fields. There is no spare number inside the run, so a name added
     * in its place in the order must take a value that no other field already holds.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230741;
    public static final int abc_action_bar_item_background_material = 2131230742;
    public static final int abc_btn_borderless_material = 2131230743;
    public static final int abc_btn_check_material = 2131230744;
    public static final int abc_btn_check_material_anim = 2131230745;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230746;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230747;
    public static final int abc_btn_colored_material = 2131230748;
    public static final int abc_btn_default_mtrl_shape = 2131230749;
    public static final int abc_btn_radio_material = 2131230750;
    public static final int abc_btn_radio_material_anim = 2131230751;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230752;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230753;
    /**
     * Digits in a name do not track the value: the suffixes 00001 and 00012 sit on consecutive
     * values, 2131230754 and 2131230755.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230754;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230755;
    public static final int abc_cab_background_internal_bg = 2131230756;
    public static final int abc_cab_background_top_material = 2131230757;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230758;
    public static final int abc_control_background_material = 2131230759;
    public static final int abc_dialog_material_background = 2131230760;
    public static final int abc_edit_text_material = 2131230761;
    public static final int abc_ic_ab_back_material = 2131230762;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230763;
    public static final int abc_ic_clear_material = 2131230764;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230765;
    public static final int abc_ic_go_search_api_material = 2131230766;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230767;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230768;
    public static final int abc_ic_menu_overflow_material = 2131230769;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230770;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230771;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230772;
    public static final int abc_ic_search_api_material = 2131230773;
    /**
     * The six star fields hold the consecutive values 2131230774 through 2131230779. Adding 3 to
     * move from 2131230774 to 2131230777 works only because of where they fall in this run, and
     * nothing in the class keeps that spacing fixed.
     */
    public static final int abc_ic_star_black_16dp = 2131230774;
    public static final int abc_ic_star_black_36dp = 2131230775;
    public static final int abc_ic_star_black_48dp = 2131230776;
    public static final int abc_ic_star_half_black_16dp = 2131230777;
    public static final int abc_ic_star_half_black_36dp = 2131230778;
    public static final int abc_ic_star_half_black_48dp = 2131230779;
    public static final int abc_ic_voice_search_api_material = 2131230780;
    public static final int abc_item_background_holo_dark = 2131230781;
    public static final int abc_item_background_holo_light = 2131230782;
    public static final int abc_list_divider_material = 2131230783;
    public static final int abc_list_divider_mtrl_alpha = 2131230784;
    public static final int abc_list_focused_holo = 2131230785;
    public static final int abc_list_longpressed_holo = 2131230786;
    public static final int abc_list_pressed_holo_dark = 2131230787;
    public static final int abc_list_pressed_holo_light = 2131230788;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230789;
    public static final int abc_list_selector_background_transition_holo_light = 2131230790;
    public static final int abc_list_selector_disabled_holo_dark = 2131230791;
    public static final int abc_list_selector_disabled_holo_light = 2131230792;
    public static final int abc_list_selector_holo_dark = 2131230793;
    public static final int abc_list_selector_holo_light = 2131230794;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230795;
    public static final int abc_popup_background_mtrl_mult = 2131230796;
    public static final int abc_ratingbar_indicator_material = 2131230797;
    public static final int abc_ratingbar_material = 2131230798;
    public static final int abc_ratingbar_small_material = 2131230799;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230800;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230801;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230802;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230803;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230804;
    public static final int abc_seekbar_thumb_material = 2131230805;
    public static final int abc_seekbar_tick_mark_material = 2131230806;
    public static final int abc_seekbar_track_material = 2131230807;
    public static final int abc_spinner_mtrl_am_alpha = 2131230808;
    public static final int abc_spinner_textfield_background_material = 2131230809;
    public static final int abc_switch_thumb_material = 2131230810;
    public static final int abc_switch_track_mtrl_alpha = 2131230811;
    public static final int abc_tab_indicator_material = 2131230812;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230813;
    public static final int abc_text_cursor_material = 2131230814;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230815;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230816;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230817;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230818;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230819;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230820;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230821;
    public static final int abc_textfield_default_mtrl_alpha = 2131230822;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230823;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230824;
    public static final int abc_textfield_search_material = 2131230825;
    /**
     * The first run ends here at 2131230826. The next field jumps to 2131230835, leaving
     * 2131230827 through 2131230834 unused. Code that assumes every number between the lowest and
     * highest value belongs to a field would fail at this point.
     */
    public static final int abc_vector_test = 2131230826;
    public static final int avd_hide_password = 2131230835;
    public static final int avd_show_password = 2131230836;
    /**
     * Values resume at 2131230839 after skipping 2131230837 and 2131230838. They then skip
     * 2131230843 before the four fields that start at 2131230844.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230839;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230840;
    public static final int btn_checkbox_unchecked_mtrl = 2131230841;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230842;
    public static final int btn_radio_off_mtrl = 2131230844;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230845;
    public static final int btn_radio_on_mtrl = 2131230846;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230847;
    /**
     * A gap of 29 unused numbers separates 2131230847 above from 2131230877. That value opens a
     * run of six consecutive values ending at 2131230882.
     */
    public static final int design_bottom_navigation_item_background = 2131230877;
    public static final int design_fab_background = 2131230878;
    public static final int design_ic_visibility = 2131230879;
    public static final int design_ic_visibility_off = 2131230880;
    public static final int design_password_eye = 2131230881;
    public static final int design_snackbar_background = 2131230882;
    /**
     * From here the spacing is irregular: 2131230912, 2131230918 and 2131230923 stand alone. They
     * are followed by the pairs 2131230931–2131230932 and 2131230936–2131230937, so neighbouring
     * fields in this stretch differ by anywhere from 1 to 8.
     */
    public static final int ic_calendar_black_24dp = 2131230912;
    public static final int ic_clear_black_24dp = 2131230918;
    public static final int ic_edit_black_24dp = 2131230923;
    public static final int ic_keyboard_arrow_left_black_24dp = 2131230931;
    public static final int ic_keyboard_arrow_right_black_24dp = 2131230932;
    public static final int ic_menu_arrow_down_black_24dp = 2131230936;
    public static final int ic_menu_arrow_up_black_24dp = 2131230937;
    /**
     * These four fields take the consecutive values 2131230940 through 2131230943.
     */
    public static final int ic_mtrl_checked_circle = 2131230940;
    public static final int ic_mtrl_chip_checked_black = 2131230941;
    public static final int ic_mtrl_chip_checked_circle = 2131230942;
    public static final int ic_mtrl_chip_close_circle = 2131230943;
    /**
     * After another gap of 29 numbers, nine consecutive values run from 2131230973 to 2131230981.
     */
    public static final int mtrl_dialog_background = 2131230973;
    public static final int mtrl_dropdown_arrow = 2131230974;
    public static final int mtrl_ic_arrow_drop_down = 2131230975;
    public static final int mtrl_ic_arrow_drop_up = 2131230976;
    public static final int mtrl_ic_cancel = 2131230977;
    public static final int mtrl_ic_error = 2131230978;
    public static final int mtrl_popupmenu_background = 2131230979;
    public static final int mtrl_popupmenu_background_dark = 2131230980;
    public static final int mtrl_tabs_default_indicator = 2131230981;
    /**
     * This value sits one past the skipped 2131230982. From here, thirteen fields through
     * notify_panel_notification_icon_bg take consecutive values up to 2131230995.
     */
    public static final int navigation_empty_icon = 2131230983;
    public static final int notification_action_background = 2131230984;
    public static final int notification_bg = 2131230985;
    public static final int notification_bg_low = 2131230986;
    public static final int notification_bg_low_normal = 2131230987;
    public static final int notification_bg_low_pressed = 2131230988;
    public static final int notification_bg_normal = 2131230989;
    public static final int notification_bg_normal_pressed = 2131230990;
    public static final int notification_icon_background = 2131230991;
    public static final int notification_template_icon_bg = 2131230992;
    public static final int notification_template_icon_low_bg = 2131230993;
    public static final int notification_tile_bg = 2131230994;
    public static final int notify_panel_notification_icon_bg = 2131230995;
    /**
     * This is the widest gap in the class: the 34 numbers from 2131230996 through 2131231029 lie
     * between the previous field and this one.
     */
    public static final int test_custom_background = 2131231030;
    /**
     * The last two fields are consecutive, 2131231034 and 2131231035, with 2131231031 to
     * 2131231033 unused. 2131231035 is the largest value, so the class's values span 295 numbers
     * while it declares only 138 fields.
     */
    public static final int tooltip_frame_dark = 2131231034;
    public static final int tooltip_frame_light = 2131231035;
}
