/*
 * Checks MediaUtils' conversions between microseconds, pixels, seconds and megabytes, and its
 * aspect-keeping fit. It also opens the home screen's start popup under Robolectric and reads the
 * popup window's dim amount and flags.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void formatsMicrosAsMinutesSecondsAndHundredths() {
        assertEquals("01:01.23", MediaUtils.formatTime(61_234_000L));
        // Minutes do not roll over into hours: 3,660 s is shown as 61 minutes.
        assertEquals("61:00.00", MediaUtils.formatTime(3_660_000_000L));
    }

    @Test
    public void convertsBetweenTimeAndPixels() {
        assertEquals(500_000L, MediaUtils.ratioToMicros(50, 100f));
        // 1.5 s with 100 gives 150, which matches 100 pixels per second.
        assertEquals(150, MediaUtils.microsToPixels(1_500_000L, 100));
        // Only whole milliseconds are kept: 1.2345 s is expected as 1,234,000 µs, not 1,234,500.
        assertEquals(1_234_000L, MediaUtils.secondsToMicros(1.2345f));
        assertEquals(1.1f, MediaUtils.fileSizeMb(3f, 3_000_000L), 0f);
    }

    @Test
    public void fitsInsideTheAreaKeepingTheAspect() {
        // Here the width limits the fit: 1000 × 1080 / 1920 is 562.5, and the expected height is
        // 562.
        assertArrayEquals(new int[]{1000, 562}, MediaUtils.fitSize(1920, 1080, 1000, 1000));
        assertArrayEquals(new int[]{562, 1000}, MediaUtils.fitSize(1080, 1920, 1000, 1000));
    }

    /** The home screen's start popup (dimPopupBackground): dimmed, with the popup's own window flags kept. */
    @Test
    public void theStartPopupDimsBehindItAndKeepsItsWindowFlags() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.playBut).performClick();
        // Idling the main looper runs the click's posted work, so the popup is showing before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        // The root of the popup's content view is the popup window's own view, and its layout
        // params carry the window's dim amount and flags.
        View window = popup.getContentView().getRootView();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(0.7f, p.dimAmount, 0f);
        // On failure, the message shows the flags in hex.
        assertTrue(Integer.toHexString(p.flags), (p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertTrue(Integer.toHexString(p.flags), (p.flags & WindowManager.LayoutParams.FLAG_SPLIT_TOUCH) != 0);
    }
}
