/*
 * Copies four animation resource ids from the generated R.anim class into public constants of the
 * same names; a removed resource breaks compilation here.
 */
package app.core.res;

import com.dalrelio.videoeditor.R;

/** Animations read by name. */
public final class AnimIds {
    public static final int enter_left_to_right = R.anim.enter_left_to_right;
    public static final int enter_right_to_left = R.anim.enter_right_to_left;
    public static final int exit_left_to_right = R.anim.exit_left_to_right;
    public static final int exit_right_to_left = R.anim.exit_right_to_left;
}
