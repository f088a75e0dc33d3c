/*
 * Registers editor objects of each kind and removes them again. Registering assigns an id through
 * the base class, attaches the shared ObjectListeners, and adds the object to the player, timer
 * and timeline as its kind needs. Each visual kind also queues a Runnable that creates its GL
 * render object and applies transform, keyframes, timing, filter and transition. addVideo,
 * addFloatingImage and addText build an edit and register it here, while addImage and addAudio
 * hand the new edit to editor.objectContainer. removeObject reverses the registration, queues the
 * GL removal and re-seeks.
 */
package com.lorvalor.editor;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import com.google.gson.Gson;
import com.dalrelio.ffimp.FFExeption;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.editorobjects.FloatingImageEdit;
import com.lorvalor.editorobjects.ImageEdit;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.objects.FloatingImage;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.NativeTextObject;
import com.lorvalor.media.objects.TransitionObject;
import com.lorvalor.media.objects.VideoObject;
import app.media.MediaUtils;

import java.io.IOException;
import java.util.Map;

public class ObjectManager extends ObjectManagerBase{
    private static final String TAG = "ObjectManagerBase";
    private Gson gson = new Gson();
    private EditorController editor;
    /**
     * A single ObjectListeners instance shared by every edit this manager registers.
     */
    private ObjectListeners listeners;


    public ObjectManager(EditorController editor){
        super();
        this.editor = editor;
        listeners = new ObjectListeners(editor);
    }

    /**
     * Types not listed here are silently ignored. Text is added with addToObjects false, so no
     * text tab is opened for it on this path.
     */
    public void addObject(EditObject object){
        if(object instanceof VideoEdit){
            addVideoEdit((VideoEdit)object);
        }else    if(object instanceof ImageEdit){
            addImageEdit((ImageEdit) object);
        }else if(object instanceof NativeTextEdit){
            NativeTextEdit textEdit =  (NativeTextEdit)object;
            // A restored text is built without its constructor, so its typeface is loaded here
            // from the saved font name, the way a font pick loads it.
            String fontFile = textEdit.getMediaObject().fontType;
            if(fontFile == null || fontFile.contentEquals("Default")){
                textEdit.typeface = Typeface.DEFAULT;
            }else {
                textEdit.typeface = Typeface.createFromAsset(editor.activity.getAssets(), "font/" + fontFile);
            }
            addTextEdit(textEdit,false);
        }else if(object instanceof FloatingImageEdit){
            addFloatingImageEdit((FloatingImageEdit) object);

        }else if(object instanceof AudioEdit){
            // Audio is re-added on the layer already stored in the edit.
            addAudioEdit((AudioEdit)object, object.getLayer());
        }
    }

    public void addVideo(VideoObject v){
        VideoEdit edit = new VideoEdit(v);
        addVideoEdit(edit);
    }

    public void addVideoEdit(final VideoEdit edit){
        // add runs first so that the edit has its id before the player, the timer and the queued
        // GL task read getId.
        add(edit);
        edit.setListeners(listeners);
        edit.deleteTitle = editor.activity.getString(R.string.deletevideo);
        editor.player.addVideo(edit);
        // If createPlayer throws, the error is only printed and timer.addEdit is skipped. The GL task
        // and the timeline entry are still added.
        try{
        edit.createPlayer(editor.activity);
        editor.timer.addEdit(edit);
        } catch (FFExeption e) {
            e.printStackTrace();
        }

        // Creates the GL video object from the cropped size, rotation and rotated UVs and receives
        // a texture, which becomes the renderer's output surface. If initSurface fails, the error
        // is only logged and the rest of the setup still runs.
        Runnable eventTask = new Runnable() {
            public void run() {
                Log.d(TAG, "ADD VIDEO: ");
                VideoObject o = edit.getMediaObject();
                int texture = GLApp.addVideoObject(o.id,0,  o.getCropedWidth() ,  o.getCropedHeight(),
                        o.rotation,o.getRotatedUVs() );
                try {
                    edit.videoRenderer.initSurface(texture);
                }catch (Exception e){
                    Log.d(TAG, "Configure Exception");
                    e.printStackTrace();
                }
                // The no-queue variant is called directly from inside this already queued task.
                editor.preview.setBackgroundToMediaNoQueue(0,o.id, o.getBackgroundObject());
                MediaObjectBase.Transform transform = edit.getMediaObject().transform;
                GLApp.SetObjectTransform(edit.getId(),transform.posx,transform.posy,transform.posz,transform.scalex,
                        transform.scaley,transform.scalez,transform.rotx,transform.roty,transform.rotz);
                applyKeyframes(edit.getMediaObject());
                if(o.filterObject !=null ){
                    GLApp.videoApplyFilter(edit.getId(),o.filterObject.path);
                }
                // Timing is sent only for a start time of 0 or more; a start of -1 skips it.
                if(o.startTime > -1){
                    editor.preview.setObjectTiming(o);
                }
                TransitionObject t = o.transitionObject;
                // A saved transition is restored only when its effect material is non-empty. Its
                // settings are built the same way as in ObjectListeners.
                if(t!=null &&!t.effectMaterial.isEmpty() ){
                    Log.d(TAG, "run: Transition"+t.effectMaterial );
                    String settings ="";
                    if (t.properties != null) {

                        settings = gson.toJson(t.properties);
                    }
                    Log.d(TAG, "Transition settings:" + settings);
                    GLApp.addTransition(edit.getId(), t.effectMaterial,settings);
                    GLApp.updateTransition(edit.getId(), t.targetId,t.duration/1000L,settings);
                }
            }
        };
        // The GL task goes to the editor's action queue, while the timeline entry is added at
        // once, before that task runs.
        editor.queueAction(eventTask);
        editor.timeline.addVideo(edit);

    }

