package com.lorvalor.editor;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.tab.BaseTab;
import com.lorvalor.editor.transition.TransitionEditable;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.fbsupport.CrashLogger;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.media.objects.MediaObjectBase;
import app.editor.tabs.BackgroundTab;
import app.editor.tabs.DurationFragment;
import app.editor.tabs.NativeTextEditFragment;
import app.editor.tabs.PositionTab;
import app.editor.tabs.RatioTab;
import app.editor.tabs.SpeedTab;
import app.editor.tabs.TransitionTab;
import app.editor.tabs.VideoFilterFragment;
import app.ui.EnterTextDialog;

/**
 * Manages fragment transactions that open the editing tabs (speed, ratio, background,
 * filter, duration, position, transition and text) inside the editor frame.
 * Implements {@link BaseTab.TabListener} to handle the confirmation event and restore
 * the main menu after the tab is dismissed.
 */
public class EditorTabActions implements BaseTab.TabListener{

    /**
     * Applies the ratio as soon as it is picked, before the tab is confirmed.
     */
    public RatioTab.RatioListener ratioListener = new RatioTab.RatioListener() {
        @Override
        public void onRatioSelected(int ratioIndex) {
            editor.setRatioIndex(ratioIndex);
        }
    };

    /**
     * Passed to SpeedTab as its SpeedListener; playback stops as soon as a seek starts in the tab.
     */
    private SpeedTab.SpeedListener speedListener = new SpeedTab.SpeedListener() {
        @Override
        public void onSeekStart() {
            editor.stopPlayback(false);
        }
    };

    private EditorController editor;
    public EditorTabActions(EditorController editor){
        this.editor = editor;
    }

    /**
     * Hides the main menu, sets this object as the tab listener, and shows the
     * given fragment in the editor frame with a bottom-slide animation.
     */
    public void showTabFragment(BaseTab baseTab){
        // Listener is set before the commit so confirmation reaches onTabConfirmed, which brings
        // the menus back.
        baseTab.setListener(this);
        editor.activity.hideMenus();
        FragmentTransaction transaction = editor.activity.getSupportFragmentManager().beginTransaction();

        // The transaction steps below match showTabWithListener; change both together.
        transaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_from_bottom,
                R.anim.enter_from_bottom, R.anim.exit_from_bottom);
        transaction.add(R.id.editor_frame, baseTab);

