package app.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RingBufferTest {

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    @Test
    public void readsBackWhatWasWrittenAcrossTheWrap() {
        RingBuffer ring = new RingBuffer();
        byte[] filler = new byte[409500];
        ring.write(filler, filler.length);
        assertEquals(409500, ring.read(new byte[409600], 409600));

        byte[] in = bytes(300, 3);
        ring.write(in, in.length);
        assertEquals(300, ring.available());
        byte[] out = new byte[300];
        assertEquals(300, ring.read(out, 300));
        assertArrayEquals(in, out);
        assertEquals(0, ring.available());
    }

    @Test
    public void readTakesNoMoreThanIsAvailable() {
        RingBuffer ring = new RingBuffer();
        byte[] in = bytes(10, 1);
        ring.write(in, 10);
        byte[] out = new byte[64];
        assertEquals(10, ring.read(out, 64));
        assertEquals(0, ring.read(out, 64));
    }
}
