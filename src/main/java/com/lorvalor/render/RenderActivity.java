/*
 * The export screen. It loads the project from the launching intent or from saved state, then sets
 * up a RenderManager at 30 fps and a resolution picker bounded by the encoder's maximum size and
 * the smallest source media size. Confirming a height derives the width from the project's screen
 * ratio and starts rendering to a new timestamped mp4 path. RenderListenerImpl relays render
 * events, which push the progress and share fragments. When a render is released, RenderSession
 * pops back and installs a fresh RenderManager. Ads appear when the purchase check returns a
 * non-zero count.
 */
package com.lorvalor.render;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.ui.effects.RenderHandler;
import app.analytics.AnalyticsManager;
import app.editor.dialogs.ProgressDialogFragment;
import app.editor.dialogs.ResolutionFragment;
import app.media.MediaUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.GsonBuilder;
import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;
import com.lorvalor.activities.RenderActivityBase;
import com.lorvalor.editor.EditorBase;
import com.lorvalor.fbsupport.AnalyticsHelper;
import com.lorvalor.fbsupport.CrashLogger;
import com.lorvalor.fbsupport.billing.BillingManager;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.ProjectObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.uilibs.RatePopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RenderActivity extends
    RenderActivityBase
{

  public AdView adView;
  public ResolutionFragment resolutionFragment = new ResolutionFragment();
  ProgressDialogFragment progressFragment = new ProgressDialogFragment();
  ShareFragment shareFragment = new ShareFragment();
  /**
   * Shared across exporters: RenderSession attaches this same listener to every replacement
   * RenderManager.
   */
  RenderListenerImpl renderListener;
  /**
   * Set by each startRender, and cleared by deleteOutput only after it deletes an existing file.
   */
  String outputPath;
  /**
   * Replaced by RenderSession.onRenderReleased, so members read the current instance rather than
   * caching it.
   */
  private RenderManager exporter;
  private ProjectObject project;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CrashLogger.setLastActivity("RenderActivity");
    CrashLogger.logDebug("RenderActivity",
        "RenderAct bundle:" + (savedInstanceState != null));
    setContentView(R.layout.activity_render);
    this.project = loadProject(savedInstanceState);
    this.exporter = new RenderManager(this);
    if (exporter != null) {
      exporter.setFrameRate(30);
      renderListener = new RenderListenerImpl(this);
      exporter.setListener(renderListener);
      setupResolutionFragment();
      initAds();
    }
    setupToolbar("Export", "dalreLio Video Editor");
  }

  /**
   * Example: the encoder reports 3840x2160, giving a maximum of 2160; the sources are 1280x720 and
   * 1920x1080, so computeMinSize gives 1280x720 and the source minimum is 720. Both limits use the
   * shorter side.
   */
  private void setupResolutionFragment() {
    // Full HD when the encoder's capabilities cannot be read.
    int[] maxRes = new int[]{1920, 1080};
    try {
      // Any IOException is printed, and the 1920x1080 default from the line above stays in effect.
      maxRes = exporter.getMaxResolution();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // project is dereferenced here, so loadProject must have found a project by this point.
    int[] myMinSize = computeMinSize(project.mediaOjects);
    ArrayList<Integer> res = RenderPresets.getResolutions();
    int sourceMinSize = Math.min(myMinSize[0], myMinSize[1]);
    int maxResSize = Math.min(maxRes[0], maxRes[1]);
    resolutionFragment.setOptions(res, maxResSize, sourceMinSize);
    resolutionFragment.setProjectDuration(project.projectDuration);
    resolutionFragment.setListener(exportListener);
    addFragment(resolutionFragment, "resFRag", false, false);
  }

  @Override protected void onResume() {
    super.onResume();
    CrashLogger.setLastActivity("RenderActivity");
  }

  public void initAds() {
    // A static slot, so the most recently created RenderActivity's handler receives billing
    // events.
    BillingManager.listener = new RenderHandler(this);
    adView = findViewById(R.id.adView);
    BillingManager.checkPurchasedItem(this, "remove_ads_watermark", new BillingManager.PurchaseCheckCallback() {
      // A non-zero count shows the banner and interstitial. Zero hides the banner and unlocks the
      // pro options in the picker.
      @Override public void onPurchaseChecked(int count) {
        if (count != 0) {
          showAds();
        }
        else {
          adView.setVisibility(View.GONE);
          resolutionFragment.onProUnlocked();
        }
      }
    });
  }

  private void showRatePopup() {
    CrashLogger.logDebug("RenderActivity", "showRatePopup");
    RatePopup.RateConfig config = new RatePopup.RateConfig(this, getString(R.string.export_complete));
    // Hides the "never" button, which leaves later and rate as the listener paths the popup can
    // trigger.
    config.showNeverButton = false;
    RatePopup.checkAndShow(config, new RatePopup.RateListener() {
      @Override public void onLater() {
        AnalyticsHelper.logEvent("RATE_LATER");
      }

      @Override public void onRate() {
        AnalyticsHelper.logEvent("RATE_NOW");
        MediaUtils.rateThisApp(RenderActivity.this);
      }

      @Override public void onNever() {
        AnalyticsHelper.logEvent("RATE_NEVER");
      }
    });
  }

  private void stopRender() {
    CrashLogger.log("stopRend");
    // Reached from the progress dialog's cancel button; stop acts on whichever exporter is
    // current.
    exporter.stop();
  }

  @Override public void onBackPressed() {
    CrashLogger.logDebug("RenderActivity", "onBackPressed");
    Fragment progressFrag = getSupportFragmentManager().findFragmentByTag("Progress_Frag");
    Fragment shareFrag = getSupportFragmentManager().findFragmentByTag("Share_Frag");
    // && binds tighter than ||, so back is ignored whenever the progress fragment is visible, or
    // whenever the exporter is running regardless of fragments.
    if (progressFrag != null && progressFrag.isVisible() || exporter.isRunning()) {
      // back is ignored while rendering
    }
    else if (shareFrag != null && shareFrag.isVisible()) {
      // From the share screen, back finishes the activity rather than returning to the resolution
      // step.
      finish();
    }
    else {
      super.onBackPressed();
    }
  }

  public RenderSession getRenderSession() {
    return renderSession;
  }

  private final RenderSession renderSession = new RenderSession();

  /**
   * The export run. A stopped exporter has dropped its audio sources and video players, so once a
   * render is released (cancelled or failed) the resolution step comes back with a fresh one.
   */
  public class RenderSession {
    public void onRenderReleased() {
      // Pops the top back-stack entry, which returns to the resolution step.
      getSupportFragmentManager().popBackStack();
      // The replacement must get the same frame rate and listener that onCreate set. Resolution
      // and bitrate are set again by startRender on the next confirm.
      exporter = new RenderManager(RenderActivity.this);
      exporter.setFrameRate(30);
      exporter.setListener(renderListener);
    }
  }

  public void deleteOutput() {
    // outputPath is cleared only when the file existed, so a path whose file is already gone stays
    // set.
    if (outputPath != null && !outputPath.isEmpty()) {
      File file = new File(outputPath);
      if (file.exists()) {
        file.delete();
        CrashLogger.log("DelOutput");
        Log.d("RenderActivity", "path:" + file.getPath() + " Deleted!");
        outputPath = null;
      }
    }
  }

  public void showAds() {
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    adView.setAdListener(new AdListener() {
      @Override public void onAdClicked() {
        AnalyticsManager.logAdOpen("rendBanner");
      }
    });
    // A static tag on MainActivity, set before the interstitial may be shown.
    MainActivity.adTag = "RenderActivity";
    // The interstitial is shown only when loaded. A missing instance is recorded as an analytics
    // event, and an unloaded one is only logged.
    if (MainActivity.interstitialAd != null) {
      if (MainActivity.interstitialAd.isLoaded()) {
        MainActivity.interstitialAd.show();
      }
      else {
        Log.d("RenderActivity", "The interstitial wasn't loaded yet.");
      }
    }
    else {
      AnalyticsManager.logCustomEvent("INT_AD_NULL");
    }
  }

  void showProgressFragment() {
    Log.d("RenderActivity", "initProgressFragment: ");
    // The cancel listener is set again on every show, and always stops the exporter current at the
    // time of the cancel.
    progressFragment.setCancelListener(new ProgressDialogFragment.CancelListener() {
      @Override public void onCancel() {
        stopRender();
      }
    });
    pushFragment(progressFragment, "Progress_Frag");
    // Progress events already queued behind this one need the progress views in place.
    getSupportFragmentManager().executePendingTransactions();
  }

  void showShareFragment() {
    // Pins progress at 100% before pushing the share screen, which receives the same outputPath
    // that the render wrote.
    progressFragment.setProgress(1.0f);
    MediaUtils.scanMediaFile(RenderActivity.this, outputPath);
    shareFragment.setPath(outputPath);
    shareFragment.setListener(shareListener);
    showRatePopup();
    pushFragment(shareFragment, "Share_Frag");
  }

  /**
   * The intent extra wins over saved state. The JSON is parsed with Gson, using the media-list
   * adapter factory from EditorBase. Returns null when neither source holds a non-empty string.
   */
  public ProjectObject loadProject(Bundle saveInstance) {
    String json = null;
    if (getIntent().getExtras() != null && getIntent().getExtras()
        .containsKey("ProjectObject")) {
      json = getIntent().getStringExtra("ProjectObject");
    }
    else if (saveInstance != null && saveInstance.containsKey("ProjectObject")) {
      json = saveInstance.getString("ProjectObject");
    }
    ProjectObject project = null;
    if (json != null && !json.isEmpty()) {
      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.registerTypeAdapterFactory(EditorBase.getMediaObjectListType());
      project = gsonBuilder.create().fromJson(json, ProjectObject.class);
    }
    return project;
  }

  public int[] computeMinSize(MediaObjectBase[] mediaObj) {
    // The minimums are taken per dimension, across items. Video 1920x1080 plus image 800x1200
    // gives 800x1080. With no video or image objects, the result stays at the 10000x10000 start
    // values.
    int minWidth = 10000;
    int minHeight = 10000;
    int[] minSize = new int[2];
    for (int i = 0; i < mediaObj.length; i++) {
      if (mediaObj[i] instanceof VideoObject) {
        VideoObject video = (VideoObject) mediaObj[i];
        minWidth = Math.min(video.width, minWidth);
        minHeight = Math.min(video.height, minHeight);
      }
      else if (mediaObj[i] instanceof ImageObject) {
        ImageObject image = (ImageObject) mediaObj[i];
        minWidth = Math.min(image.width, minWidth);
        minHeight = Math.min(image.height, minHeight);
      }
    }
    minSize[0] = minWidth;
    minSize[1] = minHeight;
    return minSize;
  }

  /**
   * Resolution and bitrate must be set before load, and each run writes to a freshly built
   * timestamped path.
   */
  public void startRender(int width, int height, int bitrate) {
    CrashLogger.log("StartRender");
    exporter.setResolution(width, height);
    exporter.setBitrate(bitrate);
    outputPath = MediaUtils.buildTimestampedPath("dalrelio/", "r", ".mp4");
    exporter.load(outputPath, project);
  }

  private ResolutionFragment.ResolutionListener exportListener = new ResolutionFragment.ResolutionListener() {
    @Override public void onConfirmed(int height, int bitrate) {
      // width = round(height * ratio). At height 720: ratio id 0 (16/9) gives 1280, id 2 (4/3)
      // gives 960, and id 3 (9/16) gives 405.
      int width = Math.round(height * RenderPresets.screenRatios[project.screenRatioId]);
      startRender(width, height, bitrate);
    }

    @Override public void onHeightSelected(int height) {

    }

    @Override public void onBuyProClicked() {
      BillingManager.buySku(RenderActivity.this, "remove_ads_watermark");
    }
  };

  ShareFragment.ShareFragmentListener shareListener = new ShareFragment.ShareFragmentListener() {
    @Override public void onAnotherClicked() {
      // Finishes with RESULT_OK so that the caller can tell a finished export apart from backing
      // out.
      setResult(Activity.RESULT_OK);
      // Finishes with RESULT_OK, so the editor that started this export closes too.
      finish();
    }
  };

}
