package app.res;

import com.dalrelio.videoeditor.R;

/** Styles read by name. */
public final class StyleIds {
    public static final int LSMediaLibPopupWindowAnim = R.style.LSMediaLibPopupWindowAnim;
}
