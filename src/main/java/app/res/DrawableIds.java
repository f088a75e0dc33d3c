/*
 * Declares int identifiers named after drawable shapes, icons, backgrounds and animation frames,
 * as public static final fields of one class with no methods. Most are constant expressions fixed
 * at declaration, so the compiler copies their numbers into each class that reads them. The
 * fifteen fields declared last are blank finals, assigned in the static block and read from this
 * class at run time. Both groups share one numbering, and the static-block values fill gaps left
 * between the declared ones.
 */
package app.res;

/**
 * No mutable state: each field is written exactly once, at declaration or in the static block, and
 * stays fixed while the class is loaded.
 */
public final class DrawableIds {

	/**
	 * The opening run climbs by exactly one from 2131230741 to 2131230826 across eighty-six names.
	 * No two fields in the class share a value, so any addition needs a number no other field
	 * holds.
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
	 * Numbers inside names carry no weight in the values: abc_btn_switch_to_on_mtrl_00001 and
	 * abc_btn_switch_to_on_mtrl_00012 still sit on the consecutive values 2131230754 and
	 * 2131230755.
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
	public static final int abc_vector_test = 2131230826;
	/**
	 * Sorting the names by character code matches ascending values, so align_pos_bottom follows
	 * abc_vector_test at the next number, 2131230827, and the six align_pos entries run on to
	 * 2131230832.
	 */
	public static final int align_pos_bottom = 2131230827;
	public static final int align_pos_centerc = 2131230828;
	public static final int align_pos_centerf = 2131230829;
	public static final int align_pos_left = 2131230830;
	public static final int align_pos_right = 2131230831;
	public static final int align_pos_top = 2131230832;
	/**
	 * The step from 2131230832 to 2131230837 leaves four values that no field in this class holds.
	 */
	public static final int bg_keyframe_layer = 2131230837;
	public static final int bottomgradient = 2131230838;
	public static final int btn_checkbox_checked_mtrl = 2131230839;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230840;
	public static final int btn_checkbox_unchecked_mtrl = 2131230841;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230842;
	/**
	 * No field here holds 2131230843, which falls between
	 * btn_checkbox_unchecked_to_checked_mtrl_animation and btn_radio_off_mtrl.
	 */
	public static final int btn_radio_off_mtrl = 2131230844;
	public static final int btn_radio_off_to_on_mtrl_animation = 2131230845;
	public static final int btn_radio_on_mtrl = 2131230846;
	public static final int btn_radio_on_to_off_mtrl_animation = 2131230847;
	/**
	 * cat2 and circle_down sit on the neighbouring values 2131230850 and 2131230851. No field
	 * holds 2131230848 or 2131230849, which come after btn_radio_on_to_off_mtrl_animation.
	 */
	public static final int cat2 = 2131230850;
	public static final int circle_down = 2131230851;
	public static final int colored_ripple = 2131230854;
	/**
	 * The static block fills part of the wide step from 2131230854 to 2131230892: customborder
	 * takes 2131230875 and ghost_view_bg 2131230886, each landing where its name falls in the
	 * sorted order.
	 */
	public static final int gray_circle = 2131230892;
	/**
	 * ic_action_arrow_back_ios, assigned 2131230897 in the static block, comes just before this
	 * field both by name and by value.
	 */
	public static final int ic_action_check = 2131230898;
	public static final int ic_adjust = 2131230900;
	public static final int ic_anim_next_frame = 2131230901;
	/**
	 * ic_anim_pausetoplay and ic_anim_playtopause, at 2131230902 and 2131230903, are set in the
	 * static block, yet they fill exactly the two values between ic_anim_next_frame and
	 * ic_anim_pre_frame.
	 */
	public static final int ic_anim_pre_frame = 2131230904;
	public static final int ic_anim_seektozero = 2131230905;
	/**
	 * By character code an underscore sorts before a lowercase letter, so ic_anim_seektozero at
	 * 2131230905 comes just before ic_animation at 2131230906.
	 */
	public static final int ic_animation = 2131230906;
	public static final int ic_arrow_back_32dp = 2131230907;
	public static final int ic_arrow_drop_down = 2131230908;
	public static final int ic_back = 2131230910;
	public static final int ic_brightness_1_black_24dp = 2131230911;
	public static final int ic_cancel = 2131230913;
	public static final int ic_cancel_24dp = 2131230914;
	public static final int ic_check = 2131230915;
	public static final int ic_cirlcle_play = 2131230917;
	public static final int ic_cut = 2131230919;
	public static final int ic_edit = 2131230922;
	public static final int ic_image = 2131230929;
	public static final int ic_info_outline_24dp = 2131230930;
	public static final int ic_more_horiz = 2131230938;
	public static final int ic_next = 2131230944;
	public static final int ic_next_frame = 2131230945;
	/**
	 * ic_plus_24dp, from the static block, takes 2131230948, the value between ic_penw and
	 * ic_previous.
	 */
	public static final int ic_penw = 2131230947;
	public static final int ic_previous = 2131230949;
	public static final int ic_question = 2131230950;
	public static final int ic_rubishbin = 2131230951;
	public static final int ic_settings_24dp = 2131230953;
	public static final int ic_social_insta = 2131230954;
	public static final int ic_text = 2131230957;
	public static final int ic_timer_24dp = 2131230958;
	public static final int ic_transition = 2131230960;
	public static final int is_up_indicator = 2131230964;
	public static final int l_handle = 2131230966;
	/**
	 * l_handle at 2131230966 and music_note at 2131230982 leave fifteen values between them that
	 * no field holds.
	 */
	public static final int music_note = 2131230982;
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
	 * playbut_anim03 and playbut_anim04, from the static block, hold 2131230998 and 2131230999,
	 * directly below primary_smooth_rect.
	 */
	public static final int primary_smooth_rect = 2131231000;
	/**
	 * r_handle comes before rectengle because an underscore sorts before e. rectengle and
	 * ripple_circle, both static-block fields, take 2131231004 and 2131231005.
	 */
	public static final int r_handle = 2131231001;
	public static final int ripple_primary_smooth_rect = 2131231006;
	public static final int ripple_smooth_rect = 2131231009;
	public static final int seekbar_bg = 2131231012;
	public static final int seekbar_progress = 2131231013;
	public static final int seekbar_style = 2131231014;
	public static final int shape_circle = 2131231017;
	public static final int shape_progresscircle = 2131231018;
	public static final int shape_round_rect = 2131231019;
	public static final int shape_smooth_rect = 2131231020;
	/**
	 * smallsquare, set to 2131231024 in the static block, sits one below smooth_bg.
	 */
	public static final int smooth_bg = 2131231025;
	public static final int star = 2131231029;
	public static final int tooltip_frame_dark = 2131231034;
	public static final int tooltip_frame_light = 2131231035;
	public static final int white_view_rect = 2131231039;
	public static final int yellow_rect_stroke = 2131231040;
	/**
	 * From here on the fields are blank finals. Each must be assigned exactly once in the static
	 * block below or the class does not compile. Since none is a compile-time constant, none can
	 * serve as a switch case label, and readers fetch the value from this class instead of holding
	 * a copy.
	 */
	public static final int customborder;
	public static final int ghost_view_bg;

