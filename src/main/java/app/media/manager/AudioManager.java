/*
 * Drives a set of audio players, one per audio edit id, against the editor's timeline position.
 * updatePosition seeks or resets each player by how far the position is from that player's start,
 * and play starts a player that begins exactly at the stored position. syncPosition, while
 * playing, starts or re-seeks players as the clock reaches them. A single int records the last
 * phase set and is tested as a bit mask by hasState.
 */
package app.media.manager;

import android.util.Log;
import android.util.SparseArray;

import app.player.AudioPlayer;
import app.player2.StateHolder;

import com.lorvalor.editor.EditorController;
import com.lorvalor.editorobjects.AudioEdit;

public class AudioManager {
    private SparseArray<AudioPlayer> players = new SparseArray<>();
    /**
     * Holds exactly one of the flag values listed above setState, since setState never combines
     * them.
     */
    private int state;
    private long position;

    /**
     * The editor argument is not kept.
     */
    public AudioManager(EditorController editor) {

    }

    public void addEdit(AudioEdit edit) {
        players.put(edit.getId(), edit.audioPlayer);
    }

    /**
     * Returns false when no player is registered for the id; otherwise the player is released
     * before it leaves the map.
     */
    public boolean removeEdit(int editId) {
        if(players.get(editId) != null) {
            players.get(editId).release();
            players.delete(editId);
            return true;
        }
        return false;
    }

    public void reset() {
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).stop();
        }
        setState(1);
    }

    public void updatePosition(long time) {
        this.position = time;
        for (int i = 0; i < players.size(); i++) {
            AudioPlayer audio = players.valueAt(i);
            long offset = audio.getOffsetFromStart(time);
            // Offsets from 0 down to just above -1000000 are seeked to the time: -250000 seeks,
            // while -1000000 or any positive offset resets the player.
            if(offset <= 0 && offset > -1000000L) {
                audio.seekTo(time);
            }
            else
                audio.reset();
        }
        setState(2);
    }


    public void play() {
        // Only the first player in ascending id order whose start matches the position exactly is
        // started here; the others are left to syncPosition.
        for (int i = 0; i < players.size(); i++) {
            AudioPlayer audio = players.valueAt(i);
            if(audio.getOffsetFromStart(position) == 0) {
                audio.play();
                break;
            }
        }
        setState(4);
    }

    // states are bit flags: 1 ready, 2 waiting to play, 4 playing, 8 seeking, 16 waiting to stop
    private void setState(int state) {
        switch (state) {
            case 8:
                Log.d("AudioManager", "setState Call:SEEKING");
                break;
            case 1:
                Log.d("AudioManager", "setState Call:READY");
                break;
            case 2:
                Log.d("AudioManager", "setState Call:WAITING_TO_PLAY");
                break;
            case 4:
                Log.d("AudioManager", "setState Call:PLAYING");
                break;
            case 16:
                Log.d("AudioManager", "setState Call:WAITONG_TO_STOP");
                break;
        }
        this.state = state;
    }

    public void destroy() {
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).release();
        }
        players.clear();
        // The map is nulled, so no other method may be called after destroy.
        players = null;
    }

    public void syncPosition(long time) {
        position = time;
        // Nothing happens unless playing was the last state set.
        if(hasState(4)) {
            for (int i = 0; i < players.size(); i++) {
                AudioPlayer player = players.valueAt(i);
                long offset = player.getOffsetFromStart(time);
                if(offset == 0 && player.isState(StateHolder.PlayState.READY)) {
                    Log.d("AudioManager", "audioUpdate PLAY");
                    player.play();
                } else if(offset < 0 && offset > -1000000L && !player.isState(StateHolder.PlayState.READY)) {
                    Log.d("AudioManager", "audioUpdate CONF SEEK");
                    player.seekTo(time);
                }
            }
        }
    }

    public boolean hasState(int state) {
        // True when any bit of the mask is set in the current state, so hasState(6) holds in
        // either waiting-to-play or playing.
        return (state & this.state) != 0;
    }

}
