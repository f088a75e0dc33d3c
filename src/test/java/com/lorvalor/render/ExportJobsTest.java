/*
 * Robolectric tests that drive the editor's export button into the render screen. They check the
 * resolution choices with their pro lock and billing, the MP4 the render writes, progress,
 * cancelling, encoder errors and the share screen. Each test builds the path through the real
 * activities: openEditor serializes picked images from a folder-backed media store, addText and
 * addAudio go through the editor's dialogs and the audio picker chain, and export starts
 * RenderActivity with the editor's own request. Three shadows replace the hardware encoder, EGL
 * buffer swap and muxer, and they record every track and sample into static fields that the
 * assertions read and tearDown resets. Render threads run off the main looper, so tests poll with
 * waitFor.
 */
package com.lorvalor.render;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.media.*;
import android.net.Uri;
import android.opengl.*;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.Fragment;
import app.res.*;
import app.ui.EnterTextDialog;
import com.android.billingclient.api.BillingClient;
import com.dalrelio.videoeditor.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.*;
import com.lorvalor.editor.*;
import com.lorvalor.fbsupport.*;
import com.lorvalor.fbsupport.billing.BillingManager;
import com.lorvalor.hoststandin.FolderMediaStoreProvider;
import com.lorvalor.media.objects.*;
import com.lorvalor.media.tools.AudioTrimActivity;
import com.lorvalor.shareintentview.ShareIds;
import com.lorvalor.tools.MediaSelectCont;
import com.lorvalor.ui.ResSpinnerAdapter.SpinnerItem;
import com.lorvalor.uilibs.DottedViewFlipper;
import com.squareup.picasso.PicassoProvider;
import java.io.*;
import java.nio.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 38-41: the export screen, opened by the editor's export button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExportJobsTest.Encoder.class, ExportJobsTest.Swap.class, ExportJobsTest.Muxer.class})
public class ExportJobsTest {
  // Each test gets its own temporary folder, so files written by png and wav never leak into the
  // next test.
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Context app = RuntimeEnvironment.getApplication();
  private File media;
  private ShadowActivity.IntentForResult exportRequest;

