package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.buffer.AudioMixer;
import app.buffer.AudioSource;
import app.buffer.NormalAudioSource;
import app.media.manager.AudioManager;
import app.player2.AudioRenderer;
import app.player2.StateHolder;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.editorobjects.AudioEdit;
import com.lorvalor.media.objects.AudioObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

/** Issue 6: decoding (job 12), tempo change and playback (job 13). */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    /** Output bytes per second: 44,100 frames of 16-bit stereo. */
    private static final int BPS = 176400;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What every AudioTrack receives; afterWrite runs after each write. */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private volatile Runnable afterWrite = () -> { };
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        afterWrite.run();
    };

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(trackListener);
    }

    /** A mono 16-bit RIFF WAVE file. */
    private File wav(String name, int rate, int frames, IntUnaryOperator sample) throws IOException {
        File file = folder.newFile(name);
        int size = frames * 2;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("RIFF".getBytes("US-ASCII"));
            out.write(le32(36 + size));
            out.write("WAVEfmt ".getBytes("US-ASCII"));
            out.write(le32(16));
            out.write(new byte[]{1, 0, 1, 0});
            out.write(le32(rate));
            out.write(le32(rate * 2));
            out.write(new byte[]{2, 0, 16, 0});
            out.write("data".getBytes("US-ASCII"));
            out.write(le32(size));
            byte[] data = new byte[size];
            for (int i = 0; i < frames; i++) {
                int s = sample.applyAsInt(i);
                data[2 * i] = (byte) s;
                data[2 * i + 1] = (byte) (s >> 8);
            }
            out.write(data);
        }
        return file;
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** A 440 Hz tone at 22,050 Hz mono. */
    private File tone(int seconds) throws IOException {
        return wav("tone.wav", 22050, 22050 * seconds, AudioJobsTest::toneAt);
    }

    private static int toneAt(int i) {
        return (int) Math.round(12000 * Math.sin(2 * Math.PI * 440 * i / 22050.0));
    }

    private static short sample(byte[] pcm, int index) {
        return (short) ((pcm[index * 2] & 0xff) | pcm[index * 2 + 1] << 8);
    }

    /**
     * Checks pcm as the tone's 44.1 kHz stereo stream from output frame `first`: output frames
     * that fall on a source sample carry it, on both channels.
     */
    private static void assertTone(byte[] pcm, int first) {
        for (int f = 0; f < pcm.length / 4; f++) {
            if ((first + f) % 2 == 0) {
                short expected = (short) toneAt((first + f) / 2);
                assertEquals("left of frame " + f, expected, sample(pcm, 2 * f));
                assertEquals("right of frame " + f, expected, sample(pcm, 2 * f + 1));
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private byte[] playedBytes() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    /**
     * Job 12, as the export reads a clip: the trimmed span of a mono 22,050 Hz WAV comes out as
     * 44.1 kHz stereo, through the ring buffer's back-pressure and wrap (2.5 s is more than the
     * ring holds); a video without sound is refused.
     */
    @Test
    public void audioSourceDecodesTheTrimmedSpanAndRefusesASilentVideo() throws Exception {
        AudioObject clip = new AudioObject(tone(3).getPath());
        clip.setTrimStartEnd(250000, 2750000);
        AudioSource source = new NormalAudioSource(clip);
        source.start();
        Thread.sleep(300); // the reader fills the buffer up to its limit and waits
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        long deadline = System.currentTimeMillis() + 10000;
        while (!source.isDrained()) {
            assertTrue("source never drained", System.currentTimeMillis() < deadline);
            out.write(buf, 0, source.read(buf, 4096));
        }
        source.close();
        byte[] pcm = out.toByteArray();
        assertEquals(BPS * 5 / 2, pcm.length);
        assertTone(pcm, 11025);

        File video = folder.newFile("silent.mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[16]);
        assertThrows(FFExeption.class, () -> new NormalAudioSource(new AudioObject(video.getPath())));
    }

    /**
     * Job 13, export: a clip at speed 2 goes through SoundTouch and lasts half as long, and is
     * mixed with a clip at speed 1 at its volume, into the AAC encoder's input.
     */
    @Test
    public void mixerMixesAClipAtDoubleSpeedWithAClipAtNormalSpeed() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        AudioObject music = new AudioObject(wav("music.wav", 44100, 44100, i -> 1000).getPath());
        music.setTrimStartEnd(0, 1000000);
        AudioObject voice = new AudioObject(wav("voice.wav", 22050, 44100, i -> 3000).getPath());
        voice.setTrimStartEnd(0, 2000000);
        voice.speed = 2f;
        voice.volume = 0.5f;

        ByteArrayOutputStream mixed = new ByteArrayOutputStream();
        CountDownLatch finished = new CountDownLatch(1);
        AudioMixer mixer = new AudioMixer();
        mixer.setEncodeEnabled(true);
        mixer.setMaxDuration(5000000);
        mixer.setCallback(new AudioMixer.MixerCallback() {
            @Override
            public int addTrack(int priority, MediaFormat format) {
                return 0;
            }

            @Override
            public void onEncodedData(int track, ByteBuffer buf, MediaCodec.BufferInfo info) {
                byte[] b = new byte[info.size];
                buf.position(info.offset);
                buf.get(b);
                mixed.write(b, 0, b.length);
            }

            @Override
            public void onFinished(int priority) {
                finished.countDown();
            }

            @Override
            public void onError(Exception e, int priority) {
                throw new AssertionError("mixer error " + priority, e);
            }

            @Override
            public void onStep(int priority, String place) {
            }

            @Override
            public void onStopped() {
            }
        });
        mixer.addAudioObject(music);
        mixer.addAudioObject(voice);
        mixer.requestStart();
        assertTrue("mixer did not finish", finished.await(20, TimeUnit.SECONDS));

        byte[] pcm = mixed.toByteArray();
        // 2 s of voice at speed 2 and 1 s of music: about 1 s in all, not 2 s.
        assertTrue("mixed length " + pcm.length, pcm.length > BPS * 9 / 10 && pcm.length < BPS * 21 / 20);
        for (int i = 0; i < BPS * 9 / 10 / 2; i++) {
            assertEquals("sample " + i, 1000 + 3000 / 2, sample(pcm, i));
        }
    }

    /**
     * Job 13, editor preview: the editor seeks into a clip (timeline 0.75 s, clip placed at 0.5 s
     * and trimmed from 0.25 s, so from 0.5 s of the file) and plays; the AudioTrack gets the
     * file's sound from there to its end, unchanged by SoundTouch at tempo 1.
     */
    @Test
    public void editorPlaysAClipFromTheSeekPointToItsEnd() throws Exception {
        ShadowAudioTrack.addAudioDataListener(trackListener);
        AudioObject clip = new AudioObject(tone(1).getPath());
        clip.setTrimStartEnd(250000, 1000000);
        clip.startTime = 500000;
        clip.endTime = 1250000;
        AudioEdit<AudioObject> edit = new AudioEdit.AudioClip(clip);
        edit.createPlayer(RuntimeEnvironment.getApplication());
        AudioManager timer = new AudioManager(null);
        timer.addEdit(edit);

        timer.updatePosition(750000);
        timer.play();
        waitFor(() -> edit.audioPlayer.isState(StateHolder.PlayState.END));
        timer.destroy();

        byte[] pcm = playedBytes();
        // SoundTouch keeps back less than 3,000 frames it has no successor for.
        assertTrue("played " + pcm.length, pcm.length > BPS / 2 - 12000 && pcm.length <= BPS / 2);
        assertTone(pcm, 22050);
    }

    /**
     * Job 13, trim preview (AudioTrimActivity's calls): the duration is read after open, the end
     * thumb sets the end, play seeks to the start and plays to the end; stop holds delivery.
     */
    @Test
    public void trimPreviewPlaysFromTheStartToTheEndPoint() throws Exception {
        AudioRenderer player = new AudioRenderer();
        player.open(tone(1).getPath());
        assertEquals(1000000L, player.getDuration());
        CountDownLatch finished = new CountDownLatch(1);
        player.setFinishListener(finished::countDown);
        player.setEndTime(750000);

        CountDownLatch stopped = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener(trackListener);
        afterWrite = () -> {
            if (stopped.getCount() > 0) {
                player.stopReader(); // pausePlayback, at the first chunk
                stopped.countDown();
            }
        };
        player.seekTo(250000);
        player.startReader(); // startPlayback
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        Thread.sleep(300);
        int heard = playedBytes().length;
        assertTrue("played on after stop: " + heard, heard > 0 && heard <= 16384);
        assertFalse(finished.getCount() == 0);

        player.startReader();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        player.release();
        byte[] pcm = playedBytes();
        assertEquals(BPS / 2, pcm.length);
        assertTone(pcm, 11025);
    }
}
