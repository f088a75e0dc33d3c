/*
 * An activity with no UI of its own that chains two screens. It opens the audio picker on
 * creation, builds an AudioObject from the picked item and passes it as JSON to the trimmer, then
 * returns the trimmer's JSON string as its own result. Request code 0 marks the picker and 1 the
 * trimmer. Cancelling the picker finishes without setting a result here, while cancelling the
 * trimmer reopens the picker.
 */
package com.lorvalor.tools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lorvalor.fbsupport.CrashLogger;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.tools.AudioTrimActivity;
import com.lorvalor.mediapickeraar.activities.AudioPickerActivity;

public class MediaSelectCont extends AppCompatActivity{

    public void launchTrimmer(AudioObject audio){
        Gson gson = new Gson();
        // The object crosses the activity boundary as a JSON string under the "audioObject" key,
        // and the trimmer's result is read back under the same key.
        String audioObject = gson.toJson(audio);
        Intent intent = new Intent(this, AudioTrimActivity.class);
        intent.putExtra("audioObject", audioObject);
        startActivityForResult(intent, 1);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MediaSelectCont", "ReqCode:" + requestCode + " resultCode:" + resultCode);
        Intent returnIntent = new Intent();

        if(requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("path");
                long id = data.getLongExtra("id", -1);
                int duration = data.getIntExtra("duration", 0);

                // CreateAudioObject
                AudioObject audioObject = new AudioObject(id, path);
                // The picker's duration is multiplied by 1000 before it is stored, and the trim
                // range is then set to cover the whole clip, from 0 to that duration.
                audioObject.setDuration(duration * 1000);

                audioObject.setTrimStartEnd(0, audioObject.duration);
                launchTrimmer(audioObject);
            }

            else{
                finish();
            }
        }
        else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String audioObject = data.getStringExtra("audioObject");

                // The JSON is forwarded unchanged, so callers of this activity get exactly what
                // the trimmer returned.
                returnIntent.putExtra("audioObject", audioObject);
                setResult(RESULT_OK, returnIntent);
                finish();

            }
            else{
                launchPicker();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        launchPicker();
    }


    public void launchPicker(){
        Intent intent = new Intent(this, AudioPickerActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity's name with the crash logger on each resume.
        CrashLogger.setLastActivity("MediaSelectCont");

    }

}
