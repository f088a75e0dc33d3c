/*
 * Starts the picker, media select, video tools and audio trim activities with fixed request codes,
 * and applies their results to the editor's object container and timeline through
 * handleActivityResult. Video and audio objects travel to the tools and back as Gson JSON in
 * intent extras. The pickers record targetLayer before launching, and the results for codes 3 and
 * 2 read it, so such a result lands on the layer of the most recent picker launch.
 */
package com.lorvalor.editor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.dalrelio.MainActivity;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.objects.FloatingImage;
import com.lorvalor.media.objects.ImageObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.media.tools.AudioTrimActivity;
import com.lorvalor.media.tools.VideoToolsActivity;
import com.lorvalor.mediapickeraar.MediaItem;
import com.lorvalor.mediapickeraar.activities.ImagePickerActivity;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;
import com.lorvalor.tools.MediaSelectCont;

import java.io.Serializable;
import java.util.List;

/**
 * Collects all logic that launches external activities and processes their results:
 *   - media picker
 *   - media select
 *   - image picker
 *   - video tools
 *   - audio trim
 */
public class EditorToolsManager {

    private EditorController editor;
    private Activity activity;
    /**
     * Default Gson, used to encode media objects for the tool activities and to decode the objects
     * they return.
     */
    private Gson jsonSerializer = new Gson();
    public EditorToolsManager(EditorController editor)
    {
        this.editor = editor;
        // Taken from editor.activity at construction, so the controller's activity must already be
        // set; later changes to editor.activity are not seen here.
        this.activity = editor.activity;
    }

    public void launchVideoTools(VideoEdit videoEdit)
    {
        Intent intent = new Intent(activity, VideoToolsActivity.class);
        // Case 11 of handleActivityResult reads the edited object back from this same extra key.
        intent.putExtra("VideoObject", jsonSerializer.toJson(videoEdit.getMediaObject()));
        activity.startActivityForResult(intent, 11);
    }

    /** Target layer remembered for the result of the last picker launch. */
    private int targetLayer = 0;

    public void launchImagePicker(int layer)
    {
        Intent intent = new Intent(editor.activity, ImagePickerActivity.class);
        // Remembered for case 3, which places the returned image on this layer.
        targetLayer = layer;
        editor.activity.startActivityForResult(intent, 3);
    }


    public void launchMediaPicker(int layer)
    {
        // Stored like the other pickers, although the case 1 results add videos and images without
        // reading it.
        targetLayer = layer;
        // Activity.requestPermissions rejects a negative request code, so storage is asked for
        // under the same non-negative code the home screen uses.
        MediaPickerActivity.start(editor.activity,1, 100, true);
    }

    public void launchMediaSelect(int layer)
    {
        Intent intent = new Intent(activity, MediaSelectCont.class);
        targetLayer = layer;
        activity.startActivityForResult(intent, 2);
    }

    public void launchAudioTrim(AudioEdit audioEdit)
    {
        Intent intent = new Intent(editor.activity , AudioTrimActivity.class);
        intent.putExtra("audioObject", jsonSerializer.toJson(audioEdit.getMediaObject()));
        // Case 10 reads the trimmed object back from the same audioObject key.
        editor.activity.startActivityForResult(intent, 10);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK, such as a cancel, is ignored, as are request codes with
        // no case; for OK results data is used without a null check.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Serializable result = data.getSerializableExtra("result");
                    if(result == null) return;
                    List<MediaItem> mediaList = (List<MediaItem>) result;
                    // An empty list adds nothing and leaves the seek position untouched.
                    if(mediaList.size() > 0)
                    {
                        for(int i = 0 ; i < mediaList.size(); i++)
                        {
                            MediaItem media = mediaList.get(i);
                            // Kind 0 becomes a video; every other kind is treated as an image.
                            if(media.kind == 0)
                            {
                                VideoObject mediaObject = MainActivity.createVideoObject(editor.activity , media);
                                editor.objectContainer.addVideo(mediaObject);
                            }
                            else
                            {
                                ImageObject mediaObject = new ImageObject(media.id, media.path);
                                editor.objectContainer.addImage(mediaObject);
                            }
                        }
                        // Restored once after the whole batch is added, not once per item.
                        editor.restoreSeekPosition();
                    }

                    break;

                case 3:
                    // Falls back to 0 when the picker returns no id.
                    long resultId = data.getLongExtra("id", 0);
                    FloatingImage floatingImage = new FloatingImage(resultId, targetLayer);
                    editor.objectContainer.addFloatingImage(floatingImage);
                    break;

                case 2:
                    String resData = data.getStringExtra("audioObject");
                    AudioObject audioObject = jsonSerializer.fromJson(resData, AudioObject.class);
                    editor.objectContainer.addAudio(audioObject, targetLayer);
                    break;


                case 11:
                    String vObjectJson = data.getStringExtra("VideoObject");
                    // A missing or empty JSON string skips the whole update.
                    if(vObjectJson != null && !vObjectJson.isEmpty())
                    {
                        VideoObject videoObject = jsonSerializer.fromJson(vObjectJson, VideoObject.class);
                        // Looked up by the id carried in the returned JSON, not by targetLayer; the
                        // object must be a VideoEdit or the cast throws.
                        VideoEdit videoEdit = editor.objectContainer.get(videoObject.id);

                        // The existing edit keeps its place and only takes the new trim points and
                        // UVs from the tool.
                        videoEdit.setStartEndTrim(videoObject.startPoint, videoObject.endPoint);
                        videoEdit.updateUVs(videoObject.uvs);
                        editor.timeline.selectObject(videoEdit);
                        editor.restoreSeekPosition();
                        editor.rewindToStart();

                        Log.d("EditorToolsManager", "onActivityResult: "+videoObject);
                    }
                    break;
                case 10:
                    String aObjectJson = data.getStringExtra("audioObject");
                    AudioObject trimmedAudio = jsonSerializer.fromJson(aObjectJson , AudioObject.class);
                    AudioEdit audioEdit = editor.objectContainer.get(trimmedAudio.id);
                    audioEdit.setTrimStartEnd(trimmedAudio.startPoint, trimmedAudio.endPoint);
                    // The trim changed the length: re-time the end from the unchanged start.
                    audioEdit.setStartTime(audioEdit.getStartTime());
                    editor.timeline.updateAudio(audioEdit);
                    // Only this case saves the project from here.
                    editor.saveProject();
                    break;
            }
        }
    }

}
