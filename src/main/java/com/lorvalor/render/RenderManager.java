/*
 * Turns a ProjectObject into GL scene objects for the encoder to capture. load sets the duration,
 * queues a GL setup task for each visual object, adds audio at once through the audio base class,
 * and starts rendering. The queued tasks run in onSurfaceReady, after GLApp is initialised. Each
 * frame, movieManager advances the video players to the presentation time; when they report all
 * frames ready, a redraw renders their frames and draws the GLApp scene at the time in
 * milliseconds.
 */
package com.lorvalor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import app.analytics.AnalyticsManager;
import app.media.MediaUtils;
import app.player2.VideoPlayer2;

import com.google.gson.Gson;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.fbsupport.CrashLogger;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.objects.FloatingImage;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.NativeTextObject;
import com.lorvalor.media.objects.ProjectObject;
import com.lorvalor.media.objects.TransitionObject;
import com.lorvalor.media.objects.VideoObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RenderManager extends AudioRenderer {
    /**
     * Every message goes to CrashLogger under one fixed tag, and the caller's tag is dropped.
     */
    RenderBase.DebugLogger debugLogger =new RenderBase.DebugLogger(){
        @Override
        public void log(String tag, String message) {
            CrashLogger.logDebug("RenderManager",message);
        }
    };
    private RenderMovieManager movieManager;
    /**
     * Filled before start and emptied only in onSurfaceReady, because every GLApp call in these
     * tasks needs GLApp.Init to have run first.
     */
    private ArrayDeque<Runnable> pendingTasks= new ArrayDeque<>();

    /**
     * Each font asset is loaded once per name and reused by later text objects.
     */
    private HashMap<String,Typeface> typefaceCache=new HashMap<>();

    private Gson gson=new Gson();




    /**
     * super(context) runs initialize() before movieManager and pendingTasks are assigned.
     */
    public RenderManager(Context context){
        super(context);
        // RenderBase logs through this logger without null checks, so it is set before anything
        // can start.
        setLogger(debugLogger);
        movieManager = new RenderMovieManager(this);
        movieManager.setCallback(uvListener);
    }


    //called every frame
    @Override
    protected void drawAtTime(long presentationTime) {
        movieManager.advance(presentationTime);
    }

    @Override
    protected void onSurfaceReady() {
        // Init takes the encoder's sides and rotation and has to come before the queued tasks. add
        // appends and pop takes from the head, so tasks run in the order objects were added.
        GLApp.Init(getLargerSide(),getSmallerSide(),rotated);
        while(pendingTasks.size()>0){
            pendingTasks.pop().run();
        }
        // Positions the players at time zero before the first frame request.
        movieManager.advance(0);

    }

    @Override
    public void stop() {
        // Players are released before the base class tears down the drawer, encoder and muxer.
        movieManager.release();
        super.stop();
    }

    private void loadVideoAudio(final VideoObject video){
        try{
            this.addAudio(video);
        } catch (FFExeption ffExeption) {
            CrashLogger.recordException(ffExeption);
            ffExeption.printStackTrace();
        }
    }

    public void load(String tempPath, ProjectObject projectObject) {
        // Duration and objects are set before start, so the end test has its limit and the queued
        // tasks exist when the surface becomes ready.
        this.setDuration(projectObject.projectDuration);
        addMediaObjects(projectObject.mediaOjects);
        super.start(tempPath);
    }

    @Override
    protected void drawFrame(long presentationTime) {
        movieManager.renderFrames();
        // GLApp takes milliseconds: 2,966,666 µs becomes 2966.
        GLApp.Draw(presentationTime/1000L);
    }


    public void addMediaObjects(MediaObjectBase[] objects){
        // Objects of other types are skipped without notice, and audio failures are recorded
        // rather than thrown, so one bad object does not stop the load.
        for(int c=0;c<objects.length;c++){
            MediaObjectBase object = objects[c];
            if(object instanceof VideoObject) {
                addVideoObject((VideoObject) object);
            }else if(object instanceof ImageObject){
                addImageObject((ImageObject)object);
            }else if(object instanceof NativeTextObject){
                addTextObject((NativeTextObject)object);
            }else if(object instanceof AudioObject){
                try {
                    addAudio((AudioObject)object);
                } catch (FFExeption ffExeption) {
                    CrashLogger.recordException(ffExeption);
                    ffExeption.printStackTrace();
                }
            }else if(object instanceof FloatingImage){
                addFloatingImage((FloatingImage)object);
            }
        }
    }



    public void addVideoObject(final VideoObject video){

        // The player is created now, but its texture only inside the task, because texture ids
        // exist only after GLApp.Init.
        final VideoPlayer2 player=movieManager.addVideo(video);
        AnalyticsManager.logBackground(video.getBackgroundObject().type);
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                Log.d("RenderManager", "Video Texture RUn");
                int textureId = GLApp.addVideoObject(video.id,0,video.getCropedWidth(),video.getCropedHeight(),video.rotation,video.getRotatedUVs());
                player.initSurface(textureId);
                GLApp.setBackgroundToMedia(0,video.id,video.getBackgroundObject().type,video.getBackgroundObject().data);
                // Start and end times are converted from microseconds to milliseconds for GLApp.
                GLApp.SetObjectTiming(video.id,video.startTime/1000L,video.endTime/1000L);
                MediaObjectBase.Transform transform=video.transform;
                GLApp.SetObjectTransform(video.id,transform.posx,transform.posy,transform.posz,
                        transform.scalex,transform.scaley,transform.scalez,
                        transform.rotx,transform.roty,transform.rotz);
                applyTransformKeys(video);
                if(video.filterObject!=null) {
                    GLApp.videoApplyFilter(video.id, video.filterObject.path);
                }
                addTransition(video.id,video.transitionObject);
            }
        });


        // The video's own audio is added right away rather than queued; failures are only
        // recorded.
        loadVideoAudio(video);

    }

    public void addImageObject(final ImageObject image){

        //Create Native Texture to add to Render
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap imgbit = MediaUtils.loadThumbnail(context, image.dataId, 1920);
                    GLApp.addImageObject(image.layer,image.id,imgbit);
                    // The bitmap is recycled immediately after it is handed to GLApp.
                    imgbit.recycle();
                    GLApp.SetObjectTiming(image.id,image.startTime/1000L,image.endTime/1000L);
                    GLApp.setBackgroundToMedia(image.type,image.id,image.getBackgroundObject().type,image.getBackgroundObject().data);
                    applyTransformKeys(image);
                    addTransition(image.id,image.transitionObject);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void addTransition(int id,TransitionObject transitionObject) {
        // Nothing is added when the duration is zero or less or when no effect material is set;
        // effectMaterial must not be null.
        if(transitionObject.duration<=0|| transitionObject.effectMaterial.isEmpty())return;
        String setting="";
        if(transitionObject.properties!=null){
            // In portrait the stored rotation is changed on the object itself: 30 becomes 120, and
            // each further call adds another 90.
            if(rotated&&transitionObject.properties.get("rotation")!=null)transitionObject.properties.put("rotation",transitionObject.properties.get("rotation")+90f);
            setting=gson.toJson(transitionObject.properties);
        }

        Log.d("RenderManager", "Transition settings:"+setting);
        String shader=transitionObject.effectMaterial;
        // A material path such as "fx/fade.glsl" is logged as "fade"; a name with no dot is logged
        // unchanged.
        shader=shader.substring(shader.lastIndexOf('/')+1);
        // effect name between the last folder separator and the file extension, if there is one
        AnalyticsManager.logTransition(shader.lastIndexOf('.')<0?shader:shader.substring(0,shader.lastIndexOf('.')));

        GLApp.addTransition(id, transitionObject.effectMaterial,setting);
        // The transition duration is passed in milliseconds, together with the target object's id.
        GLApp.updateTransition(id,transitionObject.targetId,transitionObject.duration/1000L,setting);
    }


    public void addTextObject(final NativeTextObject text) {
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                Typeface typ;
                // A null, empty or "Default" font uses the system default; any other name is read
                // from the assets' font folder and cached.
                if(text.fontType==null||text.fontType.isEmpty()||text.fontType.contentEquals("Default")){
                    typ=Typeface.DEFAULT;
                }else if(typefaceCache.containsKey(text.fontType)){
                    typ=typefaceCache.get(text.fontType);
                }else {
                    typ = Typeface.createFromAsset(context.getAssets(), "font/" + text.fontType);
                    typefaceCache.put(text.fontType,typ);
                }
                Bitmap txtbit = NativeTextEdit.CreateTextBitmap(text, typ);
                GLApp.addNativeTextObject(text.layer,text.id, txtbit, text.row);
                GLApp.SetObjectTiming(text.id,text.startTime/1000L,text.endTime/1000L);
                MediaObjectBase.Transform transform=text.transform;
                GLApp.SetObjectTransform(text.id,transform.posx,transform.posy,transform.posz,
                        transform.scalex,transform.scaley,transform.scalez,
                        transform.rotx,transform.roty,transform.rotz);
                txtbit.recycle();
                applyTransformKeys(text);
                GLApp.CancelTransformer();

            }
        });
    }

    public void addFloatingImage(final FloatingImage image){
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                Bitmap imgbit = null;
                try {
                    imgbit = MediaUtils.loadThumbnail(context,image.dataId,1920);
                    GLApp.addFloatingImageObject(image.layer,image.id,imgbit);
                    imgbit.recycle();
                    GLApp.SetObjectTiming(image.id,image.startTime/1000L,image.endTime/1000L);
                    MediaObjectBase.Transform transform=image.transform;
                    GLApp.SetObjectTransform(image.id,transform.posx,transform.posy,transform.posz,
                            transform.scalex,transform.scaley,transform.scalez,
                            transform.rotx,transform.roty,transform.rotz);
                    applyTransformKeys(image);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }




    /**
     * Sends each stored keyframe to GLApp with its map key as the position, in the map's iteration
     * order; an empty map sends nothing.
     */
    private void applyTransformKeys(MediaObjectBase object){
        Set<Map.Entry<Integer, MediaObjectBase.TransformKey>> set = object.posKeys.entrySet();
        for(Map.Entry<Integer, MediaObjectBase.TransformKey> entry:set){
            int pos = entry.getKey();
            MediaObjectBase.TransformKey transform = entry.getValue();
            GLApp.SetObjectTransformKey(object.id,pos,transform.pos.x,transform.pos.y, transform.scl.x,transform.scl.y,transform.rotz);
        }
    }







    /**
     * Per-video UVs go straight to GLApp. Once every player's frame is ready, a redraw is
     * requested, which happens only while running with a live drawer and ends in drawFrame.
     */
    private RenderMovieManager.RenderCallback uvListener =new  RenderMovieManager.RenderCallback() {
        @Override
        public void drawFrame(int id, float[] uv) {
            GLApp.updateUV(id,uv);
        }

        @Override
        public void onAllFramesReady() {
            renderCurrentFrame();
        }
    };



}
