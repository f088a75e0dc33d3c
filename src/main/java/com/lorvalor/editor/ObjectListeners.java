/*
 * Holds the callbacks that edit objects use to push their changes into the preview, player and
 * timeline of the one EditorController given to the constructor. Most callbacks wrap a preview or
 * GL call in a Runnable. Depending on the callback, and for some on whether the preview surface is
 * ready, that Runnable goes either to the preview's event queue or to the editor's action queue.
 * The two transition methods also move the target object's start time and restart playback when
 * the player is in transition mode. ObjectManager creates one instance and attaches it to each
 * edit through setListeners.
 */
package com.lorvalor.editor;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import com.google.gson.Gson;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.editor.transition.TransitionEditable;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.media.objects.FilterObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.NativeTextObject;
import com.lorvalor.media.objects.TransitionObject;
import com.lorvalor.timeline.TimelineContainer;

public class ObjectListeners extends EditorReserved {
    private static final String TAG = "ObjectListeners";
    private Gson gson = new Gson();
    private EditorController editor;
    public ObjectListeners(EditorController editor){
    this.editor = editor;
    }
    /**
     * When the surface is ready the timing goes to the preview at once. Otherwise it is deferred
     * through editor.queueAction, and since only the object reference is captured, the deferred
     * call uses whatever start and end times the object holds when it finally runs.
     */
    public EditObject.PositionUpdateListener timingListener = new EditObject.PositionUpdateListener() {
        @Override
        public void update(final MediaObjectBase object) {

            if (editor.preview.surfaceReady) {
                editor.preview.setObjectTiming(object);
            }else{
                editor.queueAction(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run: "+object.startTime+ " e:"+object.endTime);
                        editor.preview.setObjectTiming(object);
                    }
                });
            }
        }
    };

    /**
     * Casts the incoming object to BackgroundProvider, so it works only for edits that implement
     * it. The no-queue preview call runs directly on the thread that fires the callback.
     */
    public BackgroundProvider.EditObjectConsumer backgroundListener = new BackgroundProvider.EditObjectConsumer() {
        @Override
        public void accept(EditObject obj) {
            BackgroundProvider bp = (BackgroundProvider)obj;
            editor.preview.setBackgroundToMediaNoQueue(bp.getBackgroundObject().mediaType,obj.getId(),bp.getBackgroundObject());
        }
    };

    /**
     * Always deferred through editor.queueAction, whatever the surface state. The type argument is
     * only logged.
     */
    public RectUpdateListener uvListener = new RectUpdateListener(){
        @Override
        public void onRectUpdated(final int objectId, final int type, final int width, final int height,
                                 final float[] uvs) {
            Log.d(TAG, "OnUVUpdateListener: "+objectId+"t:"+type+" h:"+height+" uvs"+uvs);
            Runnable eventTask = new Runnable() {
                public void run() {

                    editor.preview.updateVideoObject(objectId,width,height,uvs);
                }
            };
            editor.queueAction(eventTask);


        }
    };

    /**
     * Maps the video renderer's clock back to editor time. Example: start 2,000,000, clock
     * 3,000,000 and speed 1.5 give 2,000,000 + 2,000,000 = 4,000,000 as the new current time. The
     * edit must be a VideoEdit.
     */
    public SpeedEditor.SpeedEditCallback speedListener = new SpeedEditor.SpeedEditCallback() {
        @Override
        public void onSpeedEdited(EditObject speededEdit) {
            long start = speededEdit.getStartTime();
            VideoEdit ve = (VideoEdit)speededEdit;
            long time = ve.videoRenderer.getClockUs();
            float speed = ve.getSpeed();

            Log.d(TAG, "onSpeedChange: start:"+start+" time:"+time+" speed:"+speed);
            // The division is done in float and then truncated to long before the start time is
            // added.
            editor.currentTime = start+(long)(time/speed);

        }
    };
    public DurationEditor.DurationEditCallback durationListener = new DurationEditor.DurationEditCallback() {

        @Override
        public void onDurationEdited(EditObject object) {
            // The timeline is redrawn first, so that the restored seek position applies to the
            // updated layout.
            editor.timeline.refreshObject(object);
            editor.restoreSeekPosition();
        }
    };
    /**
     * Uses preview.queueEvent without checking surfaceReady. The filter path is read only when the
     * task runs.
     */
    public FilterListener filterListener = new FilterListener() {
        @Override
        public void onFilterChanged(final int objectId, final FilterObject filter) {
            Runnable eventTask = new Runnable() {
                public void run() {
                    GLApp.videoApplyFilter(objectId,filter.path);
                }
            };
            editor.preview.queueEvent(eventTask);
        }
    };

    /**
     * Both methods rebuild the text bitmap and hand it to the preview through addTextObjectAsync.
     * A font change first reloads the typeface so that the new bitmap uses it.
     */
    public NativeTextEdit.TextEditListener  textListener = new NativeTextEdit.TextEditListener() {
        @Override
        public void onFontChanged(final NativeTextEdit textEdit) {

            String fontFile = textEdit.getMediaObject().fontType;
            // fontType must be non-null here, because contentEquals is called on it directly.
            // "Default" maps to the system typeface, and any other name is loaded from the assets
            // under font/.
            if(fontFile.contentEquals("Default")){
                textEdit.typeface = Typeface.DEFAULT;
            }else {
                textEdit.typeface = Typeface.createFromAsset(editor.activity.getAssets(), "font/" + fontFile);
            }
            Bitmap b = textEdit.createTextBitmap();
            editor.preview.addTextObjectAsync(textEdit.getMediaObject(),b);
        }

        @Override
        public void onTextChanged(final NativeTextEdit textEdit) {
            Bitmap b = textEdit.createTextBitmap();
            editor.preview.addTextObjectAsync(textEdit.getMediaObject(),b);
        }
    };

    /**
     * The object must implement TransitionEditable. The transition's targetId names the object it
     * leads into, which is looked up in editor.objectContainer.
     */
    public void onTransitionChange(final EditObject object){
        TransitionEditable te = (TransitionEditable)object;
        final TransitionObject t = te.getTransition();
        Log.d(TAG, "onTransitionChange: duration:"+t.duration+" target:"+t.targetId);
        // Player-side changes happen only while the transition preview is open. The target starts
        // one transition duration before this object ends. Example: end 8,000,000 and duration
        // 1,000,000 give a target start of 7,000,000, and playback restarts from 7,000,000.
        if(editor.player.transitioning) {
            EditObject eObject = editor.objectContainer.get(t.targetId);
            eObject.setStartTime(object.getEndTime() - t.duration);
            editor.player.setTransition(t);
            editor.seekTo(object.getEndTime() - te.getTransition().duration, false);
            editor.startPlayback();
        }
                // The GL update is sent whether or not the preview is open. The duration is
                // divided by 1000, so 1,000,000 is passed as 1000.
                Runnable eventTask = new Runnable() {
                    public void run() {
                        // Settings stay an empty string when the transition has no properties;
                        // otherwise the properties are serialized to JSON with Gson.
                        String settings ="";
                        if (t.properties != null) {

                            settings = gson.toJson(t.properties);
                        }
                        Log.d(TAG, "Transition settings:" + settings);
                        GLApp.updateTransition(object.getId(), t.targetId,t.duration/1000L,settings);
                    }
                };
                // Goes to the preview queue when the surface is ready, otherwise to the editor's
                // action queue.
                if(editor.preview.surfaceReady){
                    editor.preview.queueEvent(eventTask);
                }else editor.queueAction(eventTask);

    }
    /**
     * Handles the player the same way as onTransitionChange. The GL task differs: it always uses
     * preview.queueEvent without checking surfaceReady, and it registers the effect material
     * before setting the target and duration.
     */
    public void onTransitionAdded(final EditObject object){
        TransitionEditable te = (TransitionEditable)object;
        final TransitionObject t = te.getTransition();
        if(editor.player.transitioning) {
            EditObject eObject = editor.objectContainer.get(t.targetId);
            eObject.setStartTime(object.getEndTime() - t.duration);
            editor.player.setTransition(t);
            editor.seekTo(object.getEndTime() - te.getTransition().duration, false);
            editor.startPlayback();
        }
        Runnable eventTask = new Runnable() {
            public void run() {
                String settings ="";
                if (t.properties != null) {

                    settings = gson.toJson(t.properties);
                }
                Log.d(TAG, "Transition settings:" + settings);
                // addTransition attaches the effect material and settings to this object; the
                // updateTransition that follows links it to the target with the shortened
                // duration.
                GLApp.addTransition(object.getId(), t.effectMaterial,settings);
                GLApp.updateTransition(object.getId(), t.targetId,t.duration/1000L,settings);
            }
        };
        editor.preview.queueEvent(eventTask);
    }

}
