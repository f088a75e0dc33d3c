/*
 * Applies placement presets to one media object. Each button builds a TransformKey that moves the
 * object to an edge, centers it or scales it to fill the frame, then hands the key to a
 * PositionListener. The constructor takes the object's pixel size from a VideoObject or
 * FloatingImage. When transformable is true, it registers transformCallback with GLApp so that
 * transforms on screen are written back into the object. Clicks do nothing until
 * setPositionListener supplies a listener.
 */
package app.editor.tabs;

import android.util.Log;
import android.view.View;

import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.EditorBase;
import com.lorvalor.editor.TransformCallback;
import com.lorvalor.editor.tab.EditTab;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.media.objects.FloatingImage;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.objects.VideoObject;

public class PositionTab extends EditTab {
    public interface PositionListener{
        void onTransformKeyChanged(MediaObjectBase.TransformKey key);
    }
    private int objectWidth,objectHeight;
    private EditorBase editor;
    PositionListener positionListener;
    EditObject editObject;
    /** For the system's re-creation of the tab; its buttons come back with no click listener. */
    public PositionTab() {
        super(R.layout.tab_position);
    }
    public PositionTab(EditorBase editor,EditObject editObject, boolean transformable) {
        super(R.layout.tab_position);
        this.editObject = editObject;
        MediaObjectBase mediaObject = editObject.getMediaObject();
        editObject.getId();
        this.editor = editor;
        // Any other media type keeps 1 by 1, so aspect in the click handler is 1.
        int copyWidth = 1;
        int copyHeight = 1;
        if (mediaObject instanceof VideoObject){
            VideoObject vob = (VideoObject) mediaObject;
            copyWidth = vob.width;
            copyHeight = vob.height;
        }else{
            if ((mediaObject instanceof FloatingImage)){
                FloatingImage fi = (FloatingImage) mediaObject;
                copyWidth = fi.width;
                copyHeight = fi.height;
            }
        }
        objectWidth = copyWidth;
        objectHeight = copyHeight;

        setClickListener(positionClickListener);
        if (transformable)
            GLApp.TargetTransformer(editObject.getId(),transformCallback);
    }

    public void setPositionListener(PositionListener listener) {
        positionListener = listener;
    }

    TransformCallback transformCallback = new TransformCallback() {
        @Override
        public void onTransform(float px, float py, float pz, float sx, float sy, float sz, float angleX, float angleY, float angleZ) {
            // Only x and y position and scale and the Z angle are kept. z position becomes 0, z
            // scale becomes 1, and angleZ goes in the first angle slot with the other two set to
            // 0.
            editObject.getMediaObject().transform.set(px, py, 0, sx, sy, 1, angleZ, 0, 0);
        }
    };
    View.OnClickListener positionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The frame's half height is maxd and its half width is maxd * editor.screenRatio. The
            // start and end cases place edges on those bounds.
            float maxd = 5;
            float aspect = (float)objectWidth/objectHeight;
            // half extents of the object fitted into the frame, and the scale that fills it
            float upAspectW = maxd, upAspectH = maxd;
            float upLimitScl = 1;
            // Frame wider than the object: with screenRatio 16/9 and a square object, the half
            // extents stay 5 by 5 and the fill scale is 5*1.78/5 ≈ 1.78. Otherwise, with
            // screenRatio 9/16 and aspect 16/9, upAspectW = 2.81, upAspectH = 2.81/1.78 ≈ 1.58 and
            // the fill scale is 5/1.58 ≈ 3.16.
            if (editor.screenRatio > aspect) {
                upAspectW = maxd * aspect;
                upLimitScl = maxd * editor.screenRatio / upAspectW;
            }else{
                upAspectW = maxd * editor.screenRatio;
                upAspectH = upAspectW / aspect;
                upLimitScl = maxd / upAspectH;
            }

            MediaObjectBase.TransformKey key = new MediaObjectBase.TransformKey();
            switch (v.getId()){
                case R.id.pos_top: {
                    Log.d("EditTab", "Top:");
                    // This puts the object's top edge on the frame's top edge. For the square
                    // object in a 16:9 frame the value is 0, since the object already spans the
                    // full height.
                    key.pos.y = maxd - upAspectH;
                    break;
                }
                case R.id.pos_center_fit:{
                    Log.d("EditTab", "Center:");
                    // Center fit sends the key as it was built, with no field changed.
                    break;
                }
                case R.id.pos_center_crop:{
                    MediaObjectBase.Vec3 scl = key.scl;
                    scl.y = scl.x = upLimitScl;
                    break;
                }

                case R.id.pos_bottom: {
                    Log.d("EditTab", "Bottom:");
                    key.pos.y = - maxd + upAspectH;
                    break;
                }
                case R.id.pos_start:{
                    // The left edge goes to -maxd * screenRatio, the frame's left bound. Pos_end
                    // mirrors this on the right.
                    key.pos.x = -maxd * editor.screenRatio + upAspectW;
                    break;
                }
                case R.id.pos_end:{
                    key.pos.x = maxd * editor.screenRatio - upAspectW;
                    break;
                }
            }
            // A local copy is read once, so the null check and the call see the same listener.
            PositionListener listener = positionListener;
            if (listener != null)
                listener.onTransformKeyChanged(key);
        }
    };


}