  @Before public void setUp() throws Exception {
    // Holds every file the tests create: the images the media store lists, the tones and the
    // house-ad image.
    media = tmp.newFolder("media");
    png("a.png", Color.RED);
    png("b.png", Color.BLUE);
    // Registers the provider under the "media" authority, so MediaStore queries in openEditor list
    // this folder's files, a.png before b.png when sorted by path.
    ContentProviderController.of(new FolderMediaStoreProvider(media)).create("media");
    // The phone's AVC encoder goes up to 1920x1080; its AAC encoder takes the mixer's 4096-byte steps.
    MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
    // The 1920x1080 capability is what the resolution spinner reports as "(Device Max)1080p".
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true).setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
    // The pass-through AAC codec copies each input buffer to its output unchanged, so the muxed
    // audio bytes are the mixer's PCM, and the non-zero byte counts in samples measure real sound.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
  }

  // Billing, remote config, ad settings and the shadow flags are static, so they outlive the test
  // instance. They are cleared here so a purchase, a failure countdown or a held encoder from one
  // test cannot change the next one.
  @After public void tearDown() {
    BillingClient.setTestPurchases();
    BillingManager.client = null;
    BillingManager.listener = null;
    ReflectionHelpers.setStaticField(BillingManager.class, "purchases", null);
    ReflectionHelpers.setStaticField(BillingManager.class, "skuDetails", null);
    FirebaseRemoteConfig.setTestValues(null);
    ReflectionHelpers.setStaticField(CustomAdManager.class, "settings", null);
    surfaceCodec = null;
    failIn = -1;
    busyAac = false;
    // Clearing aacHeld also releases any AAC output thread still parked in
    // Encoder.native_dequeueOutputBuffer.
    aacHeld = false;
    samples.clear();
    tracks.clear();
  }

  @Test public void resolutionOffersDeviceMaxAndPresetsWithProHeightsLockedUntilBought() throws Exception {
    RenderActivity render = export(openEditor(2));
    Spinner spinner = render.findViewById(R.id.spinner);
    View cont = render.findViewById(R.id.cont_button);
    View proWarning = render.findViewById(R.id.pro_warning);
    // presets up to 720p are free; the device maximum, 1080p from the encoder, is pro
    int max = -1;
    for (int i = 0; i < spinner.getCount(); i++) {
      SpinnerItem item = (SpinnerItem) spinner.getItemAtPosition(i);
      // Every height from 1050 up must be marked pro and every lower one free; this is checked
      // item by item across the whole spinner.
      assertEquals(item.text, item.id >= 1050, item.pro);
      if (item.text.equals("(Device Max)1080p")) max = i;
    }
    assertEquals(720, ((SpinnerItem) spinner.getSelectedItem()).id);
    // 20 s at 6 Mbps (middle of 720p's 2-10 Mbps), then at the top of the range
    TextView size = render.findViewById(R.id.filesize_text);
    // Two images give a 20 s project: 20 s × 6 Mbps = 120 Mbit = 15.0 MB, and at the 10 Mbps top
    // of the range, 200 Mbit = 25.0 MB.
    assertEquals("~ 15.0MB", size.getText().toString());
    ((SeekBar) render.findViewById(R.id.quality_seekbar)).setProgress(100);
    assertEquals("~ 25.0MB", size.getText().toString());

    spinner.setSelection(max);
    idle();
    // Picking a pro height without a purchase must block continuing and show both the pro warning
    // and the ad.
    assertFalse(cont.isEnabled());
    assertEquals(View.VISIBLE, proWarning.getVisibility());
    assertEquals(View.VISIBLE, render.adView.getVisibility());
    // the buy button starts the billing flow; the store completes it with the test's purchase
    BillingClient.setTestPurchases("remove_ads_watermark");
    render.findViewById(R.id.buy_pro_button).performClick();
    idle();
    assertTrue(cont.isEnabled());
    assertEquals(View.GONE, proWarning.getVisibility());
    assertEquals(View.GONE, render.adView.getVisibility());

    cont.performClick();
    waitFor("the video track", () -> !samplesOf("video/").isEmpty());
    Map<String, Object> video = trackOf("video/");
    assertEquals(1080, video.get("width")); // the editor's project is square
    assertEquals(1080, video.get("height"));
    // 16 × 1024 × 1024 bits per second is the bitrate the render picks for 1080p at the quality
    // left at the top of the seekbar.
    assertEquals(16 * 1024 * 1024, video.get("bitrate"));
    // The render is stopped and the test waits for the resolution step, so no render thread is
    // still writing samples when tearDown clears the static lists.
    render.findViewById(R.id.cancel_button).performLongClick();
    waitFor("the render to stop", () -> visible(render, "resFRag"));
  }

  @Test public void continueRendersTheProjectToAnMp4WithProgressThenShowsTheShareScreen() throws Exception {
    EditorActivity editor = openEditor(2);
    addText(editor, "Hello");
    addAudio(editor, wav("tone.wav", 2));
    RenderActivity render = export(editor);

    render.findViewById(R.id.cont_button).performClick();
    String out = render.outputPath;
    // The output goes under a dalrelio folder with a name matching r, eight digits, an underscore,
    // six digits and .mp4.
    assertTrue(out, out.matches(".*/dalrelio/r\\d{8}_\\d{6}\\.mp4"));
    waitFor("the progress screen", () -> render.findViewById(R.id.textview) != null);
    TextView percent = render.findViewById(R.id.textview);
    StringBuilder seen = new StringBuilder();
    // Each poll appends the percent text, building a record of what the progress screen showed
    // before the share screen appeared.
    waitFor("the share screen", () -> {
      seen.append(percent.getText()).append(' ');
      return visible(render, "Share_Frag");
    });
    // At least one reading from 1% to 99% proves that progress was reported during the render, not
    // only at the end.
    assertTrue(seen.toString(), seen.toString().matches(".*\\b[1-9][0-9]?% .*"));
    assertEquals("100%", percent.getText().toString());
    assertEquals(out, ((TextView) render.findViewById(R.id.path_textview)).getText().toString());

    // 20 s at 30 fps: one sample per frame, 33,333 us apart
    List<long[]> video = samplesOf("video/");
    assertEquals(600, video.size());
    assertEquals(599 * 33333L, video.get(599)[2]);
    // the 2 s tone, from where the editor put it, mixed in (not silence)
    List<long[]> audio = samplesOf("audio/");
    long sound = 0, bytes = 0;
    // s[3] counts non-zero bytes. The 2 s tone has 88,200 stereo frames of 4 bytes, so 352,800
    // bytes, and over 300,000 of them being non-zero shows it was mixed in rather than replaced by
    // silence.
    for (long[] s : audio) sound += s[3];
    assertTrue(sound > 300_000);
    long end = audio.get(audio.size() - 1)[2];
    assertTrue("audio ends at " + end, end > 2_000_000 && end < 2_300_000);
    for (long[] s : samples) bytes += s[1];
    // Both tracks' sample sizes summed must equal the file's length, so the file holds exactly the
    // sample bytes the muxer was handed.
    assertEquals(bytes, new File(out).length());
  }

  @Test public void anAudioRunningPastTheProjectEndIsCutThereAndItsFileClosedWithABusyEncoder() throws Exception {
    EditorActivity editor = openEditor(1);
    // A 12 s tone against a one-image, 10 s project must be cut at the project end.
    addAudio(editor, wav("long.wav", 12));
    RenderActivity render = export(editor);
    // The snapshot is taken before the render, so any AudioReader thread outside it belongs to
    // this export.
    Set<Thread> readers = readerThreads();
    // Every second input request to the AAC encoder now fails, so the end-of-stream buffer cannot
    // always be queued at the first try.
    busyAac = true;
    render.findViewById(R.id.cont_button).performClick();
    // the end of stream waits for the encoder's next free input buffer
    waitFor("the share screen", () -> visible(render, "Share_Frag"));
    List<long[]> audio = samplesOf("audio/");
    long end = audio.get(audio.size() - 1)[2];
    // The last audio sample must fall just under 10 s: the 12 s tone stops at the project's end.
    assertTrue("audio ends at " + end, end > 9_900_000 && end < 10_000_000);
    // The export's own reader thread must finish, leaving only threads that existed before it. An
    // unclosed tone would keep its reader alive and time this out.
    waitFor("the mixer to close the tone", () -> readers.containsAll(readerThreads()));
  }

  @Test public void longPressOnCancelStopsDeletesThePartialFileAndReturnsToResolution() throws Exception {
    RenderActivity render = export(openEditor(1));
    render.findViewById(R.id.cont_button).performClick();
    String partial = render.outputPath;
    // More than 20 frames ensure the cancel happens mid-render, with a partial file already on
    // disk.
    waitFor("some frames", () -> samplesOf("video/").size() > 20);
    // while rendering, back is ignored and a plain tap only explains
    render.onBackPressed();
    render.findViewById(R.id.cancel_button).performClick();
    assertEquals(app.getString(StringRes.longpress_cancel), ShadowToast.getTextOfLatestToast());
    assertTrue(visible(render, "Progress_Frag"));
    // Neither back nor a plain tap may stop the render, so the partial file is still there.
    assertTrue(new File(partial).exists());

    render.findViewById(R.id.cancel_button).performLongClick();
    waitFor("the resolution step", () -> visible(render, "resFRag"));
    assertFalse(new File(partial).exists());
    // ready to export again
    samples.clear();
    render.findViewById(R.id.cont_button).performClick();
    waitFor("the share screen", () -> visible(render, "Share_Frag"));
    // One image gives 10 s at 30 fps, so 300 frames.
    assertEquals(300, samplesOf("video/").size());
    assertTrue(new File(render.outputPath).exists());
  }

  @Test public void longPressOnCancelWhileTheVideoTrackWaitsForTheAudioTrackReturnsToResolution() throws Exception {
    EditorActivity editor = openEditor(1);
    addAudio(editor, wav("tone.wav", 2));
    RenderActivity render = export(editor);
    // With the AAC output held, the audio track is never added, so the muxer cannot start while
    // the video track waits for it.
    aacHeld = true;
    render.findViewById(R.id.cont_button).performClick();
    // The render logs "VidReady!" under RenderManager once its video track is ready, which is the
    // state this test wants to cancel in.
    waitFor("the video track", () -> ShadowLog.getLogsForTag("RenderManager").stream().anyMatch(l -> l.msg.equals("VidReady!")));
    render.findViewById(R.id.cancel_button).performLongClick();
    waitFor("the resolution step", () -> visible(render, "resFRag"));
  }

  @Test public void anEncoderErrorShowsItsDialogOnceDeletesTheFileAndReturnsToResolution() throws Exception {
    RenderActivity render = export(openEditor(1));
    // The countdown reaches zero on the 30th swapped frame; from then on, every drain of the video
    // encoder throws.
    failIn = 30;
    render.findViewById(R.id.cont_button).performClick();
    String partial = render.outputPath;
    waitFor("the error", () -> visible(render, "resFRag") && ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Video Encoder Buffer Error!", shadowOf(dialog).getTitle().toString());
    // the drains queued behind the failed one fail too, but the error is told once
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertFalse(new File(partial).exists());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The positive button starts a chooser; the mail intent is its wrapped EXTRA_INTENT, and its
    // text starts with the error's code.
    Intent mail = shadowOf(render).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("ErrorCode:501"));
  }

  @Test public void shareScreenShowsTheOutputSharesItAsksForARatingAndAnotherClosesTheEditor() throws Exception {
    // A remote-config house ad is set up before the editor opens, so the share screen's flipper
    // has one store ad to show.
    houseAd("com.example.house");
    EditorActivity editor = openEditor(1);
    RenderActivity render = export(editor);
    render.findViewById(R.id.cont_button).performClick();
    waitFor("the share screen", () -> visible(render, "Share_Frag"));
    String out = render.outputPath;
    ShadowActivity shadow = shadowOf(render);

    // the rate prompt after the first export: rate now opens the store, and it is not asked again
    androidx.appcompat.app.AlertDialog rate = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(rate.isShowing());
    assertEquals(app.getString(R.string.export_complete), ((TextView) rate.findViewById(R.id.popup_title)).getText());
    rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The store page opened is this app's own details page.
    assertTrue(shadow.getNextStartedActivity().getDataString().endsWith("details?id=" + app.getPackageName()));
    // Rating stores false under "state" in the RATE preferences, which is how the prompt knows not
    // to ask again.
    assertFalse(app.getSharedPreferences("RATE", Context.MODE_PRIVATE).getBoolean("state", true));

    // the thumbnail of the output (Glide); a tap plays it
    ImageView thumbnail = render.findViewById(R.id.thumbnailview);
    waitFor("the thumbnail", () -> thumbnail.getDrawable() != null);
    thumbnail.performClick();
    Intent play = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    assertEquals("video/mp4", play.getType());
    assertEquals(out, play.getData().getPath());
    assertEquals("file", play.getData().getScheme());

    // the share row: any app through a chooser, an installed app directly, a missing one's store page
    render.findViewById(ShareIds.socialbut_share).performClick();
    // The share button wraps an ACTION_SEND with the output as a file URI inside a chooser.
    Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.fromFile(new File(out)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    // Registering the package makes WhatsApp installed, so its button targets it directly.
    shadowOf(app.getPackageManager()).addPackage("com.whatsapp");
    render.findViewById(ShareIds.socialbut_whatsapp).performClick();
    assertEquals("com.whatsapp", shadow.getNextStartedActivity().getPackage());
    render.findViewById(ShareIds.socialbut_snapchat).performClick();
    // Snapchat is not installed, so its button first asks in a dialog and the positive answer
    // opens its store page.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("market://details?id=com.snapchat.android", shadow.getNextStartedActivity().getDataString());
    render.findViewById(R.id.open_ing_button).performClick();
    assertEquals("com.instagram.android", shadow.getNextStartedActivity().getPackage());
    // the house-ad flipper: a tap on a store ad opens its page
    DottedViewFlipper flipper = render.findViewById(R.id.custom_ad_flipper);
    // The flipper fills asynchronously as the ad image loads, hence the wait for exactly one
    // child.
    waitFor("the house ad", () -> flipper.getViewCount() == 1);
    flipper.getChildAt(0).performClick();
    assertEquals("market://details?id=com.example.house", shadow.getNextStartedActivity().getDataString());

    // "another" finishes with RESULT_OK, and the editor that asked for the export closes
    render.findViewById(R.id.another_but).performClick();
    assertTrue(render.isFinishing());
    assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    // The render's result is handed to the editor under its original export request; RESULT_OK
    // must make the editor finish.
    shadowOf(editor).receiveResult(exportRequest.intent, shadow.getResultCode(), shadow.getResultIntent());
    assertTrue(editor.isFinishing());
  }

  @Test public void aPaidUserGetsNoAdsAndCanPickProHeightsAtOnce() throws Exception {
    // The purchase is in place before the render screen opens, so it starts with ads hidden and
    // pro heights open.
    BillingClient.setTestPurchases("remove_ads_watermark");
    RenderActivity render = export(openEditor(1));
    assertEquals(View.GONE, render.adView.getVisibility());
    Spinner spinner = render.findViewById(R.id.spinner);
    // The device maximum is the spinner's last item, so this selects 1080p.
    spinner.setSelection(spinner.getCount() - 1);
    idle();
    assertEquals(1080, ((SpinnerItem) spinner.getSelectedItem()).id);
    assertTrue(render.findViewById(R.id.cont_button).isEnabled());
    assertEquals(View.GONE, render.findViewById(R.id.pro_warning).getVisibility());
  }

  // ---- the way there: picked images in the editor, its text dialog and audio picker, its export button

  /** The editor on the picked images, opened as the home screen opens it after the picker. */
  private EditorActivity openEditor(int images) {
    // Lists the media store's images sorted by path, so the first images picks are a.png and then
    // b.png.
    Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[]{"_id", "_data"}, null, null, "_data");
    MediaObjectBase[] picked = new MediaObjectBase[images];
    // If fewer images exist than asked for, the remaining array slots stay null.
    for (int i = 0; i < images && c.moveToNext(); i++) picked[i] = new ImageObject(c.getLong(0), c.getString(1));
    c.close();
    // The editor's Gson setup runs before serializing, so the project JSON uses the same
    // media-object adapter the editor reads "PROJECT" with.
    EditorController.initGson();
    String json = new GsonBuilder().registerTypeAdapterFactory(EditorBase.getMediaObjectListType()).create().toJson(picked);
    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
        new Intent(app, EditorActivity.class).putExtra("PROJECT", json)).setup().get();
    idle();
    return editor;
  }

  private void addText(EditorActivity editor, String text) {
    // The text entry sits in the same popup menu as audio, opened from the timeline's add button.
    chooseAddMenu(editor, R.id.menu_text);
    EnterTextDialog dialog = (EnterTextDialog) ShadowDialog.getLatestDialog();
    dialog.textField.setText(text);
    // The OK button is what hands the text to the editor; idle then lets the editor apply it.
    dialog.okButton.performClick();
    idle();
  }

  /** The file the audio picker answers with, through the trim screen (kept whole) back to the editor. */
  private void addAudio(EditorActivity editor, File wav) {
    chooseAddMenu(editor, R.id.menu_audio);
    ShadowActivity.IntentForResult select = shadowOf(editor).getNextStartedActivityForResult();
    MediaSelectCont cont = Robolectric.buildActivity(MediaSelectCont.class, select.intent).setup().get();
    // The duration is in milliseconds: 44.1 kHz × 4 bytes is 176.4 bytes per ms. For a 2 s tone,
    // 352,844 bytes / 176.4 gives 2000, the 44-byte header adding under 1 ms.
    shadowOf(cont).receiveResult(shadowOf(cont).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().putExtra("path", wav.getPath()).putExtra("id", 3L).putExtra("duration", (int) (wav.length() / 176.4)));
    Intent trimIntent = shadowOf(cont).getNextStartedActivity();
    AudioTrimActivity trim = Robolectric.buildActivity(AudioTrimActivity.class, trimIntent).setup().get();
    idle();
    // Completing the trim without moving its handles keeps the whole file.
    shadowOf(trim).clickMenuItem(TimelineViewIds.videotools_topbar_complete);
    // Results go back in reverse order of starting: trim to the select screen, then the select
    // screen to the editor, whose own request intent it must match.
    shadowOf(cont).receiveResult(trimIntent, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
    shadowOf(editor).receiveResult(select.intent, shadowOf(cont).getResultCode(), shadowOf(cont).getResultIntent());
    idle();
  }

  private void chooseAddMenu(EditorActivity editor, int item) {
    editor.editorController.timeline.addTextButton.performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // The item's listener is called directly, as a tap on that menu entry would.
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
  }

  /** The export button: RenderActivity started with the editor's own request. */
  private RenderActivity export(EditorActivity editor) {
    editor.findViewById(R.id.editor_menu_ok).performClick();
    exportRequest = shadowOf(editor).getNextStartedActivityForResult();
    // The export must be started for a result with request code 5; the share test replays that
    // request to the editor.
    assertEquals(5, exportRequest.requestCode);
    RenderActivity render = Robolectric.buildActivity(RenderActivity.class, exportRequest.intent).setup().get();
    idle();
    return render;
  }

  private static Set<Thread> readerThreads() {
    Set<Thread> out = new HashSet<>();
    // Render audio is read on threads named "AudioReader", and only those are collected.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("AudioReader")) out.add(t);
    return out;
  }

  private static boolean visible(RenderActivity render, String tag) {
    Fragment f = render.getSupportFragmentManager().findFragmentByTag(tag);
    // A fragment counts only when it is both found by its tag and currently visible; a removed or
    // hidden one does not.
    return f != null && f.isVisible();
  }

  private static void idle() {
    // Advances the main looper's clock by 50 ms, running every task due in that time, including
    // delayed ones.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  /**
   * The render runs on its own threads; the main looper delivers its events, also those posted
   * before the condition came true (a fast render can meet it before the first idle).
   */
  private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    // The 60 s limit is wall-clock time, since the render threads run in real time; each loop
    // sleeps 10 ms and then runs main-looper tasks.
    for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); idle()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      Thread.sleep(10);
    }
    // Runs once more after success, so events posted just before the condition came true are
    // delivered before the test asserts.
    idle();
  }

  private void houseAd(String pkg) throws Exception {
    CustomAd ad = new CustomAd();
    // The ad image is a real PNG in the media folder, loaded through a file URI.
    ad.image = Uri.fromFile(png("ad.png", Color.GREEN)).toString();
    ad.url = pkg;
    ad.market = true;
    CustomAdsSettings settings = new CustomAdsSettings();
    settings.list = new CustomAd[]{ad};
    FirebaseRemoteConfig.setTestValues(Collections.singletonMap("custom_ads", new Gson().toJson(settings)));
    // Registers the Picasso provider, so its image loading works for the house-ad flipper.
    Robolectric.setupContentProvider(PicassoProvider.class);
  }

  private File png(String name, int color) throws IOException {
    // A 320x240 image filled with one colour, written losslessly.
    Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    return write(name, out -> b.compress(Bitmap.CompressFormat.PNG, 100, out));
  }

  /** A 440 Hz tone, 44.1 kHz 16-bit stereo. */
  private File wav(String name, int seconds) throws IOException {
    int n = 44100 * seconds;
    ByteBuffer b = ByteBuffer.allocate(44 + n * 4).order(ByteOrder.LITTLE_ENDIAN);
    // A standard 44-byte PCM WAV header: RIFF size 36 plus the data, a 16-byte fmt chunk, format
    // 1, 2 channels, 44100 Hz, 176,400 bytes per second, 4-byte frames of 16 bits, then the data
    // size. For 2 s, n is 88,200 and the data is 352,800 bytes.
    b.put("RIFF".getBytes()).putInt(36 + n * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
        .put("data".getBytes()).putInt(n * 4);
    for (int i = 0; i < n; i++) {
      // An amplitude of 8000 out of 32767 keeps the tone well inside 16 bits; the same value goes
      // to both channels.
      short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
      b.putShort(v).putShort(v);
    }
    return write(name, out -> out.write(b.array()));
  }

  // Lets the content writers throw IOException, which a plain Consumer could not.
  private interface Writer { void to(OutputStream out) throws IOException; }

  private File write(String name, Writer writer) throws IOException {
    File f = new File(media, name);
    // The stream is closed even when writing fails.
    try (OutputStream out = new FileOutputStream(f)) {
      writer.to(out);
    }
    return f;
  }

  // ---- The phone's video encoder on the host (decision 8): each frame swapped onto its input surface
  // becomes one 64-byte sample, end of stream an EOS buffer, through Robolectric's pass-through codec.
  // The muxer writes the samples as Robolectric's does, and notes them.

  static volatile MediaCodec surfaceCodec;
  /** Frames until the encoder fails, as a broken codec would (-1: never). */
  static volatile int failIn = -1;
  /** The AAC encoder frees an input buffer only at every second request, as a busy one would. */
  static volatile boolean busyAac;
  /** The AAC encoder is slow to give its first output, so the video track is added first. */
  static volatile boolean aacHeld;
  /** {track, size, ptsUs, non-zero bytes} of every sample written. */
  static final List<long[]> samples = new CopyOnWriteArrayList<>();
  // Each muxer track's format keys and values, keyed by the track index the muxer returned.
  static final Map<Integer, Map<String, Object>> tracks = new ConcurrentHashMap<>();

  static Map<String, Object> trackOf(String mime) {
    // Matches by MIME prefix and returns the stored map itself, which samplesOf relies on; with no
    // such track it returns an empty map.
    for (Map<String, Object> f : tracks.values()) if (String.valueOf(f.get("mime")).startsWith(mime)) return f;
    return Collections.emptyMap();
  }

  static List<long[]> samplesOf(String mime) {
    List<long[]> out = new ArrayList<>();
    // Compares map identity: a sample belongs to the asked-for MIME only if its track index maps
    // to the very map trackOf found.
    for (long[] s : samples) if (trackOf(mime) == tracks.get((int) s[0])) out.add(s);
    return out;
  }

  static void queue(MediaCodec c, int size, int flags) {
    try {
      // Waits at most 1 s for an input buffer; if none comes, the frame is dropped without failing
      // the render.
      int i = c.dequeueInputBuffer(1_000_000);
      if (i < 0) return;
      // Only the size matters, so the buffer is filled with zeros; the pts is left at 0 and the
      // render's own timestamps reach the muxer.
      c.getInputBuffer(i).put(new byte[size]);
      c.queueInputBuffer(i, 0, size, 0, flags);
    } catch (IllegalStateException released) {
      // a frame swapped after the release goes nowhere, as on the phone
    }
  }

  @Implements(MediaCodec.class)
  public static class Encoder extends ShadowMediaCodec {
    @RealObject MediaCodec codec;

    /**
     * The codec asked for an input surface is taken to be the video encoder, and the other shadow
     * methods tell it apart from AAC by this.
     */
    @Implementation protected Surface createInputSurface() {
      surfaceCodec = codec;
      return new Surface(new SurfaceTexture(0));
    }

    @Implementation protected void signalEndOfInputStream() {
      // An empty buffer carrying the end-of-stream flag ends the video track the same way each
      // frame is fed.
      queue(codec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * Counted per codec instance, so only this encoder's own requests alternate.
     */
    int inputRequests;

    @Override @Implementation protected int native_dequeueInputBuffer(long timeoutUs) {
      // Requests 2, 4, 6 and so on from a non-surface codec report no buffer free, so the caller
      // must retry.
      if (busyAac && codec != surfaceCodec && ++inputRequests % 2 == 0) return MediaCodec.INFO_TRY_AGAIN_LATER;
      return super.native_dequeueInputBuffer(timeoutUs);
    }

    @Override @Implementation protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
      // Once the countdown has reached zero, every output drain of the video encoder fails.
      if (codec == surfaceCodec && failIn == 0) throw new IllegalStateException();
      while (aacHeld && codec != surfaceCodec) java.util.concurrent.locks.LockSupport.parkNanos(1_000_000);
      // While aacHeld is set, a non-surface codec's output call parks in 1 ms steps until the flag
      // clears.
      return super.native_dequeueOutputBuffer(info, timeoutUs);
    }
  }

  @Implements(EGL14.class)
  public static class Swap extends ShadowEGL14 {
    @Implementation protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
      MediaCodec c = surfaceCodec;
      if (c != null) {
        // The countdown stops at zero and never goes negative; at -1 it never starts.
        if (failIn > 0) failIn--;
        // Each swap of the render's EGL surface becomes one 64-byte video sample in the encoder.
        queue(c, 64, 0);
      }
      return true;
    }
  }

  @Implements(MediaMuxer.class)
  public static class Muxer extends ShadowMediaMuxer {
    @Implementation protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
      // Robolectric's muxer assigns the index, and the same index keys the recorded format.
      int index = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
      Map<String, Object> format = new HashMap<>();
      for (int i = 0; i < keys.length; i++) format.put(keys[i], values[i]);
      tracks.put(index, format);
      return index;
    }

    @Implementation protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buf, int offset, int size, long pts, int flags) {
      int sound = 0;
      // Counts non-zero bytes in the written range only, using absolute reads so the buffer's
      // position is not moved before it is passed on.
      for (int i = offset; i < offset + size; i++) if (buf.get(i) != 0) sound++;
      samples.add(new long[]{track, size, pts, sound});
      // The sample is recorded before being written, so the file's length can be checked against
      // the summed sizes.
      ShadowMediaMuxer.nativeWriteSampleData(handle, track, buf, offset, size, pts, flags);
    }
  }
}
