// Stand-in for the device's MediaStore (the "media" content provider) on host runs, where Robolectric
// has none. It serves the video, image and audio files found in one folder (and its subfolders) as
// content://media/external/{video,images,audio}/media[/<id>]: query with the columns the app reads
// (_id, title, _display_name, _data, mime_type, _size, date_added, date_modified, duration, width,
// height, resolution, is_music), any selection and sort order (run by SQLite on an in-memory table),
// openFile for a row, and image thumbnails (an image's own file, a video's first frame) for
// MediaStore.*.Thumbnails.getThumbnail. The mime type comes from the file extension; duration, width
// and height come from MediaMetadataRetriever (audio, video) and BitmapFactory (images) where they can
// be read, else they are 0. Ids are given in the order files are first seen and stay fixed for the
// provider's life. Nothing is written: insert, update and delete change nothing.
// Under Robolectric's LEGACY graphics, ContentResolver.loadThumbnail cannot decode what openTypedAssetFile
// gives (its ImageDecoder reads no file descriptor on SDK 35), so tests and runs give the pickers their
// thumbnails with ShadowMediaStore.setStubBitmapForThumbnails(bitmap).
//
// Not declared in the manifest: the launcher and tests register it under authority "media", e.g.
//   FolderMediaStoreProvider.setDefaultFolder(dir);
//   Robolectric.buildContentProvider(FolderMediaStoreProvider.class).create("media");
// or ContentProviderController.of(new FolderMediaStoreProvider(dir)).create("media").
package com.lorvalor.hoststandin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FolderMediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final String[] COLUMNS = {
            "_id", "title", "_display_name", "_data", "mime_type", "_size", "date_added", "date_modified",
            "duration", "width", "height", "resolution", "is_music"
    };

    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        String[] pairs = {
                "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
                "mkv", "video/x-matroska", "mov", "video/quicktime", "avi", "video/avi",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "webp", "image/webp", "bmp", "image/bmp",
                "mp3", "audio/mpeg", "wav", "audio/x-wav", "m4a", "audio/mp4", "aac", "audio/aac",
                "ogg", "audio/ogg", "flac", "audio/flac", "amr", "audio/amr"
        };
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private static volatile File defaultFolder;

    private final File folder;
    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;

    /** Serves the folder given to setDefaultFolder at the time it is built. */
    public FolderMediaStoreProvider() {
        this(defaultFolder);
    }

    public FolderMediaStoreProvider(File folder) {
        this.folder = folder;
    }

    /** The folder that providers built with the no-argument constructor serve. */
    public static void setDefaultFolder(File folder) {
        defaultFolder = folder;
    }

    /** One media file of the folder. kind is the MediaStore table: "video", "images" or "audio". */
    private static class Entry {
        long id;
        File file;
        String kind;
        String mimeType;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = kindOf(uri);
        if (kind == null) {
            return null;
        }
        Long onlyId = idOf(uri);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT, _data TEXT,"
                    + " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                    + " width INTEGER, height INTEGER, resolution TEXT, is_music INTEGER)");
            for (Entry e : scan()) {
                if (e.kind.equals(kind) && (onlyId == null || onlyId == e.id)) {
                    db.insert("media", null, describe(e));
                }
            }
            Cursor c = db.query("media", projection != null ? projection : COLUMNS, selection, selectionArgs,
                    null, null, sortOrder);
            MatrixCursor result = new MatrixCursor(c.getColumnNames(), c.getCount());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = c.getBlob(i); break;
                        case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                        default: row[i] = c.getString(i);
                    }
                }
                result.addRow(row);
            }
            c.close();
            result.setNotificationUri(getContext().getContentResolver(), uri);
            return result;
        } finally {
            db.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        String kind = kindOf(uri);
        if (kind == null) {
            return null;
        }
        Long id = idOf(uri);
        if (id == null) {
            return "vnd.android.cursor.dir/" + (kind.equals("images") ? "image" : kind);
        }
        Entry e = find(uri);
        return e == null ? null : e.mimeType;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Entry e = find(uri);
        if (e == null) {
            throw new FileNotFoundException("No media for " + uri);
        }
        return ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Thumbnails (ContentResolver.loadThumbnail asks for "image/*"): an image is its own thumbnail,
     * a video gives its first frame as a PNG in the cache folder, audio has none.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        Entry e = find(uri);
        if (e != null && e.kind.equals("video") && mimeTypeFilter != null && mimeTypeFilter.startsWith("image/")) {
            Bitmap frame = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(e.file.getAbsolutePath());
                frame = retriever.getFrameAtTime();
            } catch (RuntimeException ignored) {
                // not a readable video
            } finally {
                release(retriever);
            }
            if (frame == null) {
                throw new FileNotFoundException("No frame for " + uri);
            }
            File thumb = new File(getContext().getCacheDir(), "mediastore-thumb-" + e.id + ".png");
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException ex) {
                throw new FileNotFoundException("Cannot write " + thumb + ": " + ex);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** "video", "images" or "audio" for content://media/<volume>/<kind>/media[/<id>], else null. */
    private static String kindOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3 || !seg.get(2).equals("media")) {
            return null;
        }
        String kind = seg.get(1);
        return kind.equals("video") || kind.equals("images") || kind.equals("audio") ? kind : null;
    }

    private static Long idOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 4) {
            return null;
        }
        try {
            return Long.parseLong(seg.get(3));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private Entry find(Uri uri) {
        String kind = kindOf(uri);
        Long id = idOf(uri);
        if (kind == null || id == null) {
            return null;
        }
        for (Entry e : scan()) {
            if (e.id == id && e.kind.equals(kind)) {
                return e;
            }
        }
        return null;
    }

    /** The media files under the folder now, in path order. */
    private synchronized List<Entry> scan() {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        List<Entry> entries = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String mime = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime == null) {
                continue;
            }
            Entry e = new Entry();
            e.file = f;
            e.mimeType = mime;
            e.kind = mime.startsWith("video/") ? "video" : mime.startsWith("image/") ? "images" : "audio";
            Long id = ids.get(f.getAbsolutePath());
            if (id == null) {
                id = nextId++;
                ids.put(f.getAbsolutePath(), id);
            }
            e.id = id;
            entries.add(e);
        }
        return entries;
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, out);
            } else {
                out.add(f);
            }
        }
    }

    /** The row of one file, with what can be read of its duration and size. */
    private static ContentValues describe(Entry e) {
        String name = e.file.getName();
        int dot = name.lastIndexOf('.');
        int duration = 0;
        int width = 0;
        int height = 0;
        if (e.kind.equals("images")) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(e.file.getAbsolutePath(), o);
            width = Math.max(o.outWidth, 0);
            height = Math.max(o.outHeight, 0);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(e.file.getAbsolutePath());
                duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (e.kind.equals("video")) {
                    width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
            } catch (RuntimeException ignored) {
                // not readable as media: the values stay 0
            } finally {
                release(retriever);
            }
        }
        ContentValues v = new ContentValues();
        v.put("_id", e.id);
        v.put("title", dot < 0 ? name : name.substring(0, dot));
        v.put("_display_name", name);
        v.put("_data", e.file.getAbsolutePath());
        v.put("mime_type", e.mimeType);
        v.put("_size", e.file.length());
        v.put("date_added", e.file.lastModified() / 1000);
        v.put("date_modified", e.file.lastModified() / 1000);
        v.put("duration", duration);
        v.put("width", width);
        v.put("height", height);
        v.put("resolution", width > 0 && height > 0 ? width + "x" + height : null);
        v.put("is_music", e.kind.equals("audio") ? 1 : 0);
        return v;
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // nothing held
        }
    }
}
