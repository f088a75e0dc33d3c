/*
 * Lets the user pick a video or an image from device storage in a two-tab pager, with a toolbar
 * spinner that filters the current tab by folder. onCreate scans storage for both media kinds,
 * groups each list into folders, wraps each list in an adapter and a PickerFragment, and only then
 * builds the pager, which hands back those same fragments. The spinner, the tabs and selectFolder
 * share videoFolderPosition and imageFolderPosition, so switching tabs restores the folder last
 * chosen on that tab. Taps end in handleItemClick: single mode returns one item and finishes,
 * while multiple mode collects items in the selected strip until the complete button calls
 * sendResult. Long-pressing a video opens a preview dialog that plays it.
 */
package com.lorvalor.mediapickeraar.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvalor.mediapickeraar.ColorResources;
import com.lorvalor.mediapickeraar.FileSearcher;
import com.lorvalor.mediapickeraar.IdResources;
import com.lorvalor.mediapickeraar.LayoutIds;
import com.lorvalor.mediapickeraar.MediaFolder;
import com.lorvalor.mediapickeraar.MediaGrouper;
import com.lorvalor.mediapickeraar.MenuIds;
import com.lorvalor.mediapickeraar.MediaItem;
import com.lorvalor.mediapickeraar.PickerFragment;
import com.lorvalor.mediapickeraar.StringIds;
import com.lorvalor.mediapickeraar.StyleResources;
import com.lorvalor.mediapickeraar.adapter.ImageListAdapter;
import com.lorvalor.mediapickeraar.adapter.VideoListAdapter;
import com.lorvalor.mediapickeraar.model.ImageItem;
import com.lorvalor.mediapickeraar.model.VideoItem;
import com.lorvalor.mediapickeraar.views.SelectedVideoList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the video adapter's action listener itself; the image adapter reports through
 * adapterListener instead.
 */
public class MediaPickerActivity extends AppCompatActivity implements VideoListAdapter.VideoActionListener {

    private VideoListAdapter videoAdapter;
    private ImageListAdapter imageAdapter;

    private Dialog previewDialog;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private SelectedVideoList selectedList;
    private Menu toolbarMenu;

    /**
     * Read from the "multiple" intent extra in onCreate; it decides whether the strip and complete
     * button are shown and whether a tap returns at once or adds to the strip.
     */
    private boolean multipleSelection = false;

    /**
     * Both groupers are built with the localized "all" label.
     */
    MediaGrouper<VideoItem> videoFolders;
    MediaGrouper<ImageItem> imageFolders;

    /**
     * selectFolder indexes these lists with the raw spinner position, so their order is relied on
     * to match getFolderNames.
     */
    ArrayList<MediaFolder<VideoItem>> videoFolderList;
    ArrayList<MediaFolder<ImageItem>> imageFolderList;

    /**
     * The folder index last applied on each tab; 0 at start, which matches the spinner's first
     * entry and the full list each adapter starts with.
     */
    int videoFolderPosition = 0;
    int imageFolderPosition = 0;

    private PickerFragment videoFragment;
    private PickerFragment imageFragment;

