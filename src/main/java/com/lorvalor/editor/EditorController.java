/*
 * Central editor state and playback control. It owns the movie player, the audio timer, the GL
 * preview and the timeline, and creates helpers that each receive this controller. A project
 * arrives either as JSON media objects through loadProject or as restored edit objects. Either
 * way, they are added only when the timeline reports its layout ready, and then the main track
 * length sets the project duration. Seeking clamps the time, lets the player snap it, moves the
 * audio timer and posts messages that scroll the timeline and update the transport buttons.
 */
package com.lorvalor.editor;

import android.content.Intent;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.editorobjects.FloatingImageEdit;
import com.lorvalor.editorobjects.ImageEdit;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.fbsupport.CrashLogger;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.objects.FloatingImage;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.NativeTextObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.render.RenderPresets;
import com.lorvalor.timeline.TimelineActions;
import com.lorvalor.timeline.TimelineBase;
import com.lorvalor.timeline.TimelineContainer;

import media.gl.GlVideoView;
import app.media.manager.AudioManager;
import app.media.manager.MovieManager;

public class EditorController extends EditorBase<EditorActivity, TimelineContainer, ObjectManager> {
    public EditorToolsManager resultRouter;

    public MovieManager player;
    public GlVideoView preview;
    public AudioManager timer;
    public TimelineActions timelineActions;
    /**
     * volatile, so a write on one thread is seen at once by reads on others.
     */
    public volatile boolean isPlaying = false;
    /**
     * Reset to 0 each time playback starts.
     */
    public long lastFrameTimeMs = 0;
    public EditorTabActions objectsController;
    private GlVideoView.PlaybackCallback renderCallback;
    private MovieManager.MovieCallback playerListener;

    public EditorController(EditorActivity activity, EditorBase.EditorListener listener) {
        super(activity, listener);
        // The static Gson factories are built on the first construction only; later controllers
        // reuse them.
        initGson();
        playerListener = new EditorGLListener(this);
        player = new MovieManager(this, playerListener);
        timelineActions = new TimelineActions(this);
        objectContainer = new ObjectManager(this);
        timer = new AudioManager(this);
        objectsController = new EditorTabActions(this);
        resultRouter = new EditorToolsManager(this);
    }

    public static void initGson() {
        // Each factory is built once and cached in a static field. The tag field in the JSON
        // ("media" or "edit") picks the subclass, and an unregistered tag fails to parse.
        if (mediaObjectListType == null)
        {
            RuntimeTypeAdapterFactory<MediaObjectBase> mediaFactory = RuntimeTypeAdapterFactory.of(MediaObjectBase.class, "media");
            mediaFactory.registerSubtype(VideoObject.class, "videoObj");
            mediaFactory.registerSubtype(ImageObject.class, "imageObj");
            mediaFactory.registerSubtype(NativeTextObject.class, "nativeTextObj");
            mediaFactory.registerSubtype(FloatingImage.class, "fimageObj");
            mediaFactory.registerSubtype(AudioObject.class, "audioObj");
            mediaObjectListType = mediaFactory;
        }
        if (editObjectListType == null)
        {

            RuntimeTypeAdapterFactory<EditObject> editFactory = RuntimeTypeAdapterFactory.of(EditObject.class, "edit");
            editFactory.registerSubtype(com.lorvalor.editorobjects.VideoEdit.class, "videoEdit");
            editFactory.registerSubtype(ImageEdit.class, "imageEdit");
            editFactory.registerSubtype(NativeTextEdit.class, "nativeTextEdit");
            // Edit objects tagged audioEdit deserialize as the nested AudioClip class.
            editFactory.registerSubtype(AudioEdit.AudioClip.class, "audioEdit");
            editFactory.registerSubtype(FloatingImageEdit.class, "f_imageEdit");
            editObjectListType = editFactory;
        }
    }

    private void addObjectsToEditor() {
        if (mediaObjects == null) return;
        // Videos go to addVideo; every other object is cast to ImageObject and goes to addImage.
        for (MediaObjectBase obj : mediaObjects){
            if (obj instanceof VideoObject)
            {
                objectContainer.addVideo((VideoObject) obj);
            }
            else
            {
                objectContainer.addImage((ImageObject) obj);
            }
        }
    }

    public void attachPreview(GlVideoView view) {
        preview = view;
        // The render listener is also kept in a field.
        preview.setCallback(renderCallback = new EditorRenderListener(this));
    }

