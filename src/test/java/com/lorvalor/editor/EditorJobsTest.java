/*
 * Robolectric tests of EditorActivity reached the way MainActivity opens it from the media
 * picker's result, with the GL engine's native static calls replaced by ShadowGLApp, which logs
 * each call to gl. setUp writes two PNGs, a one-second WAV and an empty mp4 into a temporary
 * folder, serves that folder as the MediaStore, and registers the clip's metadata and video track
 * with Robolectric's media shadows. Helpers drive popup menus, dialogs, the audio and image
 * pickers and the GL surface callbacks, then read the objects back by kind, layer and time and
 * read the saved draft from "editorPref". tearDown clears the interstitial and purchases so each
 * test starts unpaid.
 */
package com.lorvalor.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;
import com.google.android.gms.ads.InterstitialAd;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.editorobjects.NativeTextEdit;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.fbsupport.billing.BillingManager;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.hoststandin.FolderMediaStoreProvider;
import com.lorvalor.mediapickeraar.MediaItem;
import com.lorvalor.mediapickeraar.activities.ImagePickerActivity;
import com.lorvalor.timeline.TimelineBase;
import com.lorvalor.tools.MediaSelectCont;

import app.media.MediaUtils;
import app.player2.VideoPlayer2;
import app.res.TimelineViewIds;
import app.ui.EnterTextDialog;
import lib.guide.tutorial.view.TutorialView;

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

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;