    public void addImage(ImageObject image){
        // Every new image gets a fixed length of 10 × 1,000,000 = 10,000,000.
        image.setLength(10 * 1000000);
        ImageEdit imageEdit = new ImageEdit(image);
        editor.objectContainer.addImageEdit(imageEdit);
    }

    /**
     * The bitmap is loaded inside the queued task. An IOException there skips the preview object,
     * keyframes, timing and transition, but the timeline entry is still added, because that
     * happens outside the task.
     */
    public void addImageEdit(final ImageEdit edit){
        add(edit);
        edit.setListeners(listeners);
        Runnable eventTask = new Runnable() {
            public void run() {
                try {
                    Bitmap b = edit.getBitmap(editor.activity);
                    editor.preview.addImageObject(edit, b);
                    applyKeyframes(edit.getMediaObject());
                    ImageObject o = edit.getMediaObject();
                    if(o.startTime > -1){
                        editor.preview.setObjectTiming(o);
                    }
                    TransitionObject t = o.transitionObject;
                    if(t!=null &&!t.effectMaterial.isEmpty() ){
                        Log.d(TAG, "run: Transition"+t.effectMaterial );
                        String settings ="";
                        if (t.properties != null) {

                            settings = gson.toJson(t.properties);
                        }
                        Log.d(TAG, "Transition settings:" + settings);
                        GLApp.addTransition(o.id, t.effectMaterial,settings);
                        GLApp.updateTransition(o.id, t.targetId,t.duration/1000L,settings);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        editor.queueAction(eventTask);

        // Images are always placed with 0 as the second argument.
        editor.timeline.addImage(edit,0);
        edit.deleteTitle = editor.activity.getString(R.string.delete_image);
    }

    public void addFloatingImage(FloatingImage o){
        FloatingImageEdit edit = new FloatingImageEdit(o);
        addFloatingImageEdit(edit);
        // The project is saved only after registration, so the saved state includes the new edit
        // with its id.
        editor.saveProject();
    }

    public void addFloatingImageEdit(final FloatingImageEdit edit){
        add(edit);
        edit.setListeners(listeners);

        Runnable eventTask = new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "run: "+edit.getDataId());
                    // The media object's width and height are overwritten with the loaded bitmap's
                    // size before the GL object is created.
                    Bitmap bitmap = MediaUtils.loadThumbnail(editor.activity,edit.getDataId(),1920);
                    edit.getMediaObject().width = bitmap.getWidth();
                    edit.getMediaObject().height = bitmap.getHeight();
                    Log.d(TAG, "createBitmap: w:"+bitmap.getWidth()+" h:"+bitmap.getHeight());
                    GLApp.addFloatingImageObject(edit.getLayer(),edit.getId() ,bitmap);
                    // Unlike video and images, timing is always sent here, with no start-time
                    // check.
                    editor.preview.setObjectTiming(edit.getMediaObject());
                    MediaObjectBase.Transform transform = edit.getMediaObject().transform;
                    GLApp.SetObjectTransform(edit.getId(),transform.posx,transform.posy,transform.posz,transform.scalex,
                            transform.scaley,transform.scalez,transform.rotx,transform.roty,transform.rotz);

                    applyKeyframes(edit.mediaObject);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };


        editor.queueAction(eventTask);
        editor.timeline.addFloatingImage(edit);
        // This title is a fixed string rather than a string resource.
        edit.deleteTitle = "Delete Image";


    }

    public void addAudio(AudioObject o, int layer){
        AudioEdit edit = new AudioEdit.AudioClip(o);
        editor.objectContainer.addAudioEdit(edit,layer);
        editor.saveProject();
    }

    /**
     * createPlayer runs first. If it throws FFExeption, the edit gets no id and is not added to
     * the manager, timer or timeline, unlike the video path. No GL object is queued for audio.
     */
    public void addAudioEdit(AudioEdit edit, int layer){
        try {
            edit.createPlayer(editor.activity);
            add(edit);
            edit.setLayer(layer);
            editor.timer.addEdit(edit);
            editor.timeline.addAudio(edit.getLayer(),edit);
            edit.deleteTitle = editor.activity.getString(R.string.deleteaudio);
        } catch (FFExeption e) {
            e.printStackTrace();
        }
    }

    /**
     * New text always starts at level 1 on the given layer, with the given alignment and color.
     */
    public void addText(int layer, String text,int color,int align){
        NativeTextObject t = new NativeTextObject();
        t.layer = layer;
        t.level = 1;
        t.align = align;
        t.color = color;
        t.text = text;
        NativeTextEdit textEdit = new NativeTextEdit(t);
        // addToObjects true also opens the text tab for the new text, unlike the addObject
        // path.
        addTextEdit(textEdit, true);
        editor.saveProject();
    }

    /**
     * The edit is registered and placed on the timeline at once, while its bitmap and GL setup go
     * to the preview queue if the surface is ready or to the editor's queue if not.
     */
    public void addTextEdit(final NativeTextEdit  textEdit, boolean addToObjects){
        add(textEdit);
        editor.timeline.addNativeText(textEdit);

        Runnable eventTask = new Runnable() {
            public void run() {
                Bitmap b = textEdit.createTextBitmap();
                editor.preview.addTextObject(textEdit.getMediaObject(), b);
                MediaObjectBase.Transform transform = textEdit.getMediaObject().transform;
                GLApp.SetObjectTransform(textEdit.getId(),transform.posx,transform.posy,transform.posz,transform.scalex,
                        transform.scaley,transform.scalez,transform.rotx,transform.roty,transform.rotz);
                applyKeyframes(textEdit.getMediaObject());
            }
        };

        if(editor.preview.surfaceReady){
            editor.preview.queueEvent(eventTask);
        }else{
            editor.queueAction(eventTask);
        }

        if(addToObjects) {
            editor.objectsController.openTextTab(textEdit);
        }
        // Listeners and the delete title are set only after the GL task has been queued.
        textEdit.setListeners(listeners);
        textEdit.deleteTitle = editor.activity.getString(R.string.delete_text);
    }

    /**
     * Sends each position keyframe to GL under the object's id, with the map key as the keyframe
     * key. Only x/y position, x/y scale and z rotation are sent for each key.
     */
    private void applyKeyframes(MediaObjectBase o){
        int key;
        for(Map.Entry<Integer, MediaObjectBase.TransformKey> entry: o.posKeys.entrySet()){
            key = entry.getKey();
            MediaObjectBase.TransformKey v = entry.getValue();
            GLApp.SetObjectTransformKey(o.id,key,v.pos.x,v.pos.y,v.scl.x,v.scl.y,v.rotz);

        }
    }
    /**
     * The object is dropped from the base map first. It leaves the timeline only when
     * removeFromTimeline is true. Video is also removed from the player and the timer, and audio
     * from the timer.
     */
    public void removeObject(final EditObject object, boolean removeFromTimeline){

        super.remove(object);
        if(removeFromTimeline){
            editor.timeline.removeObject(object);
        }
        if(object instanceof VideoEdit){
            editor.player.removeVideo(object.getId());
            editor.timer.removeEdit(object.getId());
        }else if(object instanceof AudioEdit){
            editor.timer.removeEdit(object.getId());
        }
        // GL removal is queued on the preview for every kind, audio included.
        editor.preview.queueEvent(new Runnable() {
            @Override
            public void run() {
                GLApp.removeRenderObject(object.getId());
            }
        });
        // Re-seeking to the current time and then restoring the seek position refreshes playback
        // without the removed object.
        editor.seekTo(editor.currentTime,true);
        editor.restoreSeekPosition();
    }

}
