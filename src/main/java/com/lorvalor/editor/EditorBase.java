package com.lorvalor.editor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.lorvalor.media.objects.EditorObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.ProjectObject;
import com.lorvalor.timeline.TimelineBase;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/**
 * Shared logic for the editor controllers.
 * <p>
 * Provides action queuing, touch forwarding to the timeline, JSON project
 * serialisation and SharedPreferences / Bundle persistence.
 *
 * @param <T> the host {@link Activity} type for this editor variant
 * @param <K> the timeline type (extends {@link TimelineBase})
 * @param <L> the object manager type (extends {@link ObjectManagerBase})
 */
public abstract class EditorBase<T extends Activity, K extends TimelineBase, L extends ObjectManagerBase> {

    // ------------------------------------------------------------------ //
    //  Type registrations                                                 //
    // ------------------------------------------------------------------ //

    /** Gson type token for {@link EditObject}, registered when (de)serialising edit objects. */
    protected static RuntimeTypeAdapterFactory<EditObject> editObjectListType;
    /** Gson type token for {@link MediaObjectBase}, registered when serialising the project. */
    protected static RuntimeTypeAdapterFactory<MediaObjectBase> mediaObjectListType;

    // ------------------------------------------------------------------ //
    //  State fields                                                       //
    // ------------------------------------------------------------------ //

    /** Timeline view connected to this editor. */
    public K                timeline;
    /** Holds all media+edit objects. */
    public L                objectContainer;
    /** Current playhead position in microseconds. */
    public long             currentTime;
    /** Total project duration in microseconds. */
    public long             projectDuration;

    /**
     * Not Serialized: Save editorObject on leaving screen for possible next entering
     */
    protected EditorObject  editorObject;

    protected MediaObjectBase[] mediaObjects;

    /** Restored screen ratio index. */
    public int              screenRatioId = 1;

    /** Restored width/height float ratio. */
    public float            screenRatio = 1.0f;

    /**
     * Queue for actions that must wait until they are drained by {@link #runPendingActions()}.
     */
    private ArrayDeque<Runnable> pendingActions = new ArrayDeque<>();

    /** Hosting activity; injected at construction. */
    public T                activity;

    /** Handler that forwards editor callbacks to the UI-bound {@link EditorListener}. */
    protected EditorHandler handler;

