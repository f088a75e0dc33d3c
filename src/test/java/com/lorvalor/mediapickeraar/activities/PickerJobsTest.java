/*
 * Tests the media, image, video and audio pickers end to end on a Robolectric device whose
 * MediaStore is a temporary folder. Helpers write real files into that folder, with each file
 * dated a second newer than the last, and register the metadata the retriever should report for
 * them. Touch, folder-spinner and list helpers then drive the activities the way a user would. The
 * tests read back the result intents and the JSON that callers pass on to the editor and the
 * trimmer. Each test builds the files it needs before it opens a picker, because the pickers query
 * the store when they start.
 */
package com.lorvalor.mediapickeraar.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvalor.editor.EditorActivity;
import com.lorvalor.hoststandin.FolderMediaStoreProvider;
import com.lorvalor.media.objects.FloatingImage;
import com.lorvalor.media.objects.MediaObjectBase;
import com.lorvalor.media.tools.AudioTrimActivity;
import com.lorvalor.mediapickeraar.MediaItem;
import com.lorvalor.mediapickeraar.adapter.*;
import com.lorvalor.tools.MediaSelectCont;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Jobs 7-11: the media pickers, on files the test writes into a folder served as the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {
    /**
     * Gives each test a fresh folder, deleted afterwards, so no media leaks between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    /**
     * Root served as the MediaStore; every helper writes its files below it, with the subfolder
     * name becoming the picker's folder name.
     */
    private File media;
    /**
     * Seconds before now that the next file is dated; file() counts it down, so the first file is
     * 100 s old, the second 99 s old, and so on.
     */
    private int age = 100;
    /**
     * Last activity request popped by startedBy; tests read its request code and hand it back with
     * receiveResult so the caller matches its own request.
     */
    private ShadowActivity.IntentForResult started;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        media = tmp.newFolder("media");
        // Registers the folder provider under the "media" authority, the one MediaStore Uris use,
        // so the pickers' queries read this folder.
        ContentProviderController.of(new FolderMediaStoreProvider(media)).create("media");
        // The device's thumbnail decoder (LEGACY graphics decodes no file descriptors): Robolectric's stub.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Storage permission is granted up front so the pickers list media instead of asking for
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- media: each file newer than the one before

    private File file(String rel, byte[] bytes) throws Exception {
        // rel may hold a subfolder, for example "Movies/a.mp4"; missing parents are created first.
        File f = new File(media, rel);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(bytes);
        }
        // Post-decrement: this file gets the current age, and the next one is a second newer. The
        // tests rely on this order when they expect lists sorted newest or oldest first.
        f.setLastModified(System.currentTimeMillis() - 1000L * age--);
        return f;
    }

    /** A small .mp4 whose metadata the retriever gives by path and by its MediaStore Uri. */
    private File video(String rel, int ms) throws Exception {
        // The 64 zero bytes are never decoded; everything the pickers learn about the video comes
        // from the metadata registered below.
        File f = file(rel, new byte[64]);
        // Rotation is "0", so the width and height are not swapped; 640x360 is what the preview
        // and editor checks expect.
        String[] values = {"" + ms, "640", "360", "0"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION};
        // Finds the row the provider made for this path, so the same metadata can be keyed by its
        // content Uri.
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{f.getPath()}, null)) {
            // Assumes the provider lists the file just written; with no row, getLong throws.
            c.moveToFirst();
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            for (int i = 0; i < keys.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(f.getPath(), keys[i], values[i]);
                // Metadata is registered twice because the code under test may open the retriever
                // either by file path or by the MediaStore Uri.
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), keys[i], values[i]);
            }
        }
        return f;
    }

    private File photo(String rel) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40x30 bitmap, PNG for ".png" names and JPEG at quality 90 otherwise; the image picker
        // later reports these dimensions as "40x30".
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(
                rel.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        return file(rel, out.toByteArray());
    }

    /** ms milliseconds of silence as a mono 16-bit 8 kHz WAV. */
    private File wav(String rel, int ms) throws Exception {
        // Bytes of samples: 8000 samples/s × 2 bytes = 16 bytes per millisecond, so 3000 ms gives
        // 48000 bytes.
        int data = 16 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF/WAVE header: chunk size 36 + data (file length minus 8), a 16-byte fmt
        // chunk, PCM format 1, one channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits, then
        // the data chunk length.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        File f = file(rel, b.array());
        // Duration is registered by path only; unlike video(), no Uri key is added.
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        return f;
    }

    // ---- hands and eyes

    private static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s of real time. The main looper is idled each round
        // so results that background threads post get handled.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop so a timeout fails here instead of silently continuing.
        assertTrue(cond.getAsBoolean());
    }

    private static void touch(View v, int action, float rawX) {
        long t = SystemClock.uptimeMillis();
        // rawX becomes the event's x coordinate and y is fixed at 5; no offset is applied, so code
        // that reads raw coordinates sees the screen x passed in.
        MotionEvent e = MotionEvent.obtain(t, t, action, rawX, 5, 0);
        // The event is dispatched straight to the view, bypassing any parent's interception.
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5);
        touch(v, MotionEvent.ACTION_UP, 5);
        // A view posts its click on ACTION_UP, so the looper must be idled before click effects
        // are visible.
        ShadowLooper.idleMainLooper();
    }

    /** Finger down and held past the long-press timeout. */
    private static void press(View v, float rawX) {
        touch(v, MotionEvent.ACTION_DOWN, rawX);
        // Advances the main looper clock by a second, past the system long-press timeout, so the
        // long-press callback runs while no ACTION_UP has been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Screen x of the view's left edge; drag targets are computed from it.
     */
    private static int screenX(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return at[0];
    }

    /** The cell or row of a picker list that shows the file with this name. */
    private static View cell(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            // Reads the item from whichever holder type the list uses; a holder of any other type
            // fails the cast.
            com.lorvalor.mediapickeraar.model.MediaItem m = h instanceof VideoListAdapter.VideoViewHolder
                    ? ((VideoListAdapter.VideoViewHolder) h).item : h instanceof ImageListAdapter.ImageViewHolder
                    ? ((ImageListAdapter.ImageViewHolder) h).item : ((AudioListAdapter.AudioViewHolder) h).item;
            // Matching on "/" plus the name keeps "a.mp4" from matching a path like ".../xa.mp4".
            // Only attached children are searched, so items scrolled off screen are reported as
            // not listed.
            if (m.path.endsWith("/" + name)) return h.itemView;
        }
        throw new AssertionError(name + " not listed");
    }

    private static String text(Object root, int id) {
        // Accepts either a dialog (preview) or a view (list cell) as the place to find the text.
        View v = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static boolean loaded(View cell, int imageId) {
        // A cell counts as loaded once its image view holds a drawable, which is set when the
        // thumbnail arrives.
        return ((ImageView) cell.findViewById(imageId)).getDrawable() != null;
    }

    private static Spinner folders(Activity a) {
        // The folder spinner is the action view of a toolbar menu item, so the options menu must
        // already be created.
        return (Spinner) shadowOf(a).getOptionsMenu().findItem(R.id.mp_toolbar_folderspinner).getActionView();
    }

    private static void chooseFolder(Spinner s, String name) {
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            // Entries are matched by equals against the visible folder name; "All" is the combined
            // entry the tests expect first.
            if (s.getAdapter().getItem(i).equals(name)) {
                s.setSelection(i);
                // The spinner posts its selection callback, so idling lets the list refilter
                // before the caller counts items.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static RecyclerView page(MediaPickerActivity picker, int tab) {
        ViewPager pager = picker.findViewById(R.id.itempicker_pager);
        // Tab 0 holds the videos and tab 1 the photos; both pages use the same list id.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView()
                .findViewById(R.id.videopicker_recyclerview);
    }

    /** Runs the activity that caller just started for a result (kept in started). */
    private <T extends Activity> ActivityController<T> startedBy(Activity caller, Class<T> cls) {
        // Pops the oldest request the caller made for a result; the class check fails fast if the
        // caller opened something else.
        started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // setup() runs create, start, resume and makes the activity visible, as on a device.
        ActivityController<T> c = Robolectric.buildActivity(cls, started.intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The picker as its callers open it: MediaPickerActivity.start, multiple selection. */
    private ActivityController<MediaPickerActivity> openMediaPicker() {
        // A bare activity serves as host, so only the picker's own start path is under test.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MediaPickerActivity.start(host, 101, 100, true);
        return startedBy(host, MediaPickerActivity.class);
    }

    /** The editor as the user opens it: New project with one photo picked. */
    private EditorActivity openEditorWith(String photo) throws Exception {
        // Goes through the real main screen so the editor receives whatever project the main
        // activity builds from the picker result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openMediaPicker();
        ActivityController<MediaPickerActivity> pc = startedBy(main, MediaPickerActivity.class);
        RecyclerView photos = page(pc.get(), 1);
        // Waits for the thumbnail first, so the tap lands on a fully bound cell.
        idleUntil(() -> loaded(cell(photos, photo), R.id.mp_thumbnail));
        tap(cell(photos, photo));
        pc.get().findViewById(R.id.videopicker_completeButton).performClick();
        // Returns the picker's result to main under the original request, which makes main start
        // the editor.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pc.get()).getResultIntent());
        pc.destroy();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    // ---- job 7 (a screen wide enough for the whole strip, so nothing scrolls while dragging)

    @Test @Config(qualifiers = "w900dp-h600dp")
    public void newProjectPicksVideosAndPhotosIntoTheEditor() throws Exception {
        // Two videos in two folders and two photos in one folder; the photos are newest, since
        // they are written last.
        File a = video("Movies/a.mp4", 2000);
        video("Camera/b.mp4", 65000);
        File p = photo("Pictures/p.png");
        File q = photo("Pictures/q.jpg");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The play button opens a popup window whose new-project button starts the picker.
        main.findViewById(R.id.playBut).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.new_project_button).performClick();
        ActivityController<MediaPickerActivity> pc = startedBy(main, MediaPickerActivity.class);
        assertEquals(101, started.requestCode);
        MediaPickerActivity picker = pc.get();
        TabLayout tabs = picker.findViewById(R.id.itempicker_tablayout);
        RecyclerView videos = page(picker, 0);
        RecyclerView photos = page(picker, 1);
        Spinner folders = folders(picker);
        // One "All" entry plus one per folder that holds videos: Movies and Camera.
        assertEquals(3, folders.getAdapter().getCount()); // All, Movies, Camera
        chooseFolder(folders, "Movies");
        assertEquals(1, videos.getAdapter().getItemCount());
        chooseFolder(folders, "All");
        // Back on "All", both videos are listed again.
        assertEquals(2, videos.getAdapter().getItemCount());
        idleUntil(() -> loaded(cell(videos, "a.mp4"), R.id.mp_videoitem_thumbnail));
        tap(cell(videos, "a.mp4"));
        tap(cell(videos, "b.mp4"));

        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // The photo tab refills the spinner with the photo folders only.
        assertEquals(2, folders.getAdapter().getCount()); // All, Pictures
        idleUntil(() -> loaded(cell(photos, "p.png"), R.id.mp_thumbnail) && loaded(cell(photos, "q.jpg"), R.id.mp_thumbnail));
        tap(cell(photos, "p.png"));
        tap(cell(photos, "q.jpg"));

        // strip a b p q: the x on b, then q dragged to the front gives q a p
        ViewGroup strip = picker.findViewById(R.id.selected_video_container);
        // Selections from both tabs share one strip, in tap order: a, b, p, q.
        assertEquals(4, strip.getChildCount());
        // The delete button on index 1 removes b, leaving a p q.
        strip.getChildAt(1).findViewById(R.id.item_delete).performClick();
        assertEquals(3, strip.getChildCount());
        View qItem = strip.getChildAt(2);
        // Long-press q to start a drag; screenX + 5 puts the finger inside its left edge.
        press(qItem, screenX(qItem) + 5);
        Thread.sleep(100);
        // Moving to 10 px past the strip's left edge and lifting drops q in front, giving q a p.
        // The wide screen qualifier keeps the strip from scrolling during the move.
        touch(qItem, MotionEvent.ACTION_MOVE, screenX(strip) + 10);
        touch(qItem, MotionEvent.ACTION_UP, screenX(strip) + 10);
        ShadowLooper.idleMainLooper();
        // q a p: a held and let go where it lies, then p held and its gesture cancelled: both stay
        View aItem = strip.getChildAt(0), pItem = strip.getChildAt(1);
        press(aItem, screenX(aItem) + 5);
        touch(aItem, MotionEvent.ACTION_UP, screenX(aItem) + 5);
        press(pItem, screenX(pItem) + 5);
        touch(pItem, MotionEvent.ACTION_CANCEL, screenX(pItem) + 5);
        ShadowLooper.idleMainLooper();

        picker.findViewById(R.id.videopicker_completeButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        List<MediaItem> items = (List<MediaItem>) result.getSerializableExtra("result");
        assertEquals(3, items.size());
        // kind is 1 for photos and 0 for videos, so the expected string reads q,1 then a,0 then
        // p,1.
        assertEquals(q.getPath() + 1 + a.getPath() + 0 + p.getPath() + 1,
                items.get(0).path + items.get(0).kind + items.get(1).path + items.get(1).kind + items.get(2).path + items.get(2).kind);
        pc.destroy();

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // Main passes the project to the editor as a JSON array string in the "PROJECT" extra, in
        // strip order.
        JsonArray project = new JsonParser().parse(editor.getStringExtra("PROJECT")).getAsJsonArray();
        assertEquals(3, project.size());
        JsonObject clip = project.get(1).getAsJsonObject(); // q a p: the video is a VideoObject with a's metadata
        assertEquals(q.getPath(), project.get(0).getAsJsonObject().get("path").getAsString());
        // The clip's duration is the registered 2000 ms times 1000, that is 2000000, and its width
        // is the registered 640.
        assertEquals(a.getPath() + " 2000000 640", clip.get("path").getAsString() + " " + clip.get("duration") + " " + clip.get("width"));
        assertEquals(p.getPath(), project.get(2).getAsJsonObject().get("path").getAsString());
    }

    // ---- job 8

    @Test public void longPressOnAVideoPreviewsItUntilTheFingerLifts() throws Exception {
        File a = video("Movies/a.mp4", 2000);
        video("Movies/b.mp4", 3000);
        ActivityController<MediaPickerActivity> pc = openMediaPicker();
        View cell = cell(page(pc.get(), 0), "a.mp4");

        // Holding a video cell opens a preview dialog instead of selecting it.
        press(cell, 5);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertEquals(a.getPath(), text(preview, R.id.mp_videopv_text));
        // Resolution and mime come from the registered 640/360 metadata and the ".mp4" type.
        assertEquals("640x360", text(preview, R.id.mp_videopv_resolution));
        assertEquals("video/mp4", text(preview, R.id.mp_videopv_mime));
        assertEquals(a.getPath(), shadowOf((VideoView) preview.findViewById(R.id.mp_videopv_videoView)).getVideoPath());

        // Lifting the same finger that opened the preview closes it.
        touch(cell, MotionEvent.ACTION_UP, 5);
        ShadowLooper.idleMainLooper();
        assertFalse(preview.isShowing());
        // the lift only closed the preview: nothing was selected
        assertEquals(0, ((ViewGroup) pc.get().findViewById(R.id.selected_video_container)).getChildCount());
        pc.destroy();
    }

    // ---- job 9

    @Test public void editorImagePickerReturnsTheTappedImage() throws Exception {
        photo("Pictures/p.png");
        File s = photo("Screenshots/s.jpg");
        EditorActivity editor = openEditorWith("p.png");
        // Opening the image picker from the editor; the test then expects request code 3 for it.
        editor.editorController.resultRouter.launchImagePicker(0);
        ActivityController<ImagePickerActivity> ic = startedBy(editor, ImagePickerActivity.class);
        assertEquals(3, started.requestCode);
        ImagePickerActivity picker = ic.get();
        RecyclerView grid = picker.findViewById(R.id.videopicker_recyclerview);
        // "All" lists both photos; the spinner has All, Pictures and Screenshots.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(3, folders(picker).getAdapter().getCount());
        chooseFolder(folders(picker), "Screenshots");
        assertEquals(1, grid.getAdapter().getItemCount());
        idleUntil(() -> loaded(cell(grid, "s.jpg"), R.id.mp_thumbnail));
        // The cell title is the photo's width x height, 40x30 from photo().
        assertEquals("40x30", text(cell(grid, "s.jpg"), R.id.title));
        // A single tap picks and finishes; this picker has no confirm button.
        tap(cell(grid, "s.jpg"));

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(s.getPath() + " 40x30", result.getStringExtra("path") + " "
                + result.getIntExtra("width", 0) + "x" + result.getIntExtra("height", 0));
        // The store id is carried through so the editor's new object can be matched to it.
        long id = result.getLongExtra("id", -1);
        ic.destroy();

        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        boolean added = false;
        for (MediaObjectBase o : editor.editorController.objectContainer.getMediaObjects()) {
            // The picked image must reach the editor as a FloatingImage whose dataId equals the
            // returned id.
            added |= o instanceof FloatingImage && o.dataId == id;
        }
        assertTrue(added);
    }

    // ---- job 10

    @Test public void audioPickerPreviewsAndReturnsATrack() throws Exception {
        wav("Music/one.wav", 3000);
        File two = wav("Ringtones/two.wav", 1500);
        // Every data source reports 3000 ms to the shadow player, so preview playback can prepare
        // and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<MediaSelectCont> sc = Robolectric.buildActivity(MediaSelectCont.class).setup();
        // MediaSelectCont opens the audio picker by itself on setup, with request code 0.
        ActivityController<AudioPickerActivity> ac = startedBy(sc.get(), AudioPickerActivity.class);
        assertEquals(0, started.requestCode);
        AudioPickerActivity picker = ac.get();
        RecyclerView list = picker.findViewById(R.id.act_audiopicker_rcyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(3, folders(picker).getAdapter().getCount());
        chooseFolder(folders(picker), "Music");
        assertEquals(1, list.getAdapter().getItemCount());
        View row = cell(list, "one.wav");
        // The title is the file name without its extension, and 3000 ms shows as "00:00:03".
        assertEquals("one", text(row, R.id.audioitem_title));
        assertEquals("00:00:03", text(row, R.id.audioitem_duration));

        // The play button starts the shared player; a second press returns it to IDLE instead of
        // pausing it.
        row.findViewById(R.id.audioitem_playbut).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(picker.player).getState());
        row.findViewById(R.id.audioitem_playbut).performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(picker.player).getState());

        chooseFolder(folders(picker), "All");
        // Tapping the row body, not the play button, picks the track and finishes.
        cell(list, "two.wav").findViewById(R.id.audioitem_main).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(two.getPath() + " 1500 two", result.getStringExtra("path") + " "
                + result.getIntExtra("duration", 0) + " " + result.getStringExtra("title"));
        long id = result.getLongExtra("id", -1);
        ac.destroy();

        // MediaSelectCont hands the track on to the trimmer
        shadowOf(sc.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        Intent trim = shadowOf(sc.get()).getNextStartedActivity();
        assertEquals(AudioTrimActivity.class.getName(), trim.getComponent().getClassName());
        JsonObject audio = new JsonParser().parse(trim.getStringExtra("audioObject")).getAsJsonObject();
        // The trimmer gets the track as JSON, with the 1500 ms duration times 1000, 1500000, and
        // the store id as dataId.
        assertEquals(two.getPath() + " " + id + " 1500000",
                audio.get("path").getAsString() + " " + audio.get("dataId") + " " + audio.get("duration"));
    }

    private static boolean playing(View row) {
        Drawable icon = ((ImageView) row.findViewById(R.id.audioitem_playbut)).getDrawable();
        // A row counts as playing when its button shows the playbut_anim03 drawable.
        return shadowOf(icon).getCreatedFromResId() == R.drawable.playbut_anim03;
    }

    @Test public void audioRowsShowThePlayStateOfTheirOwnTrackWhileScrolling() throws Exception {
        // Thirty short tracks, enough that scrolling recycles the row views.
        for (int i = 10; i < 40; i++) wav("Music/t" + i + ".wav", 100);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<AudioPickerActivity> ac = Robolectric.buildActivity(AudioPickerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ac.get().findViewById(R.id.act_audiopicker_rcyclerview);
        View row = list.getChildAt(0);
        row.findViewById(R.id.audioitem_playbut).performClick();
        // The track bound to the first row when play was pressed; it is compared by identity
        // below.
        Object track = ((AudioListAdapter.AudioViewHolder) list.getChildViewHolder(row)).item;
        // Six 200 px steps down, then two 600 px steps back to the top, so recycled views are
        // rebound in both directions.
        for (int dy : new int[]{200, 200, 200, 200, 200, 200, -600, -600}) {
            list.scrollBy(0, dy);
            for (int i = 0; i < list.getChildCount(); i++) {
                View r = list.getChildAt(i);
                // Only the row bound to the playing track may show the playing icon; a recycled
                // view must not keep it from its previous track.
                assertEquals(((AudioListAdapter.AudioViewHolder) list.getChildViewHolder(r)).item == track, playing(r));
            }
        }
        // Back at the top, the original row still shows that its track is playing.
        assertTrue(playing(list.getChildAt(0)));
        ac.destroy();
    }

    // ---- job 11

    @Test public void videoPickerReturnsOneVideo() throws Exception {
        video("Movies/a.mp4", 2000);
        File b = video("Camera/b.mp4", 4000);
        // Loader threads already alive before the picker starts, so they can be excluded below.
        List<Thread> loaders = loaderThreads();
        ActivityController<VideoPickerActivity> vc =
                Robolectric.buildActivity(VideoPickerActivity.class, new Intent(app, VideoPickerActivity.class)).setup();
        VideoPickerActivity picker = vc.get();
        ShadowLooper.idleMainLooper();
        // What is left is the set of loader threads this picker started.
        loaders = loaderThreads(loaders);
        RecyclerView grid = picker.findViewById(R.id.recyclerview);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(3, folders(picker).getAdapter().getCount());
        chooseFolder(folders(picker), "Camera");
        assertEquals(1, grid.getAdapter().getItemCount());
        // One tap picks and finishes; kind 0 marks a video.
        tap(cell(grid, "b.mp4"));

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        MediaItem item = (MediaItem) shadowOf(picker).getResultIntent().getSerializableExtra("item");
        assertEquals(b.getPath() + 0, item.path + item.kind);
        vc.destroy();
        // The picker starts three loader threads; after destroy each must finish within 2 s.
        assertEquals(3, loaders.size());
        for (Thread t : loaders) { // its thumbnail loaders end with it
            t.join(2000);
            assertFalse(t.isAlive());
        }
    }

    /** The live thumbnail loader threads, less those in before. */
    private static List<Thread> loaderThreads(List<Thread>... before) {
        List<Thread> list = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Loaders are found by the thread name "ImageLoaderThread".
            if (t.getName().equals("ImageLoaderThread") && t.isAlive()) list.add(t);
        }
        if (before.length > 0) list.removeAll(before[0]);
        return list;
    }

    // ---- rules the jobs rest on

    @Test public void emptyStoreAndEmptySelectionCancel() throws Exception {
        // No metadata is registered for these 8 bytes, so there is no duration and the file is
        // left out.
        file("Movies/broken.mp4", new byte[8]); // no duration: not listed
        ActivityController<MediaPickerActivity> pc = openMediaPicker();
        MediaPickerActivity picker = pc.get();
        assertEquals(0, page(picker, 0).getAdapter().getItemCount());
        assertEquals(0, page(picker, 1).getAdapter().getItemCount());
        // Only the "All" entry remains when no folder holds media.
        assertEquals(1, folders(picker).getAdapter().getCount());
        picker.findViewById(R.id.videopicker_completeButton).performClick();
        // Completing with nothing selected cancels and sets no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
        pc.destroy();

        // the image and audio pickers list nothing; Up cancels
        ActivityController<ImagePickerActivity> ic = Robolectric.buildActivity(ImagePickerActivity.class).setup();
        ActivityController<AudioPickerActivity> ac = Robolectric.buildActivity(AudioPickerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((RecyclerView) ic.get().findViewById(R.id.videopicker_recyclerview)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) ac.get().findViewById(R.id.act_audiopicker_rcyclerview)).getAdapter().getItemCount());
        // The toolbar Up item also cancels.
        shadowOf(ic.get()).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ic.get()).getResultCode());
        ic.destroy();
        ac.destroy();
    }

    @Test public void pickersStillListAndPickAfterTheScreenTurns() throws Exception {
        File a = video("Movies/a.mp4", 2000);
        photo("Pictures/p.png");
        // recreate() runs the picker through a configuration change before anything is tapped.
        ActivityController<MediaPickerActivity> pc = openMediaPicker().recreate();
        ShadowLooper.idleMainLooper();
        tap(cell(page(pc.get(), 0), "a.mp4"));
        pc.get().findViewById(R.id.videopicker_completeButton).performClick();
        List<MediaItem> items = (List<MediaItem>) shadowOf(pc.get()).getResultIntent().getSerializableExtra("result");
        assertEquals(a.getPath(), items.get(0).path);
        pc.destroy();

        ActivityController<ImagePickerActivity> ic = Robolectric.buildActivity(ImagePickerActivity.class).setup().recreate();
        ShadowLooper.idleMainLooper();
        // After recreation the frame must hold exactly one child, so the page is not added twice.
        assertEquals(1, ((ViewGroup) ic.get().findViewById(R.id.frame_layout)).getChildCount());
        tap(cell(ic.get().findViewById(R.id.videopicker_recyclerview), "p.png"));
        assertEquals(Activity.RESULT_OK, shadowOf(ic.get()).getResultCode());
        ic.destroy();
    }

    /** Holds each thumbnail loader just after it posts a result to the main thread, until gate opens. */
    private static AtomicReference<Object> holdLoadersAfterPosting(CountDownLatch gate) throws Exception {
        // Reaches a private field of Robolectric's paused message queue shadow through reflection;
        // the field and nested interface names must match the Robolectric version in use.
        Field f = ShadowPausedMessageQueue.class.getDeclaredField("queueListenerRef");
        f.setAccessible(true);
        AtomicReference<Object> ref = (AtomicReference<Object>) f.get(Shadow.extract(Looper.getMainLooper().getQueue()));
        Class<?> listener = Class.forName(ShadowPausedMessageQueue.class.getName() + "$QueueListener");
        // A dynamic proxy implements the queue listener interface. Any call on it from a loader
        // thread blocks that thread on the gate, and calls from other threads return at once.
        ref.set(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, (proxy, m, args) -> {
            if (Thread.currentThread().getName().equals("ImageLoaderThread")) gate.await();
            return null;
        }));
        // The reference is returned so the caller can remove the listener afterwards.
        return ref;
    }

    @Test public void aThumbnailHandledBeforeItsLoaderGoesOnIsShown() throws Exception {
        photo("Pictures/p.png");
        CountDownLatch gate = new CountDownLatch(1);
        AtomicReference<Object> hold = holdLoadersAfterPosting(gate);
        ActivityController<ImagePickerActivity> ic;
        try {
            ic = Robolectric.buildActivity(ImagePickerActivity.class).setup();
            // Ten rounds of 50 ms, idling each time, so the main thread handles the posted
            // thumbnail while its loader is still blocked.
            for (int i = 0; i < 10; i++) { // the main thread handles the result while its loader is held
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // Opens the gate and removes the listener even on failure, so no loader stays blocked
            // and later tests see a normal queue.
            gate.countDown();
            hold.set(null);
        }
        ShadowLooper.idleMainLooper();
        View cell = cell(ic.get().findViewById(R.id.videopicker_recyclerview), "p.png");
        // The thumbnail handled before its loader resumed must still end up visible.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.mp_thumbnail).getVisibility());
        ic.destroy();
    }

    /** The device's video thumbnails, held back until the test lets them through. */
    @Implements(MediaStore.Video.Thumbnails.class)
    public static class GatedVideoThumbnails {
        /**
         * Starts with a count of zero, so thumbnails pass straight through unless a test installs
         * a closed gate.
         */
        static CountDownLatch gate = new CountDownLatch(0);

        @Implementation
        protected static Bitmap getThumbnail(ContentResolver cr, long id, int kind, BitmapFactory.Options options)
                throws InterruptedException {
            // Each thumbnail request blocks its calling thread until the test counts the gate
            // down.
            gate.await();
            return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        }
    }

    @Test @Config(shadows = GatedVideoThumbnails.class)
    public void stripLoadsTheThumbnailOfEveryItemTappedBeforeItsGridThumbnail() throws Exception {
        video("Movies/a.mp4", 1000);
        video("Movies/b.mp4", 2000);
        video("Movies/c.mp4", 3000);
        // Closed before the picker opens, so no grid thumbnail can arrive before the taps.
        GatedVideoThumbnails.gate = new CountDownLatch(1);
        ActivityController<MediaPickerActivity> pc = openMediaPicker();
        RecyclerView videos = page(pc.get(), 0);
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            // All three videos are tapped while their grid thumbnails are still held.
            tap(cell(videos, name));
        }
        ViewGroup strip = pc.get().findViewById(R.id.selected_video_container);
        assertEquals(3, strip.getChildCount());
        GatedVideoThumbnails.gate.countDown();
        // Once the gate opens, each strip item must get its own thumbnail, not only those whose
        // grid cells loaded first.
        idleUntil(() -> loaded(strip.getChildAt(0), R.id.mp_videoitem_thumbnail)
                && loaded(strip.getChildAt(1), R.id.mp_videoitem_thumbnail)
                && loaded(strip.getChildAt(2), R.id.mp_videoitem_thumbnail));
        pc.destroy();
    }
}
