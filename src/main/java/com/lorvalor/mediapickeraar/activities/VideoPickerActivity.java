/*
 * Video-only picker that shows every video found on the device in a three-column grid, with a
 * toolbar spinner that narrows the grid to one folder. onCreate scans and groups the videos,
 * creates the adapter and then attaches it to the grid, so loadVideos must run before
 * setupRecyclerView. Adapter events arrive through adapterListener: a long-press opens a playing
 * preview dialog, and a later tap closes it. Otherwise a tap goes to handleItemClick, which in
 * single mode returns the video under "item" and finishes.
 */
package com.lorvalor.mediapickeraar.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.lorvalor.mediapickeraar.ColorResources;
import com.lorvalor.mediapickeraar.DividerItemDecoration;
import com.lorvalor.mediapickeraar.IdResources;
import com.lorvalor.mediapickeraar.LayoutIds;
import com.lorvalor.mediapickeraar.MediaFolder;
import com.lorvalor.mediapickeraar.MediaGrouper;
import com.lorvalor.mediapickeraar.MenuIds;
import com.lorvalor.mediapickeraar.MyRecyclerView;
import com.lorvalor.mediapickeraar.StringIds;
import com.lorvalor.mediapickeraar.StyleResources;
import com.lorvalor.mediapickeraar.FileSearcher;
import com.lorvalor.mediapickeraar.adapter.VideoListAdapter;
import com.lorvalor.mediapickeraar.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class VideoPickerActivity extends AppCompatActivity {

    private VideoListAdapter videoAdapter;
    private Dialog previewDialog;
    private MyRecyclerView recyclerView;

    /**
     * Taken from the "multiple" extra; only the false case leads to a returned result.
     */
    private boolean multipleSelection = false;

    /**
     * Built with the localized "all" label.
     */
    MediaGrouper<VideoItem> videoFolders;
    ArrayList<MediaFolder<VideoItem>> videoFolderList;

    /**
     * Index of the folder currently shown; 0 matches the spinner's first entry and the full list
     * the adapter starts with.
     */
    int folderPosition = 0;
    private Menu toolbarMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_video_picker);
        multipleSelection = getIntent().getBooleanExtra("multiple",false);
        getSupportActionBar().setTitle(getResources().getString(StringIds.select));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        videoFolders = new MediaGrouper<>(getString(StringIds.all));

        // Must come before setupRecyclerView, which hands the adapter created here to the grid.
        loadVideos();

        previewDialog = new Dialog(this, StyleResources.mpVideoPreviewDialog);

        setupRecyclerView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("VideoPickerActivity", "onCreateOptionsMenu: ");
        getMenuInflater().inflate(MenuIds.mp_toolbar, menu);
        toolbarMenu = menu;
        MenuItem item = menu.findItem(IdResources.mp_toolbar_folderspinner);
        Spinner spinner = (Spinner) item.getActionView();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectFolder(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d("VideoPickerActivity", "Nothing slected");
            }
        });
        updateSpinner();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            setResult(RESULT_CANCELED,new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter's thumbnail loader threads, as the other pickers do.
        videoAdapter.cancelLoading();
    }

    /**
     * Three columns, with the divider decoration between cells.
     */
    void setupRecyclerView() {
        recyclerView = findViewById(IdResources.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        recyclerView.setAdapter(videoAdapter);
    }

    /**
     * Has no null check on toolbarMenu, so it relies on being called from onCreateOptionsMenu
     * after the menu is stored.
     */
    void updateSpinner()
    {
        Log.d("VideoPickerActivity", "updateSpiner: ");
        MenuItem item = toolbarMenu.findItem(IdResources.mp_toolbar_folderspinner);
        Spinner spinner = (Spinner) item.getActionView();
        ArrayList<String> folders = videoFolders.getFolderNames();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, LayoutIds.mp_spinner_item, folders);
        arrayAdapter.setDropDownViewResource(LayoutIds.mp_spinner_item);
        spinner.setAdapter(arrayAdapter);
    }

    /**
     * The adapter starts on the unfiltered list; the folder list is read after addAll so it holds
     * every grouped video.
     */
    public void loadVideos() {
        List<VideoItem> allEntries = FileSearcher.searchVideos(this);
        videoFolders.addAll(allEntries);
        videoFolderList = videoFolders.getFolders();
        videoAdapter = new VideoListAdapter(allEntries, this);

        videoAdapter.setListener(adapterListener);
    }

    /**
     * Indexes videoFolderList with the spinner position. Example: with folderPosition 0, choosing
     * 2 shows folder 2's videos and stores 2; choosing 2 again does nothing.
     */
    private void selectFolder(int position) {
        if(folderPosition != position) {
            videoAdapter.updateItems(videoFolderList.get(position).items);
            folderPosition = position;
        }
    }

    /**
     * Created with the activity, but its callbacks use previewDialog and recyclerView, which are
     * set only in onCreate.
     */
    VideoListAdapter.VideoActionListener adapterListener = new VideoListAdapter.VideoActionListener() {

        @Override
        public void onVideoLongClick(VideoItem video) {
            previewDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(ColorResources.tranparent_gray)));
            previewDialog.setContentView(LayoutIds.mp_dialog_videopreview);
            // The dialog is shown before its views are looked up, and the video plays only after
            // it is prepared.
            previewDialog.show();
            TextView info = previewDialog.findViewById(IdResources.mp_videopv_text);
            info.setText(video.path);
            TextView res = previewDialog.findViewById(IdResources.mp_videopv_resolution);
            res.setText(video.resolution);
            TextView mime = previewDialog.findViewById(IdResources.mp_videopv_mime);
            mime.setText(video.mimeType);
            VideoView videoView = previewDialog.findViewById(IdResources.mp_videopv_videoView);
            videoView.setVideoPath(video.path);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // VibrationEffect needs API 26; older devices get the deprecated 50 ms overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(50);
            }
            // keep the preview open while the finger stays down
            recyclerView.setIntercept(false);
        }


        @Override
        public void onThumbnailTouched(VideoItem video, Bitmap thumbnail) {
            if(previewDialog.isShowing())
            {
                // a touch while the preview is showing only closes the preview
                previewDialog.cancel();
                // Restores the intercept flag that the long-press cleared.
                recyclerView.setIntercept(true);
            }
            else{
                handleItemClick(video,thumbnail);
            }
        }
    };

    /**
     * The type is 0 for a VideoItem and 1 for any other model.MediaItem. Only single mode returns a
     * result and finishes.
     */
    public void handleItemClick(com.lorvalor.mediapickeraar.model.MediaItem video, Bitmap thumbnail)
    {
        // In multiple mode a tap changes nothing here.
        if(!multipleSelection)
        {
            Intent intent = new Intent();
            int type = video instanceof VideoItem ? 0 : 1;
            // Wraps the id, type and path in the package-level MediaItem for the caller.
            intent.putExtra("item",new com.lorvalor.mediapickeraar.MediaItem(video.id,type,video.path));
            setResult(RESULT_OK,intent);
            finish();
        }
    }

}
