package com.lorvalor.editorobjects;

import android.content.Context;
import android.util.Log;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.VolumeEditor;
import com.lorvalor.editor.ObjectListeners;
import com.lorvalor.media.objects.AudioObject;

import app.player.AudioPlayer;

public class AudioEdit<T extends AudioObject> extends EditObject<T, ObjectListeners> implements VolumeEditor {
    public static final String TAG = "AudioEdit";
    /**
     * Transient, so it is not serialized with the edit object.
     */
    public transient AudioPlayer audioPlayer;

    public AudioEdit(T object) {
        super(object);
    }

    /**
     * Stores the volume in the media object, then on the player when there is one (a video
     * without sound has none).
     */
    @Override
    public void setVolume(float volume) {
        getMediaObject().volume = volume;
        if (this.audioPlayer != null) {
            this.audioPlayer.setVolume(volume);
        }
    }

    /**
     * The trim is stored before applyEndPoint, so the player picks up the new end point.
     */
    public void setTrimStartEnd(long start, long end) {
        getMediaObject().setTrimStartEnd(start, end);
        this.audioPlayer.applyEndPoint();
    }

    public void createPlayer(Context context) throws FFExeption {
        Log.d(TAG, "createPlayer: ");
        this.audioPlayer = new AudioPlayer(context, mediaObject);
    }

    public long getTrimEnd() {
        return mediaObject.endPoint;
    }

    public long getTrimStart() {
        return mediaObject.startPoint;
    }

    @Override
    public float getVolume() {
        return getMediaObject().volume;
    }

    /**
     * An audio clip on its own. Gson can only give the media object its type through a concrete
     * subclass: for the raw AudioEdit it reads a map, and a saved draft with audio fails to load.
     */
    public static class AudioClip extends AudioEdit<AudioObject> {
        public AudioClip(AudioObject object) {
            super(object);
        }
    }
}
