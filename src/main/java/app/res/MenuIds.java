/*
 * Holds three menu identifiers; two of them are assigned in the static block.
 */
package app.res;

public final class MenuIds {

	public static final int layer_options;
	public static final int tl_handle_menu = 2131558404;
	public static final int videotools_toolbarmenu;

	static {
		layer_options = 2131558402;
		videotools_toolbarmenu = 2131558405;
	}
}
