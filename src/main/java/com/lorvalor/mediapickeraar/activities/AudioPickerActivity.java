/*
 * Lists audio files found by FileSearcher.searchAudio, lets the user narrow them by folder from a
 * toolbar spinner, plays a preview on request and returns the chosen track to the caller. onCreate
 * builds a MediaGrouper from the results, shows the full list through AudioListAdapter and
 * registers this activity as the adapter's action listener, so playAudio, stopAudio and
 * selectAudio are driven from the list. One MediaPlayer is created in onCreate, reused for every
 * preview and released in onDestroy.
 */
package com.lorvalor.mediapickeraar.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.mediapickeraar.AnimResources;
import com.lorvalor.mediapickeraar.FileSearcher;
import com.lorvalor.mediapickeraar.IdResources;
import com.lorvalor.mediapickeraar.LayoutIds;
import com.lorvalor.mediapickeraar.MediaFolder;
import com.lorvalor.mediapickeraar.MediaGrouper;
import com.lorvalor.mediapickeraar.MenuIds;
import com.lorvalor.mediapickeraar.StringIds;
import com.lorvalor.mediapickeraar.adapter.AudioListAdapter;
import com.lorvalor.mediapickeraar.model.AudioItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPickerActivity extends AppCompatActivity implements AudioListAdapter.AudioActionListener {
    /**
     * Shared by every preview: playAudio and stopAudio reset it rather than creating a new one.
     */
    MediaPlayer player;
    private AudioListAdapter audioAdapter;
    private RecyclerView recyclerView;
    MediaGrouper<AudioItem> folders;
    ArrayList<MediaFolder<AudioItem>> folderItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_audio_picker);
        recyclerView=findViewById(IdResources.act_audiopicker_rcyclerview);
        List<AudioItem> audios=FileSearcher.searchAudio(this);
        folders=new MediaGrouper<>(getString(StringIds.all));
        folders.addAll(audios);
        folderItems=folders.getFolders();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        LayoutAnimationController controller=AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), AnimResources.mp_layout_falldown);
        recyclerView.setLayoutAnimation(controller);
        // Starts on the full search result; showFolder later swaps in one folder's items.
        audioAdapter=new AudioListAdapter(audios,this);
        audioAdapter.setActionListener(this);
        recyclerView.setAdapter(audioAdapter);
        audioAdapter.notifyDataSetChanged();
        player=new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                // start is called only from here, so playback begins once the player reports it is
                // prepared after playAudio.
                player.start();
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("AudioPickerActivity", "Complete");
            }
        });
        // Schedules the layout animation set above so it runs on the list's first layout.
        animateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.mp_toolbar, menu);
        Spinner spinner =  (Spinner) menu.findItem(IdResources.mp_toolbar_folderspinner).getActionView();
        // Spinner positions follow the order of getFolderNames, and showFolder uses the same
        // position to index folderItems, so both lists from the grouper must give folders in the
        // same order.
        ArrayList<String> folderNames=folders.getFolderNames();
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,folderNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                showFolder(i);
                animateList();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
                Log.d("AudioPickerActivity", "Nothing slected");
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.stop();
        player.release();
        player=null;
    }

    private void showFolder(int position)
    {
        MediaFolder<AudioItem> folder= folderItems.get(position);

        Log.d("AudioPickerActivity", "Refresh list");
        audioAdapter.updateItems(folder.items);
    }

    public void animateList()
    {
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public void playAudio(AudioItem audioItem) {
        try
        {
            // stop then reset returns the player to its idle state, where setDataSource is
            // allowed, so a newly chosen track replaces whatever was playing.
            player.stop();
            player.reset();
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioItem.id);
            // Opens the track read-only through its content URI; a missing file raises
            // FileNotFoundException, an IOException, which the catch below logs, and playback is
            // skipped.
            ParcelFileDescriptor fileDescriptor=getContentResolver().openFileDescriptor(uri, "r");
            player.setDataSource(fileDescriptor.getFileDescriptor());
            // prepare is synchronous and blocks the calling thread until the data source is ready.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopAudio() {
        player.stop();
        player.reset();
    }

    @Override
    public void selectAudio(AudioItem audioItem) {
        Intent returnIntent = new Intent();
        // The caller reads the result under the keys path, duration (milliseconds), id and title.
        returnIntent.putExtra("path",audioItem.path);
        returnIntent.putExtra("duration",audioItem.durationMs);
        returnIntent.putExtra("id",audioItem.id);
        returnIntent.putExtra("title",audioItem.title);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }


}
