package com.lorvalor.timeline;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.MediaMetadataRetriever.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import app.editor.tabs.*;
import app.media.MediaUtils;
import app.timeline.VideoTimelinePopup;
import app.timeline.VolumeTimelinePopup;
import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;
import com.google.gson.Gson;
import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.EditorActivity;
import com.lorvalor.editor.EditorController;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.hoststandin.FolderMediaStoreProvider;
import com.lorvalor.media.objects.AudioObject;
import com.lorvalor.media.objects.VideoObject;
import com.lorvalor.media.tools.AudioTrimActivity;
import com.lorvalor.media.tools.VideoToolsActivity;
import com.lorvalor.mediapickeraar.MediaItem;
import com.lorvalor.mediapickeraar.activities.ImagePickerActivity;
import com.lorvalor.mediapickeraar.activities.MediaPickerActivity;
import com.lorvalor.tools.MediaSelectCont;
import com.lorvalor.ui.popup.TimelinePopup;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Timeline jobs 22-26 on a project opened as the program opens it: the picker's result (a 4 s video, a 10 s
 * image) reaches MainActivity, whose intent starts the editor; a text (0-5 s) and a 2 s audio come in through
 * the timeline's add menu. mdpi: 32 px a second, 31250 µs a pixel, time zero under x 205.5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-mdpi", shadows = TimelineJobsTest.ShadowGLApp.class)
public class TimelineJobsTest {
    static final int VIDEO = 0, IMAGE = 1, TEXT = 2, AUDIO = 3, NEXT = 4;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<EditorActivity> controller;
    EditorActivity ed;
    EditorController editor;
    TimelineContainer tl;
    long imageId;

    /** The engine's natives that the timeline reaches, recorded. */
    @Implements(GLApp.class)
    public static class ShadowGLApp {
        static final List<String> calls = new ArrayList<>();
        @Implementation protected static void SetObjectTiming(int id, long s, long e) { calls.add("timing " + id + " " + s + " " + e); }
        @Implementation protected static void SetObjectTransformKey(int id, int k, float x, float y, float sx, float sy, float r) { calls.add("key " + id + " " + k); }
        @Implementation protected static void DeleteObjectTransformKey(int id, int k) { calls.add("delete key " + id + " " + k); }
    }

