/*
 * Robolectric tests that drive each editor tab through the UI, tapping timeline objects, popup
 * items, buttons, seek bars and colour pickers. They check the editor model, the engine calls, and
 * the draft saved to SharedPreferences and reopened. The GLApp shadow replaces the engine's static
 * methods: it records each call as a short string and keeps transform callbacks by id, so a test
 * can play a gesture back. Setup builds a media folder, registers fake metadata and an extractor
 * track for the video, and passes the three picked items to MainActivity. It then opens the
 * EditorActivity that MainActivity starts.
 */
package app.editor.tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.*;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrelio.MainActivity;
import com.dalrelio.videoeditor.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.GsonBuilder;
import com.lorvalor.editor.*;
import com.lorvalor.editorobjects.*;
import com.lorvalor.editorobjects.VideoEdit;
import com.lorvalor.glengineandroid.GLApp;
import com.lorvalor.hoststandin.FolderMediaStoreProvider;
import com.lorvalor.media.objects.*;
import com.lorvalor.mediapickeraar.MediaItem;
import com.lorvalor.timeline.TimelineObjectView;
import com.lorvalor.tools.ColorGradientView;
import app.ui.EnterTextDialog;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 27-35: each tab opened as the editor opens it, on a 4 s 4:3 video (id 0) and two 10 s images (ids 1, 2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = TabsJobsTest.ShadowGLApp.class)
public class TabsJobsTest {
    /** Records the engine calls the tabs make (the natives return defaults on the host). */
    @Implements(GLApp.class)
    public static class ShadowGLApp {
        /**
         * Written by engine calls, some of them queued to the GL thread, and iterated by gl() on
         * the test thread. A copy-on-write list lets that loop run while calls are still being
         * added.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Never cleared between tests; each TargetTransformer call overwrites the entry for its
         * id.
         */
        static final Map<Integer, TransformCallback> transformers = new HashMap<>();
        /**
         * Recorded as "bg id type data" without the media type; a blur on image 1 reads "bg 1 0
         * {...}".
         */
        @Implementation protected static void setBackgroundToMedia(int m, int id, int type, String data) { calls.add("bg " + id + " " + type + " " + data); }
        /**
         * Keeps only position x, y and scale x, as Java prints floats. A clip moved to y 1.25 at
         * scale 1 reads "tf 0 0.0 1.25 1.0".
         */
        @Implementation protected static void SetObjectTransform(int id, float px, float py, float pz, float sx, float sy, float sz, float rx, float ry, float rz) { calls.add("tf " + id + " " + px + " " + py + " " + sx); }
        /**
         * Recorded as "key id keyIndex px py".
         */
        @Implementation protected static void SetObjectTransformKey(int id, int k, float px, float py, float sx, float sy, float rz) { calls.add("key " + id + " " + k + " " + px + " " + py); }
        @Implementation protected static void videoApplyFilter(int id, String path) { calls.add("filter " + id + " " + path); }
        @Implementation protected static void addTransition(int id, String type, String data) { calls.add("addT " + id + " " + type + " " + data); }
        @Implementation protected static void addNativeTextObject(int layer, int id, Bitmap b, int rows) { calls.add("text " + id + " rows " + rows); }
        /**
         * Stores the callback instead of recording a call, so a test can call onTransform as if
         * the user had dragged the object in the preview.
         */
        @Implementation protected static void TargetTransformer(int id, TransformCallback cb) { transformers.put(id, cb); }
        @Implementation protected static void CancelTransformer() { calls.add("cancel"); }
    }

