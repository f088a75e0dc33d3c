/*
 * Declares int identifiers named after colors and color styles, held as public static final fields
 * of one class with no methods. Most fields are constant expressions set at declaration, so the
 * compiler copies their numbers into each class that reads them. colorAccent and colorOrange are
 * blank finals assigned in the static block, so readers load those two from this class at run
 * time, once it is initialized.
 */
package app.res;

/**
 * The class keeps no mutable state: each field is assigned exactly once, either at its declaration
 * or in the static block, and final forbids any later write.
 */
public final class ColorIds {

	/**
	 * Values climb by exactly one inside each run, here from 2131099652 to 2131099687 over
	 * thirty-six names. No two fields in the class share a value, so a new entry must take a
	 * number no other field uses.
	 */
	public static final int abc_background_cache_hint_selector_material_dark = 2131099652;
	public static final int abc_background_cache_hint_selector_material_light = 2131099653;
	public static final int abc_btn_colored_borderless_text_material = 2131099654;
	public static final int abc_btn_colored_text_material = 2131099655;
	public static final int abc_color_highlight_material = 2131099656;
	public static final int abc_hint_foreground_material_dark = 2131099657;
	public static final int abc_hint_foreground_material_light = 2131099658;
	public static final int abc_input_method_navigation_guard = 2131099659;
	public static final int abc_primary_text_disable_only_material_dark = 2131099660;
	public static final int abc_primary_text_disable_only_material_light = 2131099661;
	public static final int abc_primary_text_material_dark = 2131099662;
	public static final int abc_primary_text_material_light = 2131099663;
	public static final int abc_search_url_text = 2131099664;
	public static final int abc_search_url_text_normal = 2131099665;
	public static final int abc_search_url_text_pressed = 2131099666;
	public static final int abc_search_url_text_selected = 2131099667;
	public static final int abc_secondary_text_material_dark = 2131099668;
	public static final int abc_secondary_text_material_light = 2131099669;
	public static final int abc_tint_btn_checkable = 2131099670;
	public static final int abc_tint_default = 2131099671;
	public static final int abc_tint_edittext = 2131099672;
	public static final int abc_tint_seek_thumb = 2131099673;
	public static final int abc_tint_spinner = 2131099674;
	public static final int abc_tint_switch_track = 2131099675;
	public static final int accent_material_dark = 2131099676;
	public static final int accent_material_light = 2131099677;
	public static final int background_floating_material_dark = 2131099678;
	public static final int background_floating_material_light = 2131099679;
	public static final int background_material_dark = 2131099680;
	public static final int background_material_light = 2131099681;
	public static final int bright_foreground_disabled_material_dark = 2131099682;
	public static final int bright_foreground_disabled_material_light = 2131099683;
	public static final int bright_foreground_inverse_material_dark = 2131099684;
	public static final int bright_foreground_inverse_material_light = 2131099685;
	public static final int bright_foreground_material_dark = 2131099686;
	public static final int bright_foreground_material_light = 2131099687;
	/**
	 * The step from 2131099687 to 2131099692 skips four values that no field here holds; larger
	 * skips follow further down, such as 2131099702 to 2131099753 and 2131099774 to 2131099836.
	 */
	public static final int button_material_dark = 2131099692;
	public static final int button_material_light = 2131099693;
	/**
	 * A blank final must be assigned exactly once before class initialization finishes or the
	 * class does not compile. Because it is not a compile-time constant, it cannot be used as a
	 * switch case label.
	 */
	public static final int colorAccent;

	/**
	 * Its value 2131099700 sits between colorAccent at 2131099699 and colorPrimary at 2131099701,
	 * so the numbering runs on unbroken across both ways of initializing.
	 */
	public static final int colorOrange;

	public static final int colorPrimary = 2131099701;
	public static final int colorPrimaryDark = 2131099702;
	public static final int dim_foreground_disabled_material_dark = 2131099753;
	public static final int dim_foreground_disabled_material_light = 2131099754;
	public static final int dim_foreground_material_dark = 2131099755;
	public static final int dim_foreground_material_light = 2131099756;
	public static final int error_color_material_dark = 2131099757;
	public static final int error_color_material_light = 2131099758;
	public static final int foreground_material_dark = 2131099759;
	public static final int foreground_material_light = 2131099760;
	public static final int highlighted_text_material_dark = 2131099761;
	public static final int highlighted_text_material_light = 2131099762;
	public static final int material_blue_grey_800 = 2131099763;
	public static final int material_blue_grey_900 = 2131099764;
	public static final int material_blue_grey_950 = 2131099765;
	public static final int material_deep_teal_200 = 2131099766;
	public static final int material_deep_teal_500 = 2131099767;
	public static final int material_grey_100 = 2131099768;
	public static final int material_grey_300 = 2131099769;
	public static final int material_grey_50 = 2131099770;
	public static final int material_grey_600 = 2131099771;
	public static final int material_grey_800 = 2131099772;
	public static final int material_grey_850 = 2131099773;
	public static final int material_grey_900 = 2131099774;
	public static final int notification_action_color_filter = 2131099836;
	public static final int notification_icon_bg_color = 2131099837;
	public static final int notification_material_background_media_default_color = 2131099838;
	public static final int primary_dark_material_dark = 2131099839;
	public static final int primary_dark_material_light = 2131099840;
	public static final int primary_material_dark = 2131099841;
	public static final int primary_material_light = 2131099842;
	public static final int primary_text_default_material_dark = 2131099843;
	public static final int primary_text_default_material_light = 2131099844;
	public static final int primary_text_disabled_material_dark = 2131099845;
	public static final int primary_text_disabled_material_light = 2131099846;
	/**
	 * Ordering the names by character code lines them up with ascending values: red at 2131099847
	 * falls between primary_text_disabled_material_light at 2131099846 and ripple_material_dark at
	 * 2131099848.
	 */
	public static final int red = 2131099847;
	public static final int ripple_material_dark = 2131099848;
	public static final int ripple_material_light = 2131099849;
	public static final int secondary_text_default_material_dark = 2131099850;
	public static final int secondary_text_default_material_light = 2131099851;
	public static final int secondary_text_disabled_material_dark = 2131099852;
	public static final int secondary_text_disabled_material_light = 2131099853;
	public static final int switch_thumb_disabled_material_dark = 2131099855;
	public static final int switch_thumb_disabled_material_light = 2131099856;
	public static final int switch_thumb_material_dark = 2131099857;
	public static final int switch_thumb_material_light = 2131099858;
	public static final int switch_thumb_normal_material_dark = 2131099859;
	public static final int switch_thumb_normal_material_light = 2131099860;
	public static final int tooltip_background_dark = 2131099863;
	public static final int tooltip_background_light = 2131099864;
	public static final int white = 2131099866;

	/**
	 * Capital letters sort before lowercase ones by character code, so DarkGray and FifthColor
	 * take the two lowest values, 2131099648 and 2131099649, even though they are declared last;
	 * source order does not set the numbers.
	 */
	public static final int DarkGray = 2131099648;
	public static final int FifthColor = 2131099649;

	static {
		// Runs once when the class is initialized, so a change to either number here reaches
		// readers without recompiling them. The constants above differ: their copies in other
		// classes stay as they were until those classes are rebuilt.
		colorAccent = 2131099699;
		colorOrange = 2131099700;
	}

}
