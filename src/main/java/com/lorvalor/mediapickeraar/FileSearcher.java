/*
 * Reads media records from the shared external MediaStore tables through the ContentResolver and
 * turns each row into an AudioItem, ImageItem or VideoItem. The three static methods are
 * independent. Each one queries one table with a fixed column list, sorts newest first by date
 * added, copies the columns it needs into new items, closes the cursor and returns the list. A
 * null cursor or an empty result gives an empty list, not null.
 */
package com.lorvalor.mediapickeraar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvalor.mediapickeraar.model.AudioItem;
import com.lorvalor.mediapickeraar.model.ImageItem;
import com.lorvalor.mediapickeraar.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class FileSearcher {
    public static List<AudioItem> searchAudio(Context context){
        // 扫描多媒体数据库
        List<AudioItem> musicList = new ArrayList<>();
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media.DURATION
        };

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // The provider drops rows whose music flag is zero.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        // The sort key is named through the video table's constant, but date added is a column
        // common to all MediaStore tables, so audio rows sort by their own date.
        Cursor cursor = resolver.query(
                uri,
                projection,
                selection,
                null,
                MediaStore.Video.Media.DATE_ADDED + " DESC"
        );
        // moveToFirst is false on an empty cursor, which skips the loop; the do-while reads the
        // first row before it advances.
        if (null != cursor && cursor.moveToFirst()) {
            do {
                AudioItem item = new AudioItem();
                item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                Log.d("FileSearcher", "searchAudio: " + item.id);
                item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // Duration is read as a whole number of milliseconds.
                item.durationMs = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                musicList.add(item);

            } while (cursor.moveToNext());

        }
        if (null != cursor) {
            cursor.close();
        }
        return musicList;
    }


    public static List<ImageItem> searchImages(Context context){
        // 扫描多媒体数据库
        List<ImageItem> imageList = new ArrayList<>();
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Video.VideoColumns.HEIGHT,
                MediaStore.Video.VideoColumns.WIDTH
        };

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(
                uri,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_ADDED + " DESC"
        );
        if (null != cursor && cursor.moveToFirst()) {
            do {
                ImageItem item = new ImageItem();
                item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));

                item.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH));
                item.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT));

                imageList.add(item);

            } while (cursor.moveToNext());

        }
        // The cursor is closed on every path that got one, including an empty result.
        if (null != cursor) {
            cursor.close();
        }
        return imageList;
    }

    public static List<VideoItem> searchVideos(Context context){


        Log.d("FileSearcher", "Searching for videos!");
        // 扫描多媒体数据库
        List<VideoItem> videoList = new ArrayList<>();
        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.VideoColumns.RESOLUTION,
                MediaStore.Video.VideoColumns.DURATION
        };

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(
                uri,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_ADDED + " DESC"
        );
        if (null != cursor && cursor.moveToFirst()) {
            do {
                VideoItem item = new VideoItem();
                item.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                item.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                // The RESOLUTION string is such as "1920x1080".
                item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                item.resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION));

                // videos without a duration are skipped
                if(item.duration != 0) {
                    videoList.add(item);
                }

            } while (cursor.moveToNext());

        }
        if (null != cursor) {
            cursor.close();
        }
        return videoList;
    }

}
