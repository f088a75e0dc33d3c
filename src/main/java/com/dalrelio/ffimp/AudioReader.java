package com.dalrelio.ffimp;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Decodes the audio of one file to 16-bit little-endian interleaved stereo PCM at 44,100 Hz and
 * hands it to an AudioReaderListener in chunks of at most 8 KB, on a thread of its own.
 *
 * RIFF WAVE files holding integer or float PCM are read directly; any other file goes through the
 * platform's MediaExtractor and MediaCodec. Other sample rates are converted by linear
 * interpolation, mono is copied to both channels and channels after the second are dropped.
 *
 * Times are the file's own: seekSeconds(3f) then setEndTimeMs(6000) and start() deliver the three
 * seconds from 3 s to 6 s, then OnFinished. The calls may come from any thread, including from
 * inside the listener's callbacks.
 */
public class AudioReader {
    private static final String TAG = "AudioReader";
    private static final int OUT_RATE = 44100;
    private static final int OUT_FRAME_BYTES = 4;
    /**
     * 8 KB (46 ms). SoundTouch at speed 0.5 doubles a chunk, and the export's ring buffer has only
     * 40,960 bytes of room above its back-pressure mark.
     */
    private static final int CHUNK_BYTES = 8192;

    private static final int U8 = 1;
    private static final int S16 = 2;
    private static final int S24 = 3;
    private static final int S32 = 4;
    private static final int F32 = 5;

    private final Object lock = new Object();
    private volatile AudioReaderListener listener;
    private Decoder decoder;
    private Thread worker;
    private boolean running;
    private boolean released;
    /** Counts start() calls, so a start that crosses OnData returning false is not lost. */
    private long starts;
    /** Pending seek in output frames, or -1. */
    private long seekFrame = -1;
    private long endFrame = Long.MAX_VALUE;
    private long durationUs;

    public AudioReader() {
    }

    /**
     * Opens the file whose audio is read. Returns 0.
     *
     * @throws FFExeption when the file cannot be read or has no audio stream
     */
    public int open(String path) throws FFExeption {
        if (path == null) {
            throw new FFExeption("No file given");
        }
        Decoder opened = WavDecoder.open(path);
        if (opened == null) {
            opened = new CodecDecoder(path);
        }
        synchronized (lock) {
            if (decoder != null || released) {
                opened.close();
                throw new IllegalStateException("An AudioReader opens one file");
            }
            decoder = opened;
            durationUs = opened.durationUs;
        }
        return 0;
    }

    public void setListener(AudioReaderListener listener) {
        this.listener = listener;
    }

