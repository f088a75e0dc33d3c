package com.dalrelio.ffimp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what the reader delivers; OnData answers with `accept`. */
    private static class Collector implements AudioReaderListener {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch destroyed = new CountDownLatch(1);
        volatile boolean accept = true;
        volatile int chunks;
        volatile boolean badChunk;

        @Override
        public synchronized boolean OnData(byte[] data) {
            badChunk |= data.length == 0 || data.length > 16384 || data.length % 4 != 0;
            pcm.write(data, 0, data.length);
            chunks++;
            return accept;
        }

        @Override
        public void OnStop() {
        }

        @Override
        public void OnDestroy() {
            destroyed.countDown();
        }

        @Override
        public void OnFinished() {
            finished.countDown();
        }

        synchronized byte[] bytes() {
            return pcm.toByteArray();
        }
    }

    /** One second of a 440 Hz tone: mono, 22,050 Hz, 16-bit. */
    private File toneWav() throws IOException {
        int rate = 22050;
        int frames = rate;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            int s = (int) Math.round(12000 * Math.sin(2 * Math.PI * 440 * i / rate));
            data.write(s);
            data.write(s >> 8);
        }
        File file = folder.newFile("tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("RIFF".getBytes("US-ASCII"));
            out.write(le32(36 + data.size()));
            out.write("WAVEfmt ".getBytes("US-ASCII"));
            out.write(le32(16));
            out.write(new byte[]{1, 0, 1, 0});
            out.write(le32(rate));
            out.write(le32(rate * 2));
            out.write(new byte[]{2, 0, 16, 0});
            out.write("data".getBytes("US-ASCII"));
            out.write(le32(data.size()));
            data.writeTo(out);
        }
        return file;
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static short sampleAt(byte[] pcm, int index) {
        return (short) ((pcm[index * 2] & 0xff) | pcm[index * 2 + 1] << 8);
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("reader did not call back in time", latch.await(10, TimeUnit.SECONDS));
    }

    private byte[] decodeWhole(File wav) throws Exception {
        AudioReader reader = new AudioReader();
        reader.open(wav.getPath());
        Collector c = new Collector();
        reader.setListener(c);
        reader.start();
        await(c.finished);
        reader.release();
        await(c.destroyed);
        return c.bytes();
    }

    @Test
    public void decodesMonoWavToStereo44kHz() throws Exception {
        File wav = toneWav();
        AudioReader reader = new FFAudioReader();
        reader.open(wav.getPath());
        assertEquals(1000000L, reader.getDuration());
        Collector c = new Collector();
        reader.setListener(c);
        reader.start();
        await(c.finished);
        reader.release();
        await(c.destroyed);

        byte[] pcm = c.bytes();
        assertEquals(44100 * 4, pcm.length);
        assertTrue(c.chunks > 1 && !c.badChunk);
        for (int frame = 0; frame < 44100; frame += 2) {
            // Even output frames fall exactly on input samples, and both channels carry the mono.
            short expected = (short) Math.round(12000 * Math.sin(2 * Math.PI * 440 * (frame / 2) / 22050.0));
            assertEquals(expected, sampleAt(pcm, frame * 2));
            assertEquals(expected, sampleAt(pcm, frame * 2 + 1));
        }
    }

    @Test
    public void seekAndEndTimeDeliverOnlyThatSpan() throws Exception {
        File wav = toneWav();
        byte[] whole = decodeWhole(wav);

        AudioReader reader = new AudioReader();
        reader.open(wav.getPath());
        Collector c = new Collector();
        reader.setListener(c);
        reader.seekSeconds(0.25f);
        reader.setEndTimeMs(500);
        reader.start();
        await(c.finished);

        byte[] span = new byte[11025 * 4];
        System.arraycopy(whole, 11025 * 4, span, 0, span.length);
        assertArrayEquals(span, c.bytes());
        reader.release();
    }

    @Test
    public void onDataFalseHoldsDeliveryUntilStartedAgain() throws Exception {
        File wav = toneWav();
        AudioReader reader = new AudioReader();
        reader.open(wav.getPath());
        Collector c = new Collector();
        c.accept = false;
        reader.setListener(c);
        reader.start();
        Thread.sleep(300);
        assertEquals(1, c.chunks);
        assertEquals(1, c.finished.getCount());

        c.accept = true;
        reader.start();
        await(c.finished);
        assertEquals(44100 * 4, c.bytes().length);
        reader.release();
    }

    @Test(expected = FFExeption.class)
    public void fileWithoutAudioIsRefused() throws Exception {
        File notAudio = folder.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(notAudio)) {
            out.write("no sound in here".getBytes("US-ASCII"));
        }
        new AudioReader().open(notAudio.getPath());
    }
}
