/*
 * Shows the images found by FileSearcher.searchImages in a PickerFragment grid, lets the user
 * filter them by folder through a toolbar spinner, and returns the tapped image to the caller.
 * onCreate sets the title and up arrow and creates the MediaGrouper, then loadImages fills it and
 * installs the fragment with an ImageListAdapter wired to selectionListener. Tapping an image
 * finishes with RESULT_OK and its details; the up arrow finishes with RESULT_CANCELED.
 */
package com.lorvalor.mediapickeraar.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lorvalor.mediapickeraar.FileSearcher;
import com.lorvalor.mediapickeraar.IdResources;
import com.lorvalor.mediapickeraar.LayoutIds;
import com.lorvalor.mediapickeraar.MediaFolder;
import com.lorvalor.mediapickeraar.MediaGrouper;
import com.lorvalor.mediapickeraar.MenuIds;
import com.lorvalor.mediapickeraar.PickerFragment;
import com.lorvalor.mediapickeraar.StringIds;
import com.lorvalor.mediapickeraar.adapter.ImageListAdapter;
import com.lorvalor.mediapickeraar.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends AppCompatActivity
{
    private PickerFragment gridFragment;
    private ImageListAdapter imageAdapter;
    Menu menu;
    MediaGrouper<ImageItem> folders;
    ArrayList<MediaFolder<ImageItem>> folderItems;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_image_picker);
        getSupportActionBar().setTitle(getResources().getString(StringIds.select));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must exist before loadImages, which adds every found image to it.
        folders=new MediaGrouper<>(getString(StringIds.all));
        loadImages();
    }

    /**
     * Initialised as a field, so it is set before onCreate runs and ready when loadImages attaches
     * it.
     */
    ImageListAdapter.ThumbnailListener selectionListener = new ImageListAdapter.ThumbnailListener()
    {
        @Override
        public void onThumbnailSelected(ImageItem image, Bitmap thumbnail)
        {

            //just give result to caller and close the activity
            Intent returnIntent = new Intent();

            // The caller reads the result under the keys path, id, width and height; the thumbnail
            // bitmap is not passed on.
            returnIntent.putExtra("path",image.path);
            returnIntent.putExtra("id",image.id);
            returnIntent.putExtra("width",image.width);
            returnIntent.putExtra("height",image.height);
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d("ImagePickerActivity", "onCreateOptionsMenu: ");
        getMenuInflater().inflate(MenuIds.mp_toolbar, menu);
        // Kept so updateFolderSpinner can find the spinner again; calling that method before this
        // assignment would throw NullPointerException.
        this.menu=menu;
        Spinner spinner =  (Spinner) menu.findItem(IdResources.mp_toolbar_folderspinner).getActionView();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                // Position i indexes folderItems, so the names from getFolderNames must be in the
                // same order as getFolders.
                showFolder(i);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
                Log.d("ImagePickerActivity", "Nothing slected");
            }
        });
        updateFolderSpinner();
        return super.onCreateOptionsMenu(menu);
    }
    void updateFolderSpinner()
    {
        Log.d("ImagePickerActivity", "updateSpiner: ");
        Spinner spinner =  (Spinner) menu.findItem(IdResources.mp_toolbar_folderspinner).getActionView();
        ArrayList<String> folderNames=folders.getFolderNames();
        // Uses the library's own mp_spinner_item layout for both the closed spinner and its
        // dropdown rows.
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, LayoutIds.mp_spinner_item,folderNames);
        adapter.setDropDownViewResource(LayoutIds.mp_spinner_item);
        spinner.setAdapter(adapter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // imageAdapter is assigned in loadImages, which onCreate always calls, so it is set by the
        // time the activity is destroyed.
        imageAdapter.cancelLoading();
    }

    public void loadImages()
    {
        List<ImageItem> images=FileSearcher.searchImages(this);
        folders.addAll(images);
        folderItems=folders.getFolders();
        imageAdapter=new ImageListAdapter(images, this);
        imageAdapter.setThumbnailListener(selectionListener);
        gridFragment=new PickerFragment();
        gridFragment.setAdapter(imageAdapter);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(IdResources.frame_layout,gridFragment);
        // commit schedules the replacement to run later on the main thread rather than at once.
        ft.commit();
    }

    private void showFolder(int position)
    {
        MediaFolder<ImageItem> folder= folderItems.get(position);
        imageAdapter.updateItems(folder.items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                // The up arrow enabled in onCreate ends the picker with RESULT_CANCELED and an
                // empty intent; returning true marks the item as handled.
                setResult(Activity.RESULT_CANCELED,returnIntent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