    /** The clip's frames; while the gate is shut each waits, as a slow decoder keeps a thumbnail load running. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowSlowRetriever extends ShadowMediaMetadataRetriever {
        static final Semaphore gate = new Semaphore(0);
        @Implementation protected Bitmap getFrameAtTime(long t, int option) {
            gate.acquireUninterruptibly();
            gate.release();
            return super.getFrameAtTime(t, option);
        }
    }

    @Before
    public void openEditor() throws Exception {
        ShadowGLApp.calls.clear();
        // a frame every 16 ms of the clock, as on a phone (unpaused, Robolectric draws each frame asked for
        // at once, and a drag asks for one from every frame, so idling would never end)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        File dir = tmp.newFolder("media"), mp4 = new File(dir, "clip.mp4"), png = new File(dir, "photo.png"), wav = new File(dir, "song.wav");
        try (OutputStream o = new FileOutputStream(mp4)) { o.write(new byte[64]); }
        try (OutputStream o = new FileOutputStream(png)) { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o); }
        writeWav(wav, 2 * 44100);
        // the tour was seen on an earlier run; storage may be read
        RuntimeEnvironment.getApplication().getSharedPreferences("TUT", 0).edit().putBoolean("video_timeline", true)
                .putBoolean("layer_settings_but", true).putBoolean("add_but", true).putBoolean("done_tut", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        ContentProviderController.of(new FolderMediaStoreProvider(dir)).create("media");
        long vid = idOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        imageId = idOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Uri vUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vid);
        for (DataSource ds : new DataSource[]{DataSource.toDataSource(RuntimeEnvironment.getApplication(), vUri), DataSource.toDataSource(mp4.getPath())}) {
            ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_DURATION, "4000");
            ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_ROTATION, "0");
        }
        // the video track, for any file descriptor the player opens
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new FileDescriptor()), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new MediaItem(vid, 0, mp4.getPath()));
        picked.add(new MediaItem(imageId, 1, png.getPath()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("result", picked));
        controller = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ed = controller.get();
        idle();
        editor = ed.editorController;
        tl = editor.timeline;
        tl.addTextButton.performClick();
        clickMenu(R.id.menu_text);
        addText("Hello");
        tl.addTextButton.performClick();
        clickMenu(R.id.menu_audio);
        // MediaSelectCont answers with the trimmed AudioObject as JSON
        AudioObject a = new AudioObject(idOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), wav.getPath());
        a.setDuration(2000000);
        a.setTrimStartEnd(0, 2000000);
        answer(MediaSelectCont.class, 2, new Intent().putExtra("audioObject", new Gson().toJson(a)));
    }

    @After
    public void closeEditor() {
        controller.pause().stop().destroy();
    }

    @Test
    public void job22_scrubbingTheRulerStopsPlaybackAndSeeksAndPlaybackMovesTheTimeline() {
        ed.findViewById(R.id.buttonStart).performClick();
        assertTrue(editor.isPlaying);
        float y = loc(view(R.id.timeline_timespace))[1] + 10;
        long down = SystemClock.uptimeMillis();
        touch(down, ACTION_DOWN, 300, y);
        assertFalse("a press on the ruler stops playback", editor.isPlaying);
        for (int i = 1; i <= 10; i++) touch(down, ACTION_MOVE, 300 - 16 * i, y);
        SystemClock.sleep(150);
        touch(down, ACTION_MOVE, 140, y);
        touch(down, ACTION_UP, 140, y);
        // the ruler reports its release 100 ms (wall time) after the last scroll, posted from its own thread
        for (int i = 0; i < 100 && tl.scrollView.isCountingDown(); i++) sleepIdle(20);
        idle();
        int x = tl.scrollView.getScrollX();
        assertTrue("scrolled to " + x, x > 100);
        assertEquals("the release seeks the editor", x * 31250L, editor.currentTime);
        assertEquals(MediaUtils.formatTime(x * 31250L), timeText());
        // playback: the GL thread draws frames, the editor's time advances and the timeline follows it
        ed.findViewById(R.id.buttonStart).performClick();
        editor.preview.onSurfaceChanged(null, 299, 224);
        editor.preview.onDrawFrame(null);
        editor.preview.onDrawFrame(null);
        idle();
        assertTrue(editor.currentTime > x * 31250L);
        assertEquals((int) (editor.currentTime / 31250), tl.scrollView.getScrollX());
        assertEquals(MediaUtils.formatTime(editor.currentTime), timeText());
    }

    @Test
    public void job22_rulerMarksEveryFiveSecondsTypedTimesAreClampedAndPlacementsUseMicrosPerPixel() {
        List<String> labels = new ArrayList<>();
        ViewGroup ruler = view(R.id.timeline_timespace);
        for (int i = 0; i < ruler.getChildCount(); i++)
            if (ruler.getChildAt(i) instanceof TextView) labels.add(((TextView) ruler.getChildAt(i)).getText().toString());
        assertEquals("[0, 5s, 10s]", labels.toString());
        assertEquals("00:14.00", ((TextView) view(R.id.projecttimee_totaltimetext)).getText().toString());
        View current = view(R.id.projecttime_timetext);
        current.performClick();
        typeTime("0", "3", "5");
        assertEquals(3500000, editor.currentTime);
        assertEquals(112, tl.scrollView.getScrollX());
        assertEquals("00:03.50", timeText());
        current.performClick();
        typeTime("1", "23", "45");
        assertEquals("clamped to the length", 14000000, editor.currentTime);
        assertEquals(448, tl.scrollView.getScrollX());
        // the audio went in at the scroll position then (5 px); a floating image from the add menu's Image
        // goes in at the scroll position now, and the editor seeks 5 px into it
        assertTimes(AUDIO, 5 * 31250, 5 * 31250 + 2000000);
        seek(2000000);
        tl.addTextButton.performClick();
        clickMenu(R.id.menu_image);
        answer(ImagePickerActivity.class, 3, new Intent().putExtra("id", imageId));
        assertEquals(3, edit(NEXT).getLayer());
        assertTimes(NEXT, 2000000, 7000000);
        assertEquals((64 + 5) * 31250, editor.currentTime);
    }

    @Test
    public void job23_aTapOpensTheObjectsPopupNearTheTouchAndEachActionReachesItsTarget() {
        Object[][] cases = { // object, popup, action, target (activity and request, or tab)
                {VIDEO, VideoTimelinePopup.class, 3, VideoToolsActivity.class, 11},
                {VIDEO, VideoTimelinePopup.class, 4, VideoToolsActivity.class, 11},
                {AUDIO, VolumeTimelinePopup.class, 4, AudioTrimActivity.class, 10},
                {VIDEO, VideoTimelinePopup.class, 5, BackgroundTab.class, 0},
                {VIDEO, VideoTimelinePopup.class, 6, SpeedTab.class, 0},
                {VIDEO, VideoTimelinePopup.class, 9, PositionTab.class, 0},
                {VIDEO, VideoTimelinePopup.class, 10, VideoFilterFragment.class, 0},
                {IMAGE, TimelinePopup.class, 5, BackgroundTab.class, 0},
                {IMAGE, TimelinePopup.class, 2, DurationFragment.class, 0},
                {TEXT, TimelinePopup.class, 8, NativeTextEditFragment.class, 0}};
        for (Object[] c : cases) {
            String what = c[0] + "/" + c[2];
            PopupWindow p = tapObject((int) c[0]);
            assertTrue(what, ((Class<?>) c[1]).isInstance(p));
            p.getContentView().findViewWithTag(c[2]).performClick();
            idle();
            assertFalse(p.isShowing());
            if (Activity.class.isAssignableFrom((Class<?>) c[3])) answer((Class<?>) c[3], (int) c[4], null);
            else closeTab(what, (Class<?>) c[3]);
        }
        // the popup opens 130 dp left of and 190 dp above the touch
        float[] at = centre(objectView(TEXT));
        PopupWindow p = tapObject(TEXT);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) p.getContentView().getRootView().getLayoutParams();
        assertEquals((int) at[0] - 130, lp.x);
        assertEquals((int) at[1] - 190, lp.y);
        p.dismiss();
        // the button between the video and the image opens their transition
        tap(loc(objectView(IMAGE))[0], at[1] - 40);
        closeTab("transition", TransitionTab.class);
    }

    @Test
    public void job23_volumeAndMuteReachTheClipDeleteAsksFirstAndAnEmptyMainTrackComesBack() {
        PopupWindow p = tapObject(AUDIO);
        SeekBar bar = p.getContentView().findViewById(R.id.timelinemenu_soundbar);
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AudioObject audio = (AudioObject) edit(AUDIO).getMediaObject();
        assertEquals(0.4f, audio.volume, 0);
        p.getContentView().findViewById(R.id.timelinemenu_soundtoggle).performClick();
        assertEquals("muted", 0f, audio.volume, 0);
        p.getContentView().findViewById(R.id.timelinemenu_soundtoggle).performClick();
        assertEquals("unmuted to the volume before", 0.4f, audio.volume, 0);
        p.dismiss();
        p = tapObject(VIDEO);
        p.getContentView().findViewById(R.id.timelinemenu_soundtoggle).performClick();
        assertEquals("video muted", 0f, ((AudioObject) edit(VIDEO).getMediaObject()).volume, 0);
        p.dismiss();
        // delete: the dialog's No keeps the image, Yes takes it out of the editor and the main track
        for (int which : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            tapObject(IMAGE).getContentView().findViewWithTag(0).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
            idle();
            assertEquals(which == BUTTON_NEGATIVE, edit(IMAGE) != null);
        }
        assertNull(tl.layerManager.getLayer(0).getObjectView(IMAGE));
        assertEquals(4000000, editor.projectDuration);
        // with the video gone too, the project comes back (as after a rotation) with an empty main track
        tapObject(VIDEO).getContentView().findViewWithTag(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        android.os.Bundle saved = new android.os.Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(EditorActivity.class, ed.getIntent()).setup(saved);
        idle();
        tl = controller.get().editorController.timeline;
        assertEquals(2, controller.get().editorController.objectContainer.getObjects().length);
        assertEquals(0, tl.layerManager.getLayer(0).getLayerObjectViews().length);
        assertEquals(0, tl.layerManager.getLayer(0).getLayerLength());
    }

    @Test
    @Config(shadows = ShadowSlowRetriever.class)
    public void job23_twoTrimsWhileThumbnailsLoadLeaveTheLastLoadsThumbnailsOnly() {
        // a 40 px thumbnail a 1.25 s: four frames of the 4 s clip
        Uri clip = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ((VideoObject) edit(VIDEO).getMediaObject()).dataId);
        for (int i = 0; i < 4; i++) ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), clip, i * 1250000L, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        String trimmed = new Gson().toJson(edit(VIDEO).getMediaObject());
        for (int i = 0; i < 2; i++) {
            tapObject(VIDEO).getContentView().findViewWithTag(4).performClick();
            answer(VideoToolsActivity.class, 11, new Intent().putExtra("VideoObject", trimmed));
        }
        ShadowSlowRetriever.gate.release();
        sleepIdle(500);
        assertEquals(4, ((VideoTimelineView) objectView(VIDEO)).thumbnailContainer.getChildCount());
    }

    @Test
    public void job24_movedAndTrimmedObjectsKeepTheirTimesInTheObjectTheSceneAndTheDraft() {
        editor.preview.onSurfaceChanged(null, 299, 224); // the GL thread's surface: timings now go to the engine
        seek(2000000);
        // a long press on the video in the middle third of the screen (nothing auto-scrolls there), a drag
        // into the right third, which scrolls the timeline on, and a drop past the image's middle (x 288)
        float y = centre(objectView(VIDEO))[1];
        // a cancel mid-drag (a parent takes the gesture) drops the video back where it was
        long down = SystemClock.uptimeMillis();
        touch(down, ACTION_DOWN, 200, y);
        idleFor(700);
        touch(down, ACTION_MOVE, 210, y);
        touch(down, ACTION_CANCEL, 210, y);
        assertEquals(View.VISIBLE, objectView(VIDEO).getVisibility());
        assertTimes(VIDEO, 0, 4000000);
        down = SystemClock.uptimeMillis();
        touch(down, ACTION_DOWN, 200, y);
        idleFor(700);
        assertEquals(View.GONE, objectView(VIDEO).getVisibility());
        touch(down, ACTION_MOVE, 250, y);
        idleFor(400);
        touch(down, ACTION_MOVE, 400, y);
        for (int i = 0; i < 20 && tl.scrollView.getScrollX() < 100; i++) sleepIdle(30);
        assertEquals("the insertion arrow", View.VISIBLE, view(R.id.timeline_arrow).getVisibility());
        touch(down, ACTION_UP, 400, y);
        assertTimes(IMAGE, 0, 10000000);
        assertTimes(VIDEO, 10000000, 14000000);
        assertTrue(draft().contains("\"startTime\":10000000,\"endTime\":14000000"));
        // the text: Move, then a drag 2 s right on its own layer (all in the middle third)
        seek(3000000);
        TimelineObjectView text = moveAction(TEXT);
        float[] t = centre(text);
        drag(t[0], t[1], t[0] + 64);
        long start = (int) text.getX() * 31250L;
        assertTimes(TEXT, start, start + 5000000);
        // its right handle, dragged far left, stops at a length of one second
        View right = view(R.id.timeline_righthandle);
        float[] r = centre(right);
        drag(r[0], r[1], r[0] - 200);
        assertTimes(TEXT, start, start + 1000000);
        // a tap on a handle offers the layer's end or start, the current time and a typed time
        seek(5000000);
        tap(right);
        clickMenu(1);
        assertTimes(TEXT, start, 5000000);
        tap(view(R.id.timeline_lefthandle));
        clickMenu(2);
        assertEquals(MediaUtils.formatTime(start), "00:0" + field(R.id.sec_edittext).getText() + "." + field(R.id.milisec_edittext).getText());
        typeTime("0", "0", "5");
        assertTimes(TEXT, 500000, 5000000);
        assertTrue(ShadowGLApp.calls.toString(), ShadowGLApp.calls.contains("timing " + TEXT + " 500 5000"));
        // a tap elsewhere ends the selection; the draft holds the new times
        float[] empty = centre(view(R.id.timeline_timespace));
        tap(empty[0], empty[1]);
        assertTrue(draft(), draft().contains("\"startTime\":500000,\"endTime\":5000000"));
    }

    @Test
    public void job24_aHandleStopsAtTheNeighbour() {
        clickLayerMenu(1, R.id.menu_newitem, true);
        addText("Two"); // 5-10 s, next to "Hello"
        seek(9000000);
        TimelineObjectView two = moveAction(NEXT);
        float[] t = centre(two);
        drag(t[0], t[1], t[0] + 64);
        long start = (int) two.getX() * 31250L;
        assertEquals(7000000, start, 31250);
        assertTimes(NEXT, start, start + 5000000);
        tap(view(R.id.timeline_lefthandle));
        clickMenu(0); // to the start: only as far as "Hello"'s end
        assertTimes(NEXT, 5000000, start + 5000000);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi") // 96 px a second, 10416 µs a pixel
    public void job24_aHandlesTypedTimeStartsAtTheObjectsEdgeOnAnyScreen() {
        moveAction(TEXT);
        seek(3000000); // 288 px
        tap(view(R.id.timeline_righthandle));
        clickMenu(1);
        assertTimes(TEXT, 0, 3000000);
        tap(view(R.id.timeline_righthandle));
        clickMenu(2);
        assertEquals(MediaUtils.formatTime(3000000), "00:0" + field(R.id.sec_edittext).getText() + "." + field(R.id.milisec_edittext).getText());
    }

    @Test
    public void job25_aLayersPlusOffersANewItemOfItsTrackTypeAndDeletesTheLayer() {
        clickLayerMenu(0, R.id.menu_newitem, false);
        answer(MediaPickerActivity.class, 1, null);
        clickLayerMenu(2, R.id.menu_newitem, true);
        answer(MediaSelectCont.class, 2, null);
        // a text from the text layer's plus goes into its first free range; the editor seeks 5 px into it
        clickLayerMenu(1, R.id.menu_newitem, true);
        addText("Two");
        assertEquals(1, edit(NEXT).getLayer());
        assertTimes(NEXT, 5000000, 10000000);
        assertEquals(165 * 31250L, editor.currentTime);
        // deleting the text layer asks, then takes both texts out of the editor
        clickLayerMenu(1, R.id.menu_delete, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertNull(tl.layerManager.getLayer(1));
        assertNull(edit(TEXT));
        assertNull(edit(NEXT));
    }

    @Test
    public void job26_keyframeModeSetsAndDeletesKeysAtTheCurrentFrameAndReturnsWhenDone() {
        tapObject(TEXT).getContentView().findViewWithTag(11).performClick();
        idle();
        TLKeyframeMenu menu = tl.keyframeMenu;
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, tl.layerManager.getLayer(2).getVisibility());
        assertEquals(View.VISIBLE, tl.layerManager.getLayer(1).getVisibility());
        // a typed time near a tenth: the ruler scrolls to 35 px (frame 11 by pixels), the menu shows frame 12
        view(R.id.projecttime_timetext).performClick();
        typeTime("0", "1", "10");
        assertEquals("12", ((TextView) menu.findViewById(R.id.keyframe_frame_number)).getText().toString());
        menu.findViewById(R.id.keyframe_set).performClick();
        seek(2000000);
        assertEquals(View.GONE, menu.findViewById(R.id.keyframe_delete).getVisibility());
        menu.findViewById(R.id.keyframe_set).performClick();
        seek(1100000);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.keyframe_delete).getVisibility());
        menu.findViewById(R.id.keyframe_delete).performClick();
        assertEquals("[21]", edit(TEXT).getMediaObject().posKeys.keySet().toString());
        assertEquals("[key 2 12, key 2 21, delete key 2 12]", ShadowGLApp.calls.toString());
        menu.findViewById(R.id.keyframe_done).performClick();
        idle();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.VISIBLE, tl.layerManager.getLayer(2).getVisibility());
        assertEquals(View.VISIBLE, tl.addTextButton.getVisibility());
        // a video with a key opens keyframe mode from Position too; its settings open the position tab
        tapObject(VIDEO).getContentView().findViewWithTag(11).performClick();
        idle();
        menu.findViewById(R.id.keyframe_set).performClick();
        menu.findViewById(R.id.keyframe_done).performClick();
        tapObject(VIDEO).getContentView().findViewWithTag(9).performClick();
        idle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.setting_but).performClick();
        idle();
        assertTrue(ed.getSupportFragmentManager().findFragmentById(R.id.editor_frame) instanceof PositionTab);
    }

    // ---- helpers ----

    <T extends View> T view(int id) { return tl.getView().findViewById(id); }

    EditObject edit(int id) { return editor.objectContainer.get(id); }

    void seek(long time) {
        editor.seekTo(time, true);
        idle();
    }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    TimelineObjectView objectView(int id) {
        return tl.layerManager.getLayer(edit(id).getLayer()).getObjectView(id);
    }

    void assertTimes(int id, long start, long end) {
        EditObject o = edit(id);
        assertEquals("start of " + id, start, o.getStartTime());
        assertEquals("end of " + id, end, o.getEndTime());
    }

    PopupWindow tapObject(int id) {
        tap(objectView(id));
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p;
    }

    /** The popup's Move: the object shows its move state (and, text and floating images, their handles). */
    TimelineObjectView moveAction(int id) {
        tapObject(id).getContentView().findViewWithTag(1).performClick();
        idle();
        assertTrue(objectView(id).isInState(TimelineObjectView.ObjectState.SelectedMove));
        return objectView(id);
    }

