/*
 * Keeps a media object's position keyframes (x/y position, x/y scale and z rotation per time) in
 * step with the native GL engine. startTransform points the GL transformer at the target and
 * copies each drag into a working key through transformCallback, while a bound PositionTab can
 * replace that key with typed values. setValue stores the working key at a time in posKeys and in
 * GLApp, and select removes the key at a time. Each change then refreshes the keyframe list or
 * keyframe menu so the timeline redraws.
 */
package app.editor.transform;

import android.util.Log;

import media.gl.GlVideoView;
import app.editor.tabs.PositionTab;

import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.EditorController;
import com.lorvalor.editor.TransformCallback;
import com.lorvalor.editor.settings.EditSettings;
import com.lorvalor.editor.tab.BaseTab;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.timeline.TimelineContainer;

import java.util.HashMap;
import java.util.Map;

public class TransformSettingController extends EditSettings<EditObject> {
    private EditorController editor;
    /**
     * Working key being edited; setValue stores this very object in posKeys and then swaps in a
     * copy, so later drags cannot alter a stored keyframe.
     */
    private MediaObjectBase.TransformKey transformKey = new MediaObjectBase.TransformKey();

    public TransformSettingController(EditorController editor, EditObject target) {
        super(target);
        this.editor = editor;
    }

    @Override
    public void setValue(int time) {
        getTarget().getMediaObject().posKeys.put(time, transformKey);
        // The engine receives only the x/y position, x/y scale and z rotation that the key holds.
        GLApp.SetObjectTransformKey(getTarget().getId(), time, transformKey.pos.x, transformKey.pos.y, transformKey.scl.x, transformKey.scl.y, transformKey.rotz);

        // the stored key stays with the keyframe, editing continues on a copy
        MediaObjectBase.TransformKey storedKey = transformKey;
        transformKey = new MediaObjectBase.TransformKey();
        transformKey.pos.x = storedKey.pos.x;
        transformKey.pos.y = storedKey.pos.y;
        transformKey.scl.x = storedKey.scl.x;
        transformKey.scl.y = storedKey.scl.y;
        transformKey.rotz = storedKey.rotz;

        Log.d("TransformSettingCont", "setKeyframe: Size:" + getTarget().getMediaObject().posKeys.size()); 
        editor.refreshKeyframes();
    }

    @Override
    public int[] getValues() {
        HashMap<Integer, MediaObjectBase.TransformKey> posKeys = getTarget().getMediaObject().posKeys;
        int[] values = new int[posKeys.size()];
        int i = 0;
        for (Map.Entry<Integer, MediaObjectBase.TransformKey> entry : posKeys.entrySet()) {
            values[i] = entry.getKey();
            i++;
        }
        return values;
    }

    /**
     * Receives each drag from the GL transformer started in startTransform; pz, sz, rx and ry are
     * dropped because the key has no field for them.
     */
    private TransformCallback transformCallback = new TransformCallback() {
        @Override
        public void onTransform(float px, float py, float pz, float sx, float sy, float sz, float rx, float ry, float rz) {
            Log.d("TransformSettingCont", "onTransform: px" + px +" py:" + py + "  sx" + sx + "rz" + rz);
            transformKey.pos.x = px;
            transformKey.pos.y = py;
            transformKey.scl.x = sx;
            transformKey.scl.y = sy;
            transformKey.rotz = rz;
        }
    };
    private GlVideoView.OnTouchUpListener touchUpListener = new GlVideoView.OnTouchUpListener() {
        @Override
        public void onTouchUp() {
            editor.timeline.keyframeMenu.refresh();
        }
    };

    @Override
    public void reset() {
        // Reopens the bound tab with a listener that ignores confirmation; tab is set in
        // bindKeyframes, so that call comes first.
        editor.objectsController.showTabWithListener(tab, new BaseTab.TabListener() {
            @Override
            public void onTabConfirmed(BaseTab tab) {

            }
        });
    }

    public void cancelTransform() {
        GLApp.CancelTransformer();
    }

    public void startTransform() {
        editor.preview.setOnTouchUpListener(touchUpListener);
        GLApp.TargetTransformer(getTarget().getId(), transformCallback);
        // With no keyframes yet, the working key is seeded from the object's current transform
        // rather than left at its default values; rotz is not seeded.
        if(getTarget().getMediaObject().posKeys.size() == 0) {
            transformKey.pos.x = getTarget().getMediaObject().transform.posx;
            transformKey.pos.y = getTarget().getMediaObject().transform.posy;
            transformKey.scl.x = getTarget().getMediaObject().transform.scalex;
            transformKey.scl.y = getTarget().getMediaObject().transform.scaley;
        }
    }

    @Override
    public boolean canSelect(int time) {
        // A time is selectable only if a keyframe already exists exactly at it.
        return getTarget().getMediaObject().posKeys.get(time) != null;
    }

    public void bindKeyframes(PositionTab tab) {
        this.tab = tab;
        tab.setPositionListener(new PositionTab.PositionListener() {
            @Override
            public void onTransformKeyChanged(MediaObjectBase.TransformKey key) {
                // Typed values go straight to the object with z at 0, z scale 1 and no rotation,
                // and the tab's key object becomes the working key, so the next setValue stores
                // that object itself.
                GLApp.SetObjectTransform(getTargetId(), key.pos.x, key.pos.y, 0f, key.scl.x, key.scl.y, 1f, 0f, 0f, 0f);
                transformKey = key;
                editor.timeline.keyframeMenu.refresh();
            }
        });
    }

    @Override
    public void select(int time) {
        // Selecting a time here deletes its keyframe from posKeys and from the engine, then
        // redraws the timeline.
        getTarget().getMediaObject().posKeys.remove(time);
        GLApp.DeleteObjectTransformKey(getTargetId(), time);
        editor.refreshKeyframes();
    }

    @Override
    public void refresh() {
        // Refreshing ends any active on-screen transform session.
        cancelTransform();
    }
}
