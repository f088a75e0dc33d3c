/*
 * Drives the editor's video trim-and-crop tool and its audio trimmer end to end under Robolectric.
 * Each flow starts at the home screen's picker result, goes through a timeline popup or the add
 * menu, opens the tool activity and comes back. Each test writes real files into a temporary
 * folder that a folder-backed MediaStore provider serves. Shadows supply metadata, frames and
 * video samples. Each test checks the tool's views, the edited media object on the timeline, and
 * the draft JSON in shared preferences. Three nested shadows make the canvas, AudioTrack and
 * MediaExtractor behave as on a phone, so waveforms land in pixels, playback runs in real time and
 * play bars advance. Results are handed back by hand, through returnResult or receiveResult, in
 * reverse order of the starts.
 */
package com.lorvalor.media.tools;

import static android.media.MediaMetadataRetriever.*;
import static android.view.MotionEvent.*;
import static app.res.TimelineViewIds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.*;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.player2.MoviePlayer;

import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.EditorActivity;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.hoststandin.FolderMediaStoreProvider;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.mediapickeraar.IdResources;
import com.lorvalor.mediapickeraar.MediaItem;
import com.lorvalor.mediapickeraar.activities.AudioPickerActivity;
import com.lorvalor.timeline.TimelineObjectView;
import com.lorvalor.tools.MediaSelectCont;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;


