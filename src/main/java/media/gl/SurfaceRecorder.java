/*
 * Encodes frames rendered into a MediaCodec input Surface as H.264 and passes the output to a
 * RecorderCallback. prepareEncoder configures and starts the encoder on the caller's thread and
 * returns that Surface. Draining, release and teardown run on a HandlerThread started in the
 * constructor, driven by requestDrain, release and the end-of-stream path. Each drain reports the
 * output format through onFormatChanged, whose result becomes the track index for onData, and
 * stamps data buffers from a frame counter rather than the encoder's own times. At end of stream
 * the encoder is released and the thread quits, ending this instance.
 */
package media.gl;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SurfaceRecorder
{
    public interface RecorderCallback
    {
        int onFormatChanged(int type, MediaFormat format);

        void onReleased();

        void onError(int code, Exception e);

        void onData(int trackIndex, ByteBuffer byteBuffer,
            MediaCodec.BufferInfo bufferInfo);

        void onFinished(int error);

        void onDestroy();
    }

    private static final String MIME_TYPE = "video/avc";

    // Messages handled on the record thread
    private static final int DRAIN_ENCODER = 0;
    private static final int RELEASE_ALL = 1;
    private static final int DESTROY_ALL = 2;

    /**
     * Read only in prepareEncoder, so setBitRate and setFrameRate take effect only if called
     * before it; the default is 16777216 bits per second.
     */
    public int bitRate = 16 * 1024 * 1024;
    private int frameRate = 60;
    /**
     * 1000000 / frameRate truncated, e.g. 16666 at 60 fps and 33333 at 30 fps.
     */
    private int frameDurationUs;
    private int frameCount;
    /**
     * Written under lock on the record thread; volatile lets other threads read it without taking
     * the lock.
     */
    private volatile long lastTimestamp;
    private MediaCodec encoder = null;
    private Surface inputSurface = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private int trackIndex = -1;
    private final Object lock = new Object();
    private RecorderCallback encoderCallback;

    public void setBitRate(int bitRate)
    {
        this.bitRate = bitRate;
    }

    private void releaseEncoder()
    {
        // Each field is cleared only after its release succeeds, so repeated calls skip what is
        // already gone.
        if (encoder != null)
        {
            try
            {
                encoder.release();
                encoder = null;
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        if (inputSurface != null)
        {
            try
            {

                inputSurface.release();
                inputSurface = null;
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    private void drainEncoder(boolean endOfStream)
    {

        if (encoder == null)
            return;
        if (endOfStream)
        {

            Log.d("SurfaceRecorder",
                "drainEncoder: EOS Signal!");
            // The encoder then emits its remaining frames followed by a buffer flagged
            // END_OF_STREAM.
            encoder.signalEndOfInputStream();

        }
        while (true)
        {
            int encoderStatus;
            try
            {

                encoderStatus = encoder.dequeueOutputBuffer(bufferInfo,
                    3000);
            } catch (final Exception ex)
            {
                encoderCallback.onError(501, ex);

                break;

            }

            // Without end of stream the drain stops once the encoder has nothing ready; with it
            // the loop keeps polling until the END_OF_STREAM buffer arrives.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                // no more data is available
                if (!endOfStream)
                {
                    break; // out of while
                }

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                MediaFormat newFormat = encoder.getOutputFormat();

                if (encoderCallback != null)
                {
                    // trackIndex stays -1 if no callback is set when the format arrives.
                    trackIndex = encoderCallback
                        .onFormatChanged(0, newFormat);
                }
            } else
            {
                ByteBuffer encodedData = encoder
                    .getOutputBuffer(encoderStatus);

                if (encodedData == null)
                {
                    throw new RuntimeException(
                        "encoderOutputBuffer " + encoderStatus
                            + " was null");
                }

                // It's usually necessary to adjust the
                // ByteBuffer
                // values to match
                // BufferInfo.
                if ((bufferInfo.flags
                    & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                {
                    // Codec config data is not passed on.

                    bufferInfo.size = 0;

                }
                if (bufferInfo.size != 0)
                {
                    synchronized (lock)
                    {
                        // The cast applies to the counter before multiplying, so the product is a
                        // long: frame 2 at 60 fps gets 33332 us, and no int overflow occurs after
                        // about 128855 frames. notifyAll wakes any thread waiting on lock.
                        lastTimestamp = (long) (frameCount++)
                            * frameDurationUs;
                        lock.notifyAll();
                    }
                    bufferInfo.presentationTimeUs = lastTimestamp;
                    encodedData
                        .position(bufferInfo.offset);
                    encodedData
                        .limit(bufferInfo.offset
                            + bufferInfo.size);
                    if (encoderCallback != null)
                    {
                        encoderCallback.onData(trackIndex,
                            encodedData, bufferInfo);
                    }
                }

                try
                {
                    // Released even when nothing was forwarded, such as codec config data, so the
                    // encoder can reuse the buffer.
                    encoder
                        .releaseOutputBuffer(encoderStatus, false);
                } catch (Exception ex)
                {
                    encoderCallback.onError(503, ex);
                    return;
                }
                if ((bufferInfo.flags
                    & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    // end of stream reached
                    Log.d("SurfaceRecorder",
                        "drainEncoder: EOS");
                    if (encoderCallback != null)
                        encoderCallback.onFinished(0);

                    // Releases the encoder and quits the record thread, so no later messages are
                    // handled after end of stream.
                    destroy();
                    break;
                }
            }
        } // end of while
    }

    private void destroy()
    {
        releaseEncoder();
        // encoderCallback must be set before any message is sent, as destroy, handleRelease and
        // the error paths use it without a null check.
        encoderCallback.onDestroy();
        // quitSafely lets messages already due run before the looper stops.
        recordThread.quitSafely();

    }

    public void setFrameRate(int frameRate)
    {
        this.frameRate = frameRate;
    }

    public Surface prepareEncoder(int width, int height)
        throws IOException
    {
        lastTimestamp = 0;
        frameCount = 0;
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat
            .createVideoFormat(MIME_TYPE, width, height);

        // Set some properties. Failing to specify some of these can
        // cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null,
            MediaCodec.CONFIGURE_FLAG_ENCODE);
        frameDurationUs = (int) (1000000f / frameRate);
        // MediaCodec requires the input surface to be created after configure and before start.
        inputSurface = encoder.createInputSurface();

        encoder.start();
        return inputSurface;
    }

    private Handler.Callback handlerCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case RELEASE_ALL:
                handleRelease();
                break;

            case DESTROY_ALL:
                destroy();
                break;
            case DRAIN_ENCODER:
                drainEncoder((boolean) msg.obj);
                break;
            }

            return false;
        }
    };

    private void handleRelease()
    {
        Log.d("SurfaceRecorder", "releaseHandle: ");
        releaseEncoder();
        // Unlike destroy, this leaves the record thread running.
        encoderCallback.onReleased();
    }

    public void release()
    {
        Log.d("SurfaceRecorder", "release call");
        handler.sendEmptyMessage(RELEASE_ALL);
    }

    public void setCallback(RecorderCallback callback)
    {
        this.encoderCallback = callback;
    }

    public void requestDrain(boolean eos)
    {
        // The end-of-stream flag travels boxed as the message object and is cast back to boolean
        // in handleMessage.
        handler.sendMessage(handler.obtainMessage(DRAIN_ENCODER, eos));
    }

    private HandlerThread recordThread = new HandlerThread(
        "RecordThread");

    private Handler handler;

    public SurfaceRecorder()
    {
        recordThread.start();
        // The Handler is bound to the record thread's Looper, so every posted message runs there,
        // one at a time in order.
        handler = new Handler(recordThread.getLooper(),
            handlerCallback);
    }

}
