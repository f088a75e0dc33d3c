/*
 * Runs a four-step guided tour, from the video timeline through the layer settings and add buttons
 * to the OK button. Each step reads its own boolean flag from the "TUT" preferences; if the flag
 * is unset, the step stores it and shows a TutorialView anchored to a live view, and dismissing
 * that view anywhere calls the next step, while a set flag calls the next step at once. The chain
 * is entered through showVideoTimelineTutorial and ends in showDoneTutorial.
 */
package com.lorvalor.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.dalrelio.videoeditor.R;
import com.lorvalor.timeline.TimelineContainer;
import app.analytics.AnalyticsManager;

import lib.guide.tutorial.view.DismissType;
import lib.guide.tutorial.view.TutorialView;
import lib.guide.tutorial.view.listener.TutorialListener;

/**
 * Controls the visual guided tour.
 *
 * <p>Each step anchors a guide to a live UI view and stores a flag in the "TUT"
 * preferences so it is shown only once; an already shown step moves straight on.
 *
 * <p>Step order: [showVideoTimelineTutorial] -> [showLayerSettingsTutorial]
 * -> [showAddButtonTutorial] -> [showDoneTutorial]. Each step's dismiss callback
 * starts the next.
 * */

public class TutorialManager {

   private EditorActivity activity;
   private EditorController editorCore;
   private TimelineContainer timelineContainer;

    /**
     * Reads the controller and its timeline from the activity, so both must exist before this
     * manager is built; the timeline reference stays fixed afterwards.
     */
    public TutorialManager(EditorActivity activity)
    {
        this.activity = activity;
        this.editorCore = activity.editorController;
        this.timelineContainer = editorCore.timeline;

    }
    // Tutorial preferences are always read from "TUT"
    SharedPreferences getTutPrefs(String KEY_NAME, int MODE)
    {
        // KEY_NAME has no effect; only MODE is passed on.
        return activity.getSharedPreferences("TUT",MODE);
    }

    /**
     * Last step: it starts nothing further.
     */
    void showDoneTutorial() {
        SharedPreferences.Editor editor = getTutPrefs("TUT",Context.MODE_PRIVATE).edit();
        boolean done_tut = getTutPrefs("TUT",Context.MODE_PRIVATE).getBoolean("done_tut" , false);
        if(!done_tut)
        {
            // The flag is applied before the guide is built, so the step stays marked as shown
            // even if the guide is never dismissed.
            editor.putBoolean("done_tut", true);
            editor.apply();
            TutorialView.Builder builder = new TutorialView.Builder(activity);
            builder.setTitle(getString(R.string.tut_done));
            builder.setDescription(getString(R.string.tut_done_des));
            builder.setTarget(activity.okButton);
            builder.setDismissType(DismissType.anywhere);
            builder.setListener(new TutorialListener() {
                @Override
                public void onEvent(View view) {
                    // Dismissing only logs the TUT_DONE event; the tour ends here.
                    AnalyticsManager.logCustomEvent("TUT_DONE");
                }
            });

            builder.build().show();
        }
        else {
            // Reached only when the done step was shown on an earlier run, so whole_tut is never
            // set on the pass that first shows it.
            editor.putBoolean("whole_tut", true);
            editor.apply();
        }
    }

    void showLayerSettingsTutorial() {
        SharedPreferences.Editor editor = getTutPrefs("TUT",Context.MODE_PRIVATE).edit();
        boolean layer_settings = getTutPrefs("TUT",Context.MODE_PRIVATE).getBoolean("layer_settings_but" , false);
        // Fetched before the flag check, so addButtons must hold an entry at index 0 even when
        // this step is skipped.
        View layerButton = timelineContainer.layerManager.addButtons.get(0);
        if(!layer_settings)
        {
            editor.putBoolean("layer_settings_but", true);
            editor.apply();
            TutorialView.Builder builder = new TutorialView.Builder(activity);
            builder.setTitle(getString(R.string.tut_layer_opt_but));
            builder.setDescription(getString(R.string.tut_layer_opt_but_des));
            builder.setTarget(layerButton);
            builder.setDismissType(DismissType.anywhere);
            builder.setListener(new TutorialListener() {
                @Override
                public void onEvent(View view) {
                    showAddButtonTutorial();
                }
            });

            builder.build().show();
        }
        else {
            showAddButtonTutorial();
        }
    }

    /**
     * The caller supplies the anchor view for this first step.
     */
    void showVideoTimelineTutorial(final View view) {
        SharedPreferences.Editor editor = getTutPrefs("TUT",Context.MODE_PRIVATE).edit();
        boolean video_timeline = getTutPrefs("TUT",Context.MODE_PRIVATE).getBoolean("video_timeline" , false);
        if(!video_timeline)
        {
            editor.putBoolean("video_timeline", true);
            editor.apply();
            TutorialView.Builder builder = new TutorialView.Builder(activity);
            builder.setTitle(getString(R.string.tut_video_timeline));
            builder.setDescription(getString(R.string.tut_videotl_des));
            builder.setTarget(view);
            builder.setDismissType(DismissType.anywhere);
            builder.setListener(new TutorialListener() {
                @Override
                public void onEvent(View view) {
                    // The callback's view parameter shadows the target view and is not read;
                    // dismissing moves on to the layer settings step.
                    showLayerSettingsTutorial();
                }
            });

            builder.build().show();
        }
        else{
            showLayerSettingsTutorial();
        }
    }

    void showAddButtonTutorial() {
        SharedPreferences.Editor editor = getTutPrefs("TUT",Context.MODE_PRIVATE).edit();
        boolean add_but = getTutPrefs("TUT",Context.MODE_PRIVATE).getBoolean("add_but" , false);

        if(!add_but)
        {
            editor.putBoolean("add_but", true);
            editor.apply();
            TutorialView.Builder builder = new TutorialView.Builder(activity);
            builder.setTitle(getString(R.string.tut_add_but));
            builder.setDescription(getString(R.string.tut_add_but_des));
            // Anchored to addTextButton as read from the timeline at the time this step runs.
            builder.setTarget(timelineContainer.addTextButton);
            builder.setDismissType(DismissType.anywhere);
            builder.setListener(new TutorialListener() {
                @Override
                public void onEvent(View view) {
                    showDoneTutorial();
                }
            });

            builder.build().show();
        }
        else{
            showDoneTutorial();
        }
    }


    private String getString(int resId) {
        // Resolves string resources through the activity.
        return activity.getString(resId);
    }

}
