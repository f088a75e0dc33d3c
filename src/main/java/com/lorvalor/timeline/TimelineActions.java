/*
 * Turns a tap on a timeline object into a popup of actions and sends the chosen action to the
 * editor. showPopup builds a popup whose items depend on the object's runtime class, and sets
 * actionListener as its item listener and this class as its dismiss listener before showing it
 * near the touch point. actionListener maps each item id to one handler method. Most handlers log,
 * may seek the preview so the object is on screen, and then open a tab or tool through the shared
 * EditorController. Dismissing the popup resets the timeline's view controller.
 */
package com.lorvalor.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsManager;
import app.media.MediaUtils;
import app.timeline.VideoTimelinePopup;
import app.timeline.VolumeTimelinePopup;
import app.editor.tabs.PositionTab;
import app.editor.transform.TransformSettingController;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.BackgroundProvider;
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.EditorController;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.editorobjects.FloatingImageEdit;
import com.lorvalor.editorobjects.ImageEdit;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.fbsupport.CrashLogger;
import com.lorvalor.ui.EditObjectPopup;
import com.lorvalor.ui.popup.TimelinePopup;

/**
 * Timeline click listener.
 * Select Edit Object and show popup in Timeline
 */
public class TimelineActions implements PopupWindow.OnDismissListener
{
    // ids are the item ids given to the popups in showPopup
    private EditObjectPopup.OnItemSelectedListener actionListener = (id, obj) -> {
        // Ids 1, 2, 4, 5, 8, 9 and 11 match the addItem calls in showPopup. An id with no case
        // here does nothing.
        switch (id)
        {


            case 3:
                openCrop(obj);
                break;
            case 4:
                trimMedia(obj);
                break;
            case 0:
                confirmDelete(obj);
                break;
            case 5:
                openBackground(obj);
                break;
            case 2:
                setImageDuration(obj);
                break;
            case 6:
                changeSpeed(obj);
                break;
            case 1:
                moveObject(obj);
                break;
            case 8:
                editText(obj);
                break;
            case 9:

                editPosition(obj);
                break;
            case 10:
                // The cast throws ClassCastException unless the object for id 10 is a VideoEdit.
                selectVideo((VideoEdit) obj);
                break;
            case 11:
                openKeyframeEditor(obj);
                break;
        }
    };

    /**
     * Set once in the constructor. Every action reaches the activity, timeline, preview, object
     * controllers and seekTo through it.
     */
    private EditorController host;




    public TimelineActions(EditorController host)
    {
        this.host = host;
    }

    /**
     * The transform is started before anything is bound to it. Only videos and floating images
     * also get a PositionTab bound for keyframes; other objects get the bare controller.
     */
    private void openKeyframeEditor(EditObject obj) {
        TransformSettingController settingController = new TransformSettingController(host,obj);
        settingController.startTransform();
        if (obj instanceof VideoEdit ||  obj instanceof FloatingImageEdit) {
            settingController.bindKeyframes(new PositionTab(host,obj,false));
        }
        // Menus are hidden before the timeline shows the keyframe menu. Continuous rendering makes
        // the GL preview redraw every frame instead of only on request while keyframes are edited.
        host.activity.hideMenus();
        host.timeline.showKeyframeMenu(settingController);
        host.preview.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }





    private void editPosition(EditObject obj) {
        // Any object with at least one position keyframe goes to the keyframe editor. Only objects
        // with none get the plain transform editor.
        if (obj.getMediaObject().posKeys.size()>0){
            openKeyframeEditor(obj);
        } else {
            host.objectsController.openTransformEditor(obj);
        }
    }



    public void openCrop(EditObject obj)
    {
        CrashLogger.log("openCrop:");
        AnalyticsManager.logCustomEvent("ADD_TEXT");
        // The cast requires a VideoEdit. Video trimming in trimMedia launches the same video
        // tools.
        host.resultRouter.launchVideoTools((VideoEdit) obj);
    }