/** Jobs 36 (video trim and crop) and 37 (audio trim with waveform and preview), reached from the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ToolsJobsTest.SkiaCanvas.class, ToolsJobsTest.PacedAudioTrack.class, ToolsJobsTest.TimedExtractor.class})
public class ToolsJobsTest {
    /** The phone's canvas: Skia sorts a rect (the legacy canvas throws on an inverted one) and puts a line in the pixels. */
    @Implements(Canvas.class)
    public static class SkiaCanvas extends ShadowLegacyCanvas {
        /**
         * Sorting a copy first means an inverted rect, such as a bar with its top below its
         * bottom, covers the same area, and the caller's rect is left unchanged.
         */
        @Implementation protected void drawRect(Rect r, Paint paint) {
            Rect sorted = new Rect(r);
            sorted.sort();
            super.drawRect(sorted, paint);
        }

        @Implementation protected void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            super.drawLine(x0, y0, x1, y1, paint);
            // A vertical line is also filled as a 1 px wide rect from y0 to y1, so it leaves
            // non-transparent pixels that bars() can count; lines of any other slope only reach
            // the legacy canvas.
            if (x0 == x1) drawRect(new Rect((int) x0, Math.round(y0), (int) x0 + 1, Math.round(y1)), paint);
        }
    }

    /** The phone's AudioTrack: a write returns once the track has room (100 ms), so PCM plays at 44.1 kHz stereo. */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        /**
         * The track this shadow belongs to, read for its play state.
         */
        @RealObject AudioTrack track;
        /**
         * Uptime in ms at which the audio written so far finishes at the paced rate; 0 after a
         * flush.
         */
        private long endMs;

        @Implementation protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            // 176,400 bytes a second is 44,100 frames of two 16-bit channels, so an 8192-byte
            // write adds 46 ms. Taking the max with now keeps a pause in writing from banking
            // time.
            endMs = Math.max(endMs, SystemClock.uptimeMillis()) + size * 1000L / 176400;
            // Holds the write while more than 100 ms of written audio is still due, and stops
            // waiting at once when the track is no longer playing, so a pause is not delayed.
            while (SystemClock.uptimeMillis() < endMs - 100 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // An interrupt ends the wait early and the write still goes through.
                try { Thread.sleep(2); } catch (InterruptedException e) { break; }
            }
            // The test's listener sees these bytes only after the wait, so played follows real
            // playback time.
            return super.native_write_byte(data, offset, size, format, blocking);
        }

        @Implementation protected void flush() {
            // Nothing is queued after a flush, so the next write is timed from the current uptime.
            endMs = 0;
            super.flush();
        }
    }

    /** The phone's MediaExtractor gives sample times (here 30 frames a second); Robolectric's gives 0. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Advances made on this extractor, counted from 0.
         */
        private int sample;

        @Implementation protected boolean advance() {
            // Counted before delegating, including the advance that returns false at the end of
            // the track.
            sample++;
            return super.advance();
        }

        @Implementation protected long getSampleTime() {
            // 33,333 us a sample is about 30 a second; after three advances this gives 99,999 us.
            return sample * 33333L;
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    // Bytes written to any AudioTrack during this test; JUnit makes a new instance per test, so it
    // starts at 0.
    private final AtomicInteger played = new AtomicInteger();
    // Added in setUp and removed in tearDown so one test's audio never counts in another.
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (t, data, f) -> played.addAndGet(data.length);
    // Background threads may add to this list while the test thread reads it, hence the
    // copy-on-write list.
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private File media;

    @Before
    public void setUp() throws IOException {
        media = tmp.newFolder("media");
        ShadowAudioTrack.addAudioDataListener(speaker);
        // Exceptions uncaught on threads without their own handler are collected here so a test
        // can assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Cleared so exceptions after this test don't land in this test's list.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    // Takes the first clip through a cancelled crop and a completed trim and crop, then does the
    // same for the silent clip, checking the media object, the timeline length and the draft each
    // time.
    @Test
    public void videoTrimAndCropFromTheClipPopupReachTheClipTimelineAndDraft() throws Exception {
        // Two 2 s 320x240 clips, the second without sound: the first one's audio is the file's PCM; metadata,
        // frames and video samples come from shadows.
        File clip = writeWav("clip.mp4"), silentClip = new File(media, "silent.mp4");
        try (FileOutputStream out = new FileOutputStream(silentClip)) {
            out.write(new byte[64]);
        }
        // The provider has to be up before mediaId queries it.
        startMediaStore();
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip.getPath()));
        Uri silentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, silentClip.getPath()));
        int[] keys = {METADATA_KEY_DURATION, METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_VIDEO_ROTATION};
        String[] values = {"2000", "320", "240", "0"};
        // Indices below 4 go to the first clip and the rest to the silent one; i % 4 picks the key
        // and value, so both report 2000 ms, 320x240 and rotation 0.
        for (int i = 0; i < 8; i++) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), i < 4 ? uri : silentUri), keys[i % 4], values[i % 4]);
        // Every file descriptor maps to the data source "clip", so both clips read the one video
        // track below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        // 60 samples at the TimedExtractor's 33,333 us span about 2 s, matching the duration.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[60 * 512]);
        // Both clips reach the editor as the home screen's picker result, with ids taken from the
        // provider's rows.
        EditorActivity editor = openEditor(new MediaItem(ContentUris.parseId(uri), 0, clip.getPath()),
                new MediaItem(ContentUris.parseId(silentUri), 0, silentClip.getPath()));
        VideoEdit edit = (VideoEdit) editor.editorController.objectContainer.getObjects()[0];
        VideoObject clipObject = (VideoObject) edit.getMediaObject();

        // The popup's crop: a thumb moved, Back while it plays; nothing changes.
        Intent toTools = tapPopupItem(editor, edit, 3, 11);
        // Popup item 3 started the tool with request code 11; this gives it frames and a surface.
        VideoToolsActivity tools = openVideoTools(toTools, uri);
        swipe(tools.findViewById(cropThumb1), 5, 100);
        View bar = tools.findViewById(videotools_playBar);
        float x = bar.getX();
        tools.findViewById(videotools_playBut).performClick();
        // Playback is taken as started once the bar has moved more than 20 px.
        idleUntil(() -> bar.getX() > x + 20);
        tools.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tools.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleUntil(tools::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tools).getResultCode());
        // The cancel reaching the editor must leave the clip at 0 and the full 2,000,000 us.
        shadowOf(editor).receiveResult(toTools, Activity.RESULT_CANCELED, null);
        assertEquals(0, clipObject.startPoint);
        assertEquals(2000000, clipObject.endPoint);

        // The popup's trim: thumbnails, waveform, play/pause, trim thumbs, crop, tick.
        toTools = tapPopupItem(editor, edit, 4, 11);
        // Popup item 4 uses the same request code 11.
        tools = openVideoTools(toTools, uri);
        ViewGroup strip = tools.findViewById(videotools_timeline);
        // The strip fills in over time, so wait for its six thumbnails; the assert reports if the
        // wait ran out.
        idleUntil(() -> strip.getChildCount() == 6);
        assertEquals(6, strip.getChildCount());
        assertLouderSecondHalf(tools.findViewById(waveform_cont));
        assertEquals("00:02.00", text(tools, videotools_totalTime));
        playAndPause(tools.findViewById(videotools_playBut), tools.findViewById(videotools_playBar));

        // Positions convert at 7042 us a pixel, 2,000,000 / 284 truncated: 66 × 7042 = 464,772 and
        // 210 × 7042 = 1,478,820.
        swipe(tools.findViewById(cropThumb1), 5, 76);   // to 66 px of 284: 464,772 us
        swipe(tools.findViewById(cropThumb2), 5, 220);  // to 210 px: 1,478,820 us
        // The labels truncate to hundredths: 1,478,820 us reads 00:01.47, not 00:01.48.
        assertEquals("00:00.46", text(tools, videotools_startTime));
        assertEquals("00:01.47", text(tools, videotools_endTime));
        View crop = tools.findViewById(videotools_cropView);   // 313x235
        // The drag moves that corner 50 px right and 30 px down.
        touch(crop, ACTION_DOWN, 10, 10);   // near the top-left corner, which keeps its 10 px from the finger
        touch(crop, ACTION_MOVE, 60, 40);
        touch(crop, ACTION_UP, 60, 40);
        shadowOf(tools).clickMenuItem(videotools_topbar_complete);
        idleUntil(tools::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tools).getResultCode());
        shadowOf(editor).receiveResult(toTools, Activity.RESULT_OK, shadowOf(tools).getResultIntent());
        // Lets the editor apply the returned points and crop.
        ShadowLooper.idleMainLooper();

        // Fetched again so the checks see whatever object the edit holds after the result.
        clipObject = (VideoObject) edit.getMediaObject();
        assertEquals(464772, clipObject.startPoint);
        assertEquals(1478820, clipObject.endPoint);
        // The 50 px and 30 px move show as u 50/313 in the first two pairs and v 1 - 30/235 in the
        // middle two; the other edges stay at 1 and 0.
        float[] uvs = {50 / 313f, 0, 50 / 313f, 1 - 30 / 235f, 1, 1 - 30 / 235f, 1, 0};
        for (int i = 0; i < 8; i++) assertEquals(uvs[i], clipObject.uvs[i], 1e-4);
        // 1,478,820 - 464,772 = 1,014,048 us on the timeline.
        assertEquals(1014048, edit.getEndTime() - edit.getStartTime());
        String draft = draft(editor);
        assertTrue(draft, draft.contains("\"startPoint\":464772,\"endPoint\":1478820"));
        // The uvs are matched through the same floats' Java string forms, so the check does not
        // depend on how many digits they print.
        assertTrue(draft, draft.contains("\"uvs\":[" + clipObject.uvs[0] + ",0.0," + clipObject.uvs[2] + "," + clipObject.uvs[3]));

        // The clip without sound: its end of playback comes in after Back; then trim and crop as above.
        VideoEdit silent = (VideoEdit) editor.editorController.objectContainer.getObjects()[1];
        toTools = tapPopupItem(editor, silent, 3, 11);
        tools = openVideoTools(toTools, silentUri);
        tools.findViewById(videotools_playBut).performClick();
        // The tool's private player, read to tell when playback has run to its end.
        MoviePlayer player = ReflectionHelpers.getField(tools, "player");
        // Waits up to 5 s of real time without failing if the end never comes.
        for (int i = 0; i < 500 && !player.ended; i++) Thread.sleep(10);
        // Back comes after the wait, whether or not the end was reported.
        tools.onBackPressed();
        idleUntil(tools::isFinishing);
        assertTrue(tools.isFinishing());
        toTools = tapPopupItem(editor, silent, 4, 11);
        tools = openVideoTools(toTools, silentUri);
        swipe(tools.findViewById(cropThumb1), 5, 76);
        // 170 × 7042 = 1,197,140.
        swipe(tools.findViewById(cropThumb2), 5, 180);  // to 170 px: 1,197,140 us
        crop = tools.findViewById(videotools_cropView);
        touch(crop, ACTION_DOWN, 10, 10);
        // A 30 px and 20 px move, giving u 30/313 and v 1 - 20/235.
        touch(crop, ACTION_MOVE, 40, 30);
        touch(crop, ACTION_UP, 40, 30);
        shadowOf(tools).clickMenuItem(videotools_topbar_complete);
        idleUntil(tools::isFinishing);
        shadowOf(editor).receiveResult(toTools, Activity.RESULT_OK, shadowOf(tools).getResultIntent());
        ShadowLooper.idleMainLooper();
        VideoObject silentObject = (VideoObject) silent.getMediaObject();
        assertEquals(464772, silentObject.startPoint);
        assertEquals(1197140, silentObject.endPoint);
        assertEquals(30 / 313f, silentObject.uvs[0], 1e-4);
        assertEquals(1 - 20 / 235f, silentObject.uvs[3], 1e-4);
        draft = draft(editor);
        assertTrue(draft, draft.contains("\"startPoint\":464772,\"endPoint\":1197140"));
        assertTrue(draft, draft.contains("\"uvs\":[" + silentObject.uvs[0] + ",0.0," + silentObject.uvs[2] + "," + silentObject.uvs[3]));
        Thread.sleep(150);   // the play bar's last tick after a pause or Back
        // Any exception caught from another thread during the test fails here, listed in the
        // message.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    // Adds an audio to a photo-only project through the add menu, MediaSelectCont, the audio
    // picker and the trimmer, then retrims it from its popup.
    @Test
    public void audioTrimWithWaveformAndPreviewAddsTheAudioAndRetrimsItFromItsPopup() throws Exception {
        File photo = new File(media, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64x48 PNG gives the editor one image object to start from.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File song = writeWav("song.wav");
        // The retriever reports 2000 ms for the song's path.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_DURATION, "2000");
        startMediaStore();
        // With no path, mediaId returns the first image row.
        EditorActivity editor = openEditor(new MediaItem(mediaId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1, photo.getPath()));

        // The timeline's add menu: audio -> MediaSelectCont -> the audio picker -> the trimmer.
        editor.findViewById(timeline_addtextbut).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the audio item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_audio));
        ShadowActivity.IntentForResult toSelect = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(2, toSelect.requestCode);
        MediaSelectCont select = start(MediaSelectCont.class, toSelect.intent);
        // The intent MediaSelectCont used to start the trimmer.
        Intent toTrim = pickFirstAudio(select);
        AudioTrimActivity trim = start(AudioTrimActivity.class, toTrim);
        assertLouderSecondHalf(trim.findViewById(audiotrim_waveform));
        assertEquals("00:02.00", text(trim, audiotrim_totalTime));
        assertEquals("00:02.00", text(trim, audiotrim_endTime));
        playAndPause(trim.findViewById(audiotrim_playBut), trim.findViewById(audiotrim_playBar));
        int atPause = played.get();
        // After pause, 300 ms of looper time and 100 ms of real time pass; since paced writes stop
        // waiting on pause, at most one 8192-byte write may still arrive.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
        assertTrue(played.get() - atPause <= 8192);   // at most the chunk under way

        // 6944 us a pixel is 2,000,000 / 288 truncated, so 72 px gives 499,968 us, labelled
        // 00:00.49.
        swipe(trim.findViewById(audiotrim_timelinecont), 2, 72);   // the start thumb to 72 of 288 px
        assertEquals("00:00.49", text(trim, audiotrim_startTime));
        shadowOf(trim).clickMenuItem(videotools_topbar_complete);
        // The trimmer returns to MediaSelectCont first, then MediaSelectCont to the editor.
        returnResult(trim, select, toTrim);
        returnResult(select, editor, toSelect.intent);
        // The photo and the new audio.
        idleUntil(() -> editor.editorController.objectContainer.getObjects().length == 2);
        AudioEdit audio = (AudioEdit) editor.editorController.objectContainer.getObjects()[1];
        AudioObject added = (AudioObject) audio.getMediaObject();
        assertEquals(song.getPath(), added.path);
        // The first row of the audio collection is the song.
        assertEquals(mediaId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), added.dataId);
        assertEquals(499968, added.startPoint);   // 72 px at 6944 us
        assertEquals(2000000, added.endPoint);

        // The audio's popup: the end thumb to 216 px.
        Intent toRetrim = tapPopupItem(editor, audio, 4, 10);
        // Item 4 of the audio's popup started the trimmer with request code 10.
        trim = start(AudioTrimActivity.class, toRetrim);
        // 20 ms so the trimmer lays out before the drag.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // From 287, the right end, to 216: 216 × 6944 = 1,499,904.
        swipe(trim.findViewById(audiotrim_timelinecont), 287, 216);
        shadowOf(trim).clickMenuItem(videotools_topbar_complete);
        returnResult(trim, editor, toRetrim);
        ShadowLooper.idleMainLooper();
        assertEquals(499968, added.startPoint);
        assertEquals(1499904, added.endPoint);
        // 1,499,904 - 499,968 = 999,936 us.
        assertEquals(999936, audio.getEndTime() - audio.getStartTime());
        assertTrue(draft(editor), draft(editor).contains("\"startPoint\":499968,\"endPoint\":1499904"));
    }

    @Test
    public void anUnsupportedAudioFileShowsItsDialogAndTheTrimmerCloses() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(media, "broken.mp3"))) {
            out.write("not audio".getBytes());
        }
        startMediaStore();
        // MediaSelectCont built on its own, with no editor behind it.
        Intent toTrim = pickFirstAudio(Robolectric.buildActivity(MediaSelectCont.class).setup().get());
        AudioTrimActivity trim = start(AudioTrimActivity.class, toTrim);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Audio Format is unsupported", shadowOf(dialog).getMessage().toString());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // the layout under the dialog
        // OK must finish the trimmer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(trim.isFinishing());
    }

    /** A 2 s stereo 16-bit 44.1 kHz WAV: a quiet first half, a loud second half. */
    private File writeWav(String name) throws IOException {
        // 88,200 frames are 2 s at 44,100 Hz.
        int frames = 88200;
        // A 44-byte header, then 4 bytes a frame for two 16-bit channels.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts all after its first 8 bytes; the fmt chunk gives 16 bytes, PCM
        // format 1, 2 channels, 44,100 Hz, 176,400 bytes a second, 4-byte frames and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            // A square wave whose sign flips every 50 frames (441 Hz), amplitude 3000 for the
            // first 44,100 frames and 24,000 after, eight times louder.
            short s = (short) ((i / 50 % 2 == 0 ? 1 : -1) * (i < frames / 2 ? 3000 : 24000));
            // The same sample goes to left and right.
            b.putShort(s).putShort(s);
        }
        File f = new File(media, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    /** The phone's MediaStore, serving the test's folder. */
    private void startMediaStore() {
        // Registered under MediaStore's authority "media", so queries on MediaStore URIs reach it.
        ContentProviderController.of(new FolderMediaStoreProvider(media)).create("media");
    }

    private static long mediaId(Uri collection, String... path) {
        // Without a path the selection is null and the collection's first row comes back; with
        // one, rows match on _data.
        try (Cursor c = app().getContentResolver().query(collection, new String[]{"_id"}, path.length == 0 ? null : "_data = ?", path, null)) {
            // Fails the test if no row matched.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** The home screen gets the picker's result and opens the editor with it, as the program does. */
    private static EditorActivity openEditor(MediaItem... items) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<MediaItem> picked = new ArrayList<>(Arrays.asList(items));
        // Request code 101 and the "result" extra are what the home screen reads as a picker
        // result.
        main.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("result", picked));
        EditorActivity editor = start(EditorActivity.class, shadowOf(main).getNextStartedActivity());
        // The editor fills its timeline after starting, so wait for the first object.
        idleUntil(() -> editor.editorController.objectContainer.getObjects().length > 0);
        return editor;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create and resume and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result to the one that started it. */
    private static void returnResult(Activity done, Activity caller, Intent started) {
        // receiveResult finds the request code from the intent the caller started.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String draft(Activity editor) {
        // Empty when no draft was saved, so the contains checks fail.
        return editor.getSharedPreferences("editorPref", 0).getString("editorProject1", "");
    }

    /** Taps the first file in the audio picker that MediaSelectCont opens; returns the trimmer MediaSelectCont starts. */
    private static Intent pickFirstAudio(MediaSelectCont select) {
        // MediaSelectCont started the picker while being set up.
        ShadowActivity.IntentForResult toPicker = shadowOf(select).getNextStartedActivityForResult();
        AudioPickerActivity picker = start(AudioPickerActivity.class, toPicker.intent);
        // 100 ms for the picker's list to load and lay out.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView list = picker.findViewById(IdResources.act_audiopicker_rcyclerview);
        list.getChildAt(0).findViewById(IdResources.audioitem_main).performClick();
        returnResult(picker, select, toPicker.intent);
        ShadowActivity.IntentForResult toTrim = shadowOf(select).getNextStartedActivityForResult();
        // MediaSelectCont starts the trimmer with request code 1.
        assertEquals(1, toTrim.requestCode);
        return toTrim.intent;
    }

    /** Taps the object on the timeline, then an item of its popup; returns what the editor started. */
    private static Intent tapPopupItem(EditorActivity editor, EditObject obj, int action, int requestCode) {
        View item = objectView(editor.getWindow().getDecorView(), obj.getId());
        // A tap at 5,5 opens the object's popup window.
        touch(item, ACTION_DOWN, 5, 5);
        touch(item, ACTION_UP, 5, 5);
        // Items are tagged with their action number; findViewWithTag compares with equals, so the
        // boxed int matches an Integer tag.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewWithTag(action).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static View objectView(View v, int editId) {
        // Depth-first search returning the first TimelineObjectView with that edit id, or null.
        if (v instanceof TimelineObjectView && ((TimelineObjectView<?>) v).getEditId() == editId) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = objectView(((ViewGroup) v).getChildAt(i), editId);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the tool and gives its SurfaceView a surface, as the phone does once the view is laid out. */
    private VideoToolsActivity openVideoTools(Intent intent, Uri uri) throws InterruptedException {
        VideoToolsActivity tools = start(VideoToolsActivity.class, intent);
        // 20 ms of looper time so the strip is measured before its size is read.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // The thumbnail strip asks the retriever for a frame every strip height of its width.
        View strip = tools.findViewById(videotools_timeline);
        // Thumbnail times step by the duration divided by the strip's width-to-height ratio; a
        // strip six times as wide as high gives 333,333 us.
        long step = (int) ((double) 2000000L / ((float) strip.getWidth() / strip.getHeight()));
        // One frame at each step below 2 s, each a different red so thumbnails differ.
        for (int i = 0; i * step < 2000000L; i++) {
            Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(40 * i, 0, 0));
            ShadowMediaMetadataRetriever.addFrame(app(), uri, i * step, frame);
        }
        SurfaceView view = (SurfaceView) ((ViewGroup) tools.findViewById(videotools_videoViewCont)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        // The proxy answers getSurface with a real Surface and forwards every other call to the
        // fake holder.
        SurfaceHolder phone = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("getSurface") ? surface : m.invoke(holder, a));
        // Iterates a copy so a callback that adds or removes callbacks cannot break the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(phone);
            cb.surfaceChanged(phone, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        view.requestLayout();   // the next frame
        // Never true, so it runs all 100 rounds: 2 s of looper time and at least 1 s of real time
        // for the player and strip to settle.
        idleUntil(() -> false);
        return tools;
    }

    /** Play moves the play bar and sends PCM to the AudioTrack; then pause. */
    private void playAndPause(View play, View bar) throws InterruptedException {
        float x = bar.getX();
        int before = played.get();
        play.performClick();
        // 44,100 bytes is 250 ms of the 176,400-byte-a-second stream.
        idleUntil(() -> bar.getX() > x + 20 && played.get() > before + 44100);
        play.performClick();
        assertTrue(bar.getX() > x + 20);
        assertTrue(played.get() > before + 44100);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round runs 20 ms of looper time and sleeps 10 ms so background threads move too;
        // after 100 rounds it stops without failing, leaving the check to the caller.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Runs whatever is due now.
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are 0; each call makes a new event.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A finger put down at x (in the view) and moved to toX (raw, as the thumbs read it). */
    private static void swipe(View v, float x, float toX) {
        touch(v, ACTION_DOWN, x, 5);
        touch(v, ACTION_MOVE, toX, 5);
        touch(v, ACTION_UP, toX, 5);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Height of the waveform drawn in each pixel column of a waveform container's first bitmap. */
    private static int[] bars(ViewGroup waveform) {
        // A missing drawable gives an empty array.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) waveform.getChildAt(0)).getDrawable();
        int[] h = new int[d == null ? 0 : d.getBitmap().getWidth()];
        for (int x = 0; x < h.length; x++) {
            // A pixel counts when its alpha isn't 0, so each count is the column's drawn height.
            for (int y = 0; y < d.getBitmap().getHeight(); y++) if (Color.alpha(d.getBitmap().getPixel(x, y)) != 0) h[x]++;
        }
        return h;
    }

    /** Waits for a bar in every column, then compares the quiet and the loud half of the WAV. */
    private static void assertLouderSecondHalf(ViewGroup waveform) throws InterruptedException {
        // Waits until every column holds at least one drawn pixel.
        idleUntil(() -> bars(waveform).length > 0 && Arrays.stream(bars(waveform)).allMatch(h -> h > 0));
        int[] h = bars(waveform);
        int quiet = 0, loud = 0;
        // Compares columns 1/20 to 9/20 of the width with the same columns half a width on; for
        // 200 columns, 10 to 89 against 110 to 189, away from both ends and the middle.
        for (int x = h.length / 20; x < h.length * 9 / 20; x++) {
            quiet += h[x];
            loud += h[x + h.length / 2];
        }
        // The loud half's samples are 8 times larger, so the check asks for more than 4 times the
        // quiet total; the message lists every height.
        assertTrue(Arrays.toString(h), loud > 4 * quiet);
    }
}
