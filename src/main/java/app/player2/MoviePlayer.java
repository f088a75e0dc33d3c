/*
 * Pairs a VideoPlayer with an AudioRenderer for one VideoObject and keeps a playback clock in
 * microseconds derived from wall time. The video player's callbacks arrive here and become
 * messages 30 to 34 on a MovieHandler, which calls the PlayerListener on that handler's thread. If
 * the audio cannot be opened, audioPlayer is null and each audio step is skipped. play sets the
 * clock base, getPosition reads and stores the clock from it, and seek or a finished run decide
 * where the next play starts.
 */
package app.player2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.VideoObject;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MoviePlayer implements VideoPlayer.PlaybackListener {
    public VideoPlayer videoPlayer;
    public AudioRenderer audioPlayer;
    private VideoObject video;
    private MovieHandler handler;
    public boolean ended;
    private long clockBase;
    private long clock;

    public MoviePlayer(Context context, VideoObject video, PlayerListener playerListener) throws IOException {
        this.video = video;
        videoPlayer = new VideoPlayer(context, video);
        videoPlayer.setListener(this);
        audioPlayer = new AudioRenderer();
        try {
            audioPlayer.open(video.path);
        } catch (FFExeption e) {
            // An FFExeption leaves the movie video-only rather than failing construction.
            audioPlayer = null;
            e.printStackTrace();
        }
        // The no-argument Handler binds to the calling thread's Looper, so this constructor must
        // run on a thread that has one; listener calls come back on that thread.
        handler = new MovieHandler(playerListener, this);
    }

    public void setAudioEnd(long endTime) {
        if (audioPlayer != null) {
            audioPlayer.setEndTime(endTime);
        }
    }


    @Override
    public void onSeekDone() {
        // A seek landing within 32,000 µs of the end counts as ended, so the next play restarts at
        // startPoint: with endTime 10,000,000, a clock of 9,970,000 sets ended.
        if (this.clock > video.endTime - 32000) {
            ended = true;
        }
        handler.obtainMessage(30).sendToTarget();
    }

    @Override
    public void onEnd() {
        Log.d("MoviePlayer", "onVideoEnded: ");
        ended = true;
        handler.obtainMessage(31).sendToTarget();
    }

    @Override
    public void onFrameRendered() {
        // The position is taken when the handler runs the message, not when the frame was
        // rendered.
        handler.obtainMessage(32).sendToTarget();
    }


    @Override
    public void onStopped() {
        handler.obtainMessage(33).sendToTarget();
    }


    public void release() {

        videoPlayer.release();
        if (audioPlayer != null) {
            audioPlayer.release();
        }

    }

    public void play() {
        if (ended) {
            Log.d("MoviePlayer", "play: IS END");
            this.clock = video.startPoint;
            videoPlayer.seekTo(clock);
            if (audioPlayer != null) {
                audioPlayer.seekTo(clock);
            }
        }
        // Clock is kept in microseconds relative to the wall-clock start.
        clockBase=System.currentTimeMillis()*1000-clock;
        videoPlayer.play();
        if (audioPlayer != null) {
            audioPlayer.startReader();
        }
    }

    public void stop() {
        videoPlayer.pause();
        // getPosition keeps counting from wall time after this, and each call overwrites clock, so
        // the next play resumes from the last position read.
        if (audioPlayer != null) {
            audioPlayer.stopReader();
        }
    }

    public void flush() {
        videoPlayer.flush();
        if (audioPlayer != null) {
            audioPlayer.stopReader();
        }
    }

    public void setSurface(Surface surface) {
        videoPlayer.setSurface(surface);
    }

    public void seek(long timestamp) {
        // clock is set before seeking so onSeekDone and the seeked message report this position.
        this.clock = timestamp;
        videoPlayer.seekTo(timestamp);
        if (audioPlayer != null) {
            audioPlayer.seekTo(this.clock);
        }
    }

    @Override
    public void onReleased() {
        Log.e("MoviePlayer", "onDestroyed: ");
        handler.sendEmptyMessage(34);
    }

    @Override
    public long getPosition() {
        return clock=System.currentTimeMillis()*1000-clockBase;
    }

    @Override
    public void onError(Exception exception) {
        // Errors are only logged; nothing is sent to the PlayerListener.
        exception.printStackTrace();
        Log.e("MoviePlayer", "onError: "+exception.hashCode() );
    }

    public interface PlayerListener {
        void onFrame(long pos);

        void onStopped();

        void onEnded();

        void onSeeked(long pos);

        void onDestroy();
    }

    // Delivers playback events to the listener on the handler's thread.
    private static class MovieHandler extends Handler {
        /**
         * Weak references keep pending messages from holding the listener or player alive; once
         * the listener is gone every message is dropped, and once the player is gone messages 30
         * and 32 are dropped.
         */
        private WeakReference<PlayerListener> playerRef;
        private WeakReference<MoviePlayer> movieRef;

        public MovieHandler(PlayerListener listener, MoviePlayer moviePlayer) {
            super();
            playerRef = new WeakReference<>(listener);
            movieRef = new WeakReference<>(moviePlayer);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlayerListener listener = playerRef.get();
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                case 30:
                    MoviePlayer movie = movieRef.get();
                    if (movie != null) {
                        listener.onSeeked(movie.clock);
                    }
                    break;
                case 31:
                    listener.onEnded();
                    break;
                case 32:
                    movie = movieRef.get();
                    if (movie != null) {
                        listener.onFrame(movie.getPosition());
                    }
                    break;
                case 33: {
                    listener.onStopped();
                }
                break;
                case 34: {
                    listener.onDestroy();
                }
                break;

            }
        }
    }
}
