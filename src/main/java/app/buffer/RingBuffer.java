package app.buffer;

/**
 * Fixed 409600-byte circular buffer. Every field is guarded by lock. read() calls available()
 * while holding the same lock, which works because Java monitors are reentrant.
 */
public class RingBuffer {
    private byte[] data = new byte[409600];
    private int totalRead = 0;
    private int totalWritten = 0;
    private int readPos = 0;
    private int writePos = 0;
    private final Object lock = new Object();

    public int read(byte[] outbuf, int length) {
        synchronized (lock) {
            int len = Math.min(length, available()); // read the amount you can or up to length
            totalRead += len; // count the consumed bytes

            int copied = 0; // amount of bytes copied before wrapping
            if (readPos + len > data.length) { // making sure not to go over the end
                copied = data.length - readPos;
                System.arraycopy(data, readPos, outbuf, 0, copied);
                len -= copied; // copy off the beginning
                readPos = 0;
            }
            // For example, with readPos 409500 and len 300, the first copy takes the 100 tail
            // bytes and this copy puts 200 bytes from index 0 into outbuf[100..]. readPos ends at
            // 200.
            System.arraycopy(data, readPos, outbuf, copied, len);
            readPos = (readPos + len) % data.length; // finish readpos apropriate

            return copied + len;
        }
    }

    public void write(byte[] buffer, int length) {
        synchronized (lock) {
            totalWritten += length;

            int copied = 0;
            // Same wrap split as read(). The second copy starts at source offset copied, so the
            // head of data receives the rest of buffer.
            if (writePos + length > data.length) {
                copied = data.length - writePos;
                System.arraycopy(buffer, 0, data, writePos, copied);
                length -= copied;
                writePos = 0;
            }
            System.arraycopy(buffer, copied, data, writePos, length);
            writePos = (writePos + length) % data.length;
        }
    }

    public int available() {
        synchronized (lock) {
            return totalWritten - totalRead;
        }
    }

}
