/*
 * Plays one AudioObject through a streaming AudioTrack at 44100 Hz, stereo, 16-bit, fed by a
 * TempoAudioReader that decodes the file and can change tempo. The reader pushes decoded chunks
 * into the track through readerListener, and its finish and stop callbacks set the inherited play
 * state and pause the track, while destroy releases it. seekTo maps a timeline time into the file
 * using the object's start time, trim point and speed; play then starts the track and the reader.
 */
package app.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import app.player2.StateHolder;
import app.media.MediaUtils;
import app.tempo.TempoAudioReader;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

public class AudioPlayer extends StateHolder {
    private AudioObject audioObject;
    private AudioTrack track;
    private TempoAudioReader reader;

    private float speed = 1;

    public AudioPlayer(Context context, AudioObject object) throws FFExeption {
        audioObject = object;

        reader = new TempoAudioReader();
        reader.open(audioObject.path);
        reader.setListener(readerListener);
        reader.setTempo(1f);
        // The end point is stored in microseconds and passed to the reader in milliseconds, so it
        // is set before any playback starts.
        applyEndPoint();
        initTrack();
    }

    /**
     * Create and configure Audio Track
     */

    private void initTrack() {
        int buff = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buff, AudioTrack.MODE_STREAM);
    }

    /**
     * OnData always returns true, so the reader is never asked to pause; pacing comes from
     * AudioTrack.write blocking in streaming mode until the track accepts the data.
     */
    AudioReaderListener readerListener = new AudioReaderListener() {
        @Override
        public boolean OnData(byte[] buffer) {
            if (track == null) {
                return true;
            }
            track.write(buffer, 0, buffer.length);
            return true;
        }

        @Override
        public void OnFinished() {
            setState(PlayState.END);
            // Set this value to Player State. for Stop playing
            track.pause();
        }

        @Override
        public void OnDestroy() {
            track.release();
            // Clearing track makes later OnData calls drop their data instead of writing to a
            // released track.
            track = null;
        }

        @Override
        public void OnStop() {
            // Set this value to Player State. for Pause playing
            setState(PlayState.READY);
            track.pause();
        }
    };

    public void setVolume(float vol) {
        track.setVolume(vol);
    }

    public void reset() {
        setState(PlayState.UNCONFIGURED);
    }

    public void stop() {
        if (reader != null) {
            reader.stop();
        }
    }

    public void applyEndPoint() {
        reader.setEndTimeMs((int) (audioObject.endPoint / 1000));
    }

    public void seekTo(long time) {
        Log.d("AudioPlayerN", "seek: startTime:" + audioObject.startTime + " trimS:" + audioObject.startPoint);
        long trimmedStart = audioObject.startPoint;

        // E.g. startTime 2000000, time 5000000, speed 2, startPoint 1000000 gives 3000000*2 +
        // 1000000 = 7000000 us in the file; a time before startTime clamps to the trim start.
        long now = (long) (Math.max(0, time - audioObject.startTime) * this.speed) + trimmedStart;
        track.flush();
        track.flush();
        if (reader != null) {
            reader.seekSeconds(MediaUtils.microsToSeconds(now));
        }
        setState(PlayState.READY);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        this.reader.setTempo(speed);
    }

    public void release() {
        reader.release();
    }

    /**
     * Returns a negative offset before startTime, 0 from startTime through endTime, and the
     * distance past endTime after it; e.g. start 1000, end 5000, pTime 6000 gives 1000.
     */
    public long getOffsetFromStart(long pTime) {
        long offset = pTime - audioObject.startTime;
        if (offset > 0) {
            if ((pTime - audioObject.endTime) > 0) {
                offset = pTime - audioObject.endTime;
                return offset;
            }
            return 0;
        }
        return offset;
    }


    public void play() {
        track.play();
        if (reader != null) {
            reader.start();
            setState(PlayState.PLAYING);
        }
    }

}
