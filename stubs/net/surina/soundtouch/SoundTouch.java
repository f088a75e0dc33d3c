// Stand-in for the SoundTouch native library (net.surina.soundtouch with libsoundtouch), which is
// not built here. It changes the tempo of 16-bit little-endian interleaved PCM in plain Java by a
// small WSOLA (waveform-similarity overlap-add): pitch stays, length becomes length / tempo. Only
// tempo changes; rate must stay 1 and pitch 0 semitones, the only values the app passes.
package net.surina.soundtouch;

import java.util.Arrays;

public class SoundTouch {
    /** At most this many bytes come back from one receiveBytes() call. */
    private static final int MAX_RECEIVE_BYTES = 16384;

    private int channels = 2;
    private float tempo = 1f;
    /** Output frames written per step, the overlap included. */
    private int hop;
    /** Frames cross-faded between the previous segment and the next. */
    private int overlap;
    /** How far (in frames) the next segment may move from its nominal place to match. */
    private int search;

    /** Input not yet consumed, interleaved. */
    private short[] in = new short[0];
    private int inFrames;
    /** Nominal start (in frames of in[]) of the next segment. */
    private double inPos;
    /** The overlap frames that continue the last output; null before the first step. */
    private float[] tail;
    /** Bytes of a frame split across two putBytes calls. */
    private final byte[] partial = new byte[64];
    private int partialLen;
    private byte[] out = new byte[0];
    private int outLen;

    public SoundTouch() {
        setSampleRateChannels(44100, 2);
    }

    public static String getVersionString() {
        return "SoundTouch stand-in (Java WSOLA) 1.0";
    }

    /** Sets the stream format and clears anything buffered. */
    public synchronized void setSampleRateChannels(int sampleRate, int channels) {
        if (sampleRate <= 0 || channels <= 0 || channels > 32) {
            throw new IllegalArgumentException("Bad format: " + sampleRate + " Hz, " + channels + " channels");
        }
        this.channels = channels;
        hop = sampleRate * 40 / 1000;
        overlap = sampleRate * 10 / 1000;
        search = sampleRate * 12 / 1000;
        in = new short[0];
        inFrames = 0;
        inPos = 0;
        tail = null;
        partialLen = 0;
        outLen = 0;
    }

    /** Playback speed with unchanged pitch: 2 plays twice as fast, 0.5 half as fast. */
    public synchronized void setTempo(float tempo) {
        if (!(tempo > 0f)) {
            throw new IllegalArgumentException("Tempo must be above 0: " + tempo);
        }
        this.tempo = tempo;
    }

    public synchronized void setRate(float rate) {
        if (rate != 1f) {
            throw new IllegalArgumentException("This SoundTouch stand-in changes tempo only; rate " + rate);
        }
    }

    public synchronized void setPitchSemiTones(float semiTones) {
        if (semiTones != 0f) {
            throw new IllegalArgumentException("This SoundTouch stand-in changes tempo only; pitch " + semiTones);
        }
    }

    /** Adds length bytes of PCM and processes whatever can be processed. */
    public synchronized void putBytes(byte[] pcm, int length) {
        int frameBytes = channels * 2;
        int total = partialLen + length;
        int frames = total / frameBytes;
        if (inFrames + frames > in.length / channels) {
            in = Arrays.copyOf(in, Math.max((inFrames + frames) * channels, in.length * 2));
        }
        int dst = inFrames * channels;
        for (int b = 0; b + 1 < frames * frameBytes; b += 2) {
            int lo = b < partialLen ? partial[b] : pcm[b - partialLen];
            int hi = b + 1 < partialLen ? partial[b + 1] : pcm[b + 1 - partialLen];
            in[dst++] = (short) ((lo & 0xff) | hi << 8);
        }
        inFrames += frames;
        int used = frames * frameBytes;
        byte[] rest = new byte[total - used];
        for (int b = used; b < total; b++) {
            rest[b - used] = b < partialLen ? partial[b] : pcm[b - partialLen];
        }
        System.arraycopy(rest, 0, partial, 0, rest.length);
        partialLen = rest.length;
        process();
    }

    /** Processed bytes, at most 16 KB a call; an empty array when none are ready. */
    public synchronized byte[] receiveBytes() {
        int n = Math.min(outLen, MAX_RECEIVE_BYTES);
        n -= n % (channels * 2);
        byte[] r = Arrays.copyOf(out, n);
        System.arraycopy(out, n, out, 0, outLen - n);
        outLen -= n;
        return r;
    }

    private void process() {
        while (true) {
            int p = (int) Math.round(inPos);
            if (p + search + hop + overlap > inFrames) {
                break;
            }
            int q = tail == null ? p : bestMatch(p);
            int from;
            if (tail == null) {
                from = q;
            } else {
                for (int k = 0; k < overlap; k++) {
                    float w = (k + 0.5f) / overlap;
                    for (int c = 0; c < channels; c++) {
                        float v = tail[k * channels + c] * (1f - w) + in[(q + k) * channels + c] * w;
                        emit(v);
                    }
                }
                from = q + overlap;
            }
            for (int i = from * channels; i < (q + hop) * channels; i++) {
                emit(in[i]);
            }
            if (tail == null) {
                tail = new float[overlap * channels];
            }
            for (int i = 0; i < overlap * channels; i++) {
                tail[i] = in[(q + hop) * channels + i];
            }
            inPos += hop * (double) tempo;
            // Keep the frames the next search may reach back to.
            int drop = Math.min((int) Math.floor(inPos) - search, inFrames);
            if (drop > 0) {
                System.arraycopy(in, drop * channels, in, 0, (inFrames - drop) * channels);
                inFrames -= drop;
                inPos -= drop;
            }
        }
    }

    /** The start near p whose first overlap frames look most like the tail; p wins ties. */
    private int bestMatch(int p) {
        int best = p;
        double bestScore = -Double.MAX_VALUE;
        for (int d = 0; d <= search; d++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                int q = p + sign * d;
                if (q < 0 || (d == 0 && sign < 0)) {
                    continue;
                }
                double dot = 0;
                double energy = 1e-9;
                for (int k = 0; k < overlap; k++) {
                    double a = 0;
                    double b = 0;
                    for (int c = 0; c < channels; c++) {
                        a += tail[k * channels + c];
                        b += in[(q + k) * channels + c];
                    }
                    dot += a * b;
                    energy += b * b;
                }
                double score = dot / Math.sqrt(energy);
                if (score > bestScore) {
                    bestScore = score;
                    best = q;
                }
            }
        }
        return best;
    }

    private void emit(float v) {
        int s = Math.max(-32768, Math.min(32767, Math.round(v)));
        if (outLen + 2 > out.length) {
            out = Arrays.copyOf(out, Math.max(4096, out.length * 2));
        }
        out[outLen++] = (byte) s;
        out[outLen++] = (byte) (s >> 8);
    }
}