    public void confirmDelete(EditObject obj)
    {
        CrashLogger.log("ViewActDelete");
        // The object is removed only from the positive button. The negative button and dismissing
        // the dialog leave it in place.
        new AlertDialog.Builder(host.activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(obj.deleteTitle)
                .setMessage(host.activity.getResources().getString(R.string.deletethis))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        host.objectContainer.removeObject(obj,true);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void setImageDuration(EditObject obj)
    {
        CrashLogger.log("DUR_IMG");
        AnalyticsManager.logCustomEvent("DUR_IMG");

        // 4 * 1000 * 4L is 16000, and the L makes the sum a long. An object starting at 2,000,000
        // is sought to 2,016,000 before its duration tab opens.
        host.seekTo(obj.getStartTime() + 4 * 1000 * 4L, true);
        host.objectsController.openDurationTab(obj);
    }

    public void editText(EditObject _obj)
    {
        _obj.getMediaObject();

        // If the current time is outside the object, seek to its midpoint so the preview shows it.
        // For example, start 1,000,000 and end 3,000,000 seek to 2,000,000. openBackground and
        // selectVideo use the same step.
        if (!_obj.isInTime(host.currentTime)) {
            host.seekTo((_obj.getStartTime() + _obj.getEndTime()) / 2, true);
        }

        // The cast holds for the popup path because id 8 is added only for NativeTextEdit.
        host.objectsController.openTextTab((NativeTextEdit) _obj);
    }


    public void moveObject(EditObject _obj)
    {
        CrashLogger.log("onMove:" + _obj.getId());

        AnalyticsManager.logCustomEvent("MOVE_VID");
        host.timeline.startMoving(_obj);

    }

    public void changeSpeed(EditObject _obj)
    {

        CrashLogger.log("vidSpeedBut:" + _obj.getId());
        AnalyticsManager.logCustomEvent("SPEED_VID");
        // Speed changes begin by selecting the object in the editor after logging.
        host.selectObject(_obj);
    }

    

    public void trimMedia(EditObject _obj)
    {
        // Media type 0 is handled as video and cast to VideoEdit. Every other type is cast to
        // AudioEdit, so a non-audio object of another type would throw.
        if (_obj.getMediaObject().type == 0)
        {
            //Videos Actions options. trim video
            CrashLogger.log("vidTrim:" + _obj.getId());
            AnalyticsManager.logCustomEvent("TRIM_VID");

            host.resultRouter.launchVideoTools((VideoEdit) _obj);
        }
        else
        {
            //For Audio
            CrashLogger.log("auTrim:" + _obj.getId());
            host.resultRouter.launchAudioTrim((AudioEdit) _obj);
        }

    }

    @Override
    public void onDismiss()
    {
        host.timeline.resetViewController();
    }

    /**
     * The instanceof checks run in order and the first match wins. An object of none of these
     * classes leaves popup null, and nothing is shown. VideoTimelinePopup gets no addItem calls
     * here, unlike the other branches.
     */
    public void showPopup(EditObject obj, MotionEvent event)
    {
        EditObjectPopup popup = null;
        Log.d("ViewActions","showPopup: ");
        if (obj instanceof VideoEdit) {
            AnalyticsManager.logClick("vid");
            popup = new VideoTimelinePopup(host.activity,(VideoEdit)obj);
        }
        else if (obj instanceof AudioEdit){
            AnalyticsManager.logClick("aud");
            VolumeTimelinePopup pp = new VolumeTimelinePopup(host.activity,(AudioEdit)obj);
            popup = pp;
            pp.addItem(R.drawable.ic_move2,R.string.move,1,0);
            pp.addItem(R.drawable.tool_trim,R.string.trim,4,0);

        } else if (obj instanceof NativeTextEdit){


            AnalyticsManager.logClick("txt");
            TimelinePopup tp= new TimelinePopup(host.activity, obj);
            popup = tp;
            tp.addItem(R.drawable.ic_move2,R.string.move, 1,0);
            tp.addItem(R.drawable.ic_edit,R.string.edit, 8,0);
            tp.addItem(R.drawable.ic_animation,R.string.anim, 11,0);
        }
        else if (obj instanceof ImageEdit) {
            AnalyticsManager.logClick("img");
            TimelinePopup tp= new TimelinePopup(host.activity, obj);
            popup = tp;
            tp.addItem(R.drawable.ic_move2,R.string.move, 1,0);
            tp.addItem(R.drawable.ic_video_bgbut,R.string.background, 5,0);
            tp.addItem(R.drawable.ic_duration_24dp,R.string.duration, 2,0);
            tp.addItem(R.drawable.ic_animation,R.string.anim, 11,0);
        }  else if (obj instanceof FloatingImageEdit) {
            AnalyticsManager.logClick("img");
            TimelinePopup tp= new TimelinePopup(host.activity, obj);
            popup = tp;
            tp.addItem(R.drawable.ic_move2,R.string.move, 1,0);
            tp.addItem(R.drawable.align_pos_centerf,R.string.position, 9,0);
            tp.addItem(R.drawable.ic_animation,R.string.anim, 11,0);
        }

        if (popup != null)
        {

            // Focusable lets the popup take input and be closed with back. The transparent
            // background lets the popup's own layout show through.
            popup.setFocusable(true);
            popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(host.activity,android.R.color.transparent)));
            popup.setOnDismissListener(this);
            popup.setItemListener(actionListener);
            // The popup is placed 130dp left of and 190dp above the raw touch point in screen
            // coordinates. At density 3, a touch at (800, 1200) places it at (410, 630).
            int yOffset = (int) MediaUtils.dpToPx(190f, host.activity);
            int xOffset = (int) MediaUtils.dpToPx(130f, host.activity);
            popup.setAnimationStyle(R.style.AppTheme_PopupWindowAnim);
            popup.showAtLocation(host.activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, ((int) event.getRawX() - xOffset), (int) event.getRawY() - yOffset);

        }

    }

    public void openBackground(EditObject _fl)
    {
        CrashLogger.log("Open Background");
        EditObject objectEdit = _fl;
        if (!objectEdit.isInTime(host.currentTime))
            host.seekTo((objectEdit.getStartTime() + objectEdit.getEndTime()) / 2, true);
        // The cast requires a BackgroundProvider. In showPopup, id 5 is added only for ImageEdit.
        host.objectsController.openVideoBackgroundTab((BackgroundProvider) objectEdit);
    }

    public void selectVideo(VideoEdit obj)
    {
        VideoEdit objectEdit = obj;
        if (!objectEdit.isInTime(host.currentTime))
            host.seekTo((objectEdit.getStartTime() + objectEdit.getEndTime()) / 2, true);
        // Selecting a video opens its filter tab after the same seek-to-midpoint step as editText.
        host.objectsController.openFilterTab(objectEdit);
    }
}