	public static final int gray_rectangle;
	public static final int gray_round_rect;
	public static final int ic_action_arrow_back_ios;

	public static final int ic_anim_pausetoplay;
	public static final int ic_anim_playtopause;

	public static final int ic_plus_24dp;
	public static final int keyframe_border;
	public static final int playbut_anim03;
	public static final int playbut_anim04;
	public static final int rectengle;
	public static final int ripple_circle;
	public static final int ripple_round_rect;
	public static final int smallsquare;

	static {
		// Runs once at class initialization, in source order, so a change to a number here reaches
		// readers without recompiling them. The declared constants above stay copied into each
		// reader until that reader is rebuilt.
		customborder = 2131230875;
		ghost_view_bg = 2131230886;
		gray_rectangle = 2131230893;
		gray_round_rect = 2131230894;
		ic_action_arrow_back_ios = 2131230897;
		ic_anim_pausetoplay = 2131230902;
		ic_anim_playtopause = 2131230903;
		ic_plus_24dp = 2131230948;
		keyframe_border = 2131230965;
		playbut_anim03 = 2131230998;
		playbut_anim04 = 2131230999;
		// ripple_round_rect at 2131231008 leaves 2131231007 unheld between
		// ripple_primary_smooth_rect and ripple_smooth_rect.
		rectengle = 2131231004;
		ripple_circle = 2131231005;
		ripple_round_rect = 2131231008;
		smallsquare = 2131231024;
	}
}
