package com.dalrelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dalrelio.videoeditor.R;
import com.google.android.gms.ads.AdView;
import com.lorvalor.menueffect.gl.myGLSurfaceView;
import com.lorvalor.uilibs.DottedViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenOpensWithVersionStartButtonAndAdsForAnUnpaidUser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getApplication() instanceof LitApp);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.main_version)).getText().toString());
        assertTrue(activity.findViewById(R.id.playBut).isClickable());
        assertTrue(activity.findViewById(R.id.custom_ad_flipper) instanceof DottedViewFlipper);
        assertTrue(activity.findViewById(R.id.main_effectsurface) instanceof myGLSurfaceView);
        // Billing answers unpaid: the remove-ads product is offered and the ads are set up.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_pro_button).getVisibility());
        View banner = activity.findViewById(R.id.adView);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(MainActivity.interstitialAd);
    }
}