        transaction.addToBackStack("wasda");
        transaction.commit();
    }

    /* Tabs with Return value by PendingAction*/

    /**
     * Opens the speed tab for the specific {@code object}.
     * <p>
     * When the tab is dismissed the object is selected on the timeline and the
     * player is reset and re-synced.
     */
    public void openSpeedTab(EditObject object)
    {
        // object must implement SpeedEditor, otherwise the cast throws ClassCastException.
        SpeedTab speedTab = new SpeedTab((SpeedEditor) object);
        speedTab.setSpeedListener(speedListener);
        // Runs from onTabConfirmed after the menus are shown and before the project is saved, so
        // the save includes its changes.
        speedTab.setPendingAction(new Runnable() {
            @Override
            public void run() {
                Log.d("EditorTabActions", "Dismiss Run: Update Timeline");
                editor.timeline.selectObject(object);
                editor.resetToStart();
                editor.restoreSeekPosition();

            }
        });
        showTabFragment(speedTab);
    }

    /**
     * Shows the tab fragment with the given {@code listener} instead of this object.
     * Unlike {@link #showTabFragment(BaseTab)} the main menu is left visible.
     */
    public void showTabWithListener(BaseTab baseTab, BaseTab.TabListener listener){
        // Confirmation goes to listener, so this object's onTabConfirmed runs only if listener is
        // this; menus are neither hidden nor shown here.
        baseTab.setListener(listener);
        FragmentTransaction transaction = editor.activity.getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_from_bottom,
                R.anim.enter_from_bottom, R.anim.exit_from_bottom);
        transaction.add(R.id.editor_frame, baseTab);

        transaction.addToBackStack("wasda");
        transaction.commit();
    }

    /**
     * Opens the transition tab for the object with id {@code objectId}.
     * <p>
     * The preview is moved to the transition start position (end of the clip
     * minus transition duration) before the tab opens.
     * On dismiss the preview transition is cleared and the seek position restored.
     */
    public void openTransitionEditor(final int objectId)
    {
        // The object must implement TransitionEditable and also be an EditObject; either
        // cast throws otherwise.
        final TransitionEditable transitionEdit = (TransitionEditable) editor.objectContainer.get(objectId);

        // Start of the transition, e.g. an end time of 5000000 with a duration of 1000000 gives
        // 4000000.
        long startPos = ((EditObject) transitionEdit).getEndTime()- transitionEdit.getTransition().duration;
        // The transition is set on the player before seeking, so the seek happens with it in
        // place.
        editor.player.startTransition(objectId, transitionEdit.getTransition(), startPos);
        editor.seekTo(startPos, false);

        TransitionTab tab = new TransitionTab(transitionEdit);

        tab.seekStartListener = new  TransitionTab.SeekStartListener() {
            @Override
            public void onSeekStart() {
                editor.stopPlayback(false);
            }};

        tab.setPendingAction(new Runnable() {
            @Override
            public void run() {

                editor.player.clearTransition();
                editor.restoreSeekPosition();
                // Recomputed from the object at confirm time, so a duration changed in the tab
                // moves the seek target.
                editor.seekTo(((EditObject) transitionEdit).getEndTime() - transitionEdit.getTransition().duration, true);
            }
        });

        showTabFragment(tab);
    }

    @Override
    public void onTabConfirmed(BaseTab tab) {
        // Order matters: menus come back, the tab's pending action runs, render mode returns to
        // when-dirty, then the project is saved.
        GLApp.CancelTransformer();
        editor.activity.showMenus();
        tab.runPendingAction();
        editor.preview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        editor.saveProject();
    }

    /**
     * Opens the quick text-entry dialog to add a new text object on {@code layer}.
     * Clicking OK with non-empty text adds it with the chosen alignment.
     */
    public void openTextDialog(final int layer)
    {
        CrashLogger.log("openTextDialog");
        final EnterTextDialog dialog = new EnterTextDialog(editor.activity, android.R.style.Theme_Material_Dialog_Alert);
        dialog.show();

        dialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only OK with non-empty text adds an object; text of only spaces is not empty and
                // is added. Any button dismisses the dialog.
                if (view.getId() == R.id.dialog_ok) {
                    String text = dialog.textField.getText().toString();
                    if (!text.isEmpty()) {
                        int alignment = dialog.getAlignment();
                        editor.objectContainer.addText(layer, text, -1, alignment);
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the position tab for {@code editObject}; key changes are applied to the
     * object's transform and to the engine. The preview renders continuously meanwhile.
     */
    public void openTransformEditor(final EditObject editObject)
    {
        final PositionTab positionTab = new PositionTab(editor, editObject, true);
        positionTab.setPositionListener(new PositionTab.PositionListener() {
            @Override
            public void onTransformKeyChanged(MediaObjectBase.TransformKey key) {
                // Object and engine get the same nine values: position with z 0, scale with
                // z-scale 1, then three zeros, so the saved transform matches the preview.
                editObject.getMediaObject().transform.set(key.pos.x, key.pos.y, 0, key.scl.x, key.scl.y, 1, 0, 0, 0);
                GLApp.SetObjectTransform(editObject.getId(), key.pos.x, key.pos.y, 0, key.scl.x, key.scl.y, 1, 0, 0, 0);
            }
        });

        showTabFragment(positionTab);
        // Continuous rendering lasts until onTabConfirmed or onLayoutChanged sets when-dirty
        // again.
        editor.preview.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Opens the format/ratio tab with {@code selectedRatio} preselected.
     * Pauses playback before opening.
     */
    public void  openRatioTab(int selectedRatio)
    {
        editor.stopPlayback(false);

        RatioTab ratioTab = new RatioTab();
        ratioTab.setRatioListener(ratioListener);
        ratioTab.setSelectedRatio(selectedRatio);
        showTabFragment(ratioTab);
    }

    /**
     * Opens the background tab for the given provider.
     */
    public void openVideoBackgroundTab(BackgroundProvider backgroundProvider)
    {
        Log.d("EditorTabActions", "openVideoBackgroundTab");
        showTabFragment(new BackgroundTab(backgroundProvider));
        editor.preview.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

    }

    /**
     * Opens the native text-edit tab for the given text object.
     */
    public void openTextTab(NativeTextEdit nativeTextEdit)
    {
        showTabFragment( new NativeTextEditFragment(nativeTextEdit));
        editor.preview.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Leaves render mode unchanged, unlike the filter, text and background tabs.
     */
    public void openDurationTab(EditObject baseObject)
    {
        showTabFragment(new DurationFragment(baseObject));
    }

    /**
     * Opens the video-filter tab for the given video.
     */
    public void openFilterTab(VideoEdit videoEdit)
    {
        showTabFragment(new VideoFilterFragment(videoEdit));
        editor.preview.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
}
