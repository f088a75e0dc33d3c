/*
 * Editor screen. It inflates the layout, builds the EditorController and hands it the timeline
 * fragment, then loads a project: saved state first, else the PROJECT extra, else the saved
 * project. Once the square layout is measured, it adds a GL preview sized to the chosen aspect
 * ratio. Button clicks go through one shared listener to the controller. The controller reports
 * back through EditorListener callbacks that swap the play/pause icon, keep the screen on and grey
 * out buttons. Export opens the render activity, and this activity finishes when that returns
 * success.
 */
package com.lorvalor.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;
import com.lorvalor.fbsupport.CrashLogger;
import com.lorvalor.fbsupport.billing.BillingManager;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.editor.tab.BaseTab;
import com.lorvalor.glengineandroid.SquareLayout;
import com.lorvalor.render.RenderActivity;
import com.lorvalor.render.RenderPresets;
import com.lorvalor.timeline.TimelineContainer;

import app.analytics.AnalyticsManager;
import media.gl.GlVideoView;
import app.media.MediaUtils;

import net.surina.soundtouch.SoundTouch;

public class EditorActivity extends AppCompatActivity implements EditorBase.EditorListener {

    public static String TAG = EditorActivity.class.getSimpleName();

    /**
     * One listener serves all five buttons wired in findViews and dispatches on view id.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.editor_menu_ok:
                    exportVideo();
                    break;
                case R.id.editor_menu_exitbut:
                    confirmExit();
                    break;
                case R.id.editor_ratio_tab_button:
                    // Passes the current ratio index to the ratio tab.
                    editorController.objectsController.openRatioTab(
                            editorController.screenRatioId);
                    break;
                case R.id.buttonStart:
                    onPlayButtonClick();
                break;
                case R.id.editor_seekzero_but:
                    onSeekZeroClick();
                    break;
            }
        }
    };


    /**
     * The project goes to the render activity as a JSON string. Request code 5 is matched in
     * onActivityResult to close the editor after a successful export.
     */
    private void exportVideo() {
        String json = editorController.serializeProject();
        Intent intent = new Intent(this, RenderActivity.class);
        intent.putExtra("ProjectObject", json);
        startActivityForResult(intent, 5);
    }

    public LinearLayout okButton;

    public TutorialManager overlayController;
    private ImageView seekZeroButton;
    public EditorController editorController;

