/*
 * Decodes a file's audio track with MediaCodec on its own thread and turns the 16-bit PCM into
 * peak values, one for every samplesPerPeak frames, which it sends to a WaveHandler as message
 * 616. prepare opens the extractor, picks the first audio track and starts a decoder. start then
 * runs run on a new thread. That thread takes time ranges from a queue shared with other workers,
 * positions the extractor at each range's start and decodes up to its end. When the queue is empty
 * or stop has been called, the codec and extractor are released and message 432 with false reports
 * that this worker is done.
 */
package app.waveform;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dalrelio.ffimp.FFExeption;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class CodecExtractor implements Runnable, ExtractTask {

	/**
	 * Set by stop from another thread; the run, seek and decode loops all check it.
	 */
	private volatile boolean stopped = false;
	private MediaCodec codec;
	private MediaExtractor extractor;
	private MediaFormat format;
	private long startUs;
	private long endUs;
	private String filePath;
	private int channels;
	private int sampleRate;
	private BlockingQueue<Waveformer.SampleRange> queue;
	private Waveformer.WaveHandler handler;
	private long startOffset;
	/**
	 * Read by the owner from another thread through isFinished, hence volatile.
	 */
	private volatile boolean finished;
	long startedAt;

	@Override
	public void prepare(String filePath, Waveformer.WaveHandler handler, int samplesPerPixel, int sampleRate, BlockingQueue<Waveformer.SampleRange> queue) throws FFExeption {
		this.filePath = filePath;
		openFile();
		createCodec();
		this.queue = queue;
		this.handler = handler;
		// The sampleRate argument is not stored; that field is filled from the track format in
		// createCodec.
		this.samplesPerPeak = samplesPerPixel;
	}

	/**
	 * Steps sample by sample until the first sample at or after startUs, because run has just
	 * seeked back to time 0.
	 */
	private void seekToStart() {
		while (!stopped) {
			long sampleTime = extractor.getSampleTime();
			if (sampleTime < startUs) {
				extractor.advance();
			} else {
				break;
			}
		}
	}

	void decodeLoop() {
		stopped = false;

		// start decode loop
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		// A zero timeout makes both dequeue calls return at once, so the loop alternates input and
		// output without blocking.
		final long kTimeOutUs = 0;
		boolean sawInputEOS = false;
		boolean sawOutputEOS = false;

		while (!sawOutputEOS && !stopped) {
			if (!sawInputEOS) {
				int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
				if (inputBufIndex >= 0) {
					ByteBuffer dstBuf = codec.getInputBuffer(inputBufIndex);
					int sampleSize = extractor.readSampleData(dstBuf, 0);
					// A range ends at the end of the stream or at the first sample at or past
					// endUs; that sample is not queued, and the EOS buffer lets the decoder drain
					// what was already fed.
					if (sampleSize <= 0 || extractor.getSampleTime() >= endUs) {
						// Pass the EOS flag to the decoder, we will get it again from the
						// dequeueOutputBuffer
						codec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						Log.d("ExtractWorker", "Audio Input has Finished");
						sawInputEOS = true;
					} else {
						codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
						extractor.advance();
					}
				} else if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					Log.d("ExtractWorker", "Input INFO_TRY_AGAIN_LATER");
				}
			}
			int outputBufIndex = codec.dequeueOutputBuffer(info, kTimeOutUs);
			if (outputBufIndex >= 0) {
				// The EOS buffer can still carry data, so it is processed before the loop ends.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					sawOutputEOS = true;

				ByteBuffer buf = codec.getOutputBuffer(outputBufIndex);
				// process the decoded data here.
				byte[] data = new byte[info.size];
				buf.get(data, 0, data.length);
				buf.clear();
				processPcm(data);
				codec.releaseOutputBuffer(outputBufIndex, false);
			} else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				Log.d("ExtractWorker", "Output INFO_TRY_AGAIN_LATER");
			}
		}
	}

	void createCodec() throws FFExeption {
		// The decoder is created only once per worker and reused for every range.
		if (codec == null) {
			// A file without an audio track (or one that could not be opened) has nothing to decode;
			// callers catch FFExeption as they do for FFmpegExtractor.
			if (format == null) throw new FFExeption("No audio track in " + filePath);
			try {
				// get the decoder for the media format
				codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
				// channels sets the frame stride in processPcm; sampleRate sets the starting
				// sample and peak indexes in run.
				channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			} catch (IOException e) {
				e.printStackTrace();
				throw new FFExeption("No decoder for " + format.getString(MediaFormat.KEY_MIME));
			}
			// No output surface is given, so decoded PCM is read from the output buffers.
			codec.configure(format, null, null, 0);
			codec.start();
		}
	}

	void openFile(){
		File f = new File(filePath);
		if(f.exists()) {
			Log.d("ExtractWorker", "File Exists");
		}else {
			Log.d("ExtractWorker", "File DOesnt Exists");
		}
		extractor = new MediaExtractor();
		try {
			// A failing setDataSource is only logged here.
			extractor.setDataSource(f.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		int trackIndex = findTrack(extractor, "audio");
		Log.d("ExtractWorker", "track:" + trackIndex);
		// Without an audio track, format stays null and createCodec throws for it.
		if (trackIndex > -1) {
			extractor.selectTrack(trackIndex);
			format = extractor.getTrackFormat(trackIndex);
		}
	}

	@Override
	public void run() {
		Log.d("ExtractWorker", "run: Worker started. workCount:" + queue.remainingCapacity());
		startedAt = System.currentTimeMillis();
		// Several workers may take ranges from the same queue. This loop ends when the queue is
		// empty or stop is called; poll does not wait, as another worker may take the last range
		// between the check and the poll.
		while (!queue.isEmpty() && !stopped) {
			Waveformer.SampleRange range = null;
			try {
				range = queue.poll(0, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (range != null) {
				Log.d("ExtractWorker", "run: Worker took job");
				setRange(range.startUs, range.endUs);
				// Range start relative to the overall start, in seconds truncated to whole
				// milliseconds. E.g. startUs 2,500,000 with offset 500,000 gives 2.0 s, so at
				// 44100 Hz sampleCount starts at 88200 and, at 100 samples per peak, peakIndex at
				// 882.
				float startSec = (int) ((startUs - startOffset) / 1000L) / 1000f;
				sampleCount = (int) (sampleRate * startSec);
				peakIndex = (int) (sampleRate * startSec / samplesPerPeak);
				peak = 0f;
				// Flushing drops the decoder state left by the previous range before new input is
				// fed.
				codec.flush();
				extractor.seekTo(0, 0);
				seekToStart();
				decodeLoop();
				Log.d("ExtractWorker", "run: Job is finished!");
			}
		}
		try {
			extractor.release();
			extractor = null;
			codec.stop();
			codec.release();
			codec = null;
			finished = true;
			// Sent with false, meaning this worker has finished; the WaveHandler then checks every
			// worker.
			handler.obtainMessage(432, false).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("ExtractWorker", "run: Time:"+(System.currentTimeMillis()-startedAt));

		Log.d("ExtractWorker", "run: Worker done!");
	}

	@Override
	public void start(){
		Thread thread = new Thread(this, "Extract Task");
		thread.start();
	}

	@Override
	public void stop(){
		stopped = true;
	}

	@Override
	public boolean isFinished(){
		return finished;
	}

	@Override
	public void setStartOffset(long offset){
		startOffset = offset;
	}


	public void setRange(long startUs, long endUs) {
		this.startUs = startUs;
		this.endUs = endUs;
	}

	float peak = 0f;
	int sampleCount = 0;
	int samplesPerPeak;
	int peakIndex = 0;

	public void processPcm(byte[] data) {
		int a, b;
		float sample;
		int size = data.length;
		// Steps one interleaved frame (2 bytes per channel) at a time and reads only the first
		// channel's little-endian 16-bit sample.
		for (int i = 0; i < size; i += channels * 2) {
			a = data[i] & 0xFF;
			b = data[i + 1] & 0xFF;
			// E.g. bytes 0x00 then 0x80 give -32768, whose magnitude after dividing by 32767 is
			// slightly above 1.0.
			short sample16 = (short) ((a | (b << 8)));
			sample = Math.abs(sample16 / 32767f);
			if (sample > peak) {
				peak = sample;
			}
			sampleCount++;
			// The running maximum is sent and reset once every samplesPerPeak samples, so
			// samplesPerPeak must be above zero.
			if (sampleCount % samplesPerPeak == 0) {
				Waveformer.PeakData peakData = new Waveformer.PeakData(peak, peakIndex);
				handler.sendMessage(handler.obtainMessage(616, peakData));
				peak = 0;
				peakIndex++;
			}
		}
	}

	/**
	 * Returns the index of the first track whose MIME type starts with type, e.g.
	 * "audio/mp4a-latm" for "audio", or -1 if there is none.
	 */
	public static int findTrack(MediaExtractor extractor, String type) {
		int result = -1;
		for (int i = 0; i < extractor.getTrackCount(); ++i) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith(type)) {
				Log.d("ExtractWorker", "Extractor selected track " + i + " (" + mime + "): " + format);
				result = i;
				break;
			}
		}
		return result;
	}
}