    /**
     * Image taps go straight to item handling; images have no long-press preview.
     */
    ImageListAdapter.ThumbnailListener adapterListener = new ImageListAdapter.ThumbnailListener() {
        @Override
        public void onThumbnailSelected(ImageItem item, Bitmap thumbnail) {
            handleItemClick(item, thumbnail);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments are restored: they would come back without their adapters, and the
        // pager would reuse them instead of the pages made below.
        super.onCreate(null);
        setContentView(LayoutIds.activity_media_picker);
        multipleSelection = getIntent().getBooleanExtra("multiple",false);
        getSupportActionBar().setTitle(getResources().getString(StringIds.select));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String all = getString(StringIds.all);
        videoFolders = new MediaGrouper<>(all);
        imageFolders = new MediaGrouper<>(all);

        Log.i("MediaPickerActivity", "Video Picker Activity");
        // Both loads must run before setupTabs, because the pager adapter returns the fragments
        // they create; with them unset the pager would get null fragments.
        loadVideos();
        loadImages();

        // A single dialog is reused for every preview; each long-press resets its content view.
        previewDialog = new Dialog(this, StyleResources.mpVideoPreviewDialog);

        selectedList = findViewById(IdResources.videopicker_selectedlist);
        ImageView completeButton = findViewById(IdResources.videopicker_completeButton);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult();
            }
        });
        // In single mode a tap finishes the activity, so the strip and the complete button are
        // hidden.
        if(!multipleSelection)
        {
            selectedList.setVisibility(View.GONE);
            completeButton.setVisibility(View.GONE);
        }

        Toast.makeText(this,getString(StringIds.tap_preview),Toast.LENGTH_LONG).show();

        setupTabs();
    }

    /**
     * Returns RESULT_CANCELED with no data intent when nothing was collected; otherwise the list
     * goes under "result".
     */
    private void sendResult()
    {
        List<MediaItem> media = selectedList.getList();
        if(media.isEmpty())
        {
            setResult(RESULT_CANCELED);
        }
        else{
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The cast throws ClassCastException unless the list from getList implements
            // Serializable.
            bundle.putSerializable("result",(Serializable)media);
            intent.putExtras(bundle);
            setResult(RESULT_OK,intent);
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("MediaPickerActivity", "onCreateOptionsMenu: ");
        getMenuInflater().inflate(MenuIds.mp_toolbar, menu);
        toolbarMenu = menu;
        MenuItem item = menu.findItem(IdResources.mp_toolbar_folderspinner);
        Spinner spinner = (Spinner) item.getActionView();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("MediaPickerActivity", "onItemSelected: " + i + " tab:" + tabLayout.getSelectedTabPosition());
                selectFolder(i, tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d("MediaPickerActivity", "Nothing slected");
            }
        });
        // Any updateSpinner call before this point returned early because toolbarMenu was still
        // null.
        updateSpinner(0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageAdapter.cancelLoading();
        videoAdapter.cancelLoading();
        selectedList.releaseThumbnails();
        VideoListAdapter.holderCounter = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            // The up arrow cancels with an empty intent, unlike sendResult, which cancels with no
            // data.
            setResult(RESULT_CANCELED,new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors loadVideos: the adapter starts on the full list, and the folder list is read only
     * after addAll so it holds every grouped image.
     */
    public void loadImages() {
        Log.i("MediaPickerActivity", "Video Picker Activity");
        List<ImageItem> list = FileSearcher.searchImages(this);
        imageFolders.addAll(list);
        imageFolderList = imageFolders.getFolders();
        imageAdapter = new ImageListAdapter(list, this);
        imageAdapter.setThumbnailListener(adapterListener);
        imageFragment = new PickerFragment();
        imageFragment.setAdapter(imageAdapter);
    }

    /**
     * Selecting a tab swaps the spinner to that tab's folders and moves the pager; swiping the
     * pager selects the matching tab through TabLayoutOnPageChangeListener, which in turn runs the
     * same onTabSelected path.
     */
    public void setupTabs()
    {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(IdResources.itempicker_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(IdResources.itempicker_tablayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("MediaPickerActivity","onTabSelected: " + tab.getPosition());
                updateSpinner(tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    public void loadVideos() {

        // Only the unfiltered list goes to the adapter; folder contents are swapped in later by
        // selectFolder.
        List<VideoItem> allEntries = FileSearcher.searchVideos(this);
        videoFolders.addAll(allEntries);
        videoFolderList = videoFolders.getFolders();
        videoAdapter = new VideoListAdapter(allEntries, this);
        videoAdapter.setListener(this);
        videoFragment = new PickerFragment();
        videoFragment.setAdapter(videoAdapter);
    }

    // tab 0 shows the video folders, any other tab the image folders
    private void updateSpinner(int tabIndex)
    {
        // Called from onTabSelected, which can fire before the options menu exists;
        // onCreateOptionsMenu fills the spinner later.
        if(toolbarMenu == null)
        {
            return;
        }
        Log.d("MediaPickerActivity", "updateSpiner: ");
        MenuItem item = toolbarMenu.findItem(IdResources.mp_toolbar_folderspinner);
        Spinner spinner = (Spinner) item.getActionView();
        if(tabIndex == 0) {
            Log.d("MediaPickerActivity", "updateSpiner: video");
            ArrayList<String> folders = videoFolders.getFolderNames();
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, LayoutIds.mp_spinner_item, folders);
            arrayAdapter.setDropDownViewResource(LayoutIds.mp_spinner_item);
            spinner.setAdapter(arrayAdapter);
            // Restores the tab's own folder, so videoFolderPosition 2 reselects the third video
            // folder when coming back from the image tab; selectFolder then sees the same index
            // and skips a reload.
            spinner.setSelection(videoFolderPosition);
        }
        else{
            Log.d("MediaPickerActivity", "updateSpiner: image");
            ArrayList<String> folders = imageFolders.getFolderNames();
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, LayoutIds.mp_spinner_item, folders);
            arrayAdapter.setDropDownViewResource(LayoutIds.mp_spinner_item);
            spinner.setAdapter(arrayAdapter);
            spinner.setSelection(imageFolderPosition);
        }
    }

    /**
     * Launches the picker only if WRITE_EXTERNAL_STORAGE is already granted; otherwise it only
     * requests the permission under permRequestCode and launches nothing, leaving the caller to
     * call start again after the grant.
     */
    public static void start(Activity context, int requestCode, int permRequestCode, boolean multi){
        int storagePermission = ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            Log.d("MediaPickerActivity", "Read Storage permission granted");
            Intent intent = new Intent(context,MediaPickerActivity.class);
            intent.putExtra("multiple",multi);
            context.startActivityForResult(intent, requestCode);
        }
        else{
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permRequestCode);
        }
    }

    /**
     * Tab 0 filters videos and tab 1 filters images; any other tab index changes nothing. Example:
     * on tab 1 with imageFolderPosition 0, choosing position 3 shows folder 3's images and stores
     * 3, while choosing 0 again does no reload.
     */
    private void selectFolder(int position, int selectedTabIndex) {
        if(selectedTabIndex == 0 && videoFolderPosition != position) {
            videoAdapter.updateItems(videoFolderList.get(position).items);
            videoFolderPosition = position;
        }
        if(selectedTabIndex == 1 && imageFolderPosition != position) {
            imageAdapter.updateItems(imageFolderList.get(position).items);
            imageFolderPosition = position;
        }
    }

    /**
     * The dialog is shown before its views are looked up, and playback starts only once the
     * VideoView reports the file prepared.
     */
    @Override
    public void onVideoLongClick(VideoItem video){
        previewDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(ColorResources.tranparent_gray)));
        previewDialog.setContentView(LayoutIds.mp_dialog_videopreview);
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
        // VibrationEffect needs API 26; older devices use the deprecated millisecond overload for
        // the same 50 ms pulse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(50);
        }
        // keep the preview open while the finger stays down
        videoFragment.setIntercept(false);
    }


    @Override
    public void onThumbnailTouched(VideoItem video, Bitmap thumbnail) {
        if(previewDialog.isShowing())
        {
            // a touch while the preview is showing only closes the preview
            previewDialog.cancel();
            // Restores the intercept flag that onVideoLongClick cleared.
            videoFragment.setIntercept(true);
        }
        else{
            handleItemClick(video,thumbnail);
        }
    }


    /**
     * The type is 0 for a VideoItem and 1 for any other model.MediaItem. Multiple mode adds the item to
     * the strip; single mode returns it and finishes.
     */
    public void handleItemClick(com.lorvalor.mediapickeraar.model.MediaItem media, Bitmap thumbnail)
    {
        if(multipleSelection) {
            Log.d("MediaPickerActivity", "onItemClickHandler: " + media.id);
            selectedList.addItem(media, thumbnail);
        }
        else{
            Intent intent = new Intent();
            int type = media instanceof VideoItem ? 0 : 1;
            // Builds the package-level MediaItem, not the model class of the parameter, from the
            // item's id, type and path.
            intent.putExtra("item",new com.lorvalor.mediapickeraar.MediaItem(media.id,type,media.path));
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    /**
     * A fixed two-page adapter that returns the activity's prebuilt fragments rather than creating
     * new ones: position 0 is videos, 1 is images, and any other position falls back to videos
     * although getCount is 2.
     */
    public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter{

        public TabPagerAdapter(androidx.fragment.app.FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            Log.d("MediaPickerActivity","getItem: pos: "+position);
            switch (position){
                case 0: return videoFragment;
                case 1: return imageFragment;
                default: return videoFragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