/** Jobs 14-21: the editor as MainActivity opens it; the GL engine's calls are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditorJobsTest.ShadowGLApp.class)
public class EditorJobsTest {
    /**
     * Synchronized because the GL thread and the test thread both append; each entry is a call
     * name with its id or time so tests compare the exact order of engine calls.
     */
    static final List<String> gl = Collections.synchronizedList(new ArrayList<>());

    /**
     * Replaces GLApp's static methods so the editor runs without the native engine; each only logs
     * and returns a fixed value.
     */
    @Implements(GLApp.class)
    public static class ShadowGLApp {
        @Implementation public static long Init(int w, int h, boolean b) { gl.add("Init"); return 7; }
        @Implementation public static void Draw(long ms) { gl.add("Draw " + ms); }
        @Implementation public static int addVideoObject(int id, int l, int w, int h, float r, float[] uv) { gl.add("video " + id); return 3; }
        @Implementation public static void addImageObject(int l, int id, Bitmap b) { gl.add("image " + id); }
        @Implementation public static void addFloatingImageObject(int l, int id, Bitmap b) { gl.add("fimage " + id); }
        @Implementation public static void addNativeTextObject(int l, int id, Bitmap b, int r) { gl.add("text " + id); }
        @Implementation public static void removeRenderObject(int id) { gl.add("remove " + id); }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File clip, a, b, song;

    @Before
    public void setUp() throws Exception {
        // gl is static and outlives each test, so it is cleared first.
        gl.clear();
        a = png("a.png");
        b = png("b.png");
        song = tmp.newFile("song.wav");
        // 176400 zero bytes, the length the existing note gives for one second of that format;
        // Integer.reverseBytes turns DataOutputStream's big-endian ints into the little-endian
        // fields WAV expects.
        byte[] pcm = new byte[176400];
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(song))) { // 1 s, 16-bit stereo 44.1 kHz
            o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + pcm.length)); o.writeBytes("WAVEfmt ");
            // The fmt chunk's fields, each written as a little-endian int after the "WAVEfmt "
            // tag.
            for (int v : new int[]{16, 0x20001, 44100, 176400, 0x100004}) o.writeInt(Integer.reverseBytes(v));
            o.writeBytes("data"); o.writeInt(Integer.reverseBytes(pcm.length)); o.write(pcm);
        }
        // The clip file stays empty: its length, size and track come from the metadata and
        // extractor registrations below.
        clip = tmp.newFile("clip.mp4");
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        // Created after all four files exist, so queries against the media tables list them with
        // their ids and paths.
        ContentProviderController.of(new FolderMediaStoreProvider(tmp.getRoot())).create("media");
        // The phone's media framework for the 2 s clip: its metadata and its video track.
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + item(clip).id);
        String[] meta = {"2000", "320", "240", "0"};
        int[] keys = {9, 18, 19, 24};
        for (int i = 0; i < 4; i++) {
            // The same metadata is registered for the content URI and for the plain path, so a
            // lookup through either finds the clip's values.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), uri), keys[i], meta[i]);
            ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), keys[i], meta[i]);
        }
        // Every file-descriptor data source maps to "clip", so the extractor finds the registered
        // video track whatever descriptor the player opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);
    }

    @After
    public void tearDown() {
        // The billing reset is followed by a reload so BillingManager's cached purchases go back
        // to none before the next test.
        MainActivity.interstitialAd = null;
        BillingClient.setTestPurchases();
        BillingManager.loadPurchasedItems(app(), r -> { });
        ShadowLooper.idleMainLooper();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    File png(String name) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    /**
     * Picks the MediaStore table by file extension and scans its _id and _data columns for the
     * file's path; type 0 marks a video and 1 anything else, and a file the provider does not list
     * fails with an AssertionError.
     */
    MediaItem item(File f) {
        String n = f.getName();
        Uri base = n.endsWith("mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : n.endsWith("wav") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = app().getContentResolver().query(base, new String[]{"_id", "_data"}, null, null, null)) {
            while (c.moveToNext()) if (c.getString(1).equals(f.getPath())) return new MediaItem(c.getLong(0), n.endsWith("mp4") ? 0 : 1, f.getPath());
        }
        throw new AssertionError(f);
    }

    /**
     * Builds a picker result: the items as an ArrayList under "result"; with no items the list is
     * empty.
     */
    static Intent picked(MediaItem... items) { return new Intent().putExtra("result", new ArrayList<>(Arrays.asList(items))); }

    /** The intent MainActivity starts for the picker's result. */
    Intent fromPicker(MediaItem... items) {
        // A fresh MainActivity receives the result under request code 101, and the editor intent
        // it starts is returned.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onActivityResult(101, Activity.RESULT_OK, picked(items));
        return shadowOf(main).getNextStartedActivity();
    }

    static EditorActivity open(Intent it) {
        EditorActivity act = Robolectric.buildActivity(EditorActivity.class, it).setup().get();
        idle();
        return act;
    }

    /**
     * No extras, so the editor reopens the saved draft.
     */
    static EditorActivity openDraft() { return open(new Intent(app(), EditorActivity.class)); }

    /**
     * Null when no draft is saved, as after a discard.
     */
    static String draft() { return app().getSharedPreferences("editorPref", 0).getString("editorProject1", null); }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** The GL thread's surface callbacks, made as the device would. */
    static void surface(EditorController e) {
        // The GL thread's callbacks are made on the test thread with null GL arguments, sized to
        // the preview's laid-out size.
        e.preview.onSurfaceCreated(null, null);
        e.preview.onSurfaceChanged(null, e.preview.getWidth(), e.preview.getHeight());
        idle();
    }

    /** Waits for what was queued on the GL thread before. */
    static void glSync(EditorController e) throws InterruptedException {
        // queueEvent runs tasks on the GL thread in order, so this countdown runs only after
        // everything queued earlier; the assertion fails after five seconds.
        CountDownLatch done = new CountDownLatch(1);
        e.preview.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Clicks the anchor to show its PopupMenu, then calls the menu's listener directly with the
     * wanted item.
     */
    static void menu(View anchor, int itemId) {
        anchor.performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(itemId));
        idle();
    }

    static void addText(EditorActivity act, String text) {
        menu(act.editorController.timeline.addTextButton, R.id.menu_text);
        enter(text);
    }

    static void enter(String text) {
        // The latest dialog must be the text-entry dialog; the cast fails otherwise.
        EnterTextDialog d = (EnterTextDialog) ShadowDialog.getLatestDialog();
        d.textField.setText(text);
        d.okButton.performClick();
        idle();
    }

    /** MediaSelectCont gets its audio picker's and trimmer's results and returns its own. */
    void addAudio(EditorActivity act) {
        // The audio entry starts MediaSelectCont for a result; the test builds it with that same
        // intent and plays both of its sub-steps.
        menu(act.editorController.timeline.addTextButton, R.id.menu_audio);
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        MediaSelectCont sel = Robolectric.buildActivity(MediaSelectCont.class, req).setup().get();
        // Request 0 carries the chosen song's path, id and 1000 ms duration; MediaSelectCont
        // answers by starting its trimmer, whose request holds the audio object.
        sel.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("path", song.getPath()).putExtra("id", item(song).id).putExtra("duration", 1000));
        String trimmed = shadowOf(sel).getNextStartedActivityForResult().intent.getStringExtra("audioObject");
        sel.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("audioObject", trimmed));
        // MediaSelectCont's own result code and intent are forwarded to the editor as the answer
        // to its original request.
        shadowOf(act).receiveResult(req, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        idle();
    }

    /** The image picker runs and its first image is tapped. */
    static void addFloatingImage(EditorActivity act) throws InterruptedException {
        menu(act.editorController.timeline.addTextButton, R.id.menu_image);
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, req).setup().get();
        RecyclerView rv = null;
        // Polls up to 100 times, idling and sleeping 10 ms, until a RecyclerView with a child
        // appears in the picker's window; if none does, the tap below fails.
        for (int i = 0; i < 100 && (rv == null || rv.getChildCount() == 0); i++, Thread.sleep(10)) {
            idle();
            rv = find(picker.getWindow().getDecorView(), RecyclerView.class);
        }
        tap(rv.getChildAt(0));
        shadowOf(act).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    static void tap(View v) {
        // Real down and up touch events at (2, 2) 50 ms apart, so views that react to touches
        // rather than clicks get them.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        idle();
    }

    /**
     * Depth-first, parent before children; returns the first view of the class or null.
     */
    static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the object on the timeline, then its popup's delete, and answers the dialog. */
    static void delete(EditorActivity act, EditObject o, int answer) {
        // Tapping the object's view on its layer opens its popup, which is the window added last
        // to the window manager.
        tap(act.editorController.timeline.layerManager.getLayer(o.getLayer()).getObjectView(o.getId()));
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
        windows.get(windows.size() - 1).findViewById(R.id.timelinemenu_deletebut).performClick();
        answer(answer);
    }

    static void back(Activity act) { act.onBackPressed(); idle(); }

    static void answer(int button) { ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick(); idle(); }

    /**
     * Each entry reads "Class@layer:start-end" with times in microseconds, e.g.
     * "VideoEdit@0:0-2000000" for the two-second clip.
     */
    static List<String> kinds(EditorController e) {
        List<String> k = new ArrayList<>();
        for (EditObject o : e.objectContainer.getObjects())
            k.add(o.getClass().getSimpleName() + "@" + o.getLayer() + ":" + o.getStartTime() + "-" + o.getEndTime());
        return k;
    }

    static int onLayer(EditorController e, int layer) {
        return e.timeline.layerManager.getLayer(layer).getLayerObjectViews().length;
    }

    @Test
    public void job14_aNewProjectIsLaidOutOnTheMainTrackAndSaved() {
        // The clip and image land on layer 0 in picked order: video 0 to 2000000, then the image
        // for ten seconds, 2000000 to 12000000.
        EditorController e = open(fromPicker(item(clip), item(a))).editorController;
        assertEquals(Arrays.asList("VideoEdit@0:0-2000000", "ImageEdit@0:2000000-12000000"), kinds(e));
        assertEquals(2, onLayer(e, 0));
        assertEquals(12000000, e.projectDuration);
        // The timeline's scroll limit is the project duration converted to pixels at the
        // timeline's microseconds-per-pixel rate.
        assertEquals(MediaUtils.ratioOf(12000000, TimelineBase.microsecondsPerPixel), e.timeline.scrollView.getLimit());
        // The draft JSON lists the video edit and its file before the image edit and its file.
        assertTrue(draft(), draft().matches(".*\"videoEdit\".*clip.mp4.*\"imageEdit\".*a.png.*"));
    }

    @Test
    public void job15_theDraftReopensWithEveryKindOfEdit() throws Exception {
        EditorActivity act = open(fromPicker(item(clip), item(a)));
        EditorController e = act.editorController;
        addText(act, "Hi");
        ((NativeTextEdit) e.objectContainer.get(2)).changeFont("Arvo-Regular.ttf"); // as its font tab does
        back(act); // confirms the text tab that the new text opened
        addAudio(act);
        addFloatingImage(act);
        // Opens the ratio tab, picks ratio 2 through its listener, and back confirms it.
        act.findViewById(R.id.editor_ratio_tab_button).performClick();
        idle();
        e.objectsController.ratioListener.onRatioSelected(2);
        back(act);
        List<String> made = kinds(e);
        act.findViewById(R.id.editor_menu_exitbut).performClick();
        answer(AlertDialog.BUTTON_POSITIVE); // save & exit
        // Waits for GL work the exit queued, then clears the log so only the reopened draft's
        // calls are compared.
        glSync(e);
        gl.clear();

        EditorController r = openDraft().editorController;
        // The reopened draft has the same kinds, layers and times, in the same order.
        assertEquals(made, kinds(r));
        assertEquals("[VideoEdit, ImageEdit, NativeTextEdit, AudioClip, FloatingImageEdit]",
                Arrays.toString(Arrays.stream(r.objectContainer.getObjects()).map(o -> o.getClass().getSimpleName()).toArray()));
        assertEquals(2, r.screenRatioId);
        // Layer 0 holds the video and image; layers 1 to 3 hold the text, audio and floating
        // image.
        assertEquals("[2, 1, 1, 1]", Arrays.toString(new int[]{onLayer(r, 0), onLayer(r, 1), onLayer(r, 2), onLayer(r, 3)}));
        NativeTextEdit text = r.objectContainer.get(2);
        assertEquals("Hi", text.getText());
        assertNotEquals(Typeface.DEFAULT, text.typeface);
        assertNotNull(text.typeface);
        assertNotNull(((AudioEdit) r.objectContainer.get(3)).audioPlayer);
        surface(r);
        // Objects get ids 0 to 4 in creation order; the audio clip, id 3, adds no GL object, so
        // the log skips from text 2 to fimage 4.
        assertEquals(Arrays.asList("Init", "video 0", "image 1", "text 2", "fimage 4"), gl);
    }

    @Test
    public void job16_editsAreSavedAndTheExitDialogKeepsOrDiscardsTheDraft() {
        EditorActivity act = open(fromPicker(item(a)));
        addText(act, "Saved");
        // The text is in the draft as soon as it is entered, before any exit.
        assertTrue(draft().contains("\"text\":\"Saved\""));
        back(act); // closes the text tab, no dialog
        // Closing the text tab shows no dialog; the next back press opens the exit dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        back(act);
        // Negative keeps the editor open; positive saves and finishes.
        answer(AlertDialog.BUTTON_NEGATIVE); // no
        assertFalse(act.isFinishing());
        act.findViewById(R.id.editor_menu_exitbut).performClick();
        answer(AlertDialog.BUTTON_POSITIVE); // save & exit
        assertTrue(act.isFinishing());

        EditorActivity again = openDraft();
        // The image and the text saved earlier.
        assertEquals(2, again.editorController.objectContainer.getObjects().length);
        back(again);
        // Neutral discards: the editor finishes and the draft preference is removed.
        answer(AlertDialog.BUTTON_NEUTRAL); // discard
        assertTrue(again.isFinishing());
        assertNull(draft());
    }

    @Test
    public void job17_playStopAndSeekToZeroDriveThePreviewThroughTheGlCallbacks() throws Exception {
        EditorActivity act = open(fromPicker(item(clip), item(a)));
        EditorController e = act.editorController;
        ImageView play = act.findViewById(R.id.buttonStart);
        TextView label = act.findViewById(R.id.projecttime_timetext);
        surface(e);
        // Surface creation initialises the engine and adds the video and image objects before any
        // frame is drawn.
        assertEquals(Arrays.asList("Init", "video 0", "image 1"), gl);
        // The preview draws once the clip's player has its first frame (MovieManager's onReady).
        for (int i = 0; i < 500 && gl.size() == 3; i++, Thread.sleep(10)) e.preview.onDrawFrame(null);
        assertEquals("Draw 0", gl.get(3));

        play.performClick();
        idle();
        assertTrue(e.isPlaying && play.isClickable());
        assertEquals(R.drawable.ic_anim_playtopause, shadowOf(play.getDrawable()).getCreatedFromResId());
        gl.clear();
        // Three frames 40 ms apart: Draw 0, then Draw 16, then at least 16 + 40 ms.
        for (int i = 0; i < 3; i++, Thread.sleep(40)) e.preview.onDrawFrame(null);
        idle();
        assertEquals(Arrays.asList("Draw 0", "Draw 16"), gl.subList(0, 2));
        assertTrue(gl.get(2), Long.parseLong(gl.get(2).substring(5)) >= 16 + 40);
        long t = e.currentTime;
        // 96666 µs is one 16666 µs step plus the 80000 µs of the two 40 ms sleeps.
        assertTrue(t >= 16666 + 80000);
        assertEquals(MediaUtils.formatTime(t), label.getText().toString());

        play.performClick();
        idle();
        // A frame after stopping must not move currentTime.
        e.preview.onDrawFrame(null);
        assertFalse(e.isPlaying);
        assertEquals(t, e.currentTime);
        assertEquals(R.drawable.ic_anim_pausetoplay, shadowOf(play.getDrawable()).getCreatedFromResId());

        act.findViewById(R.id.editor_seekzero_but).performClick();
        idle();
        assertEquals(0, e.currentTime);
        assertEquals(MediaUtils.formatTime(0), label.getText().toString());
        // At time zero the seek-to-zero button is no longer clickable.
        assertFalse(act.findViewById(R.id.editor_seekzero_but).isClickable());
    }

    @Test
    public void job18_theLayerAndAddMenusAddMediaTextAudioAndAFloatingImage() throws Exception {
        EditorActivity act = open(fromPicker(item(a)));
        EditorController e = act.editorController;
        View plus = e.timeline.layerManager.addButtons.get(0);
        // Without storage permission the layer's menu requests it with code 100 and starts the
        // permission screen, which the next line consumes.
        menu(plus, TimelineViewIds.menu_newitem); // storage is asked for first
        assertEquals(100, shadowOf(act).getLastRequestedPermission().requestCode);
        shadowOf(act).getNextStartedActivity();
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(plus, TimelineViewIds.menu_newitem);
        // Once granted, the picker starts with request code 1; its clip and b.png are appended
        // after a.png: a 0 to 10000000, clip 10000000 to 12000000, b 12000000 to 22000000.
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, picked(item(clip), item(b)));
        idle();
        addText(act, "Title");
        back(act);
        addAudio(act);
        addFloatingImage(act);
        // The text layer's + goes straight to the text-entry dialog.
        menu(e.timeline.layerManager.addButtons.get(1), TimelineViewIds.menu_newitem); // the text layer's +
        enter("More");

        List<String> k = kinds(e);
        assertEquals("[ImageEdit@0:0-10000000, VideoEdit@0:10000000-12000000, ImageEdit@0:12000000-22000000]", k.subList(0, 3).toString());
        assertEquals(22000000, e.projectDuration);
        assertTrue(k.toString(), k.get(3).startsWith("NativeTextEdit@1:") && k.get(4).startsWith("AudioClip@2:") && k.get(5).startsWith("FloatingImageEdit@3:"));
        assertTrue(k.get(6), k.get(6).startsWith("NativeTextEdit@1:"));
        assertEquals("[3, 2, 1, 1]", Arrays.toString(new int[]{onLayer(e, 0), onLayer(e, 1), onLayer(e, 2), onLayer(e, 3)}));
        // The floating image is the picker's first image, a.png, so its data id is a's media id.
        assertEquals(item(a).id, e.objectContainer.get(5).getDataId());
        assertTrue(draft(), draft().matches(".*b.png.*Title.*song.wav.*f_imageEdit.*More.*"));
    }

    @Test
    public void job19_deleteInTheTimelinePopupRemovesTheObjectEverywhere() throws Exception {
        EditorActivity act = open(fromPicker(item(clip), item(a)));
        EditorController e = act.editorController;
        addAudio(act);
        surface(e);
        // Index 0 is the video and index 2 the audio, after the image at index 1.
        EditObject video = e.objectContainer.get(0), audio = e.objectContainer.get(2);
        Field f = VideoPlayer2.class.getDeclaredField("handlerThread");
        f.setAccessible(true);
        // Reflection reaches the video player's handler thread so the test can check it ends once
        // the clip is deleted.
        Thread worker = (Thread) f.get(((VideoEdit) video).videoRenderer);
        // Negative keeps the clip: three objects remain.
        delete(act, video, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, kinds(e).size());

        delete(act, video, AlertDialog.BUTTON_POSITIVE);
        glSync(e);
        // Waits up to five seconds for the player's thread to end before checking it.
        worker.join(5000);
        assertFalse("the deleted clip's player is released", worker.isAlive());
        assertTrue(gl.contains("remove 0"));
        assertEquals("ImageEdit@0:0-10000000", kinds(e).get(0));
        assertEquals(1, onLayer(e, 0));
        assertEquals(10000000, e.projectDuration);
        // With the clip gone, selecting player index 0 leaves no current video.
        e.player.selectVideo(0);
        assertNull(e.player.getCurrent());
        assertFalse(draft().contains("videoEdit"));

        delete(act, audio, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, kinds(e).size());
        assertEquals(0, onLayer(e, 1));
        // The timer no longer holds the audio edit, so removing id 2 again returns false.
        assertFalse(e.timer.removeEdit(2));
        assertFalse(draft().contains("audioEdit"));
    }

    @Test
    public void job20_theTourShowsItsFourStepsOnce() {
        EditorActivity act = open(fromPicker(item(a)));
        int[] titles = {R.string.tut_video_timeline, R.string.tut_layer_opt_but, R.string.tut_add_but, R.string.tut_done};
        for (int title : titles) {
            // Each step shows one overlay; its text must match the step's title before a tap moves
            // on.
            TutorialView guide = find(act.getWindow().getDecorView(), TutorialView.class);
            assertEquals(act.getString(title), find(guide, TextView.class).getText().toString());
            guide.performClick();
            idle();
        }
        assertNull(find(act.getWindow().getDecorView(), TutorialView.class));
        // Each step records its own flag in the "TUT" preferences.
        for (String step : new String[]{"video_timeline", "layer_settings_but", "add_but", "done_tut"})
            assertTrue(step, act.getSharedPreferences("TUT", 0).getBoolean(step, false));
        assertNull(find(openDraft().getWindow().getDecorView(), TutorialView.class));
    }

    /** MainActivity's interstitial, loaded, counting its shows. */
    static class LoadedAd extends InterstitialAd {
        int shown;
        LoadedAd() { super(app()); }
        @Override public boolean isLoaded() { return true; }
        @Override public void show() { shown++; }
    }

    @Test
    public void job21_bannerAndInterstitialShowUnlessRemoveAdsWasBought() {
        Intent it = fromPicker(item(a));
        LoadedAd ad = new LoadedAd();
        // Set before the editor opens so it finds a loaded interstitial; it shows once and the
        // banner stays visible.
        MainActivity.interstitialAd = ad;
        EditorActivity act = open(it);
        assertEquals(View.VISIBLE, act.adView.getVisibility());
        assertEquals(1, ad.shown);

        BillingClient.setTestPurchases("remove_ads_watermark");
        // The reload updates BillingManager's cached purchases; the same intent now opens a paid
        // editor with no banner and no further show.
        BillingManager.loadPurchasedItems(app(), r -> { });
        EditorActivity paid = open(it);
        assertEquals(View.GONE, paid.adView.getVisibility());
        assertEquals(1, ad.shown);
    }

    @Test
    public void playbackStopsPastTheEndAndPlayWaitsForARewind() throws Exception {
        EditorActivity act = open(fromPicker(item(a)));
        EditorController e = act.editorController;
        View play = act.findViewById(R.id.buttonStart);
        surface(e);
        // A seek past the end clamps to the image-only project's 10000000 µs, and play is disabled
        // there.
        e.seekTo(e.projectDuration + 5000, true);
        idle();
        assertEquals(10000000, e.currentTime);
        assertFalse(play.isClickable());
        // Seeking 40 ms before the end re-enables play; two frames 50 ms apart then run past the
        // end and playback stops.
        e.seekTo(e.projectDuration - 40000, true);
        idle();
        assertTrue(play.isClickable());
        play.performClick();
        idle();
        for (int i = 0; i < 2; i++, Thread.sleep(50)) e.preview.onDrawFrame(null);
        e.preview.onDrawFrame(null);
        idle();
        assertFalse(e.isPlaying);
        assertFalse(play.isClickable());
        // Seeking back to zero makes play clickable again.
        act.findViewById(R.id.editor_seekzero_but).performClick();
        idle();
        assertTrue(play.isClickable());
    }

    @Test
    public void cancelledOrEmptyResultsAddNothing() {
        EditorActivity act = open(fromPicker(item(a)));
        String saved = draft();
        // Cancelled results for request codes 1 to 3 with no data, then an OK with an empty list
        // and one with no list, must add nothing and leave the draft unchanged.
        for (int req = 1; req <= 3; req++) act.onActivityResult(req, Activity.RESULT_CANCELED, null);
        act.onActivityResult(1, Activity.RESULT_OK, picked());
        act.onActivityResult(1, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(1, kinds(act.editorController).size());
        assertEquals(saved, draft());
    }

    /** The preview's player reads its clip through a descriptor from the media store and keeps none open. */
    @Test
    public void thePreviewPlayerKeepsNoDescriptorOfItsClip() throws Exception {
        open(fromPicker(item(clip)));
        int held = 0;
        // Counts this process's open descriptors whose target resolves to the clip's canonical
        // path.
        for (File fd : new File("/proc/self/fd").listFiles()) if (fd.getCanonicalPath().equals(clip.getCanonicalPath())) held++;
        assertEquals(0, held);
    }
}
