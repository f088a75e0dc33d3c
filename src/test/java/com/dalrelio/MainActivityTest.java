/*
 * A single Robolectric test that opens MainActivity on a first run and checks the home screen: the
 * LitApp application, the version text, the start button, the ad flipper, the unpaid billing and
 * ad state, GL effect surface drawing, and the start tutorial that is shown once and dismissed by
 * a tap. Static state is reset before and after through HomeJobsTest.resetHomeState.
 */
package com.dalrelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrelio.videoeditor.R;
import com.google.android.gms.ads.AdView;
import com.lorvalor.menueffect.gl.myGLSurfaceView;
import com.lorvalor.uilibs.DottedViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import lib.guide.tutorial.view.TutorialView;

/** Job 1: the home screen opens (the other home jobs are in HomeJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    @After
    public void resetStatics() throws Exception {
        // Reuses the home tests' reset so billing, remote config and the static ad fields start
        // unpaid and empty here too.
        HomeJobsTest.resetHomeState();
    }

    private static MainActivity open() {
        // No controller is kept: the test opens a second activity at the end to check the tutorial
        // does not return.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Collects the tutorial overlays attached directly to the decor view so the test can read
     * their text and tap them.
     */
    private static List<TutorialView> tutorials(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        List<TutorialView> found = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TutorialView) found.add((TutorialView) decor.getChildAt(i));
        }
        return found;
    }

    @Test
    public void homeScreenOpensWithVersionStartButtonAndAdsForAnUnpaidUser() throws Exception {
        MainActivity activity = open();

        assertTrue(activity.getApplication() instanceof LitApp);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.main_version)).getText().toString());
        assertTrue(activity.findViewById(R.id.playBut).isClickable());
        assertTrue(activity.findViewById(R.id.custom_ad_flipper) instanceof DottedViewFlipper);
        // Billing answers unpaid (onResume's refresh): the remove-ads product is offered and the ads are set up.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_pro_button).getVisibility());
        View banner = activity.findViewById(R.id.adView);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(MainActivity.interstitialAd);

        // The effect surface draws through its FPS listener, fed as the GL thread would.
        myGLSurfaceView surface = activity.findViewById(R.id.main_effectsurface);
        // The surface callbacks are called on the test thread with null GL arguments; more than a
        // second of wall time separates the two frames the FPS listener sees.
        surface.onSurfaceChanged(null, 1080, 1920);
        surface.onDrawFrame(null);
        Thread.sleep(1100);
        surface.onDrawFrame(null);

        // First run: the tutorial points at the start button with its text; a tap dismisses it.
        List<TutorialView> shown = tutorials(activity);
        assertEquals(1, shown.size());
        // The tutorial's description text is the first child of the overlay's first child.
        TextView text = (TextView) ((ViewGroup) shown.get(0).getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.tut_start_project_des), text.getText().toString());
        // The tap dismisses the overlay and records the tutorial as seen in preferences.
        assertTrue(shown.get(0).performClick());
        assertEquals(0, tutorials(activity).size());

        // It shows once.
        assertEquals(0, tutorials(open()).size());
    }
}
