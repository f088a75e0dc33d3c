/*
 * Drives MoviePlayer over a 2 s AVC clip without sound, served through a media store over a
 * temporary folder. The clip's extractor gives 60 samples timed 30 a second, and its decoder takes
 * 10 ms per frame. The listener records stop, seek and release callbacks in order. await idles the
 * main looper until a callback reaches its count. The test checks two things: a seek during
 * playback reports a stop before the seek, and two seeks to one time made while the first is still
 * decoding bring the next seeked event.
 */
package app.player2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.provider.MediaStore;
import android.view.Surface;

import com.lorvalor.hoststandin.FolderMediaStoreProvider;
import com.lorvalor.media.objects.VideoObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The video trim screen's player (VideoToolsActivity's calls) on a 2 s clip without sound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoviePlayerTest.Frames.class)
public class MoviePlayerTest {
    /** The phone's extractor gives each sample its time, 30 a second; Robolectric's gives 0. */
    @Implements(MediaExtractor.class)
    public static class Frames extends ShadowMediaExtractor {
        /**
         * Counts advance calls, so it is the index of the current sample.
         */
        private int sample;
        @Implementation protected boolean advance() { sample++; return super.advance(); }
        /**
         * Sample 30 is at 999,990 µs, about 1 s, and the last of the 60 samples is at 1,966,647
         * µs.
         */
        @Implementation protected long getSampleTime() { return sample * 33333L; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Callbacks add events while await streams over the list; a copy-on-write list lets each
     * stream see a fixed snapshot.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** Held here as the screen holds it: the player keeps only a weak reference. */
    private final MoviePlayer.PlayerListener listener = new MoviePlayer.PlayerListener() {
        @Override public void onFrame(long pos) { }
        @Override public void onStopped() { events.add("stopped"); }
        @Override public void onEnded() { events.add("ended"); }
        @Override public void onSeeked(long pos) { events.add("seeked"); }
        @Override public void onDestroy() { events.add("released"); }
    };

    private void await(String event, int count) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about 5 s. Each round runs the callbacks posted
        // to the main looper.
        for (int i = 0; i < 500 && events.stream().filter(event::equals).count() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The count must match exactly, so an extra event of the same kind also fails; the message
        // shows the whole list.
        assertEquals(events.toString(), count, events.stream().filter(event::equals).count());
    }

    /** A thumb's touch stops playback and seeks (stop, then seek); its moves may seek to one time twice. */
    @Test
    public void aSeekWhilePlayingStopsPlaybackAndASeekRepeatedWhileDecodingLands() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        // Creates the provider over the temporary folder, so the query below finds a row for the
        // clip.
        ContentProviderController.of(new FolderMediaStoreProvider(tmp.getRoot())).create("media");
        // Each file descriptor resolves to the data source "clip", so the player reads the track
        // registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        // 60 samples of 512 bytes, matching the 512-byte codec buffers: 2 s at 30 a second.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[60 * 512]);
        // The decoder copies each input to its output and sleeps 10 ms first.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            try { Thread.sleep(10); } catch (InterruptedException e) { } // a frame's decoding
            out.put(in);
        }));
        VideoObject video;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            video = new VideoObject(c.getLong(0), clip.getPath());
        }
        video.setDuration(2000000);
        video.setTrimStartEnd(0, 2000000);
        video.endTime = 2000000; // its place on the timeline
        MoviePlayer player = new MoviePlayer(RuntimeEnvironment.getApplication(), video, listener);
        // The player gets a decoder output surface backed by a SurfaceTexture.
        Surface surface = new Surface(new SurfaceTexture(0));
        player.setSurface(surface);
        player.seek(0);
        await("seeked", 1);

        player.play();
        // Lets playback run for a while, so stop has something to halt.
        Thread.sleep(300);
        player.stop();
        player.seek(1000000);
        await("seeked", 2);
        // The first seek, then the stop from stop(), then the seek to 1 s.
        assertEquals("[seeked, stopped, seeked]", events.toString());

        player.seek(1900000); // decodes on from 1 s, about 0.3 s
        // Going from sample 30 to about sample 57 is about 27 frames, or roughly 0.27 s at 10 ms
        // each. After 60 ms the first seek is still decoding when the second one arrives.
        Thread.sleep(60);
        player.seek(1900000);
        await("seeked", 3);
        player.release();
        // release reports onDestroy, recorded as "released".
        await("released", 1);
        surface.release();
    }
}
