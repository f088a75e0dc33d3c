/*
 * Coordinates the video players of all video edits so each preview frame is reported only once
 * every active player has produced it. videos holds a player per edit, and renders holds the
 * subset active at the current time, each with a rendered flag. seek and render choose that subset
 * and ask players to seek or play; the shared listener sets flags as frames arrive, and
 * checkRenderComplete calls MovieCallback.onReady when all are set or none are active. A selected
 * player in current bypasses this, and transition mode pins the source and target players and
 * offsets seeks.
 */
package app.media.manager;

import android.util.Log;
import android.util.SparseArray;

import app.player2.VideoPlayer2;

import com.lorvalor.editor.EditorController;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.media.objects.TransitionObject;

import java.io.IOException;

public class MovieManager {
    private EditorController editor;
    private MovieCallback callback;
    private TransitionObject transition;
    private long transitionStart;

    private SparseArray<VideoPlayer2> videos = new SparseArray<>();
    private SparseArray<RenderState> renders = new SparseArray<>();
    /**
     * Guards renders, which both the listener callbacks and the public methods change.
     */
    private final Object renderLock = new Object();
    private VideoPlayer2 current = null;

    /**
     * Set by startTransition and cleared by clearTransition; while true, seek and render keep the
     * renders chosen by startTransition instead of rebuilding them.
     */
    public boolean transitioning = false;
    /**
     * Slot 0 is the transition's source player and slot 1 its target.
     */
    private VideoPlayer2[] transitionVideos = new VideoPlayer2[2];


    private VideoPlayer2.PlaybackListener listener = new VideoPlayer2.PlaybackListener() {
        @Override
        public void onFrameAvailable(VideoPlayer2 player) {
            // While a single player is selected, any frame reported counts as ready at once;
            // otherwise only players present in renders are checked.
            if (current != null) {
                callback.onReady();
            } else if(renders.get(player.getVideoId()) != null)
                checkRenderComplete(player);
        }

        @Override
        public void onPlaybackEnded(VideoPlayer2 player) {
            synchronized (renderLock) {
                Log.d("MovieManager2", "onVideoEnded:");
                // In a transition the ending player is marked rendered and the end is reported;
                // outside one the player leaves renders and the rest are re-checked, which reports
                // ready if it was the last one pending.
                if(transitioning) {
                    checkRenderComplete(player);
                    callback.onEnded();
                }
                else {
                    renders.remove(player.getVideoId());
                    checkRenderComplete(null);
                }
            }
        }

        @Override
        public void onSeekCompleted(VideoPlayer2 player) {
        }

        @Override
        public int getRenderFps() {
            return 60;
        }

        @Override
        public long getPlaybackTimeUs() {
            // Players read the editor's current time as their playback clock.
            return editor.currentTime;
        }

        @Override
        public void onError(Exception e) {
            Log.e("MovieManager2", "onVideoError: ");
            e.printStackTrace();
        }

        @Override
        public void onReleased(VideoPlayer2 player) {

        }
    };

    public MovieManager(EditorController editor, MovieCallback callback) {
        this.editor = editor;
        this.callback = callback;
    }


    public void applyTransforms() {
        for (int i = 0; i < renders.size(); i++) {
            VideoPlayer2 video = renders.valueAt(i).video;
            // Each active player's texture matrix is passed on under its video id.
            float[] matrix = video.getTextureMatrix();
            callback.onTransform(video.getVideoId(), matrix);
        }
    }

    public long seek(long time) {
        if(current != null) {
            current.requestSeek(time);
            return time;
        }
        if(transitioning) {
            if(transitionVideos[0] != null) {
                // Example: source endTime 10000000 and duration 2000000 give 8000000, so a request
                // for 7000000 is raised to 8000000, the players seek to 7500000, and 7500000 is
                // returned to the caller.
                long transitionStartTime = transitionVideos[0].getVideoObject().endTime - transition.duration;
                if(time < transitionStartTime)
                    time = transitionStartTime;
            }
            // in transition mode the seek starts half a second early
            long seekTime = time - 500000;
            Log.d("MovieManager2", "seek: TransitionMode duration:" + transition.duration + " st:" + seekTime + " q:" + renders.size());
            if(renders.size() > 0) {
                for (int i = 0; i < renders.size(); i++)
                    renders.valueAt(i).video.requestSeek(seekTime);
            }
            else {
                callback.onReady();
            }
            return seekTime;
        }
        else {
            synchronized (renderLock) {
                renders.clear();
                for (int i = 0; i < videos.size(); i++) {
                    VideoPlayer2 video = videos.valueAt(i);
                    // renders is rebuilt from scratch, so stale flags from the previous position
                    // are gone; only players whose time beyond end is 0 join, and the rest release
                    // their codecs.
                    if(video.getTimeBeyondEnd(time) == 0) {
                        renders.append(videos.keyAt(i), new RenderState(video));
                    }
                    else
                        video.requestCodecRelease();
                }
            }
            // With nothing to show, ready is reported at once so the caller still gets its
            // callback.
            if(renders.size() == 0)
                callback.onReady();
            else {
                synchronized (renderLock) {
                    for (int i = 0; i < renders.size(); i++) {
                        renders.valueAt(i).video.requestSeek(time);
                    }
                }
            }
        }
        return time;
    }