    /**
     * The media folder and its files are deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private org.robolectric.android.controller.ActivityController<EditorActivity> edc;
    private EditorActivity ed;
    private EditorController c;

    @Before
    public void openEditorWithPickedMedia() throws Exception {
        File dir = tmp.newFolder("media");
        for (String n : new String[]{"a.png", "b.png"}) {
            try (FileOutputStream o = new FileOutputStream(new File(dir, n))) {
                // Real 64×48 PNGs, so the images decode when the editor loads them.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
        File vid = new File(dir, "c.mp4");
        // The video file holds only 64 zero bytes. Its duration, size and track come from the
        // shadows registered below.
        try (FileOutputStream o = new FileOutputStream(vid)) { o.write(new byte[64]); }
        // the MediaStore stand-in numbers the folder's files by name: a.png 1, b.png 2, c.mp4 3
        Uri vu = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "3");
        // The same metadata is registered under the file path and under the content URI, so the
        // retriever answers whichever source the editor opens: 4000 ms, 320×240 (4:3), rotation 0.
        for (DataSource ds : new DataSource[]{DataSource.toDataSource(vid.getPath()), DataSource.toDataSource(RuntimeEnvironment.getApplication(), vu)}) {
            int[][] meta = {{MediaMetadataRetriever.METADATA_KEY_DURATION, 4000}, {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 320},
                    {MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 240}, {MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, 0}};
            for (int[] kv : meta) ShadowMediaMetadataRetriever.addMetadata(ds, kv[0], "" + kv[1]);
        }
        // Maps any file descriptor given to a data source to the key "video-fd", so the extractor
        // track below is found for the opened video.
        DataSource.setFileDescriptorTransform((fd, off) -> "video-fd");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("video-fd"), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);
        // Registers the folder-backed provider under the authority "media", so MediaStore queries
        // list the folder's three files.
        ContentProviderController.of(new FolderMediaStoreProvider(dir)).create("media");
        // Drops any draft left by an earlier test, so saved() and draft() see only this test's
        // project.
        RuntimeEnvironment.getApplication().getSharedPreferences("editorPref", 0).edit().clear().commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Video, a.png, b.png in this order become edit ids 0, 1 and 2. The first arguments follow
        // the provider's numbering of the folder.
        ArrayList<MediaItem> picked = new ArrayList<>(Arrays.asList(new MediaItem(3, 0, vid.getPath()),
                new MediaItem(1, 1, new File(dir, "a.png").getPath()), new MediaItem(2, 1, new File(dir, "b.png").getPath())));
        main.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("result", picked));
        // MainActivity answers the picker by starting the editor, so the started Intent is taken
        // from its shadow. edc is kept so a test can recreate the editor.
        ed = (edc = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
        idle();
        c = ed.editorController;
        // Forgets the engine calls made while opening, so checks of the last or contained call see
        // only what the test itself caused.
        ShadowGLApp.calls.clear();
    }

    /**
     * Runs the main looper's pending work; fragment transactions and posted tasks from a tap only
     * take effect after this.
     */
    private static void idle() { ShadowLooper.idleMainLooper(); }
    /**
     * Whatever fragment sits in editor_frame is the open tab; null means no tab is open.
     */
    private Fragment tab() { return ed.getSupportFragmentManager().findFragmentById(R.id.editor_frame); }

