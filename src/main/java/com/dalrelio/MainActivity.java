/*
 * Launcher screen that starts new or draft video projects, and also sets up analytics, push
 * messages, house ads, billing and a native background effect. The play button opens a popup; a
 * new project goes through the media picker, whose result comes back in onActivityResult. There
 * each picked item becomes a video or image object, and the list is serialized to JSON for the
 * editor screen. The request codes tie the flow together: 101 for the picker, 100 for the
 * permission callback and 200 for the return from the system settings page. If storage access is
 * denied, the user gets an explanation dialog or a link to the settings page.
 */
package com.dalrelio;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.ETC1Util;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.dalrelio.videoeditor.R;
import com.onesignal.OneSignal;
import com.lorvalor.editor.EditorActivity;
import com.lorvalor.editor.EditorBase;
import com.lorvalor.editor.EditorController;
import com.lorvalor.fbsupport.AnalyticsHelper;
import com.lorvalor.fbsupport.CrashLogger;
import com.lorvalor.fbsupport.CustomAd;
import com.lorvalor.fbsupport.CustomAdManager;
import com.lorvalor.fbsupport.billing.BillingManager;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.mediapickeraar.MediaItem;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;
import com.lorvalor.menueffect.gl.myGLSurfaceView;
import com.lorvalor.menueffect.nativewrap.MenuEffectNativeLib;
import com.lorvalor.ui.popup.OpenProjectPopup;
import app.ui.effects.BillingHandler;
import app.analytics.AnalyticsManager;
import app.media.MediaUtils;
import lib.guide.tutorial.view.TutorialView;
import lib.guide.tutorial.view.listener.TutorialListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public AdView adView;
    /**
     * Static, so it is shared by every instance of this class. It is created and reloaded only in
     * initAds.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Label passed with every interstitial analytics event. Nothing in this class assigns it.
     */
    public static String adTag;
    private RelativeLayout playButton;
    public Button topButton, bottomButton;
    private ImageView emailButton;
    private CustomAdManager customAdManager;

    /**
     * Builds a video object from a picked item by reading its metadata through the MediaStore
     * content URI for the item id. Duration, width, height and rotation are parsed with
     * Integer.parseInt, so a missing metadata key makes this throw NumberFormatException rather
     * than return an object.
     */
    public static VideoObject createVideoObject(Context context, MediaItem item) {
        VideoObject vo = new VideoObject(item.id, item.path);
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
        // The File is used only for the debug log of whether the path exists; the metadata itself
        // is read through the content URI.
        File f = new File(item.path);
        CrashLogger.logDebug("MainAct", "File exists" + f.exists() + " p->" + f.getAbsolutePath());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, uri);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        vo.duration = Integer.parseInt(duration);
        // The retriever reports milliseconds, so multiplying by 1000 stores microseconds: a 5000
        // ms clip gets a duration of 5,000,000.
        vo.duration *= 1000L;
        // Four (u,v) corner pairs (0,0), (0,1), (1,1), (1,0) that together cover the full 0 to 1
        // range on both axes.
        vo.uvs = new float[8];
        vo.uvs[0] = 0;
        vo.uvs[1] = 0;
        vo.uvs[2] = 0;
        vo.uvs[3] = 1;
        vo.uvs[4] = 1;
        vo.uvs[5] = 1;
        vo.uvs[6] = 1;
        vo.uvs[7] = 0;
        // A new clip starts untrimmed, from 0 to its full duration, at normal speed.
        vo.setTrimStartEnd(0, vo.duration);
        vo.setSpeed(1.0f);

        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String rotate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        int w,h,r;
        w = Integer.parseInt(width);
        h = Integer.parseInt(height);
        r = Integer.parseInt(rotate);
        Log.d("MainAct", "createVO: w:"+w+" h:"+h+" rot:"+r);
        // Rotated videos report their dimensions swapped
        if (r == 90 || r == 270){
            vo.width = h;
            vo.height = w;
        }else{
            vo.width = w;
            vo.height = h;
        }
        return vo;
    }

    /**
     * Only checks that the draft key exists in the editor preferences; the stored value is not
     * read.
     */
    private boolean hasSavedProject() {
        SharedPreferences prefs = getSharedPreferences("editorPref", MODE_PRIVATE);
        return prefs.contains("editorProject1");
    }

    /**
     * The seen flag is written before the tutorial is built, so without force the tutorial appears
     * at most once per install. The rationale dialog passes force=true to show it again, pointing
     * at the play button.
     */
    public void showStartProjectTutorial(boolean force) {
        SharedPreferences.Editor editor = getSharedPreferences("TUT", MODE_PRIVATE).edit();
        SharedPreferences prefs = getSharedPreferences("TUT", MODE_PRIVATE);
        boolean startProjectTut = prefs.getBoolean("start_project_tut", false);
        if (!startProjectTut || force) {
            editor.putBoolean("start_project_tut", true);
            editor.apply();
            TutorialView.Builder builder = new TutorialView.Builder(this);
            builder.setDescription(getString(R.string.tut_start_project_des));
            builder.setTarget(playButton);
            builder.setListener(new TutorialListener() {
                @Override
                public void onEvent(View view) {

                }
            });
            builder.build().show();
        }
    }

    /**
     * Prevents a second project popup from stacking over the first; showProjectMenu sets it and
     * the popup's dismiss listener clears it.
     */
    boolean isMenuShowing = false;

    @Override
    public void onActivityResult(int reqCode, int result, Intent data) {
        super.onActivityResult(reqCode, result, data);
        Log.d("MainAct", "ReqCode:" + reqCode + " resultCode:" + result);

        // 101 is the request code openMediaPicker passes to the picker. Any other result code,
        // including a cancel, skips project creation.
        if (result == RESULT_OK && reqCode == 101) {
            Log.d("MainAct", " onActivityResult VIDEO_SELECT_REQUEST: ");
            Serializable obj = data.getSerializableExtra("result");
            if (obj == null)
                return;
            List<MediaItem> items = (List<MediaItem>) obj;
            // An empty selection does nothing. Otherwise objs keeps the picker's order, one entry
            // per item.
            if (items.size() > 0) {
                MediaObjectBase objs[] = new MediaObjectBase[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    MediaItem item = items.get(i);
                    // Kind 0 is treated as video and needs a metadata lookup; every other kind
                    // becomes an image object with just id and path.
                    if (item.kind == 0) {
                        VideoObject vo = MainActivity.createVideoObject(this, item);
                        objs[i] = vo;
                    } else {
                        objs[i] = new ImageObject(item.id, item.path);
                    }
                }
                // The type factory is fetched only after initGson has run.
                EditorController.initGson();
                RuntimeTypeAdapterFactory<MediaObjectBase> listType = EditorBase.getMediaObjectListType();
                if (listType == null) {
                    Log.d("MainAct", "onActivityResult: 1111 NULLL");
                }
                // Without the runtime type factory the editor is not started, and the picked media
                // is dropped.
                if (EditorBase.getMediaObjectListType() == null) {
                    Log.d("MainAct", "onActivityResult: 22222 ALSO NULLL");
                    return;
                }
                GsonBuilder g = new GsonBuilder();
                // Registering the runtime type factory makes Gson write a type marker for each
                // array element, so video and image objects can be told apart when the JSON is
                // read back.
                g.registerTypeAdapterFactory(listType);
                Gson gson = g.create();
                String objString = gson.toJson(objs);
                Intent editorActivity = new Intent(this, EditorActivity.class);
                Log.d("MainAct", "onActivityResult: " + objString);
                // A new project passes its media as a JSON string under "PROJECT"; the draft path
                // in showProjectMenu starts the editor without this extra.
                editorActivity.putExtra("PROJECT", objString);
                startActivity(editorActivity);
            }
        }
        // 200 is the code used when opening the app settings page. The picker is reopened whatever
        // the user changed there.
        if (reqCode == 200) {
            Log.d("MainAct", " onActivityResult MANUEL_PERMISSION_REQ: ");
            openMediaPicker();
        }
    }

    //-------------------------------------------------LIFECYCLE--------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AnalyticsHelper.initAnalytics(this);

        //PUSH
        OneSignal.Builder pushBuilder = OneSignal.startInit(this);
        pushBuilder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        pushBuilder.unsubscribeWhenNotificationsAreDisabled(true);
        pushBuilder.init();

        customAdManager = new CustomAdManager(this, findViewById(R.id.custom_ad_flipper));
        // Automatic flipping is turned off before start, so the ad flipper starts without rotating
        // on its own.
        customAdManager.autoFlip = false;
        customAdManager.setListener(new CustomAdManager.CustomAdListener() {
            @Override
            public void onAdClicked(CustomAd ad) {
                // A click opens the ad's store URL and logs the ad's ver field.
                MediaUtils.openPlayStore(MainActivity.this, ad.url);
                AnalyticsManager.logNoop(ad.ver);
            }
        });
        customAdManager.start();

        playButton = findViewById(R.id.playBut);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectMenu();
            }
        });

        emailButton = findViewById(R.id.email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an email draft with a fixed recipient, subject and prompt text.
                MediaUtils.sendEmail(MainActivity.this, new String[]{"feedback@mail.example"}, "Feedback", "What would you need in the app?");
            }
        });

        //set version number
        String versionName = "";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionText = findViewById(R.id.main_version);
        versionText.setText(versionName);

        findViewById(R.id.main_ign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.logOpening("MainAct");
                Uri uri = Uri.parse("http://instagram.com/_u/sample_account");
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                // Pinning the package targets the installed app first; if no activity handles
                // that, the catch falls back to the same profile as a plain web URL.
                instagramIntent.setPackage("com.instagram.android");

                try {
                    startActivity(instagramIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/sample_account")));
                }
            }
        });

        // Must run after playButton is assigned above, because the tutorial uses it as its target.
        showStartProjectTutorial(false);

        billingHandler = new BillingHandler(this);
        // The handler is stored in a static field of BillingManager, so billing callbacks reach
        // this activity's handler. onResume relies on onCreate having created it.
        BillingManager.listener = billingHandler;

        setupEffectSurface();

        ActivityManager activityManager =
                (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // The device's OpenGL ES version goes both to analytics and to the crash reports as key
        // "gl_ver".
        AnalyticsManager.logGlVersion(configurationInfo.getGlEsVersion());
        CrashLogger.setStringKey("gl_ver",configurationInfo.getGlEsVersion());
        Log.d("MainAct", "GL version:"+configurationInfo.getGlEsVersion());

        Log.d("MainAct", "onCreate: ETCSUPPORT:"+ETC1Util.isETC1Supported());
    }

    public BillingHandler billingHandler;

    @Override
    protected void onDestroy() {
        // adView is assigned in initAds; the null checks here and in onPause and onResume cover
        // the case where that has not run.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hasSavedProject();
        // Refreshes billing state each time the screen comes back, for example after a purchase
        // flow elsewhere.
        billingHandler.refresh();

        if (adView != null) {
            adView.resume();
        }
        CrashLogger.setLastActivity("MainAct");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the second code passed to the picker in openMediaPicker. An empty grantResults
        // array, as with a cancelled request, counts as a denial.
        if (requestCode == 100) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainAct", "Read Storage permission granted");
                AnalyticsManager.logCustomEvent("READ_GRANTED");
                openMediaPicker();

            } else {
                AnalyticsManager.logCustomEvent("READ_DENIED");
                // After a denial this returns true when the system still lets the app ask again,
                // so the explanation dialog is shown. It returns false when the user has blocked
                // further prompts, so the settings dialog is the only remaining route.
                boolean explain = ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (explain) {
                    showReadPermissionRationale();
                } else {
                    showNeverAskPermissionDialog();
                }
            }
        }
    }

    public void initAds() {
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        List<String> testDevices = new ArrayList<>();
        // Devices listed here get test ads instead of live ones.
        testDevices.add("E14BC3232028C468313710DBC688E5BF");
        testDevices.add("E1852265455DECFA08B0746961962469");
        builder.setTestDeviceIds(testDevices);
        RequestConfiguration config = builder.build();

        // The SDK is initialized with the app id before any ad request is made.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app));
        MobileAds.setRequestConfiguration(config);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                AnalyticsManager.logAdOpen("mainBanner");
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_editor_interstitial));
        // The interstitial loads now, ahead of being shown elsewhere. onAdClosed requests a new
        // one, so after each showing another ad is ready.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                AnalyticsManager.logInterstitialAd(adTag, "FAILED");
            }

            @Override
            public void onAdOpened() {
                AnalyticsManager.logInterstitialAd(adTag, "OPEN");
            }

            @Override
            public void onAdClicked() {
                AnalyticsManager.logInterstitialAd(adTag, "CLICK");
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    //--------------------------------------BACKGROUND EFFECT ----------------------------------------------

    public void setupEffectSurface() {
        myGLSurfaceView effectSurface = findViewById(R.id.main_effectsurface);
        // The asset manager is handed to the native library before the surface starts rendering.
        MenuEffectNativeLib.SetAssetManager(getAssets());
        effectSurface.setListener(new myGLSurfaceView.FpsListener() {
            @Override
            public void onFps(int fps) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

    }


    //-------------------------------------------------UI--------------------------------------------------------

    public void showProjectMenu() {
        // Returns early while a popup is already open, so repeated taps on the play button open
        // only one popup.
        if (isMenuShowing)
            return;

        OpenProjectPopup menu = new OpenProjectPopup(this);
        int point[] = new int[2];
        playButton.getLocationInWindow(point);
        // The popup's top edge is placed 170dp above the play button. Where 170dp converts to
        // 340px, a button at window y=1200 puts the popup at y=860, centered horizontally.
        int srcY = (int) MediaUtils.dpToPx(170, this);
        isMenuShowing = true;
        menu.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, point[1] - srcY);

        boolean saved = hasSavedProject();
        // The draft option depends on the saved-project key in the editor preferences.
        menu.setDraftAvailable(saved);
        menu.setListener(new OpenProjectPopup.OpenProjectListener() {
            @Override
            public void onDraftOpen() {
                AnalyticsManager.logCustomEvent("DRAFT_PROJ");
                Intent editorActivity = new Intent(MainActivity.this, EditorActivity.class);
                // Starts the editor with no project extra; a new project instead gets its media
                // through onActivityResult.
                startActivity(editorActivity);
            }

            @Override
            public void onNewProject() {
                AnalyticsManager.logCustomEvent("NEW_PROJ");
                // Goes through the same picker path as a granted permission, and the result
                // returns under request code 101.
                openMediaPicker();
            }
        });
        menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isMenuShowing = false;
            }
        });
        MediaUtils.dimPopupBackground(menu);
    }

    public void openMediaPicker() {
        // 101 is the result code checked in onActivityResult, and 100 is the code checked in
        // onRequestPermissionsResult.
        MediaPickerActivity.start(MainActivity.this, 101, 100, true);
    }

    void showNeverAskPermissionDialog() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setMessage(getString(R.string.never_ask_msg))
                .setPositiveButton(getString(R.string.never_ask_but), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:" URI built from this app's name opens this app's own details
                        // page in the system settings.
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        // Started for result with code 200, so returning from settings reopens the
                        // media picker through onActivityResult.
                        startActivityForResult(intent, 200);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // The negative button only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    void showReadPermissionRationale() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setMessage(getString(R.string.read_perm_note))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming does not request the permission again; it re-shows the
                        // start-project tutorial, which points at the play button.
                        showStartProjectTutorial(true);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


}