    /**
     * Starts delivery from the current position, or keeps it going; OnData follows on the reader's
     * thread until the end time or the end of the file, then OnFinished.
     */
    public void start() {
        synchronized (lock) {
            if (released) {
                return;
            }
            if (decoder == null) {
                throw new IllegalStateException("open() must succeed before start()");
            }
            running = true;
            starts++;
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deliverLoop();
                    }
                }, TAG);
                worker.setDaemon(true);
                worker.start();
            }
            lock.notifyAll();
        }
    }

    /**
     * Stops delivery and keeps the position; OnStop is called before this returns. A chunk being
     * delivered at that moment may still arrive.
     */
    public void stop() {
        synchronized (lock) {
            if (released) {
                return;
            }
            running = false;
        }
        AudioReaderListener l = listener;
        if (l != null) {
            l.OnStop();
        }
    }

    /** Moves to a time in seconds from the start of the file; the next chunk begins there. */
    public void seekSeconds(float seconds) {
        long frame = Math.round(Math.max(0.0, seconds) * OUT_RATE);
        synchronized (lock) {
            seekFrame = frame;
        }
    }

    /** Delivery ends at this time in milliseconds from the start of the file; 0 or less: the end. */
    public void setEndTimeMs(int ms) {
        synchronized (lock) {
            endFrame = ms > 0 ? ms * (long) OUT_RATE / 1000 : Long.MAX_VALUE;
        }
    }

    /** Length of the opened file in microseconds; 0 when it is not known. */
    public long getDuration() {
        synchronized (lock) {
            return durationUs;
        }
    }

    /** Ends delivery for good and frees the decoder; OnDestroy comes after the last callback. */
    public void release() {
        boolean now;
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            running = false;
            now = worker == null;
            lock.notifyAll();
        }
        if (now) {
            finishRelease();
        }
    }

    private void finishRelease() {
        Decoder d;
        synchronized (lock) {
            d = decoder;
            decoder = null;
        }
        if (d != null) {
            d.close();
        }
        AudioReaderListener l = listener;
        if (l != null) {
            l.OnDestroy();
        }
    }

    private void deliverLoop() {
        while (true) {
            Decoder d;
            long seek;
            long end;
            long mark;
            synchronized (lock) {
                while (!running && !released) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        released = true;
                    }
                }
                if (released) {
                    break;
                }
                d = decoder;
                seek = seekFrame;
                seekFrame = -1;
                end = endFrame;
                mark = starts;
            }
            long chunkStart = d.position();
            byte[] chunk;
            try {
                if (seek >= 0) {
                    d.seek(seek);
                    chunkStart = seek;
                }
                chunk = d.read(CHUNK_BYTES, end);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Decoding stopped: " + e);
                chunk = null;
            }
            AudioReaderListener l = listener;
            if (chunk == null) {
                boolean finish;
                synchronized (lock) {
                    // Anything that changed during the read (start, seek, new end) is read again.
                    finish = running && starts == mark && seekFrame < 0 && endFrame == end;
                    if (finish) {
                        running = false;
                    }
                }
                if (finish && l != null) {
                    l.OnFinished();
                }
                continue;
            }
            synchronized (lock) {
                if (!running || seekFrame >= 0) {
                    if (seekFrame < 0) {
                        // Stopped while this chunk was decoded: decode it again on the next start.
                        seekFrame = chunkStart;
                    }
                    continue;
                }
                long chunkEnd = chunkStart + chunk.length / OUT_FRAME_BYTES;
                if (endFrame < chunkEnd) {
                    if (endFrame <= chunkStart) {
                        continue;
                    }
                    chunk = Arrays.copyOf(chunk, (int) (endFrame - chunkStart) * OUT_FRAME_BYTES);
                }
            }
            boolean more = l == null || l.OnData(chunk);
            if (!more) {
                synchronized (lock) {
                    if (starts == mark) {
                        running = false;
                    }
                }
            }
        }
        finishRelease();
    }

    private static int bytesPerSample(int kind) {
        switch (kind) {
            case U8:
                return 1;
            case S16:
                return 2;
            case S24:
                return 3;
            default:
                return 4;
        }
    }

    private static int le16(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | b[p + 3] << 24;
    }

    /** One sample as a signed 16-bit value. */
    private static int sample(byte[] b, int p, int kind) {
        switch (kind) {
            case U8:
                return ((b[p] & 0xff) - 128) << 8;
            case S16:
                return (b[p] & 0xff) | b[p + 1] << 8;
            case S24:
                return (b[p + 1] & 0xff) | b[p + 2] << 8;
            case S32:
                return (b[p + 2] & 0xff) | b[p + 3] << 8;
            default:
                float f = Float.intBitsToFloat(le32(b, p)) * 32767f;
                return Math.max(-32768, Math.min(32767, Math.round(f)));
        }
    }

    /** Converts frames of any PCM layout to stereo shorts at dst[dstFrame * 2]. */
    private static void toStereo(byte[] src, int pos, int frames, int stride, int channels, int kind,
                                 short[] dst, int dstFrame) {
        int second = channels > 1 ? bytesPerSample(kind) : 0;
        for (int f = 0; f < frames; f++) {
            int p = pos + f * stride;
            int o = (dstFrame + f) * 2;
            dst[o] = (short) sample(src, p, kind);
            dst[o + 1] = (short) sample(src, p + second, kind);
        }
    }

    /**
     * A source of stereo 16-bit frames at its own rate, read out at 44,100 Hz. Used only by the
     * reader's thread once open() has returned.
     */
    private abstract static class Decoder {
        long durationUs;
        /** Source sample rate; a subclass may change it when fill() returns 0. */
        int rate;
        /** Next output frame, counted at 44,100 Hz from the start of the file. */
        private long outFrame;
        /** Source frames bufStart .. bufStart + bufFrames - 1, as stereo shorts. */
        private short[] buf = new short[2 * 4096];
        private long bufStart;
        private int bufFrames;
        private boolean eof;

        /**
         * Puts up to max stereo frames at dst[off * 2]. Returns how many, -1 at the end of the
         * stream, or 0 when the source rate has just changed.
         */
        abstract int fill(short[] dst, int off, int max) throws IOException;

        /** Makes the next fill() start at this source frame. */
        abstract void seekSource(long frame) throws IOException;

        abstract void close();

        long position() {
            return outFrame;
        }

        void seek(long frame) throws IOException {
            outFrame = frame;
            bufStart = frame * rate / OUT_RATE;
            bufFrames = 0;
            eof = false;
            seekSource(bufStart);
        }

        /** Up to maxBytes of output ending before endFrame, or null when nothing is left. */
        byte[] read(int maxBytes, long endFrame) throws IOException {
            int want = (int) Math.min(maxBytes / OUT_FRAME_BYTES, endFrame - outFrame);
            if (want <= 0) {
                return null;
            }
            byte[] out = new byte[want * OUT_FRAME_BYTES];
            int n = 0;
            while (n < want) {
                long exact = outFrame * rate;
                long i = exact / OUT_RATE;
                int frac = (int) (exact % OUT_RATE);
                long last = bufStart + bufFrames - 1;
                if (i + (frac > 0 ? 1 : 0) > last) {
                    if (!eof) {
                        refill(i);
                        continue;
                    }
                    if (i > last) {
                        break;
                    }
                    // The file's last frame has no successor to lean towards: hold it.
                    frac = 0;
                }
                int k = (int) (i - bufStart) * 2;
                int left = buf[k];
                int right = buf[k + 1];
                if (frac > 0) {
                    left += (buf[k + 2] - left) * (long) frac / OUT_RATE;
                    right += (buf[k + 3] - right) * (long) frac / OUT_RATE;
                }
                int o = n * OUT_FRAME_BYTES;
                out[o] = (byte) left;
                out[o + 1] = (byte) (left >> 8);
                out[o + 2] = (byte) right;
                out[o + 3] = (byte) (right >> 8);
                n++;
                outFrame++;
            }
            if (n == 0) {
                return null;
            }
            return n == want ? out : Arrays.copyOf(out, n * OUT_FRAME_BYTES);
        }

        /** Drops frames before keepFrom and reads more; bufStart + bufFrames stays the next unread frame. */
        private void refill(long keepFrom) throws IOException {
            int drop = (int) Math.min(bufFrames, Math.max(0, keepFrom - bufStart));
            if (drop > 0) {
                System.arraycopy(buf, drop * 2, buf, 0, (bufFrames - drop) * 2);
                bufFrames -= drop;
                bufStart += drop;
            }
            if (bufFrames * 2 == buf.length) {
                buf = Arrays.copyOf(buf, buf.length * 2);
            }
            int got = fill(buf, bufFrames, buf.length / 2 - bufFrames);
            if (got < 0) {
                eof = true;
            } else if (got == 0) {
                // New source rate: carry on from the same time in the new rate.
                bufStart = outFrame * rate / OUT_RATE;
                bufFrames = 0;
            } else {
                bufFrames += got;
            }
        }
    }

    /** RIFF WAVE with PCM (8, 16, 24, 32-bit integer or 32-bit float), read from the file itself. */
    private static class WavDecoder extends Decoder {
        private final RandomAccessFile file;
        private final long dataStart;
        private final long dataFrames;
        private final int channels;
        private final int blockAlign;
        private final int kind;
        private long frame;
        private byte[] raw = new byte[0];

        private WavDecoder(RandomAccessFile file, long dataStart, long dataFrames, int channels,
                           int rate, int blockAlign, int kind) {
            this.file = file;
            this.dataStart = dataStart;
            this.dataFrames = dataFrames;
            this.channels = channels;
            this.rate = rate;
            this.blockAlign = blockAlign;
            this.kind = kind;
            this.durationUs = dataFrames * 1000000L / rate;
        }

        /** The decoder, or null when the file is not a WAVE file this class reads. */
        static WavDecoder open(String path) {
            RandomAccessFile f;
            try {
                f = new RandomAccessFile(path, "r");
            } catch (IOException | RuntimeException e) {
                return null;
            }
            WavDecoder d = null;
            try {
                d = parse(f);
            } catch (IOException e) {
                d = null;
            }
            if (d == null) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
            return d;
        }

        private static boolean tag(byte[] b, int p, String name) {
            for (int i = 0; i < 4; i++) {
                if (b[p + i] != name.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        private static WavDecoder parse(RandomAccessFile f) throws IOException {
            long length = f.length();
            byte[] head = new byte[12];
            if (length < 12) {
                return null;
            }
            f.readFully(head);
            if (!tag(head, 0, "RIFF") || !tag(head, 8, "WAVE")) {
                return null;
            }
            int format = -1;
            int channels = 0;
            int rate = 0;
            int blockAlign = 0;
            int bits = 0;
            byte[] chunk = new byte[8];
            long pos = 12;
            while (pos + 8 <= length) {
                f.seek(pos);
                f.readFully(chunk);
                long size = le32(chunk, 4) & 0xffffffffL;
                long body = pos + 8;
                if (tag(chunk, 0, "fmt ")) {
                    if (size < 16) {
                        return null;
                    }
                    byte[] fmt = new byte[(int) Math.min(size, 40)];
                    f.readFully(fmt);
                    format = le16(fmt, 0);
                    channels = le16(fmt, 2);
                    rate = le32(fmt, 4);
                    blockAlign = le16(fmt, 12);
                    bits = le16(fmt, 14);
                    if (format == 0xFFFE && fmt.length >= 26) {
                        // WAVE_FORMAT_EXTENSIBLE: the sub-format GUID starts with the format code.
                        format = le16(fmt, 24);
                    }
                } else if (tag(chunk, 0, "data")) {
                    int kind = -1;
                    if (format == 1) {
                        kind = bits == 8 ? U8 : bits == 16 ? S16 : bits == 24 ? S24 : bits == 32 ? S32 : -1;
                    } else if (format == 3 && bits == 32) {
                        kind = F32;
                    }
                    if (kind < 0 || channels <= 0 || rate <= 0
                            || blockAlign < channels * bytesPerSample(kind)) {
                        return null;
                    }
                    long bytes = Math.min(size, length - body);
                    return new WavDecoder(f, body, bytes / blockAlign, channels, rate, blockAlign, kind);
                }
                pos = body + size + (size & 1);
            }
            return null;
        }

        @Override
        int fill(short[] dst, int off, int max) throws IOException {
            long left = dataFrames - frame;
            if (left <= 0) {
                return -1;
            }
            int n = (int) Math.min(max, left);
            int bytes = n * blockAlign;
            if (raw.length < bytes) {
                raw = new byte[bytes];
            }
            file.seek(dataStart + frame * blockAlign);
            file.readFully(raw, 0, bytes);
            toStereo(raw, 0, n, blockAlign, channels, kind, dst, off);
            frame += n;
            return n;
        }

        @Override
        void seekSource(long target) {
            frame = Math.min(target, dataFrames);
        }

        @Override
        void close() {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Any format the platform decodes, through MediaExtractor and MediaCodec. */
    private static class CodecDecoder extends Decoder {
        private static final long OUTPUT_TIMEOUT_US = 10000;
        /** Empty waits after the last input before the codec counts as finished (3 s). */
        private static final int MAX_IDLE = 300;
        private final MediaExtractor extractor;
        private final MediaCodec codec;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private int channels;
        private int kind = S16;
        private boolean inputDone;
        private boolean outputDone;
        private byte[] pcm = new byte[0];
        private int pcmPos;
        private int pcmEnd;
        /** After a seek, decoded audio before this time is dropped; -1 when none is. */
        private long skipUntilUs = -1;

        CodecDecoder(String path) throws FFExeption {
            extractor = new MediaExtractor();
            MediaFormat format = null;
            MediaCodec created = null;
            try {
                extractor.setDataSource(path);
                for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                    MediaFormat f = extractor.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        extractor.selectTrack(i);
                        format = f;
                    }
                }
                if (format == null) {
                    throw new FFExeption("No audio stream in " + path);
                }
                rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                        ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                created = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                created.configure(format, null, null, 0);
                created.start();
            } catch (FFExeption e) {
                extractor.release();
                throw e;
            } catch (IOException | RuntimeException e) {
                if (created != null) {
                    created.release();
                }
                extractor.release();
                FFExeption failure = new FFExeption("Cannot decode the audio of " + path + ": " + e);
                failure.initCause(e);
                throw failure;
            }
            codec = created;
        }

        @Override
        int fill(short[] dst, int off, int max) {
            int idle = 0;
            while (true) {
                int stride = channels * bytesPerSample(kind);
                if (pcmEnd - pcmPos >= stride) {
                    int n = Math.min(max, (pcmEnd - pcmPos) / stride);
                    toStereo(pcm, pcmPos, n, stride, channels, kind, dst, off);
                    pcmPos += n * stride;
                    return n;
                }
                if (outputDone) {
                    return -1;
                }
                if (!inputDone) {
                    feedInput();
                }
                int index = codec.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    kind = f.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            ? kindOf(f.getInteger(MediaFormat.KEY_PCM_ENCODING)) : S16;
                    int newRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (newRate != rate) {
                        rate = newRate;
                        return 0;
                    }
                } else if (index >= 0) {
                    takeOutput(index);
                    idle = 0;
                } else if (inputDone && ++idle > MAX_IDLE) {
                    return -1;
                }
            }
        }

        private static int kindOf(int encoding) {
            switch (encoding) {
                case AudioFormat.ENCODING_PCM_8BIT:
                    return U8;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    return F32;
                case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                    return S24;
                case AudioFormat.ENCODING_PCM_32BIT:
                    return S32;
                default:
                    return S16;
            }
        }

        private void feedInput() {
            int index = codec.dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            ByteBuffer in = codec.getInputBuffer(index);
            int size = in == null ? -1 : extractor.readSampleData(in, 0);
            if (size < 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
            } else {
                codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                extractor.advance();
            }
        }

        private void takeOutput(int index) {
            ByteBuffer out = codec.getOutputBuffer(index);
            int size = out == null ? 0 : info.size;
            if (pcm.length < size) {
                pcm = new byte[size];
            }
            if (size > 0) {
                out.position(info.offset);
                out.limit(info.offset + size);
                out.get(pcm, 0, size);
            }
            long ptsUs = info.presentationTimeUs;
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true;
            }
            codec.releaseOutputBuffer(index, false);
            pcmPos = 0;
            pcmEnd = size;
            if (skipUntilUs >= 0 && size > 0) {
                int stride = channels * bytesPerSample(kind);
                int frames = size / stride;
                long drop = ((skipUntilUs - ptsUs) * rate + 500000) / 1000000L;
                if (drop < frames) {
                    skipUntilUs = -1;
                }
                pcmPos = (int) Math.max(0, Math.min(drop, frames)) * stride;
            }
        }

        @Override
        void seekSource(long target) {
            long us = target * 1000000L / rate;
            extractor.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            inputDone = false;
            outputDone = false;
            pcmPos = 0;
            pcmEnd = 0;
            skipUntilUs = us;
        }

        @Override
        void close() {
            try {
                codec.stop();
            } catch (RuntimeException ignored) {
            }
            codec.release();
            extractor.release();
        }
    }
}
