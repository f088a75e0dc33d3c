/*
 * Robolectric tests that drive MainActivity's home screen: the start popup and its draft check,
 * the storage permission flow with its rationale and settings paths, the feedback and social
 * intents, remove-ads billing, and house ads read from remote config. Static state in
 * BillingClient, FirebaseRemoteConfig, BillingManager, CustomAdManager and MainActivity's ad
 * fields is cleared before and after each test by resetHomeState, which MainActivityTest also
 * calls. Each test builds the activity through open(), which keeps the controller for later
 * lifecycle steps, and taps views through tap(), which idles the main looper so posted work has
 * run before the assertions.
 */
package com.dalrelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.android.billingclient.api.BillingClient;
import com.dalrelio.videoeditor.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.lorvalor.editor.EditorActivity;
import com.lorvalor.fbsupport.CustomAd;
import com.lorvalor.fbsupport.CustomAdManager;
import com.lorvalor.fbsupport.CustomAdsSettings;
import com.lorvalor.fbsupport.billing.BillingManager;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;
import com.lorvalor.uilibs.AutoViewFlipper;
import com.lorvalor.uilibs.DottedViewFlipper;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lib.guide.tutorial.view.TutorialView;

/** Home screen jobs 2-6 (job 1, the screen opening, is MainActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Holds the PNG files that ad() writes for the house ads; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open() so a test can later pause and resume the same activity, as the remove-ads test
     * does to rerun the purchase refresh.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Running both before and after each test means a failing test cannot leave purchases,
     * remote-config values or loaded ads behind for the next one, including tests in
     * MainActivityTest.
     */
    @Before
    @After
    public void resetStatics() throws Exception {
        resetHomeState();
    }

    /** The app's and the stand-ins' static state that the home screen reads. */
    static void resetHomeState() throws Exception {
        // With no arguments the billing client reports no owned products, and a null map leaves
        // remote config with no values.
        BillingClient.setTestPurchases();
        FirebaseRemoteConfig.setTestValues(null);
        // These BillingManager fields are reached by reflection; each name must match a declared
        // field or getDeclaredField throws NoSuchFieldException and every test fails in setup.
        for (String name : new String[]{"client", "listener", "skuDetails", "purchases"}) {
            setStatic(BillingManager.class, name, null);
        }
        setStatic(CustomAdManager.class, "settings", null);
        MainActivity.interstitialAd = null;
        MainActivity.adTag = null;
    }

    /**
     * Passes null as the target because the fields are static; setAccessible lets the write reach
     * private fields.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private MainActivity open() {
        // setup() runs create, start, post-create, resume and visible; idling afterwards runs the
        // work those steps posted, such as billing callbacks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void tap(View v) {
        // performClick returns true only when the view has a click listener, so the assertion also
        // proves the view is wired before the posted work is idled.
        assertTrue(v.performClick());
        ShadowLooper.idleMainLooper();
    }

    private static PopupWindow latestPopup(Activity a) {
        // Robolectric's shadow application records the most recently shown PopupWindow, which is
        // how the tests reach the start popup's buttons.
        return shadowOf(a.getApplication()).getLatestPopupWindow();
    }

    /**
     * Counts only direct children of the decor view, since that is where the tutorial overlays are
     * attached.
     */
    private static int tutorialsShown(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        int n = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TutorialView) n++;
        }
        return n;
    }

    private static void assertPickerOpened(MainActivity a) {
        // Consumes the next started-for-result entry, so a second call sees the entry after it;
        // 101 is the request code MainActivity uses for the picker and "multiple" must be set.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("the media picker opens", started);
        assertEquals(MediaPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(101, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("multiple", false));
    }

    @Test
    public void newProjectFromTheStartPopupOpensTheMediaPicker() {
        // Granting before the activity opens sends the popup's new-project button straight to the
        // picker with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        MainActivity a = open();
        tap(a.findViewById(R.id.playBut));
        PopupWindow popup = latestPopup(a);
        assertTrue(popup.isShowing());

        tap(popup.getContentView().findViewById(R.id.new_project_button));

        assertFalse(popup.isShowing());
        assertPickerOpened(a);
    }

    @Test
    public void draftOpensTheEditorOnlyWhenSavedAndASecondTapOpensNoSecondPopup() {
        MainActivity a = open();
        tap(a.findViewById(R.id.playBut));
        PopupWindow first = latestPopup(a);
        tap(a.findViewById(R.id.playBut));
        // The second tap on the start button while the popup shows registers no new popup, so the
        // latest is still the first.
        assertSame("no second popup while one shows", first, latestPopup(a));

        tap(first.getContentView().findViewById(R.id.draft_project));
        // Without an "editorProject1" preference the draft button only toasts, the popup stays
        // open and nothing starts.
        assertEquals("No saved draft is available.", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());

        first.dismiss();
        // Any stored value, even "{}", satisfies the draft check; commit() writes synchronously so
        // the next tap already sees it.
        a.getSharedPreferences("editorPref", Activity.MODE_PRIVATE).edit().putString("editorProject1", "{}").commit();
        tap(a.findViewById(R.id.playBut));
        PopupWindow second = latestPopup(a);
        assertTrue(second != first && second.isShowing());
        tap(second.getContentView().findViewById(R.id.draft_project));
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // No PROJECT extra: the editor is opened to read the saved draft, the same way
        // EditorJobsTest.openDraft opens it.
        assertFalse(editor.hasExtra("PROJECT"));
    }

    @Test
    public void storagePermissionGrantedOpensThePicker() {
        MainActivity a = open();
        tap(a.findViewById(R.id.playBut));
        tap(latestPopup(a).getContentView().findViewById(R.id.new_project_button));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Without the grant, the new-project button asks for storage with request code 100 instead
        // of opening the picker.
        assertEquals(100, asked.requestCode);
        assertEquals(WRITE, asked.requestedPermissions[0]);
        // The system's permission screen, then no picker before the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // The permission screen's entry was consumed above, so a null here proves the picker did
        // not start before the answer.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        shadowOf(a.getApplication()).grantPermissions(WRITE);
        // Called directly as the system would after the user answers; the grant is recorded first
        // so any permission check the activity makes agrees with the result.
        a.onRequestPermissionsResult(100, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertPickerOpened(a);
    }

    @Test
    public void deniedStoragePermissionExplainsOrSendsToSettingsWhoseReturnReopensThePicker() {
        // The first-run tutorial was already seen.
        RuntimeEnvironment.getApplication().getSharedPreferences("TUT", Activity.MODE_PRIVATE).edit()
                .putBoolean("start_project_tut", true).commit();
        // With the tutorial already seen none shows on open, so the count of 1 later can only come
        // from the rationale's OK.
        MainActivity a = open();
        assertEquals(0, tutorialsShown(a));
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Denied, may ask again: the rationale, whose OK points at the start button again.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // Rationale allowed: the activity shows the read_perm_note dialog, whose positive button
        // re-shows the start-button tutorial and starts nothing.
        a.onRequestPermissionsResult(100, new String[]{WRITE}, denied);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.read_perm_note), shadowOf(rationale).getMessage().toString());
        tap(rationale.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, tutorialsShown(a));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Denied for good: the never-ask dialog opens this app's settings page.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        // Rationale not allowed means the user chose never to be asked, so the never-ask dialog
        // appears instead and its positive button opens this package's settings page with request
        // code 200.
        a.onRequestPermissionsResult(100, new String[]{WRITE}, denied);
        AlertDialog neverAsk = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.never_ask_msg), shadowOf(neverAsk).getMessage().toString());
        tap(neverAsk.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(200, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", a.getPackageName(), null), settings.intent.getData());

        // Granted in settings: coming back opens the picker.
        shadowOf(a.getApplication()).grantPermissions(WRITE);
        // The settings page returns RESULT_CANCELED as it does on a real device, so only the
        // now-granted permission can cause the picker to open.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertPickerOpened(a);
    }

    @Test
    public void feedbackMailAndInstagramStartTheirIntents() {
        // The mail button starts a chooser wrapping a SENDTO intent on "mailto:" with one address
        // and the subject "Feedback".
        MainActivity a = open();
        tap(a.findViewById(R.id.email));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The social button first targets the app's own package with a user-profile URI.
        tap(a.findViewById(R.id.main_ign));
        Intent app = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("com.instagram.android", app.getPackage());
        assertEquals(Uri.parse("http://instagram.com/_u/sample_account"), app.getData());
    }

    @Test
    public void instagramFallsBackToTheBrowserWhenTheAppIsMissing() {
        MainActivity a = open();
        // Registers a browser only for the plain web profile URI, so nothing resolves the
        // package-restricted intent.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/sample_account"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for intents nothing resolves; the activity catches it and starts the web intent with no
        // package.
        shadowOf(a.getApplication()).checkActivities(true);

        tap(a.findViewById(R.id.main_ign));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNull(started.getPackage());
        assertEquals(web.getData(), started.getData());
    }

    @Test
    public void removeAdsUnpaidKeepsAdsThenBuyAndConsume() {
        // The activity opens unpaid: buy button shown, banner bound to adView, interstitial
        // created.
        MainActivity a = open();
        View buy = a.findViewById(R.id.buy_pro_button);
        View consume = a.findViewById(R.id.consume_but);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertSame("initAds loaded the banner", a.findViewById(R.id.adView), a.adView);
        assertNotNull(MainActivity.interstitialAd);

        // Nobody pays here: the flow ends cancelled and nothing unlocks.
        tap(buy);
        // No purchase is set, so the billing flow finishes cancelled: the toast says so and the
        // buy button and banner stay visible.
        assertEquals("Purchase Cancelled!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.VISIBLE, a.adView.getVisibility());

        // The test's own purchase completes the flow.
        BillingClient.setTestPurchases("remove_ads_watermark");
        tap(buy);
        assertEquals("Purchase Status: SUCCESSFUL", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, buy.getVisibility());

        // Consume gives the product back; the next check must no longer answer owned.
        tap(consume);
        // Consuming hides the consume button and shows buy again.
        assertEquals(View.GONE, consume.getVisibility());
        assertEquals(View.VISIBLE, buy.getVisibility());
        // Pausing and resuming reruns onResume's purchase refresh; buy still visible proves the
        // consumed product is no longer reported as owned.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, buy.getVisibility());
    }

    @Test
    public void anOwnedRemoveAdsHidesBuyButtonAndBannerAndLoadsNoAds() {
        // Set before open so the first purchase refresh already finds the product: buy button and
        // banner hidden, and no interstitial is loaded.
        BillingClient.setTestPurchases("remove_ads_watermark");
        MainActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.buy_pro_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        assertNull(MainActivity.interstitialAd);
    }

    @Test
    public void houseAdsFromRemoteConfigFillTheFlipperAndATapOpensTheStore() throws Exception {
        // Two ads with defaultAd 1, so the second ad, "two", is the page the flipper displays.
        CustomAdsSettings settings = new CustomAdsSettings();
        settings.list = new CustomAd[]{ad("one"), ad("two")};
        settings.defaultAd = 1;
        // The settings travel as JSON under the "custom_ads" remote-config key, as the activity
        // reads them.
        FirebaseRemoteConfig.setTestValues(Collections.singletonMap("custom_ads", new Gson().toJson(settings)));
        // The device creates the manifest's providers; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class);

        MainActivity a = open();
        DottedViewFlipper flipper = a.findViewById(R.id.custom_ad_flipper);
        // Picasso decodes on its own threads and hands over in batches after 200 ms of the clock.
        for (int i = 0; i < 100 && flipper.getViewCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("one page per ad", 2, flipper.getViewCount());
        // Child 0 of the DottedViewFlipper is the page flipper and child 1 the dots group, one
        // radio button per ad.
        RadioGroup dots = (RadioGroup) flipper.getChildAt(1);
        assertEquals(2, dots.getChildCount());
        AutoViewFlipper pages = (AutoViewFlipper) flipper.getChildAt(0);
        // The checked dot's id is expected one above the displayed page index: page 1 for
        // defaultAd 1 means dot id 2 is checked.
        assertEquals(dots.getCheckedRadioButtonId() - 1, pages.getDisplayedChild());

        tap(pages);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.two"), store.getData());
    }

    @Test
    public void withoutRemoteConfigTheFlipperStaysEmpty() {
        // With no remote-config value no pages are added, though the page flipper still exists.
        MainActivity a = open();
        DottedViewFlipper flipper = a.findViewById(R.id.custom_ad_flipper);
        assertEquals(0, flipper.getViewCount());
        // tap() asserts a listener exists; with no ads that listener starts nothing.
        tap(flipper.getChildAt(0));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Writes an 8x4 PNG into the temporary folder and points the ad at it by file URI; url holds
     * the package name that the store link is built from.
     */
    private CustomAd ad(String name) throws Exception {
        File png = tmp.newFile(name + ".png");
        Bitmap bmp = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CustomAd ad = new CustomAd();
        ad.image = Uri.fromFile(png).toString();
        ad.url = "com.example." + name;
        ad.ver = name;
        return ad;
    }
}