    public void attachTimeline(TimelineContainer timelineContainer) {
        timeline = timelineContainer;
        timelineContainer.bindEditor(this);
        // Objects are placed only once the timeline has laid itself out. Media objects from
        // loadProject take priority over restored edit objects.
        timelineContainer.setLayoutReadyListener(new TimelineBase.LayoutReadyListener() {
            @Override
            public void onLayoutReady() {
                if (mediaObjects != null) {
                    addObjectsToEditor();
                } else if (editorObject != null) addRestoredObjects();
                else {
                    Log.d("Editor", "onInit: WTF");
                }
                // Runs whichever branch was taken: it recomputes the duration, sets the timeline
                // limit and saves.
                restoreSeekPosition();
                activity.overlayController.showVideoTimelineTutorial(timelineContainer.fakeView);
            }
        });
    }

    public void addRestoredObjects() {
        for (int i = 0; i < editorObject.editObjects.length; i++)
        {
            objectContainer.addObject(editorObject.editObjects[i]);
        }
        // Layers are refreshed once, after all objects are in, not once per object.
        timeline.refreshLayers();
        queueAction(new Runnable() {
            @Override
            public void run() {
                GLApp.CancelTransformer();
            }
        });
    }

    public void loadProject(String json) {
        Log.d("Editor", "setMediaObjects: " + json);
        // The factory lets Gson build the right subclass for each array element from its tag. The
        // objects are only stored here and are added when the timeline layout is ready.
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeAdapterFactory(EditorBase.getMediaObjectListType());
        this.mediaObjects = gb.create().fromJson(json, MediaObjectBase[].class);
    }

    public void resetToStart() {
        player.clearCurrent();
        if (preview != null) preview.setTestVideo(-1);
        stopPlayback(false);
        seekTo(0, true);
    }

    public void releaseResources() {
        timeline.resetLayers();
        player.stopAll();
        timer.destroy();
        preview.releaseApp();
    }

    public void pausePlayback() {
        stopPlayback(false);
        player.stopRendering();
        timer.reset();
    }

    public void startPlayback() {
        CrashLogger.logDebug("Editor", "PLAY");
        // No-op while the timeline is scrollable or already playing, so playback can't start
        // twice.
        if (timeline.isScrollable() || isPlaying) return;
        lastFrameTimeMs = 0;
        // isPlaying is set before rendering and audio start.
        isPlaying = true;
        player.render(currentTime);
        timer.play();
        handler.sendRenderInit();
    }

    public void restartIfLoaded() {
        // Resets only when the player has a current item.
        if (player.getCurrent() != null)
            resetToStart();
    }

    public void rewindToStart() {
        stopPlayback(false);
        seekTo(0, true);
    }

    public void restoreSeekPosition() {
        timeline.resetTrack();
        // The duration is the main track's length, and seekTo clamps to it.
        projectDuration = timeline.getMainTrackLength();
        timeline.setLimit(projectDuration);
        saveProject();
    }

    public void stopPlayback(boolean completed) {
        CrashLogger.logDebug("Editor", "Stop");
        // No-op when not playing, so no play-state message is sent for an idle player.
        if (!isPlaying) return;
        isPlaying = false;
        timer.reset();
        handler.sendPlayState(completed);
    }

    /**
     * Clamps to [0, projectDuration], so -500 becomes 0. The player may snap the time, and its
     * result becomes currentTime. arg1 below tests the requested time, not the clamped value.
     */
    public void seekTo(long time, boolean scrollTimeline) {
        Log.d("Editor", "seekTo: ");
        // With a duration of 10000, a request for 12000 becomes 10000.
        currentTime = Math.min(Math.max(0L, time), projectDuration);
        currentTime = player.seek(currentTime);
        timer.updatePosition(currentTime);
        if (scrollTimeline) handler.sendTimelineSeek();
        // Duration 100000 and time 70000 give 30000, which is below 32000, so nearEnd is true.
        // With a duration under 32000, every position counts as near the end.
        boolean nearEnd = projectDuration - currentTime < 32000;
        // arg1: seek to the start, arg2: position lies within 32000 of the end
        handler.obtainMessage(2, time == 0 ? 1 : 0, nearEnd ? 1 : 0).sendToTarget();
    }

    public void selectObject(EditObject editObject) {
        // Selecting an object selects its video in the player, opens its speed tab, passes its id
        // to the preview and jumps to its start without scrolling the timeline.
        player.selectVideo(editObject.getId());
        objectsController.openSpeedTab(editObject);
        preview.setTestVideo(editObject.getId());
        seekTo(editObject.getStartTime(), false);
    }

    public void setRatioIndex(int selectedPos) {
        // Index into RenderPresets.screenRatios; an index out of range throws.
        screenRatioId = selectedPos;
        screenRatio = RenderPresets.screenRatios[screenRatioId];
        activity.setRatio(selectedPos);
    }

    /**
     * A keyframe was set or deleted: redraw the preview so the engine's new key shows at the
     * current time, and save the project with it.
     */
    public void refreshKeyframes() {
        preview.requestRender();
        saveProject();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is routed to the tools manager.
        resultRouter.handleActivityResult(requestCode, resultCode, data);
    }
}