    /** The activity started for the request must be the given one; it answers OK with the data, if any. */
    void answer(Class<?> activity, int request, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        if (data != null) shadowOf(ed).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    void closeTab(String what, Class<?> tab) {
        assertTrue(what, tab.isInstance(ed.getSupportFragmentManager().findFragmentById(R.id.editor_frame)));
        ed.onBackPressed();
        idle();
    }

    void addText(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.dialog_edittext)).setText(s);
        d.findViewById(R.id.dialog_ok).performClick();
        idle();
        closeTab(s, NativeTextEditFragment.class); // the text tab that opens for a new text
    }

    void clickLayerMenu(int layer, int item, boolean deletable) {
        tl.layerManager.addButtons.get(layer).performClick();
        assertEquals(deletable, ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_delete).isVisible());
        clickMenu(item);
    }

    static EditText field(int id) { return ShadowDialog.getLatestDialog().findViewById(id); }

    static void typeTime(String min, String sec, String hundredths) {
        field(R.id.minute_edittext).setText(min);
        field(R.id.sec_edittext).setText(sec);
        field(R.id.milisec_edittext).setText(hundredths);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    String draft() { return ed.getSharedPreferences("editorPref", 0).getString("editorProject1", ""); }

    String timeText() { return ((TextView) view(R.id.projecttime_timetext)).getText().toString(); }

    void tap(View v) { float[] c = centre(v); tap(c[0], c[1]); }

    void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, ACTION_DOWN, x, y);
        touch(down, ACTION_UP, x, y);
    }

    void drag(float x0, float y, float x1) {
        long down = SystemClock.uptimeMillis();
        touch(down, ACTION_DOWN, x0, y);
        for (int i = 1; i <= 4; i++) touch(down, ACTION_MOVE, x0 + (x1 - x0) * i / 4, y);
        idleFor(400); // the pick-up animation
        touch(down, ACTION_MOVE, x1, y);
        touch(down, ACTION_UP, x1, y);
    }

    void touch(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        ed.dispatchTouchEvent(e);
        e.recycle();
        idleFor(16);
    }

    /** The middle of the view's part on the screen. */
    static float[] centre(View v) {
        int[] l = loc(v);
        return new float[]{(Math.max(l[0], 0) + Math.min(l[0] + v.getWidth(), v.getRootView().getWidth())) / 2f, l[1] + v.getHeight() / 2f};
    }

    static int[] loc(View v) { int[] l = new int[2]; v.getLocationInWindow(l); return l; }

    static void idle() { idleFor(50); }

    static void sleepIdle(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
        idle();
    }

    static void clickMenu(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        menu.dismiss(); // as a click on an item does
        idle();
    }

    static long idOf(Uri table) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[]{"_id"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    static void writeWav(File f, int frames) throws IOException {
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            o.writeBytes("RIFF");
            o.writeInt(Integer.reverseBytes(36 + frames * 4));
            o.writeBytes("WAVEfmt ");
            for (int v : new int[]{16, 0x20001, 44100, 44100 * 4, 0x100004}) o.writeInt(Integer.reverseBytes(v));
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(frames * 4));
            o.write(new byte[frames * 4]);
        }
    }
}