    /**
     * Runs once playback has started. It re-enables the start button that onPlayButtonClick
     * disabled, shows the pause icon, keeps the screen on and enables seek-to-zero with the accent
     * tint.
     */
    @Override
    public void onRenderInit() {
        Log.d(TAG, "onPlayStarted: ");
        startButton.setClickable(true);
        animatePlayToPause();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        seekZeroButton.setClickable(true);
        seekZeroButton.setColorFilter(
                ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
    }

    public void setRatio(int screenRatioId){
        CrashLogger.setIntKey("SCRatio:", screenRatioId);
        squareLayout.setDimension(screenRatioId);
    }

    public void onEditorReady() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The controller sees every touch first, including ones a child view later consumes, and
        // the event still goes on to normal dispatch.
        editorController.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Loads the banner into adView, then shows MainActivity's shared interstitial if it has
     * loaded. If it is not loaded, or is null, only an analytics event is logged.
     */
    private void loadInterstitialAd() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                AnalyticsManager.logAdOpen("editorTop");
            }
        });

        MainActivity.adTag = TAG + "Int";
        if (MainActivity.interstitialAd != null) {
            if (MainActivity.interstitialAd.isLoaded()) {
                MainActivity.interstitialAd.show();
            } else {
                AnalyticsManager.logInterstitialAd(MainActivity.adTag, "NOTLOADED");
                Log.d(TAG, "The interstitial wasn't loaded yet.");
            }
        } else AnalyticsManager.logCustomEvent("INT_AD_NULL");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CrashLogger.log("EditOnRsl Req:" + requestCode + "res:" + resultCode);
        Log.d(TAG, "Result ReqCode:" + requestCode + " resultCode:" + resultCode);
        // The controller gets every result, including the one from the render activity.
        editorController.onActivityResult(requestCode, resultCode, data);

        // Only a successful export closes the editor; other results leave it open.
        if (requestCode == 5 && resultCode == RESULT_OK)
            finish();
    }

    /**
     * While a tab is open, Back confirms it (which pops it), so the menus come back and its pending
     * action and the save run. Only at the root does Back ask to exit.
     */
    @Override
    public void onBackPressed() {
        CrashLogger.log("EditOnBack");

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Fragment tab = getSupportFragmentManager().findFragmentById(R.id.editor_frame);
            // A fragment that isn't a BaseTab gets the default Back handling, which pops the back
            // stack.
            if (tab instanceof BaseTab) ((BaseTab) tab).confirm();
            else super.onBackPressed();
        }
        else
        confirmExit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.logDebug(TAG, "EditorAct bundle:" + (savedInstanceState != null));
        CrashLogger.log("EditOnCrt");
        // The layout must be inflated before initController, because the timeline fragment it
        // attaches is declared in this layout.
        setContentView(R.layout.activity_editor);
        findViews();
        initController();
        // Only when restoreState reports nothing restored is the intent's PROJECT JSON loaded, or
        // failing that, the saved project.
        if (!editorController.restoreState(savedInstanceState))
        {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("PROJECT"))
            {
                editorController.loadProject(getIntent().getStringExtra("PROJECT"));
            }
            else
                editorController.loadSavedProject();
        }

        // The GL engine gets the asset manager here, before the preview exists; the preview is
        // added later, on pre-draw.
        GLApp.SetAssetManager(getResources().getAssets());
        onEditorReady();
        // Deferred until squareLayout has been laid out, because addRenderView sizes the preview
        // from its width, which is 0 before layout.
        MediaUtils.runOnPreDraw(squareLayout, new Runnable() {
            @Override
            public void run() {
                addRenderView();
            }
        });

        Log.d(TAG, "SoundTouch Ver:" + SoundTouch.getVersionString());
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "OnDestroy");
        CrashLogger.log("EditOnDst");
        editorController.releaseResources();

        if (adView != null) adView.destroy();

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        Log.d(TAG, "OnPause");
        CrashLogger.log("EditOnPs");
        super.onPause();
        // Stops playback and the player's rendering. On return, onResume resets to the start if a
        // video is loaded.
        editorController.pausePlayback();

        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashLogger.log("EditOnRes");
        CrashLogger.setLastActivity(TAG);

        // Runs on every resume, so the billing check and ad load repeat each time.
        loadAdView();
        if (editorController != null) {
            editorController.restartIfLoaded();
        }
        // Playback was stopped in onPause, so the button goes back to the play icon.
        animatePauseToPlay();

        if (adView != null) adView.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The controller writes its state into the bundle, and restoreState in onCreate reads it
        // back.
        if (editorController != null)
            editorController.saveState(outState);
        else Log.d(TAG, "onSaveInstanceState: Editor NULL WTF");
        super.onSaveInstanceState(outState);
    }

    public void loadAdView() {
        adView = findViewById(R.id.editor_adview);
        // A purchase state of 0 hides the banner; any other state loads the ads.
        BillingManager.checkPurchasedItem(this, "remove_ads_watermark", new BillingManager.PurchaseCheckCallback() {
            @Override
            public void onPurchaseChecked(int state)
            {
                if (state != 0)
                    loadInterstitialAd();
                else adView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Example with square width 1080: ratio 2 is above 1, giving height 540, width 1080 and offset
     * 0. Ratio 0.5 gives height 1080, width 540 and offset 540 − 270 = 270.
     */
    public void addRenderView() {

        final int screenSize = squareLayout.getWidth();
        int videoHeight;
        final float videoWidth;

        // A ratio above 1 makes the width fill the square and the height shrink. Otherwise the
        // height fills, and the width shrinks; at exactly 1 both fill.
        if (RenderPresets.screenRatios[editorController.screenRatioId] > 1)
        {
            videoHeight = Math.round(screenSize / RenderPresets.screenRatios[editorController.screenRatioId]);
            videoWidth = screenSize;
        }
        else
        {
            videoHeight = screenSize;
            videoWidth = Math.round(videoHeight * RenderPresets.screenRatios[editorController.screenRatioId]);
        }

        // horizontal offset that centers the preview in the square layout
        final int xOffset = screenSize / 2 - (int) videoWidth / 2;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) videoWidth, videoHeight);
        GlVideoView renderView = new GlVideoView(this);
        squareLayout.addView(renderView, lp);


        renderView.setX(xOffset);
        squareLayout.glView = renderView;
        // The surface buffer is fixed to the view's size in pixels.
        renderView.getHolder().setFixedSize((int) videoWidth, videoHeight);
        // Until this call the controller's preview is null; it is set only here.
        editorController.attachPreview(renderView);
    }

    private ImageView startButton;

    private FrameLayout frameLayout;
    private SquareLayout squareLayout;

    public LinearLayout rightMenu;
    public LinearLayout leftMenu;

    private View ratioTabButton;
    public AdView adView;

    private void initController() {
        // The activity is passed twice: as owner, and as the EditorListener that receives the
        // play-state and transport callbacks.
        editorController = new EditorController(this, this);
        // The timeline fragment is declared in the layout, so it exists once setContentView has
        // run.
        TimelineContainer timeline = (TimelineContainer) getSupportFragmentManager().findFragmentById(R.id.editor_timeline_cont);
        editorController.attachTimeline(timeline);
        // The timeline's layout-ready callback uses overlayController, so it has to exist before
        // that callback runs.
        overlayController = new TutorialManager(this);
    }

    public void findViews() {
        frameLayout = findViewById(R.id.editor_frame);
        squareLayout = findViewById(R.id.editor_squareLayout);

        rightMenu = findViewById(R.id.editor_rightmenu);
        leftMenu = findViewById(R.id.editor_menuleft);

        startButton = findViewById(R.id.buttonStart);
        startButton.setOnClickListener(buttonClickListener);

        seekZeroButton = findViewById(R.id.editor_seekzero_but);
        seekZeroButton.setOnClickListener(buttonClickListener);
        ratioTabButton = findViewById(R.id.editor_ratio_tab_button);
        ratioTabButton.setOnClickListener(buttonClickListener);

        okButton = findViewById(R.id.editor_menu_ok);
        okButton.setOnClickListener(buttonClickListener);
        View exitButton = findViewById(R.id.editor_menu_exitbut);
        exitButton.setOnClickListener(buttonClickListener);
    }

    public void onPlayButtonClick() {
        // Disabled here; onRenderInit, onPlayStateChanged or onTransportChanged enables it again.
        startButton.setClickable(false);
        Log.d(TAG, "ON PLAY BUTTON: ");
        // Toggles playback. Stopping passes completed=false.
        if (!editorController.isPlaying) editorController.startPlayback();
        else editorController.stopPlayback(false);
    }

    public void onSeekZeroClick() {
        editorController.rewindToStart();
        // Plays the button's own animated drawable once per click.
        AnimatedVectorDrawable avd = (AnimatedVectorDrawable) seekZeroButton.getDrawable();
        avd.start();
    }

    public void animatePlayToPause()
    {
        Log.d(TAG, "playButtonAnim:");
        // A drawable is fetched on each call and started at once, so the icon animates from play
        // to pause.
        Drawable d = getDrawable(R.drawable.ic_anim_playtopause);
        startButton.setImageDrawable(d);
        AnimatedVectorDrawable avd = (AnimatedVectorDrawable) d;
        avd.start();
    }

    public void animatePauseToPlay()
    {
        Log.d(TAG, "resetPlayButAnim call");
        Drawable drawable = getDrawable(R.drawable.ic_anim_pausetoplay);
        startButton.setImageDrawable(drawable);
        AnimatedVectorDrawable avd = (AnimatedVectorDrawable) drawable;
        avd.start();
    }

    /**
     * Three choices: the positive button only finishes the activity, discard clears the saved
     * project and then finishes, and No just dismisses.
     */
    public void confirmExit() {
        new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(getString(R.string.goback))
                .setMessage(getString(R.string.sure_leave_project))
                .setPositiveButton(getString(R.string.save_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsManager.logCustomEvent("GO_BACK");
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNeutralButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editorController.clearSavedProject();
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void hideMenus() {
        DecelerateInterpolator di = new DecelerateInterpolator();
        // Slides each side menu off-screen by its own width and hides and pauses the banner;
        // showMenus undoes all of it.
        leftMenu.animate().translationX(-leftMenu.getWidth()).setInterpolator(di);
        rightMenu.animate().translationX(rightMenu.getWidth()).setInterpolator(di);
        adView.setVisibility(View.GONE);
        adView.pause();
    }

    public void showMenus() {
        DecelerateInterpolator di = new DecelerateInterpolator();
        leftMenu.animate().translationX(0).setInterpolator(di);
        rightMenu.animate().translationX(0).setInterpolator(di);
        adView.setVisibility(View.VISIBLE);
        adView.resume();
    }

    /**
     * Always clears keep-screen-on and shows the play icon. The start button is enabled only when
     * completed is false.
     */
    @Override
    public void onPlayStateChanged(boolean completed) {
        Log.d(TAG, "onPlayStoped: ");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        animatePauseToPlay();
        setButtonEnabled(startButton, !completed);
    }

    /**
     * Seek-to-zero is disabled at the start, and start is disabled near the end.
     */
    @Override
    public void onTransportChanged(boolean atStart, boolean nearEnd) {
        setButtonEnabled(seekZeroButton, !atStart);
        setButtonEnabled(startButton, !nearEnd);
    }

    private void setButtonEnabled(ImageView button, boolean enabled) {
        button.setClickable(enabled);
        // Enabled buttons are tinted with the accent colour and disabled ones dark grey; MULTIPLY
        // applies the colour over the icon's pixels.
        if (enabled)
            button.setColorFilter(
                    ContextCompat.getColor(this, R.color.colorAccent),
                    PorterDuff.Mode.MULTIPLY);
        else
            button.setColorFilter(
                    ContextCompat.getColor(this, R.color.DarkGray),
                    PorterDuff.Mode.MULTIPLY);
    }
}
