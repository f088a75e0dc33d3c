/*
 * Edit wrapper for a still image. It decodes the image's bitmap with the longest side capped at
 * 1920, sets the image's length, and edits its background and transition, telling the matching
 * listener in ObjectListeners after each change. Background settings live here, while the
 * BackgroundObject and TransitionObject they shape live in the media object. The duration,
 * transition and background methods read objectListeners, so setListeners must run before them.
 */
package com.lorvalor.editorobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvalor.editor.BackgroundProvider;
import com.lorvalor.editor.DurationEditor;
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.ObjectListeners;
import com.lorvalor.editor.settings.BackgroundSettings;
import com.lorvalor.editor.transition.TransitionEditable;
import com.lorvalor.media.objects.BackgroundObject;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.TransitionObject;

import app.media.MediaUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.Map;

public class ImageEdit extends EditObject<ImageObject, ObjectListeners> implements BackgroundProvider, DurationEditor, TransitionEditable {
    public static final String TAG = "ImagePlayer";
    private BackgroundSettings backgroundSettings;

    public ImageEdit(ImageObject mediaObject) {
        super(mediaObject);
        this.backgroundSettings = new BackgroundSettings();
        // Same media type that updateBackground writes into the BackgroundObject; VideoEdit uses 0
        // instead.
        this.backgroundSettings.mediaType = 3;
    }

    public Bitmap getBitmap(Context context) throws FileNotFoundException {
        // Opens the image by its data id in the external MediaStore images table and decodes it at
        // full size first.
        FileDescriptor fd = MediaUtils.openFileDescriptorForUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getDataId());
        Bitmap imageBitmap = BitmapFactory.decodeFileDescriptor(fd);
        int maxSize = Math.max(imageBitmap.getWidth(), imageBitmap.getHeight());
        // Scales so the longer side becomes 1920 with the aspect kept: 3840x2160 gives ratio 0.5
        // and 1920x1080. Smaller images are kept as decoded.
        if (maxSize > 1920) {
            float ratio = 1920.0f / ((float) maxSize);
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (((float) imageBitmap.getWidth()) * ratio), (int) (((float) imageBitmap.getHeight()) * ratio), false);
        }
        // The stored size is the final bitmap size, so after scaling it no longer matches the
        // source file.
        getMediaObject().width = imageBitmap.getWidth();
        getMediaObject().height = imageBitmap.getHeight();
        Log.d(TAG, "createBitmap: w:" + imageBitmap.getWidth() + " h:" + imageBitmap.getHeight());
        return imageBitmap;
    }

    public BackgroundObject getBackgroundObject() {
        return getMediaObject().backgroundObject;
    }

    public BackgroundSettings getBackgroundSettings() {
        return this.backgroundSettings;
    }

    public TransitionObject getTransition() {
        return this.mediaObject.transitionObject;
    }

    public void setBackgroundObject(BackgroundObject obj) {
        this.mediaObject.backgroundObject = obj;
    }

    public void setBackgroundSettings(BackgroundSettings backgroundSettings) {
        this.backgroundSettings = backgroundSettings;
    }

    /**
     * Length is stored in microseconds; durationListener is notified only when set.
     */
    public void setDuration(float duration) {
        getMediaObject().setLength(MediaUtils.secondsToMicros(duration));
        if (this.objectListeners.durationListener != null) {
            this.objectListeners.durationListener.onDurationEdited(this);
        }
    }

    /**
     * Duration and target changes fire onTransitionChange, while a new material fires
     * onTransitionAdded; these are called without a null check.
     */
    public void setTransitionDuration(long duration) {
        getTransition().duration = duration;
        this.objectListeners.onTransitionChange(this);
    }

    public void setTransitionMaterial(String effect, long duration, Map<String, Float> properties) {
        getTransition().effectMaterial = effect;
        getTransition().properties = properties;
        getTransition().duration = duration;
        this.objectListeners.onTransitionAdded(this);
    }

    public void setTransitionTarget(int targetId) {
        getTransition().targetId = targetId;
        this.objectListeners.onTransitionChange(this);
    }

    /**
     * While no backgroundListener is set, nothing happens, not even the update of the
     * BackgroundObject.
     */
    public void updateBackground() {
        if (this.objectListeners.backgroundListener != null) {
            BackgroundObject obj = getMediaObject().getBackgroundObject();
            obj.mediaType = 3;
            obj.type = this.backgroundSettings.type;
            // Type 0 stores resolution and iteration as JSON; any other type stores the color with
            // its alpha byte dropped, so 0xFF336699 becomes 3368601.
            if (obj.type == 0) {
                obj.data = "{\"resolution\":" + this.backgroundSettings.resolution + ",\"iteration\":" + this.backgroundSettings.iteration + "}";
            } else {
                obj.data = "{\"color\":" + (this.backgroundSettings.selectedColor & 16777215) + "}";
            }
            this.objectListeners.backgroundListener.accept(this);
        }
    }

    /**
     * Each time listeners are assigned, timingListener is also registered as the position update
     * listener.
     */
    public void setListeners(ObjectListeners objectListeners) {
        super.setListeners(objectListeners);
        setOnPositionUpdateListener(this.objectListeners.timingListener);
    }
}