    // SharedPrefs
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Builds the handler first so callbacks have a target. The preferences editor is created once
     * here and reused by saveProject and clearSavedProject, so both write through the same editor.
     */
    public EditorBase(T activity, EditorListener listener){
        this.activity = activity;
        handler = new EditorHandler(listener, this);
        // Private file "editorPref"; the key "editorProject1" is shared by preference saves and
        // Bundle state, and both hold the same JSON.
        prefs = activity.getSharedPreferences("editorPref", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Returns the Gson type token for {@link EditObject}s.
     */
    public static RuntimeTypeAdapterFactory<EditObject> getEditObjectListType()
    {
        return editObjectListType;
    }

    /**
     * Returns the Gson type token for {@link MediaObjectBase}s.
     */
    public static RuntimeTypeAdapterFactory<MediaObjectBase> getMediaObjectListType() {
        return mediaObjectListType;
    }

    /**
     * Forwards a raw touch event to the timeline.
     * @param event the {@link MotionEvent} to forward
     */
    public void dispatchTouchEvent(MotionEvent event){
        // timeline is not assigned in the constructor, so it must be set before the first touch is
        // forwarded.
        timeline.onTimelineTouch(event);
    }

    /**
     * Drains the {@link #pendingActions} queue, executing each runnable in order.
     */
    public void runPendingActions()
    {
        // add appends at the tail and pop takes from the head, so actions run first in, first out.
        // The loop rechecks the queue, so an action queued while draining runs in the same pass.
        while (!pendingActions.isEmpty())
            pendingActions.pop().run();
    }

    /** Builds a JSON string from the current edit-object list plus the screen ratio. */
    public String serializeEditObjects()
    {
        RuntimeTypeAdapterFactory<EditObject> editObjectsType = getEditObjectListType();
        // A new EditorObject is built on each call; the editorObject field is left as it is.
        EditorObject editorObject = new EditorObject();
        editorObject.lastid = objectContainer.getNextId();
        editorObject.editObjects = objectContainer.getObjects();
        editorObject.screenRatioId = screenRatioId;
        editorObject.screenRatio = screenRatio;
        Log.d("EditorBase" , "getserializeData: "+editorObject.editObjects.length);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Same token that setSerializeData passes when reading, so writing and reading set up the
        // builder the same way.
        gsonBuilder.registerTypeAdapterFactory(editObjectsType);

        return gsonBuilder.create().toJson(editorObject);
    }

    /**
     * Writes a ProjectObject (media objects, ratio, duration). setSerializeData reads only the
     * EditorObject format, so this JSON is not read back here.
     */
    public String serializeProject()
    {
        ProjectObject project = new ProjectObject();
        project.mediaOjects = objectContainer.getMediaObjects();
        project.screenRatioId = screenRatioId;
        project.screenRatio = screenRatio;
        project.projectDuration = projectDuration;
        Log.d("EditorBase" , "getserializeData: "+project.mediaOjects.length);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(getMediaObjectListType());

        return gsonBuilder.create().toJson(project);
    }

    /**
     * Reads the key saveProject writes. Returns false and leaves all state unchanged when nothing
     * was saved.
     */
    public boolean loadSavedProject()
    {
        if(prefs.contains("editorProject1"))
        {
            String json = prefs.getString("editorProject1", "");
            Log.d("EditorBase", "loading Save:" + json);

            setSerializeData(json);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Stores only the edit-object JSON, the format loadSavedProject and restoreState read. apply
     * writes to disk asynchronously, so this returns before the write completes.
     */
    public void saveProject()
    {
        String serialized = serializeEditObjects();
        Log.d("EditorBase" , "saveProject: "+serialized );
        prefsEditor.putString("editorProject1", serialized);
        prefsEditor.apply();
    }

    /**
     * Queues a {@link Runnable} to be executed by {@link #runPendingActions()}.
     */
    public void queueAction(Runnable action) {
        pendingActions.add(action);
    }

    // ------------------------------------------------------------------ //
    //  State persistence                                                  //
    // ------------------------------------------------------------------ //

    /**
     * Restores the editor state from a saved {@link android.os.Bundle}.
     * @param savedInstanceState the saved bundle, or {@code null}
     * @return {@code true} if state was restored
     */
    public boolean restoreState(Bundle savedInstanceState)
    {
        // A null bundle, or one without the key, returns false and restores nothing.
        if(savedInstanceState != null && savedInstanceState.containsKey("editorProject1"))
        {
            setSerializeData(savedInstanceState.getString("editorProject1"));
            return true;
        }
        return false;
    }

    public void saveState(Bundle bundle)
    {
        // Same key and format as saveProject, so both restore paths go through setSerializeData.
        bundle.putString("editorProject1", serializeEditObjects());
    }

    /**
     *  set all objects to be deserialized from json
     * @param json
     */
    public void setSerializeData(String json)
    {
        Log.d("EditorBase" , "setSerializeData: "+json);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(getEditObjectListType());
        // The JSON must hold an EditorObject; malformed input makes fromJson throw. Only the edit
        // objects and ratio are restored; currentTime and projectDuration are not touched.
        EditorObject loaded = gsonBuilder.create().fromJson(json, EditorObject.class);
        editorObject = loaded;
        screenRatioId = loaded.screenRatioId;
        screenRatio = loaded.screenRatio;
        Log.d("EditorBase" , "setSerializeData: Length:"+editorObject.editObjects.length);
    }

    /** Deletes the saved project from SharedPreferences. */
    public void clearSavedProject()
    {
        // commit writes synchronously, unlike apply in saveProject, so the key is gone from disk
        // when this returns.
        SharedPreferences.Editor editor = prefsEditor;
        if(editor != null) {
            editor.remove("editorProject1");
            prefsEditor.commit();
        }
    }

    /**
     * Called on the handler's thread through EditorHandler, never directly by the editor.
     */
    public interface EditorListener {
        void onPlayStateChanged(boolean completed);
        void onTransportChanged(boolean atStart, boolean nearEnd);
        void onRenderInit();
    }

    // ------------------------------------------------------------------ //
    //  Handler — forwards engine callbacks to UI listener                 //
    // ------------------------------------------------------------------ //

    /**
     * Forwards editor callbacks to the UI-bound {@link EditorListener} on the handler's thread.
     * Holds a weak reference to the editor.
     */
    public static class EditorHandler extends Handler {
        /** UI-bound listener; when {@code null} messages are ignored. */
        EditorListener listener;
        /** Weak reference to the editor. */
        WeakReference<EditorBase> editorRef;

        /**
         * @param listener the UI callback to forward messages to
         * @param editor   the editor whose timeline is seeked on {@link #sendTimelineSeek()}
         */
        public EditorHandler(EditorListener listener, EditorBase editor){
            this.listener = listener;
            // Only the editor is held weakly; the listener is a strong reference. A queued seek
            // does not keep the editor alive, and once the editor is collected the seek is
            // dropped.
            editorRef = new WeakReference<>(editor);
        }

        public void sendRenderInit(){
            sendEmptyMessage(RENDER_INIT);
        }

        public void sendTimelineSeek(){
            sendEmptyMessage(SEEK_TIMELINE);
        }

        /** Message type constants — keep in sync with the switch in {@link #handleMessage}. */
        private static final int RENDER_INIT = 0;
        private static final int PLAY_STATE = 1;
        private static final int TRANSPORT_STATE = 2;
        private static final int SEEK_TIMELINE = 3;

        @Override
        public void handleMessage(Message msg) {
            // With no listener every message is dropped, including timeline seeks that do not use
            // the listener.
            if(listener == null) return;
            switch (msg.what){
                case RENDER_INIT:
                    listener.onRenderInit();
                    break;
                case PLAY_STATE:
                    // obj must be a Boolean; sendPlayState autoboxes it.
                    listener.onPlayStateChanged((Boolean) msg.obj);
                    break;
                case TRANSPORT_STATE:
                    // Only an arg value of 1 means true; any other value means false.
                    listener.onTransportChanged(msg.arg1 == 1, msg.arg2 == 1);
                    break;
                case SEEK_TIMELINE:
                    EditorBase editor = editorRef.get();
                    // Seeks to currentTime as it is when the message is handled, not when it was
                    // sent.
                    if(editor != null) editor.timeline.seekTo(editor.currentTime);
                    break;
            }

        }
        public void sendPlayState(boolean completed){
            // Removes every pending message and callback on this handler, including queued
            // render-init and seek messages, so only the newest play state is delivered.
            this.removeCallbacksAndMessages(null);
            obtainMessage(PLAY_STATE, completed).sendToTarget();
        }
    }
}
