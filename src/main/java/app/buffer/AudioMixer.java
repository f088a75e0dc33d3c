/*
 * Mixes decoded audio sources into one 16-bit stereo PCM stream at 44100 Hz and either encodes it
 * to AAC with MediaCodec or hands the raw PCM to the callback. requestStart posts a message to the
 * mixer's own HandlerThread, where startMixing creates the encoder, resets the counters and runs
 * mixLoop to the end on that thread. Each pass starts any source whose start time the mix clock
 * has reached, pulls 4096 bytes from each active source, sums them in mixChannels and advances the
 * clock from the byte count; with no active source a silent channel keeps time moving. Steps,
 * output and errors all go through MixerCallback, which must be set before starting.
 */
package app.buffer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalrelio.ffimp.FFExeption;
import com.lorvalor.media.objects.AudioObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioMixer {
    /* parameters for the audio encoder */
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Used both in the encoder format and as the starting value of sampleRate, which the mix clock
     * divides by.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * Each mixed chunk is 4096 bytes, so every chunk fits within this input size.
     */
    private static final int MAX_INPUT_SIZE = 16384;

    /**
     * Holds each added source until it drains or mixing ends; mixLoop keeps running while this
     * list is non-empty.
     */
    private final ArrayList<AudioSource> sources = new ArrayList<>();

    private int channelCount = 2;
    private int sampleRate = SAMPLE_RATE;
    private MediaCodec encoder;
    /**
     * When false the encoder is still created, but mixed chunks go to onEncodedData as raw PCM
     * with a null BufferInfo.
     */
    private boolean encodeEnabled;
    /**
     * Index returned by addTrack once the encoder reports its output format; every output buffer
     * is passed back with it, and it stays 0 before that.
     */
    private int outputTrackIndex;
    /**
     * Timeline position of the mix, derived from bytesWritten; a source joins the mix once its
     * startTime is not after this value.
     */
    private long currentTimeUs;
    /**
     * Zero or negative means no limit.
     */
    private long maxDuration;
    private volatile boolean limitReached;
    /**
     * An int byte count, so the clock holds up to 2^31 bytes, about 12174 seconds of stereo 16-bit
     * audio at 44100 Hz.
     */
    private int bytesWritten;
    private boolean outputEos;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * These three flags are volatile because requestStop and other callers write them from threads
     * other than the mixer thread.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean draining = false;
    private volatile boolean running;

    /**
     * Reused for every pass: 4096 bytes are 1024 stereo frames, about 23.2 ms at 44100 Hz.
     */
    private byte[] mixBuffer = new byte[4096];
    private ArrayList<Channel> activeChannels;
    /**
     * Holds a single full-length channel with volume 0, mixed whenever no source is active so the
     * clock still advances.
     */
    private ArrayList<Channel> silenceChannels;

    private MixerCallback callback;

    /**
     * One source's latest read: buffer holds length valid bytes, and volume scales its samples in
     * mixChannels.
     */
    public class Channel {
        public int length;
        public byte[] buffer;
        public float volume;
        public AudioSource source;

        public Channel(int size) {
            buffer = new byte[size];
        }
    }

    HandlerThread thread;
    MixerHandler handler;

    /**
     * The thread is started at once so the handler can bind to its looper; all posted work then
     * runs on that thread.
     */
    public AudioMixer() {
        thread = new HandlerThread("AudioMixThread");
        thread.start();
        handler = new MixerHandler(this, thread.getLooper());
    }

    int activeCount = 0;


    /**
     * Closes every source and releases the encoder without sending end of stream, so onStopped is
     * reported instead of onFinished.
     */
    private void stopMixing() {
        callback.onStep(1, "audioHandleStop");

        for (int i = 0; i < sources.size(); i++) {
            AudioSource audioSource = sources.get(i);
            audioSource.close();
        }
        sources.clear();
        releaseEncoder();
        running = false;
        callback.onStopped();
    }

    private void finishOutput() {
        callback.onFinished(1);
    }

    /**
     * Each failing step leaves encoder null and reports -100, -101 or -102 for create, configure
     * and start; startMixing checks for null afterwards.
     */
    private void createEncoder() {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);

        /* create the encoder */
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            encoder = null;
            callback.onError(e, -100);
            return;
        }
        callback.onStep(1, "acCreate");
        try {
            encoder.configure(format, null /*surface */, null /* crypto */, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            encoder = null;
            callback.onError(e, -101);
            return;
        }
        Log.d("AudioMixer", "enc:" + encoder.getOutputFormat().toString());
        callback.onStep(1, "acConfigure");
        try {
            encoder.start();
        } catch (Exception e) {
            encoder = null;
            callback.onError(e, -102);
            return;
        }
        callback.onStep(1, "acStart");
    }

    private void mixLoop() {
        callback.onStep(1, "aProcessStarted");
        // If draining turns true, the loop returns at once without flushing the encoder or calling
        // onFinished.
        draining = false;

        while (sources.size() > 0 && !limitReached) {
            if (stopRequested) {
                stopMixing();
                return;
            }

            if (draining) {
                return;
            }

            for (int i = 0; i < sources.size(); i++) {
                AudioSource audioSource = sources.get(i);
                // The started flag keeps a source from being added twice; a source is started only
                // once the clock reaches its start time.
                if (audioSource.getAudioObject().startTime <= currentTimeUs && !audioSource.started) {
                    Channel ch = new Channel(4096);
                    activeCount++;
                    ch.source = audioSource;
                    // Volume is copied into the channel here, so later changes to the audio
                    // object's volume do not reach this channel.
                    ch.volume = audioSource.getAudioObject().volume;
                    activeChannels.add(ch);
                    audioSource.start();
                }
            }
            if (activeChannels.size() > 0) {
                int chSize = activeChannels.size();
                int i = 0;
                // read returns 0 while no more than 4096 bytes are buffered and the file is
                // unfinished, so the inner loop spins on this thread until the reader catches up,
                // the source drains (possibly with nothing left) or a stop is requested.
                while (i < chSize) {
                    // keep reading until the source delivers data
                    while ((activeChannels.get(i).length = activeChannels.get(i).source.read(activeChannels.get(i).buffer, 4096)) == 0) {
                        if (activeChannels.get(i).source.isDrained() || stopRequested) break;
                    }
                    // A drained source is closed and taken out of both lists; i is stepped back so
                    // the channel that shifts into slot i is read next.
                    if (activeChannels.get(i).source.isDrained()) {
                        callback.onStep(1, "auidioTrackDone");
                        activeChannels.get(i).source.close();
                        sources.remove(activeChannels.get(i).source);
                        activeChannels.remove(i);
                        i -= 1;
                    }
                    // chSize is refreshed because removals shrink the list during this scan.
                    chSize = activeChannels.size();
                    i++;
                }
                mixChannels(activeChannels);
            } else {
                // The silent channel has length 4096 and volume 0, so it yields a zero chunk; e.g.
                // a source with startTime 100000 joins after five such chunks (about 116100 us).
                mixChannels(silenceChannels);
            }
        }
        // Sources still active when the limit ends mixing are closed as well.
        for (int i = 0; i < sources.size(); i++) {
            sources.get(i).close();
        }
        sources.clear();
        callback.onStep(1, "ax input fin");
        //flush
        feedEncoder(null, 0);
        // drainEncoder sets outputEos and releases the encoder once the end-of-stream buffer comes
        // out, which ends this loop.
        while (!outputEos) {
            drainEncoder();
        }
        finishOutput();
    }

    /**
     * Waits at most 2 ms for one output buffer; buffers of 2 bytes or fewer are released without
     * being delivered, and a format change registers the track.
     */
    private void drainEncoder() {
        int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 2000);
        if (encoderStatus >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                callback.onStep(1, "acEOS");
                outputEos = true;
                releaseEncoder();

                // Clearing running lets a later startMixing create a new encoder.
                running = false;
            } else {
                ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus);
                if (encodedData != null && bufferInfo.size > 2) {
                    deliverOutput(encodedData, bufferInfo);
                }
                encoder.releaseOutputBuffer(encoderStatus, false);
            }
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d("AudioMixer", "OnAudioFormat Changed:" + encoder.getOutputFormat().toString());
            setOutputFormat(encoder.getOutputFormat());
        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.d("AudioMixer", "Output buffer is not available");
        } else {
            Log.d("AudioMixer", "OB Something else");
        }
    }

    private void releaseEncoder() {
        // Any exception from release is swallowed, so encoder may stay non-null if release throws.
        callback.onStep(1, "acRelease");
        try {
            encoder.release();
            encoder = null;
            callback.onStep(1, "acReleased");
        } catch (Exception e) {
        }
    }

    public void requestStart() {
        handler.sendEmptyMessage(MixerHandler.MSG_IN_START);
    }

    /**
     * Runs synchronously: called through the handler it occupies the mixer thread until mixLoop
     * returns; a call while running reports with priority 0 and does nothing.
     */
    public void startMixing() {
        Log.d("AudioMixer", "start: ");
        if (running) {
            callback.onStep(0, "mixerAlreadyRunning!");
            return;
        }

        createEncoder();

        if (encoder == null) {
            callback.onStep(1, "NULL_AUDIO_CODEC");
            return;
        }

        Log.d("AudioMixer", "start: STARTED");
        running = true;
        stopRequested = false;
        draining = false;
        limitReached = false;

        currentTimeUs = 0;
        bytesWritten = 0;
        outputEos = false;

        activeChannels = new ArrayList<>();
        silenceChannels = new ArrayList<>();
        // The silent channel claims all 4096 bytes so mixChannels processes every sample at volume
        // 0.
        Channel channel = new Channel(4096);
        channel.length = 4096;
        channel.volume = 0f;
        silenceChannels.add(channel);

        mixLoop();
    }

    /**
     * Only sets the flag; mixLoop sees it at the start of its next pass or while waiting on a
     * source, then calls stopMixing on the mixer thread.
     */
    public void requestStop() {
        callback.onStep(1, "aStopReq");
        stopRequested = true;
    }

    /**
     * bytesWritten is counted before an input buffer is obtained. If none frees up within 10 ms,
     * this chunk is dropped but time still advances; end of stream (len 0) drains and asks again.
     */
    private void feedEncoder(byte[] buf, int len) {
        bytesWritten += len;
        int inBufIndex;
        while ((inBufIndex = encoder.dequeueInputBuffer(10000)) < 0 && len == 0) drainEncoder();
        if (inBufIndex >= 0) {
            if (len == 0) {
                encoder.queueInputBuffer(inBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                ByteBuffer buffer = encoder.getInputBuffer(inBufIndex);
                buffer.put(buf, 0, len);
                // Bytes are first turned into whole frames by integer division; after one
                // 4096-byte chunk, 4096/4 = 1024 frames, 1024*1000000/44100 = 23219 us.
                currentTimeUs = bytesWritten / (channelCount * 2) * 1000000L / sampleRate;

                // The chunk whose time reaches the limit is not queued, and mixLoop stops on its
                // next check.
                if (maxDuration > 0 && currentTimeUs >= maxDuration) {
                    limitReached = true;
                } else {
                    encoder.queueInputBuffer(inBufIndex, 0, len, currentTimeUs, 0);
                }
            }
        }
        drainEncoder();
    }

    public void setEncodeEnabled(boolean enabled) {
        encodeEnabled = enabled;
    }

    public void setMaxDuration(long duration) {
        maxDuration = duration;
    }

    /**
     * Speed exactly 1 reads the file directly; any other speed goes through a SoundTouch tempo
     * change. If opening fails the exception propagates and nothing is added.
     */
    public void addAudioObject(AudioObject obj) throws FFExeption {
        Log.d("AudioMixer", "addAudioObject:" + obj);
        AudioSource audioSource = null;
        if (obj.speed == 1) {
            Log.d("AudioMixer", "addAudioObject: NORMAL READ");
            audioSource = new NormalAudioSource(obj);
        } else {
            Log.d("AudioMixer", "addAudioObject: SoundT READ");
            audioSource = new SoundTouchAudioSource(obj);
        }
        sources.add(audioSource);

    }

    /**
     * Samples are 16-bit little-endian; bytes past a channel's length add nothing, and each sum is
     * clamped, e.g. two samples of 20000 at volume 1 give 40000, clamped to 32767.
     */
    private void mixChannels(ArrayList<Channel> channels) {
        int activeChannelsCount = channels.size();
        for (int i = 0; i < 4096; i += 2) {
            int sum = 0;
            for (int j = 0; j < activeChannelsCount; j++) {
                Channel ch = channels.get(j);
                if (i < ch.length) {
                    short sampleValue = (short) (((ch.buffer[i] & 0x00ff)) | (ch.buffer[i + 1] & 0x00ff) << 8);
                    // The compound assignment converts the float result back to int, truncating
                    // toward zero, e.g. 3 * 0.5 adds 1 rather than 1.5.
                    sum += sampleValue * ch.volume;
                }
            }
            //limit
            short s = (short) Math.max(Short.MIN_VALUE, Math.min(sum, Short.MAX_VALUE));
            mixBuffer[i] = (byte) s;
            mixBuffer[i + 1] = (byte) (s >> 8);
        }

        if (encodeEnabled) {
            feedEncoder(mixBuffer, 4096);
        } else {
            sendMixedBuffer(mixBuffer, 4096);
        }
    }

    /**
     * Same clock rule as feedEncoder, but the chunk that reaches the limit is still delivered; the
     * wrapped array is mixBuffer itself, overwritten on the next pass.
     */
    private void sendMixedBuffer(byte[] buffer, int len) {
        bytesWritten += len;
        currentTimeUs = ((1000000 * (long) (bytesWritten / (channelCount * 2))) / sampleRate);

        if (maxDuration > 0 && currentTimeUs >= maxDuration) {
            limitReached = true;
        }

        ByteBuffer buf = ByteBuffer.wrap(buffer);
        deliverOutput(buf, null);
    }

    private void deliverOutput(ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
        callback.onEncodedData(outputTrackIndex, buf, bufferInfo);
    }

    /**
     * The mixer always registers its track as type 1.
     */
    private void setOutputFormat(MediaFormat format) {
        outputTrackIndex = callback.addTrack(1, format);
    }

    /**
     * Holds the mixer weakly, so messages that arrive after it is collected are ignored;
     * MSG_IN_END ends the thread.
     */
    static class MixerHandler extends Handler {

        public static final int MSG_IN_START = 0;
        public static final int MSG_IN_LOOPER = 1;
        public static final int MSG_IN_END = 2;
        WeakReference<AudioMixer> mixerRef;

        public MixerHandler(AudioMixer mixer, Looper looper) {
            super(looper);
            mixerRef = new WeakReference<>(mixer);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioMixer mixer = mixerRef.get();
            if (mixer == null) {
                return;
            }
            switch (msg.what) {
                case MSG_IN_START:
                    mixer.startMixing();
                    break;
                case MSG_IN_LOOPER:
                    mixer.mixLoop();
                    break;
                case MSG_IN_END:
                    mixer.quitThread();
                    break;
            }
        }
    }

    public void setCallback(MixerCallback callback) {
        this.callback = callback;
    }

    void quitThread() {
        // quitSafely lets messages already due run before the looper stops.
        thread.quitSafely();
    }

    /**
     * addTrack returns the index that is passed back in every onEncodedData call. The mixer adds
     * its track with type 1 (audio) and reports itself with priority 1, except the already-running
     * notice, which uses 0.
     */
    public interface MixerCallback {
        int addTrack(int type, MediaFormat format);

        void onEncodedData(int trackindex, ByteBuffer buf, MediaCodec.BufferInfo bufferInfo);

        void onFinished(int priority);

        void onError(Exception e, int errorCode);

        void onStep(int priority, String place);

        void onStopped();
    }

}