    private static <T extends View> T v(Fragment f, int id) { return f.getView().findViewById(id); }
    private static void click(Fragment f, int id) { v(f, id).performClick(); idle(); }
    private static void collect(View v, Class<?> cls, List<View> out) {
        // Depth-first, a parent before its children, so the list follows the layout order.
        if (cls.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
    }

    /** Taps the object on the timeline and picks an item of its popup. */
    private Fragment popupItem(int editId, int item) {
        List<View> views = new ArrayList<>();
        collect(ed.findViewById(R.id.timeline_topContainer), TimelineObjectView.class, views);
        for (View v : views) {
            // Taps every timeline view with this edit id by sending a down and an up 50 ms apart
            // at (10, 10).
            if (((TimelineObjectView) v).getEditId() != editId) continue;
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // findViewWithTag compares tags with equals, so the boxed item finds the popup entry
        // tagged with that Integer. After idle, tab() is the fragment that the entry opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(item).performClick();
        idle();
        return tab();
    }

    /** Taps the transition marker after a main-track clip. */
    private Fragment transitionOf(int clip) {
        List<View> views = new ArrayList<>();
        collect(ed.findViewById(R.id.timeline_topContainer), View.class, views);
        // Each transition marker contains a color_area view, so the remaining views index the
        // markers in layout order. Index 0 is the marker after the first clip, and its parent is
        // the clickable marker.
        views.removeIf(v -> v.getId() != R.id.color_area);
        ((View) views.get(clip).getParent()).performClick();
        idle();
        return tab();
    }

    private static void pickMaterial(Fragment tab, int index) {
        RecyclerView rv = v(tab, R.id.material_recyclerview);
        // findViewHolderForAdapterPosition returns null for items that are not laid out, so the
        // list is scrolled there and idled first.
        rv.scrollToPosition(index);
        idle();
        rv.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    /** A finger drag on a seek bar: press, move to progress, lift. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Brackets setProgress with start and stop tracking, so listeners that act only when the
        // finger lifts run as they would on a real drag. setProgress alone fires only
        // onProgressChanged.
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
        idle();
    }

    /** Waits for an engine call (queued ones run on the GL thread). */
    private static void gl(String regex) throws InterruptedException {
        // Waits up to 300 × 10 ms = 3 s; the sleep sits in the loop update, so the first check
        // runs at once. matches must match the whole string, so a call is given in full, and each
        // dot in a number matches any character.
        for (int i = 0; i < 300; i++, Thread.sleep(10)) for (String s : ShadowGLApp.calls) if (s.matches(regex)) return;
        fail("no GL call " + regex + " in " + ShadowGLApp.calls);
    }

    private static EditorObject saved() {
        // The editor saves its draft in "editorPref" under "editorProject1"; null here means
        // nothing was saved.
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("editorPref", 0).getString("editorProject1", null);
        // Uses the editor's own type adapter factory so the saved edit objects read back as the
        // editor wrote them.
        return new GsonBuilder().registerTypeAdapterFactory(EditorBase.getEditObjectListType()).create().fromJson(json, EditorObject.class);
    }

    /** Opens the saved draft as the home screen's Draft item does. */
    private static EditorController draft() {
        // With no picked media in the Intent, everything in the returned controller comes from the
        // saved draft. Tests therefore close their tab with the complete or OK button before
        // calling this.
        EditorActivity d = Robolectric.buildActivity(EditorActivity.class, new Intent()).setup().get();
        idle();
        return d.editorController;
    }

    @Test
    public void job27_ratioButtonSetsScreenRatioAndPreviewFrame() {
        ed.findViewById(R.id.editor_ratio_tab_button).performClick();
        idle();
        RatioTab tab = (RatioTab) tab();
        click(tab, R.id.frameRatio_But_9_16);
        // The 9:16 button is ratio id 3.
        assertEquals(3, c.screenRatioId);
        assertEquals(9f / 16, c.screenRatio, 1e-6);
        // Lets the preview's size change finish before its layout params are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup.LayoutParams lp = c.preview.getLayoutParams();
        // Width and height are whole pixels, so the ratio is checked to 0.01 rather than exactly.
        assertEquals(9f / 16, lp.width / (float) lp.height, 0.01);

        click(tab, R.id.editor_tab_complete);
        // The complete button closes the tab and saves the draft; the reopened draft sizes its
        // preview to the same ratio.
        assertNull(tab());
        assertEquals(3, saved().screenRatioId);
        lp = draft().preview.getLayoutParams();
        assertEquals(9f / 16, lp.width / (float) lp.height, 0.01);
    }

    @Test
    public void job28_backgroundBlurAndColourOfAnImage() {
        // Popup entry 5 of image 1 opens the background tab.
        BackgroundTab tab = (BackgroundTab) popupItem(1, 5);
        ImageEdit img = c.objectContainer.get(1);
        View root = tab.getView();
        drag(root.findViewById(R.id.blurfrag_qualitybar), 3);
        drag(root.findViewById(R.id.blurfrag_iteration), 4);
        // Quality 3 and iteration 4 reach the engine as blur data (type 0) for edit id 1.
        assertTrue(ShadowGLApp.calls.contains("bg 1 0 {\"resolution\":3,\"iteration\":4}"));

        ((TabLayout) root.findViewById(R.id.bgtab_tablayout)).getTabAt(1).select();
        idle();
        // Selecting the second tab switches the background to type 1 before any colour is picked.
        assertEquals(1, img.getBackgroundSettings().type);
        // drag the hue bar to a third of its width (green), then pick the top row's purest shade
        dragHue(root.findViewById(R.id.colorfrag_picker), 1 / 3f);
        ((ViewGroup) ((ViewGroup) root.findViewById(R.id.colorfrag_table)).getChildAt(0)).getChildAt(9).performClick();
        // Cell 9 of the top row is the bar's pure hue, green after the drag.
        assertEquals(0xff00ff00, img.getBackgroundSettings().selectedColor);
        assertArrayEquals(new int[]{0, 9}, img.getBackgroundSettings().tableCoords);
        // The stored colour keeps its alpha (0xff00ff00), while the engine JSON carries only the
        // RGB part: 0x00ff00 = 65280.
        assertEquals("{\"color\":65280}", img.getBackgroundObject().data);
        // The colour must be the last engine call, so no later blur call replaced it.
        assertEquals("bg 1 1 {\"color\":65280}", ShadowGLApp.calls.get(ShadowGLApp.calls.size() - 1));

        click(tab, R.id.editor_tab_complete);
        ImageEdit back = draft().objectContainer.get(1);
        assertEquals(0xff00ff00, back.getBackgroundSettings().selectedColor);
        assertEquals("{\"color\":65280}", back.getBackgroundObject().data);
    }

    @Test
    public void editorRecreatedWithTheBackgroundTabOpenComesBackWithItsProject() {
        popupItem(1, 5);
        // Recreating the activity with the tab open rebuilds the tab and the project. The
        // 24_000_000 µs is 4 s + 10 s + 10 s.
        ed = edc.recreate().get();
        idle();
        assertTrue(tab() instanceof BackgroundTab);
        assertEquals(24_000_000, ed.editorController.projectDuration);
    }

    @Test
    public void job29_speedBarSetsTheClipSpeedAndTimelineLength() {
        // Popup entry 6 of the video opens the speed tab; the bar sits at progress 10 at speed 1x.
        SpeedTab tab = (SpeedTab) popupItem(0, 6);
        SeekBar bar = v(tab, R.id.speedTab_seekbar);
        assertEquals(10, bar.getProgress());
        VideoEdit v = c.objectContainer.get(0);
        drag(bar, 0);
        assertEquals(0.5f, v.getSpeed(), 0);
        drag(bar, 20);
        assertEquals(2f, v.getSpeed(), 0);

        click(tab, R.id.editor_tab_complete);
        // 4 s at 2x lasts 2 s, so the project is 2 + 10 + 10 = 22 s and the first image starts at
        // 2 s.
        assertEquals(22_000_000, c.projectDuration);
        assertEquals(2_000_000, c.objectContainer.get(1).getStartTime());
        assertEquals(22_000_000, draft().projectDuration);
    }

    @Test
    public void job30_durationOfAnImage() {
        DurationFragment tab = (DurationFragment) popupItem(1, 2);
        SeekBar bar = v(tab, R.id.seek_bar);
        // The duration bar reads 0.5 s + progress × 0.1 s, so 10 s sits at progress 95.
        assertEquals(95, bar.getProgress());
        // A plain setProgress without a drag; the complete button still applies it. Progress 25
        // gives 0.5 + 2.5 = 3 s.
        bar.setProgress(25);
        click(tab, R.id.editor_tab_complete);
        assertEquals(3_000_000, c.objectContainer.get(1).getLength());
        // The second image follows at 4 s + 3 s = 7 s, and the project is 4 + 3 + 10 = 17 s.
        assertEquals(7_000_000, c.objectContainer.get(2).getStartTime());
        assertEquals(17_000_000, c.projectDuration);
        assertEquals(17_000_000, draft().projectDuration);
    }

    @Test
    public void job31_positionPresetsGestureAndKeys() throws Exception {
        PositionTab tab = (PositionTab) popupItem(0, 9);
        // The preview renders continuously only while the position tab is open; OK returns it to
        // WHEN_DIRTY.
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, c.preview.getRenderMode());
        MediaObjectBase.Transform tf = c.objectContainer.get(0).getMediaObject().transform;
        // a 4:3 clip in the 1:1 frame: half height 5 / (4/3) = 3.75, so its top meets the frame's at y 1.25
        click(tab, R.id.pos_top);
        assertEquals(1.25f, tf.posy, 1e-5);
        // The preset reaches the engine as x 0, y 1.25, scale 1.
        gl("tf 0 0.0 1.25 1.0");
        // Plays back a gesture through the callback the tab registered for clip 0; its scale 1.5
        // is written into the clip's transform.
        ShadowGLApp.transformers.get(0).onTransform(1f, 2f, 0, 1.5f, 1.5f, 1, 0, 0, 0);
        assertEquals(1.5f, tf.scalex, 0);
        click(tab, R.id.ok_button);
        // OK cancels the gesture callback and saves the draft with the gestured scale.
        gl("cancel");
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, c.preview.getRenderMode());
        assertEquals(1.5f, saved().editObjects[0].getMediaObject().transform.scalex, 0);

        // keys: the animation item opens the keyframe menu; its settings button opens the presets
        popupItem(0, 11);
        ed.findViewById(R.id.setting_but).performClick();
        idle();
        click(tab(), R.id.pos_bottom);
        gl("tf 0 0.0 -1.25 1.0");
        click(tab(), R.id.ok_button);
        // Setting the key and pressing done stores the bottom preset as key 1 of the position
        // keys. The draft reloads that key with y −1.25.
        ed.findViewById(R.id.keyframe_set).performClick();
        ed.findViewById(R.id.keyframe_done).performClick();
        idle();
        gl("key 0 1 0.0 -1.25");
        MediaObjectBase.TransformKey key = draft().objectContainer.get(0).getMediaObject().posKeys.get(1);
        assertEquals(-1.25f, key.pos.y, 1e-5);
    }

    @Test
    public void job32_textStyleFontColoursAndBackground() throws Exception {
        c.timeline.addTextButton.performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // Chooses the text item of the add menu; the new text becomes edit id 3, after the three
        // media.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(R.id.menu_text));
        EnterTextDialog add = (EnterTextDialog) ShadowDialog.getLatestDialog();
        add.textField.setText("Hi");
        add.okButton.performClick();
        idle();
        // Adding text opens a tab, and it is closed here before the text's own tab is opened.
        click(tab(), R.id.editor_tab_complete);
        NativeTextEdit text = c.objectContainer.get(3);
        NativeTextObject o = text.getMediaObject();

        // Popup entry 8 of the text opens its settings tab.
        NativeTextEditFragment tab = (NativeTextEditFragment) popupItem(3, 8);
        click(tab, R.id.textsettings_changetextbut);
        EnterTextDialog dialog = (EnterTextDialog) ShadowDialog.getLatestDialog();
        dialog.textField.setText("Hello\nthere");
        dialog.findViewById(R.id.dialog_alignright).performClick();
        dialog.okButton.performClick();
        idle();
        assertEquals("Hello\nthere", o.text);
        // The right-align button sets align 2.
        assertEquals(2, o.align);
        // "Hello\nthere" has two lines, so the engine gets a 2-row text bitmap.
        gl("text 3 rows 2");
        // the picker's top row runs from white (cell 0) to its hue (cell 9, red at the bar's start)
        click(tab, R.id.text_color_but);
        pickColour(tab, 9);
        assertEquals(0xffff0000, o.color);

        TabLayout tabs = v(tab, R.id.bgtab_tablayout);
        tabs.getTabAt(1).select();
        ListView fonts = v(tab, R.id.listview);
        // The font list gets its adapter later, so this waits up to 200 × 10 ms = 2 s, idling the
        // looper each time. Item 0 is "Default" and item 1 is the first font file.
        for (int i = 0; i < 200 && fonts.getAdapter() == null; i++) { Thread.sleep(10); idle(); }
        assertEquals("Default", fonts.getAdapter().getItem(0));
        assertEquals("Arvo-Regular.ttf", fonts.getAdapter().getItem(1));
        fonts.getAdapter().getView(1, null, fonts).performClick();
        assertEquals("Arvo-Regular.ttf", o.fontType);
        // Choosing a font file gives the edit a typeface other than the default.
        assertNotSame(android.graphics.Typeface.DEFAULT, text.typeface);

        tabs.getTabAt(2).select();
        idle();
        // moving the hue after picking a cell recolours the picked cell: red turns green
        click(tab, R.id.bg_color_but);
        // Cell 9 is first red, and dragging the hue a third along turns the picked colour green.
        pickColour(tab, 9, 1 / 3f);
        assertEquals(0xff00ff00, o.backgroundColor);
        click(tab, R.id.bg_color_but);
        pickColour(tab, 0);
        assertEquals(0xffffffff, o.backgroundColor);
        ((SeekBar) v(tab, R.id.seek_bar)).setProgress(3);
        click(tab, R.id.separate_checkbox);
        // One click on the checkbox leaves separate false.
        assertFalse(o.separate);
        // A gesture on text 3 sets scale 2, which the reopened draft keeps.
        ShadowGLApp.transformers.get(3).onTransform(1f, 2f, 0, 2f, 2f, 1, 0, 0, 0);

        click(tab, R.id.editor_tab_complete);
        NativeTextEdit reopened = draft().objectContainer.get(3);
        assertNotSame(android.graphics.Typeface.DEFAULT, reopened.typeface);
        NativeTextObject back = reopened.getMediaObject();
        assertEquals("Hello\nthere", back.text);
        assertEquals(2, back.align);
        assertEquals(0xffff0000, back.color);
        assertEquals("Arvo-Regular.ttf", back.fontType);
        assertEquals(0xffffffff, back.backgroundColor);
        assertEquals(3f, back.backgroundThickness, 0);
        assertFalse(back.separate);
        // Every text setting above survives the save and reload, including the gestured scale.
        assertEquals(2f, back.transform.scalex, 0);
    }

    private static void dragHue(ColorGradientView hue, float at) {
        long t = SystemClock.uptimeMillis();
        // All three events share one time and sit at x = width × at, y = 5. With red at the bar's
        // start, a third along is hue 120°, which is green.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            hue.dispatchTouchEvent(MotionEvent.obtain(t, t, action, hue.getWidth() * at, 5, 0));
    }

    /** Picks a cell of the colour dialog's top row, drags its hue bar to any fractions given, and presses OK. */
    private static void pickColour(Fragment tab, int column, float... hues) {
        idle();
        ColorSelectDialogFragment f = null;
        // The dialog fragment tagged "HEHE" is looked for in each added child page of the tab; the
        // last page holding it wins.
        for (Fragment page : tab.getChildFragmentManager().getFragments())
            if (page.isAdded() && page.getChildFragmentManager().findFragmentByTag("HEHE") != null)
                f = (ColorSelectDialogFragment) page.getChildFragmentManager().findFragmentByTag("HEHE");
        AlertDialog d = (AlertDialog) f.getDialog();
        ((ViewGroup) ((ViewGroup) d.findViewById(R.id.colorfrag_table)).getChildAt(0)).getChildAt(column).performClick();
        for (float h : hues) dragHue(d.findViewById(R.id.colorfrag_picker), h);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void job33_transitionsMaterialDurationRotationDelete() throws Exception {
        // Opening the marker after clip 0 puts the player into transitioning until OK.
        TransitionTab tab = (TransitionTab) transitionOf(0);
        assertTrue(c.player.transitioning);
        pickMaterial(tab, 4);   // "Slide left", which rotates
        TransitionObject t0 = c.objectContainer.<VideoEdit>get(0).getTransition();
        assertEquals("trshaders/slide_frag.glsl", t0.effectMaterial);
        // A picked material starts with a transition of 1_000_000 µs (1 s).
        assertEquals(1_000_000, t0.duration);
        gl("addT 0 trshaders/slide_frag.glsl .*rotation.*");
        float r0 = t0.properties.get("rotation");
        click(tab, R.id.rotation_button);
        // The rotation button adds 90° and wraps at 360.
        assertEquals((r0 + 90) % 360, t0.properties.get("rotation"), 0);
        drag(v(tab, R.id.duration_seekbar), 25);
        assertEquals(500_000, t0.duration);
        // The transition overlaps the clips. At 500_000 µs the next clip starts 0.5 s before the 4
        // s video ends, at 3.5 s.
        assertEquals(3_500_000, c.objectContainer.get(1).getStartTime());
        click(tab, R.id.ok_button);
        assertFalse(c.player.transitioning);

        // the next clip's transition keeps its own settings
        tab = (TransitionTab) transitionOf(1);
        pickMaterial(tab, 4);
        TransitionObject t1 = c.objectContainer.<ImageEdit>get(1).getTransition();
        click(tab, R.id.rotation_button);
        assertEquals((r0 + 90) % 360, t0.properties.get("rotation"), 0);
        // Each clip's transition has its own properties map, so rotating the second one leaves the
        // first at its value.
        assertNotSame(t0.properties, t1.properties);
        click(tab, R.id.delete_button);
        // Delete clears the material to "" and drops the properties.
        assertEquals("", t1.effectMaterial);
        assertNull(t1.properties);
        click(tab, R.id.ok_button);

        EditorController d = draft();
        TransitionObject back = d.objectContainer.<VideoEdit>get(0).getTransition();
        assertEquals("trshaders/slide_frag.glsl", back.effectMaterial);
        assertEquals(500_000, back.duration);
        // The reloaded first transition keeps its material, its 0.5 s duration and its rotated
        // angle, and the second stays empty.
        assertEquals((r0 + 90) % 360, back.properties.get("rotation"), 0);
        assertEquals("", d.objectContainer.<ImageEdit>get(1).getTransition().effectMaterial);
    }

    @Test
    public void job34_filtersOfAVideo() throws Exception {
        // Popup entry 10 of the video opens the filter tab; a filter is applied at once and saved
        // on OK.
        VideoFilterFragment tab = (VideoFilterFragment) popupItem(0, 10);
        VideoObject v = (VideoObject) c.objectContainer.get(0).getMediaObject();
        click(tab, R.id.filter_sepia);
        assertEquals("shaders/videofilters/sepia.glsl", v.filterObject.path);
        gl("filter 0 shaders/videofilters/sepia.glsl");
        click(tab, R.id.ok_button);
        assertNull(tab());
        assertEquals("shaders/videofilters/sepia.glsl", ((VideoObject) draft().objectContainer.get(0).getMediaObject()).filterObject.path);
    }

    @Test
    public void job35_backLeavesATabAsTheTickWould() throws Exception {
        SpeedTab tab = (SpeedTab) popupItem(0, 6);
        // The ad view is hidden while a tab is open.
        assertEquals(View.GONE, ed.adView.getVisibility());
        drag(v(tab, R.id.speedTab_seekbar), 20);
        // The drag alone leaves the project at 24 s; the new speed is only applied when the tab
        // closes.
        assertEquals(24_000_000, c.projectDuration);
        ed.onBackPressed();
        idle();
        assertNull(tab());
        assertEquals(0, ed.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, ed.adView.getVisibility());
        assertEquals(22_000_000, c.projectDuration);   // the tab's pending action ran
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, c.preview.getRenderMode());
        // Leaving the tab cancels the gesture callback, as OK does.
        gl("cancel");
        assertEquals(2f, ((VideoObject) saved().editObjects[0].getMediaObject()).getSpeed(), 0);
    }

    @Test
    public void positionPresetsFitAClipNarrowerThanTheFrame() {
        ed.findViewById(R.id.editor_ratio_tab_button).performClick();
        idle();
        click(tab(), R.id.frameRatio_But_16_9);
        click(tab(), R.id.editor_tab_complete);
        // 16:9 frame (half width 5 * 16/9), 4:3 clip: it fills the height (half width 5 * 4/3)
        PositionTab tab = (PositionTab) popupItem(0, 9);
        MediaObjectBase.Transform tf = c.objectContainer.get(0).getMediaObject().transform;
        click(tab, R.id.pos_start);
        // The frame's half width is 5 × 16/9 = 80/9, and the clip's is 5 × 4/3 = 60/9. Aligning
        // the clip's edge with the frame's puts its centre at ±20/9.
        assertEquals(-20f / 9, tf.posx, 1e-4);
        click(tab, R.id.pos_end);
        assertEquals(20f / 9, tf.posx, 1e-4);
        click(tab, R.id.pos_top);
        // The clip fills the height, so top leaves it at y 0.
        assertEquals(0, tf.posy, 1e-5);
        click(tab, R.id.pos_center_crop);
        // Filling the 16:9 width with a 4:3 clip needs scale (16/9)/(4/3) = 4/3, centred at x 0.
        assertEquals(4f / 3, tf.scalex, 1e-4);
        assertEquals(0, tf.posx, 0);
    }

    @Test
    public void speedTabReopensAtTheClipSpeedAndDurationCovers05To20s() {
        SpeedTab speed = (SpeedTab) popupItem(0, 6);
        drag(v(speed, R.id.speedTab_seekbar), 15);
        // 4 s / 1.5 = 2.666… s, truncated to 2_666_666 µs.
        assertEquals(2_666_666, c.objectContainer.get(0).getLength());   // 4 s at 1.5x
        click(speed, R.id.editor_tab_complete);
        View again = popupItem(0, 6).getView();
        // The reopened tab shows the clip's speed: progress 15 and "1.5x".
        assertEquals(15, ((SeekBar) again.findViewById(R.id.speedTab_seekbar)).getProgress());
        assertEquals("1.5x", ((TextView) again.findViewById(R.id.speedtab_speedtext)).getText().toString());
        click(tab(), R.id.editor_tab_complete);
        for (int progress : new int[]{195, 0}) {
            ((SeekBar) v(popupItem(1, 2), R.id.seek_bar)).setProgress(progress);
            click(tab(), R.id.editor_tab_complete);
            // Progress 195 and 0 are the two ends of the duration bar: 0.5 + 19.5 = 20 s and 0.5
            // s.
            assertEquals(progress == 0 ? 500_000 : 20_000_000, c.objectContainer.get(1).getLength());
        }
        click(popupItem(1, 2), R.id.editor_tab_complete);   // reopened at 0.5 s and closed untouched
        assertEquals(500_000, c.objectContainer.get(1).getLength());
    }
}
