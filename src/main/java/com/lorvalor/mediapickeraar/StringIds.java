/*
 * Holds int ids that code passes to getString to get displayed text; the picker activities read
 * all as the MediaGrouper argument and select as the action bar title. Each field is a public
 * static final int constant, so javac copies its value into every class that reads it, and a
 * changed value here reaches those classes only after they are recompiled too.
 */
package com.lorvalor.mediapickeraar;

/**
 * Final and made only of static constants, so it acts as a flat lookup table; the shown code reads
 * its fields directly and never creates an instance.
 */
public final class StringIds {
  /**
   * Values rise in declaration order but are not consecutive across the table, for example
   * 2131820573 for abc_toolbar_collapse_description is followed by 2131820582 for all, so an id
   * must not be computed by adding an offset to a neighbouring one.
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
  
  /**
   * Both AudioPickerActivity and ImagePickerActivity pass getString(all) to the MediaGrouper
   * constructor before adding any items, so changing this id changes the text both pickers hand to
   * their groupers.
   */
  public static final int all = 2131820582;
  
  public static final int appbar_scrolling_view_behavior = 2131820585;
  
  public static final int audio = 2131820586;
  
  public static final int bottom_sheet_behavior = 2131820594;
  
  public static final int character_counter_content_description = 2131820603;
  
  public static final int character_counter_overflowed_content_description = 2131820604;
  
  public static final int character_counter_pattern = 2131820605;
  
  public static final int chip_text = 2131820606;
  
  public static final int clear_text_end_icon_content_description = 2131820607;
  
  public static final int error_icon_content_description = 2131820654;
  
  public static final int exposed_dropdown_menu_content_description = 2131820657;
  
  public static final int fab_transformation_scrim_behavior = 2131820658;
  
  public static final int fab_transformation_sheet_behavior = 2131820659;
  
  public static final int hide_bottom_view_on_scroll_behavior = 2131820673;
  
  public static final int icon_content_description = 2131820675;
  
  public static final int long_press = 2131820681;
  
  public static final int mtrl_badge_numberless_content_description = 2131820694;
  
  public static final int mtrl_chip_close_icon_content_description = 2131820695;
  
  public static final int mtrl_exceed_max_badge_number_suffix = 2131820696;
  
  public static final int mtrl_picker_a11y_next_month = 2131820697;
  
  public static final int mtrl_picker_a11y_prev_month = 2131820698;
  
  public static final int mtrl_picker_announce_current_selection = 2131820699;
  
  public static final int mtrl_picker_cancel = 2131820700;
  
  public static final int mtrl_picker_confirm = 2131820701;
  
  public static final int mtrl_picker_date_header_selected = 2131820702;
  
  public static final int mtrl_picker_date_header_title = 2131820703;
  
  public static final int mtrl_picker_date_header_unselected = 2131820704;
  
  public static final int mtrl_picker_day_of_week_column_header = 2131820705;
  
  public static final int mtrl_picker_invalid_format = 2131820706;
  
  public static final int mtrl_picker_invalid_format_example = 2131820707;
  
  public static final int mtrl_picker_invalid_format_use = 2131820708;
  
  public static final int mtrl_picker_invalid_range = 2131820709;
  
  public static final int mtrl_picker_navigate_to_year_description = 2131820710;
  
  public static final int mtrl_picker_out_of_range = 2131820711;
  
  public static final int mtrl_picker_range_header_only_end_selected = 2131820712;
  
  public static final int mtrl_picker_range_header_only_start_selected = 2131820713;
  
  public static final int mtrl_picker_range_header_selected = 2131820714;
  
  public static final int mtrl_picker_range_header_title = 2131820715;
  
  public static final int mtrl_picker_range_header_unselected = 2131820716;
  
  public static final int mtrl_picker_save = 2131820717;
  
  public static final int mtrl_picker_text_input_date_hint = 2131820718;
  
  public static final int mtrl_picker_text_input_date_range_end_hint = 2131820719;
  
  public static final int mtrl_picker_text_input_date_range_start_hint = 2131820720;
  
  public static final int mtrl_picker_text_input_day_abbr = 2131820721;
  
  public static final int mtrl_picker_text_input_month_abbr = 2131820722;
  
  public static final int mtrl_picker_text_input_year_abbr = 2131820723;
  
  public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820724;
  
  public static final int mtrl_picker_toggle_to_day_selection = 2131820725;
  
  public static final int mtrl_picker_toggle_to_text_input_mode = 2131820726;
  
  public static final int mtrl_picker_toggle_to_year_selection = 2131820727;
  
  public static final int password_toggle_content_description = 2131820738;
  
  public static final int path_password_eye = 2131820739;
  
  public static final int path_password_eye_mask_strike_through = 2131820740;
  
  public static final int path_password_eye_mask_visible = 2131820741;
  
  public static final int path_password_strike_through = 2131820742;
  
  public static final int photo = 2131820743;
  
  public static final int search_menu_title = 2131820771;
  
  /**
   * ImagePickerActivity fetches this text through getResources().getString and sets it as the
   * action bar title in onCreate; getString throws Resources.NotFoundException when no string
   * resource has this id, which would stop the activity during creation.
   */
  public static final int select = 2131820773;
  
  public static final int selected_media = 2131820778;
  
  public static final int status_bar_notification_info_overflow = 2131820786;
  
  public static final int tap_preview = 2131820790;
  
  public static final int video = 2131820816;
}