    public void stopAll() {
        synchronized (renderLock) {
            renders.clear();
        }
        for (int i = 0; i < videos.size(); i++) {
            VideoPlayer2 video = videos.valueAt(i);
            video.requestRelease();
        }
    }

    public VideoPlayer2 getCurrent() {
        return  this.current;
    }

    /**
     * Releases the decoders of the active players but keeps them in videos, whereas stopAll
     * requests a full release of every player.
     */
    public void stopRendering() {
        for (int i = 0; i < renders.size(); i++) {
            renders.valueAt(i).video.requestCodecRelease();
        }
        synchronized (renderLock) {
            renders.clear();
        }
    }

    public void render(long time) {
        if(current != null) {
            current.requestPlay();
            return;
        }
        if(transitioning) {
            // When the transition has no source player, passing transitionStart finishes it:
            // completion is checked with no player and the end is reported.
            if(transitionVideos[0] == null && time > transitionStart) {
                checkRenderComplete(null);
                callback.onEnded();
            }
        }
        else {
            for (int i = 0; i < videos.size(); i++) {
                VideoPlayer2 video = videos.valueAt(i);
                long offset = video.getTimeBeyondEnd(time);
                // state flags are checked as a bit mask
                if(offset == 0 && renders.get(video.getVideoId()) == null && video.hasState(7)) {
                    Log.d("MovieManager2", "render video:" + video.getVideoId() + " in time. Adding to render.");
                    synchronized (renderLock) {
                        renders.put(video.getVideoId(), new RenderState(video));
                    }
                }
                else if(offset < 0 && offset > -1000000L && video.hasState(1)) {
                    video.requestSeek(time);
                }
            }
        }
        if (renders.size() == 0)
            callback.onReady();
        else {
            synchronized (renderLock) {
                for (int i = 0; i < renders.size(); i++) {
                    // Every flag is cleared before requests go out, so checkRenderComplete waits
                    // for a fresh frame from each active player.
                    renders.valueAt(i).rendered = false;
                }
                for (int i = 0; i < renders.size(); i++) {
                    RenderState c = renders.valueAt(i);
                    // Players with bit 4 are asked to play and those with bit 1 to seek; a player
                    // with neither gets no request this frame.
                    if (c.video.hasState(4))
                        c.video.requestPlay();
                    else if (c.video.hasState(1))
                        c.video.requestSeek(time);
                }
            }
        }
    }

    public void selectVideo(int editId) {
        current = videos.get(editId);
    }

    public void clearTransition() {
        transitioning = false;
        if(transitionVideos[0] != null)
            transitionVideos[0].releaseOnEnd = true;
        if(transitionVideos[1] != null)
            transitionVideos[1].releaseOnEnd = true;
        transitionVideos = new VideoPlayer2[2];
        transition = null;
    }


    public void addVideo(VideoEdit edit) {
        VideoPlayer2 player = new VideoPlayer2(edit.getMediaObject(), listener);
        edit.setVideoRenderer(player);
        try {
            // If prepare throws, the error is only printed and the player is still registered.
            player.prepare(editor.activity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        videos.append(edit.getId(), player);
    }


    private void checkRenderComplete(VideoPlayer2 player) {
        boolean complete = true;

        synchronized (renderLock) {
            if (player != null) {
                // The entry may have been cleared by seek or stopAll since the frame came.
                RenderState state = renders.get(player.getVideoId());
                if (state == null) {
                    return;
                }
                state.rendered = true;
            }
            // Completion needs every flag set; with renders empty the loop finds none unset and
            // ready is reported.
            for (int i = 0; i < renders.size(); i++) {
                if (!renders.valueAt(i).rendered)
                    complete = false;
            }
        }

        // onReady is called after the lock is left.
        if(complete)
            callback.onReady();

    }

    public void clearCurrent() {
        this.current = null;
    }

    public void startTransition(int sourceId, TransitionObject transition, long startTime) {
        transitioning = true;
        this.transition = transition;
        this.transitionStart = startTime;

        synchronized (renderLock) {
            // renders is replaced by just the source and target, whichever exist in videos, and
            // their releaseOnEnd stays off until clearTransition.
            renders.clear();
            if(videos.get(sourceId) != null) {
                VideoPlayer2 source = videos.get(sourceId);
                source.releaseOnEnd = false;
                renders.put(source.getVideoId(), new RenderState(source));
                transitionVideos[0] = source;
            }
            if(videos.get(transition.targetId) != null) {
                VideoPlayer2 target = videos.get(transition.targetId);
                target.releaseOnEnd = false;
                renders.put(target.getVideoId(), new RenderState(target));
                transitionVideos[1] = target;
            }
        }
    }

    public void setTransition(TransitionObject transition) {
        this.transition = transition;
    }

    public void removeVideo(int editId) {
        VideoPlayer2 video = videos.get(editId);
        videos.remove(editId);
        synchronized (renderLock) {
            renders.remove(editId);
        }
        // The player is dropped from both maps before its release is requested.
        video.requestRelease();
    }

    /**
     * Record of one active player and whether it has delivered the frame currently awaited.
     */
    private static class RenderState {
        VideoPlayer2 video;
        boolean rendered = false;
        RenderState(VideoPlayer2 video) {
            this.video = video;
        }
    }

    /**
     * Receiver for readiness of a frame, end of playback or transition, and per-video texture
     * matrices.
     */
    public interface MovieCallback {
        void onReady();
        void onEnded();
        void onTransform(int videoId, float[] matrix);
    }
}
