/*
 * Checks, under Robolectric with the LitApp application, that literal resource id constants kept
 * in the app's own holder classes and in three library holders each resolve to the resource entry
 * of the same name. A constant whose number no longer matches its entry fails here with both names
 * in the message, and one more id is checked by loading it as a drawable.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.AnimatedVectorDrawable;

import com.dalrelio.LitApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {

    @Test
    public void literalIdsNameTheResourcesTheCodeMeans() {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms the manifest's application class was used, so the resource table is the app's
        // own and not a default one.
        assertTrue(app instanceof LitApp);
        Resources res = app.getResources();
        assertEquals("colorAccent", res.getResourceEntryName(ColorIds.colorAccent));
        assertEquals("ic_anim_playtopause", res.getResourceEntryName(DrawableIds.ic_anim_playtopause));
        assertEquals("videotools_toolbarmenu", res.getResourceEntryName(MenuIds.videotools_toolbarmenu));
        assertEquals("video_tools", res.getResourceEntryName(StringRes.video_tools));
        assertEquals("rate_now", res.getResourceEntryName(com.lorvalor.uilibs.StringIds.rate_now));
        assertEquals("tap_preview", res.getResourceEntryName(com.lorvalor.mediapickeraar.StringIds.tap_preview));
        assertEquals("noapp_alert_title", res.getResourceEntryName(com.lorvalor.shareintentview.ShareStrings.noapp_alert_title));
        // Loading through the application checks the id inflates to an animated vector, not just
        // that an entry of some name exists.
        assertTrue(app.getDrawable(DrawableIds.playbut_anim04) instanceof AnimatedVectorDrawable);
    }
}
