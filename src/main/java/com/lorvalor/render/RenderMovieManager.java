/*
 * Steps a set of video players to a render timestamp and tells a callback when every active video
 * has a frame ready to draw. advance adds an entry for each player in state 1 whose
 * getFrameBeyondEnd reports 0 for the timestamp. It then clears all ready flags and asks each
 * entry's player to play if it is in state 4, or to seek otherwise. Players answer through the
 * shared listener: each available frame marks its entry ready, an ended video drops its entry, and
 * a recount fires onAllFramesReady once every flag is set. renderFrames then draws each entry.
 * setCallback must be called before advance or renderFrames.
 */
package com.lorvalor.render;

import android.util.Log;
import android.util.SparseArray;

import app.player2.VideoPlayer2;

import com.lorvalor.media.objects.VideoObject;

import java.io.IOException;
import java.util.ArrayList;

public class RenderMovieManager {

    private RenderManager engine;

    /**
     * Holds every player made by addVideo, in the order added; only release empties it.
     */
    private ArrayList<VideoPlayer2> videos;

    /**
     * Holds the players drawn at the current time, keyed by video id; SparseArray keeps its keys
     * ascending, so renderFrames draws in id order.
     */
    private SparseArray<RenderEntry> entries;
    /**
     * Guards the ready flags and the entry removals that advance and the player callbacks share.
     */
    private final Object lock=new Object();

    public RenderMovieManager(RenderManager engine){
        this.engine=engine;
        videos=new ArrayList<>();
        entries=new SparseArray<>();
    }

    public void renderFrames() {
        for (int i=0;i<entries.size();i++) {
            VideoPlayer2 video=entries.valueAt(i).video;
            callback.drawFrame(video.getVideoId(),video.getTextureMatrix());

        }
    }

    /**
     * If prepare throws IOException, the trace is printed and the unprepared player is still kept
     * and returned.
     */
    public VideoPlayer2 addVideo(VideoObject videoObject) {
        VideoPlayer2 video=new VideoPlayer2(videoObject,videoListener);
        videos.add(video);

        try {
            video.prepare(engine.getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

       return video;
    }


    public void advance(long ts) {
        for (int i=0;i<videos.size();i++) {
            VideoPlayer2 video=videos.get(i);
            // state 1: configured
            if (video.getFrameBeyondEnd(ts)==0 && video.hasState(1)) {
                // Only one entry is added per id, and it stays across later steps until
                // onPlaybackEnded removes it.
                if (entries.get(video.getVideoId())==null) entries.put(video.getVideoId(),new RenderEntry(video));
            }
        }

        // With no active video the step is complete at once, so the caller is not left waiting for
        // frames.
        if (entries.size()==0) callback.onAllFramesReady();
        else {
            // Flags are cleared before any play or seek request, so only frames from this step
            // count toward readiness.
            for (int i=0;i<entries.size();i++) entries.valueAt(i).ready=false;

            synchronized (lock) {
                for (int i = 0; i < entries.size(); i++) {
                    RenderEntry entry = entries.valueAt(i);

                    // state 4: playing
                    if (entry.video.hasState(4)) {
                        entry.video.requestPlay();
                    } else entry.video.requestSeek(ts);
                }
            }
        }
    }

    /**
     * A null video means an entry was removed and only a recount is needed. The lock is reentrant,
     * so the call from onPlaybackEnded while holding it does not block.
     */
    private void onFrameReady(VideoPlayer2 video) {
        boolean allReady=false;
        synchronized (lock) {
            if (video!=null) entries.get(video.getVideoId()).ready = true;

            allReady=true;
            // With entries 3 and 7, a frame from 3 marks it ready but 7 keeps allReady false; the
            // frame from 7 then sets the last flag, and onAllFramesReady fires.
            for (int i=0;i<entries.size();i++) if (!entries.valueAt(i).ready) allReady=false;
        }

        if (allReady) callback.onAllFramesReady();
        else Log.d("RenderMovieManager", "onFrameCheck: NO RENDER");
    }

    public void release()
    {
        // Every player is released (codec, extractor and its thread) before both collections are
        // dropped.
        for (int i=0;i<videos.size();i++) {
            videos.get(i).requestRelease();
        }
 
        entries.clear();

        videos.clear();
    }

    private VideoPlayer2.PlaybackListener videoListener=new VideoPlayer2.PlaybackListener() {
        @Override
        public int getRenderFps() {
            // Gives every player a fixed rate of 30 frames per second.
            return 30;
        }

        @Override
        public long getPlaybackTimeUs() {
            return engine.getPresentationTime();
        }

        @Override
        public void onError(Exception e) {
            // A video that cannot be read never becomes ready, so the render is stopped and the
            // error reported, as the encoder's errors are. A failure after the render has stopped,
            // as its own teardown can cause, is not reported.
            if(!engine.isRunning())return;
            engine.stop();
            // Reported as message 5 with code 400 in arg1, the same message the audio mixer's
            // errors use.
            engine.messageHandler.sendMessage(engine.messageHandler.obtainMessage(5,400,0,e));
        }

        @Override
        public void onReleased(VideoPlayer2 v) {

        }

        @Override
        public void onSeekCompleted(VideoPlayer2 v) {
            Log.d("RenderMovieManager", "onVideoSeekComplete: ");
        }

        @Override
        public void onFrameAvailable(VideoPlayer2 v) {
            RenderMovieManager.this.onFrameReady(v);
        }

        @Override
        public void onPlaybackEnded(VideoPlayer2 v) {
            Log.d("RenderMovieManager", "onVideoEnded: ");
            synchronized (lock) {
                entries.remove(v.getVideoId());
                // If the ended video was the last entry, the recount loops over nothing, leaves
                // allReady true and fires onAllFramesReady.
                RenderMovieManager.this.onFrameReady(null);
            }
        }
    };

    /**
     * Tracks one video's readiness for the current step; advance resets ready and onFrameReady
     * sets it.
     */
    private static class RenderEntry {
        boolean ready=false;

        VideoPlayer2 video;

        RenderEntry(VideoPlayer2 video) {
            this.video=video;
        }
    }

    ///  ~~~ CALLBACK OPERATIONS
    private RenderCallback callback;

    /**
     * drawFrame gets a video id and its texture matrix; onAllFramesReady tells the caller that
     * every active video has a frame for the requested time.
     */
    public interface RenderCallback {
        void drawFrame(int videoId,float[] matrix);
        void onAllFramesReady();
    }

    public void setCallback(RenderCallback c) {
        callback=c;
    }

}
