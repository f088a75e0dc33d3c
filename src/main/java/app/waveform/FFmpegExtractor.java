/*
 * Produces the same peak messages as the MediaCodec worker, but reads PCM through AudioReader,
 * whose listener delivers data and completion callbacks. start calls decodeLoop, which takes one
 * range from the shared queue, seeks the reader to it, sets its end time and starts it. The
 * reader's OnFinished then calls decodeLoop for the next range. When no range is left or stop has
 * been called, the reader is released under lock and message 432 with false reports that this
 * worker is done.
 */
package app.waveform;

import android.util.Log;

import com.dalrelio.ffimp.AudioReader;
import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class FFmpegExtractor implements ExtractTask {



	private String filePath;
	private int sampleRate;
	private BlockingQueue<Waveformer.SampleRange> queue;
	private Waveformer.WaveHandler handler;
	private AudioReader ffmpegReader;
	/**
	 * Fixed at two channels, so processPcm treats the reader's output as interleaved stereo 16-bit
	 * PCM.
	 */
	private int channels = 2;
	private volatile boolean stopped = false;
	private volatile boolean finished = false;
	private long startOffset;
	/**
	 * Guards the reader's release and the finished flag across stop, the last decodeLoop call and
	 * isFinished.
	 */
	private Object lock = new Object();
	private AudioReaderListener readerListener = new AudioReaderListener() {
		@Override
		public boolean OnData(byte[] data) {
			processPcm(data);
			return true;
		}

		@Override
		public void OnDestroy() {
		}

		@Override
		public void OnStop() {
		}

		@Override
		public void OnFinished() {
			decodeLoop();
		}
	};
	private int samplesPerPeak;

	private void openReader() throws FFExeption {
		ffmpegReader = new AudioReader();
		ffmpegReader.open(filePath);
		ffmpegReader.setListener(readerListener);
	}
	@Override
	public void prepare(String filePath, Waveformer.WaveHandler handler, int samplesPerPixel, int sampleRate, BlockingQueue<Waveformer.SampleRange> queue) throws FFExeption {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
		openReader();
		this.queue = queue;
		this.handler = handler;
		if(handler == null){
			Log.e("ExtractWorker","ExtractWorker: Handler IS NULL");
		}
		this.samplesPerPeak = samplesPerPixel;
	}

	float peak = 0f;
	int sampleCount = 0;
	int peakIndex = 0;
	public void processPcm(byte[] data) {
		int a, b;
		float sample;
		int size = data.length;
		// Same frame walk as the codec worker: only the first channel of each 4-byte stereo frame
		// is measured.
		for (int i = 0; i < size; i += channels * 2) {
			a = data[i] & 0xFF;
			b = data[i + 1] & 0xFF;
			short sample16 = (short) ((a | (b << 8)));
			sample = Math.abs(sample16 / 32767f);
			if (sample > peak) {
				peak = sample;
			}
			sampleCount++;
			if (sampleCount % samplesPerPeak == 0) {
				Waveformer.PeakData peakData = new Waveformer.PeakData(peak, peakIndex);
				handler.sendMessage(handler.obtainMessage(616, peakData));
				peak = 0;
				peakIndex++;
			}
		}
	}


	// Reads one range per call; the reader's OnFinished starts the next one
	public void decodeLoop() {
		if (!queue.isEmpty() && !stopped) {
			Waveformer.SampleRange range = null;
			try {
				// Reader callbacks of several workers run on their own threads: poll does not wait,
				// as another worker may take the last range between the check and the poll.
				range = queue.poll(0, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (range != null) {
				Log.d("ExtractWorker", "run: Worker took job");
				// E.g. a range start of 1.5 s with offset 0 at 44100 Hz gives sampleCount 66150
				// and, at 441 samples per peak, peakIndex 150.
				float startSec = (int) ((range.startUs - startOffset) / 1000L) / 1000f;
				sampleCount = (int) (sampleRate * startSec);
				peakIndex = (int) (sampleRate * startSec / samplesPerPeak);
				peak = 0f;
				// The reader seeks by absolute file time, not relative to startOffset.
				float start = (int) (range.startUs / 1000L) / 1000f;
				ffmpegReader.seekSeconds(start);
				// End time in whole milliseconds, e.g. 3,250,000 µs gives 3250.
				ffmpegReader.setEndTimeMs((int) (range.endUs / 1000L));
				ffmpegReader.start();
			} else {
				// Nothing was left: this call now finds the queue empty and reports finished.
				decodeLoop();
			}

		} else {
			synchronized(lock) {
				// Also reached after stop, when the next OnFinished calls decodeLoop.
				ffmpegReader.release();
				ffmpegReader = null;
				finished = true;
				handler.obtainMessage(432, false).sendToTarget();
			}
		}
		Log.d("ExtractWorker", "run: Job is finished!");
	}

	@Override
	public void start() {
		decodeLoop();
	}

	@Override
	public void stop() {
		stopped = true;
		synchronized(lock) {
			// Null once decodeLoop has already released the reader.
			if(ffmpegReader != null) {
				ffmpegReader.release();
			}
		}
	}

	@Override
	public boolean isFinished() {
		synchronized(lock) {
			return finished;
		}
	}

	@Override
	public void setStartOffset(long offset) {
		startOffset = offset;
	}

}
