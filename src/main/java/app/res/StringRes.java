/*
 * Holds named int constants with no methods and no instance state. Every value is distinct, and
 * the values rise strictly down the list, with gaps between many neighbours.
 */
package app.res;

/**
 * As static final ints initialised with literals, these are compile-time constants: the compiler
 * copies each value into any class that reads it, so a changed value reaches those classes only
 * when they are recompiled.
 */
public final class StringRes {
	/**
	 * The first 29 entries, through ad_loading, take consecutive values from 2131820547 to
	 * 2131820575.
	 */
	public static final int abc_action_bar_home_description = 2131820547;
	public static final int abc_action_bar_up_description = 2131820548;
	public static final int abc_action_menu_overflow_description = 2131820549;
	public static final int abc_action_mode_done = 2131820550;
	public static final int abc_activity_chooser_view_see_all = 2131820551;
	public static final int abc_activitychooserview_choose_application = 2131820552;
	public static final int abc_capital_off = 2131820553;
	public static final int abc_capital_on = 2131820554;
	public static final int abc_menu_alt_shortcut_label = 2131820555;
	public static final int abc_menu_ctrl_shortcut_label = 2131820556;
	public static final int abc_menu_delete_shortcut_label = 2131820557;
	public static final int abc_menu_enter_shortcut_label = 2131820558;
	public static final int abc_menu_function_shortcut_label = 2131820559;
	public static final int abc_menu_meta_shortcut_label = 2131820560;
	public static final int abc_menu_shift_shortcut_label = 2131820561;
	public static final int abc_menu_space_shortcut_label = 2131820562;
	public static final int abc_menu_sym_shortcut_label = 2131820563;
	public static final int abc_prepend_shortcut_label = 2131820564;
	public static final int abc_search_hint = 2131820565;
	public static final int abc_searchview_description_clear = 2131820566;
	public static final int abc_searchview_description_query = 2131820567;
	public static final int abc_searchview_description_search = 2131820568;
	public static final int abc_searchview_description_submit = 2131820569;
	public static final int abc_searchview_description_voice = 2131820570;
	public static final int abc_shareactionprovider_share_with = 2131820571;
	public static final int abc_shareactionprovider_share_with_application = 2131820572;
	public static final int abc_toolbar_collapse_description = 2131820573;
	public static final int ad_anavailable = 2131820574;
	public static final int ad_loading = 2131820575;


	/**
	 * From here the values skip: add_new is 2131820576 but anim jumps to 2131820583, so the six
	 * numbers between them match no name in this class.
	 */
	public static final int add_new = 2131820576;
	public static final int anim = 2131820583;
	public static final int app_name = 2131820584;
	public static final int audio_tool = 2131820588;
	public static final int audiotools_subtitle = 2131820589;
	public static final int bottom = 2131820593;
	public static final int buy_text = 2131820595;
	public static final int buy_text_wo = 2131820596;
	public static final int buy_the_app = 2131820597;
	public static final int center_crop = 2131820600;
	public static final int center_fit = 2131820601;

	public static final int cont = 2131820631;
	public static final int crop = 2131820632;

	/**
	 * Because no two values are equal, any of these can appear together as case labels in one
	 * switch statement, and a lookup by value finds at most one name.
	 */
	public static final int delete = 2131820634;
	public static final int deletelayer = 2131820638;
	public static final int deletelayermsg = 2131820639;
	public static final int discard = 2131820642;
	public static final int done = 2131820643;
	public static final int dont_put_back = 2131820645;
	public static final int download_other = 2131820646;
	public static final int draft_msg = 2131820648;
	public static final int draft_project = 2131820649;
	public static final int end_p = 2131820652;
	public static final int export_video = 2131820656;

	public static final int follow_dalrelio = 2131820665;
	public static final int frame = 2131820666;
	public static final int high = 2131820674;

	public static final int info = 2131820677;
	public static final int later = 2131820678;
	public static final int left = 2131820680;
	public static final int longpress_cancel = 2131820682;
	public static final int longtouch_drag = 2131820683;
	public static final int low = 2131820684;
	public static final int make_another = 2131820685;
	public static final int minute = 2131820686;
	public static final int mtocurrent = 2131820690;
	public static final int mtoend = 2131820691;
	public static final int mtostart = 2131820692;
	public static final int mtotime = 2131820693;

	/**
	 * never through new_project run consecutively from 2131820728 to 2131820731, after a gap of 35
	 * from mtotime.
	 */
	public static final int never = 2131820728;
	public static final int never_ask_but = 2131820729;
	public static final int never_ask_msg = 2131820730;
	public static final int new_project = 2131820731;

	/**
	 * quality sits alone between new_project and rate_now, 15 above the one and 5 below the other.
	 */
	public static final int quality = 2131820746;

	public static final int rate_now = 2131820751;
	public static final int rate_text = 2131820752;
	public static final int rate_text2 = 2131820753;
	public static final int read_perm_note = 2131820755;
	public static final int remove_watermark = 2131820756;
	public static final int res_pro_warn = 2131820758;
	public static final int resolution = 2131820759;
	public static final int right = 2131820760;

	public static final int save_exit = 2131820769;
	public static final int search_menu_title = 2131820771;
	public static final int second = 2131820772;
	public static final int set = 2131820780;
	public static final int start = 2131820784;
	public static final int start_p = 2131820785;
	public static final int status_bar_notification_info_overflow = 2131820786;
	public static final int top = 2131820797;
	public static final int total = 2131820798;

	/**
	 * Adding an entry whose value already appears here would break the one-name-per-value rule and
	 * any switch that lists both.
	 */
	public static final int total2 = 2131820799;
	public static final int trim = 2131820801;
	public static final int trimed = 2131820802;
	public static final int tutorial = 2131820815;
	public static final int video_tools = 2131820817;
	public static final int videotools_subtitle = 2131820818;
	/**
	 * watch_ad holds the largest value, so every constant here lies between 2131820547 and
	 * 2131820819 inclusive.
	 */
	public static final int watch_ad = 2131820819;
	
}
