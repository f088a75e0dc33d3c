/*
 * Draws an audio waveform for a time range of a file into a row of image views, split into bitmaps
 * up to 512 pixels wide. The constructor starts a draw thread with its own looper and handler,
 * then creates the bitmaps, canvases, views and paints. setStartEnd fixes the range and the
 * samples per pixel. startExtraction splits the range into equal chunks on a shared queue and
 * starts workers that post peaks to the draw thread. That thread draws each peak as one pixel
 * column and asks ImageUpdateHandler to refresh its view; once every worker reports finished, the
 * draw looper quits and the completion listener gets the elapsed time.
 */
package app.waveform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrelio.ffimp.FFExeption;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Waveformer {
	/**
	 * Held while onExtractionFinished reads every worker's finished state.
	 */
	private final Object lock = new Object();
	private String filePath;
	ExtractTask[] extractors;
	private LinearLayout container;
	private DrawThread drawThread;
	Paint darkPaint;
	Paint brightPaint;
	private Context context;
	private ImageView[] imageViews;
	private Bitmap[] bitmaps;
	private Canvas[] canvases;
	private int width;
	private int height;
	private ImageUpdateHandler imageHandler;
	private long rangeUs;
	private int samplesPerPixel;
	private int sampleRate;
	private long startTime;
	private int bitmapCount;
	CompletionListener completionListener;
	long startedAt;
	/**
	 * Picks CodecExtractor when true and FFmpegExtractor otherwise; it is read only when
	 * startExtraction creates the workers.
	 */
	public boolean useMediaCodec = false;

	public Waveformer(Context context, String filePath, LinearLayout container, int width, int height) {
		this.context = context;
		this.container = container;
		this.filePath = filePath;
		this.height = height;
		this.width = width;
		initialize();
	}

	private void computeSamplesPerPixel() {
		// E.g. a 10 s range over 1000 px at 44100 Hz gives 441 samples per pixel; the range is
		// first truncated to whole milliseconds.
		float rangeSec = (int) (rangeUs / 1000L) / 1000f;
		samplesPerPixel = (int) (sampleRate * rangeSec / width);
	}

	private void onExtractionFinished() {
		boolean allFinished = true;
		synchronized (lock) {
			// A single unfinished worker makes the result false; every worker must report
			// finished.
			for (int i = 0; i < extractors.length; i++) {
				if (allFinished && extractors[i].isFinished()) {
					allFinished = true;
				} else {
					allFinished = false;
				}
			}
		}
		if (allFinished) {
			// Runs on the draw thread from WaveHandler, so this quits that thread's looper, and
			// the listener is called on that thread too.
			drawThread.quitLooper();
			long time = System.currentTimeMillis()-startedAt;
			if (completionListener != null) {
				completionListener.onCompleted(time);
			}
		}
	}

	private void initialize() {
		drawThread = new DrawThread();
		imageHandler = new ImageUpdateHandler(this);
		// Fixed rate used for the sample and peak indexes; CodecExtractor reads its own rate from
		// the file instead.
		sampleRate = 44100;
		createBitmaps();
		createPaints();
	}

	public void createBitmaps() {
		int bitmapWidth =512;
		// E.g. width 1300 gives 3 bitmaps, 512, 512 and 276 pixels wide.
		bitmapCount = (int) Math.ceil(width / (float) bitmapWidth);
		Log.d("Waveformer", "BitmapCount:" + bitmapCount);
		bitmaps = new Bitmap[bitmapCount];
		canvases = new Canvas[bitmapCount];
		imageViews = new ImageView[bitmapCount];
		for (int i = 0; i < bitmapCount; i++) {
			int wdth = bitmapWidth;
			if ((i + 1) * bitmapWidth > width) {
				wdth = width - i * bitmapWidth;
			}
			bitmaps[i] = Bitmap.createBitmap(wdth, height, Bitmap.Config.ARGB_8888);
			canvases[i] = new Canvas();
			canvases[i].setBitmap(bitmaps[i]);
			ImageView waveField = new ImageView(context);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(wdth, ViewGroup.LayoutParams.WRAP_CONTENT);
			waveField.setLayoutParams(params);
			imageViews[i] = waveField;
			container.addView(waveField);
		}
	}

	public void createPaints() {
		darkPaint = new Paint();
		darkPaint.setStyle(Paint.Style.STROKE);
		darkPaint.setColor(Color.rgb(67, 111, 160));
		darkPaint.setStrokeWidth(2);
		darkPaint.setStrokeMiter(2);
		darkPaint.setStrokeCap(Paint.Cap.ROUND);
		brightPaint = new Paint();
		brightPaint.setStyle(Paint.Style.STROKE);
		brightPaint.setColor(Color.rgb(0, 191, 225));
		brightPaint.setStrokeWidth(2);
		brightPaint.setStrokeMiter(2);
		brightPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void stopExtractors() {
		for (int i = 0; i < extractors.length; i++) {
			extractors[i].stop();
		}
		if (drawThread != null) {
			// The quit is posted rather than called so that quitLooper runs on the draw thread
			// itself.
			drawThread	.getHandler().obtainMessage(432, true).sendToTarget();
		}
	}

	public class WaveHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 432:
					// 432 with true comes from stopExtractors; 432 with false comes from a worker
					// that finished.
					if ((Boolean) msg.obj) {
						drawThread.quitLooper();
					} else {
						onExtractionFinished();
					}
					break;
				case 616:
					PeakData peakData = (PeakData) msg.obj;
					drawSample(peakData.peak, peakData.index);
					break;
			}
		}
	}

	private class DrawThread implements Runnable {
		private WaveHandler handler;
		private boolean ready;

		/**
		 * Blocks the creating thread until run has made the handler, so getHandler is not null
		 * when startExtraction gives it to the workers.
		 */
		public DrawThread() {
			new Thread(this, "DrawTask").start();
			waitReady();
			Log.e("Waveformer", "DrawTask is Running");
		}

		private void waitReady() {
			synchronized (this) {
				while (!ready) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public WaveHandler getHandler() {
			return handler;
		}

		public void quitLooper() {
			// This quits the calling thread's looper. It ends the draw thread only when called
			// from that thread, which is why stopExtractors sends a message. Peaks already queued
			// are still drawn: another worker's 432 can come before the last peaks of a worker
			// that has finished since.
			Looper looper = Looper.myLooper();
			if (looper != null) looper.quitSafely();
		}

		@Override
		public void run() {
			Looper.prepare();
			synchronized (this) {
				handler = new WaveHandler();
				ready = true;
				notifyAll();
			}
			Looper.loop();
			// Runs after the looper quits; clearing drawThread makes a later stopExtractors skip
			// posting.
			ready = false;
			drawThread = null;
			Log.e("Waveformer", "DrawTask Ended");
		}
	}

	public static class SampleRange {
		long startUs;
		long endUs;

		public SampleRange(long start, long end) {
			startUs = start;
			endUs = end;
		}
	}

	public static class PeakData {
		float peak;
		int index;

		public PeakData(float peak, int index) {
			this.peak = peak;
			this.index = index;
		}
	}


	public void drawSample(float peak, int index) {
		float amp = Math.abs(peak);
		float lineLength = height * amp;
		float mid = height * 0.5f;
		// The peak index is the pixel column, e.g. index 1100 falls in bitmap 2 at x 76.
		int pos = (int) Math.floor(index / 512f);
		if (pos < bitmapCount) {
			Canvas bitmapCanvas = canvases[pos];
			int xPos = index % 512;
			// The dark line spans the full peak height around the middle; the bright one spans
			// half of it.
			bitmapCanvas.drawLine(xPos, mid - lineLength * 0.5f, xPos, mid + lineLength * 0.5f, darkPaint);
			bitmapCanvas.drawLine(xPos, mid - lineLength * 0.25f, xPos, mid + lineLength * 0.25f, brightPaint);
			// This runs on the draw thread, so the view update goes through ImageUpdateHandler,
			// which is tied to the constructing thread's looper.
			imageHandler.obtainMessage(0, pos).sendToTarget();
		} else {
			Log.d("Waveformer", "Array out of bounds: step:" + index + " pos:" + pos + " BcOUNT:" + bitmapCount);
		}
	}

	public void setStartEnd(long start, long end) {
		startTime = start;
		// Must be called before startExtraction, which splits rangeUs and passes samplesPerPixel
		// on to the workers.
		rangeUs = end - start;
		computeSamplesPerPixel();
		Log.d("Waveformer", "setStartEnd: " + rangeUs);
	}

	public void startExtraction(int workers, int chunks) throws FFExeption {
		this.extractors = new ExtractTask[workers];
		// Capacity equals chunks, so every put below succeeds without blocking.
		BlockingQueue<SampleRange> queue = new ArrayBlockingQueue<>(chunks);
		// Integer division, e.g. 10,000,000 µs in 4 chunks gives ranges of 2,500,000 µs.
		long size = rangeUs / chunks;
		for (int i = 0; i < chunks; i++) {
			SampleRange range = new SampleRange(i * size + startTime, (i + 1) * size + startTime);
			try {
				queue.put(range);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < extractors.length; i++) {
			if(useMediaCodec) {
				extractors[i] = new CodecExtractor();
			}else {
				extractors[i] = new FFmpegExtractor();
			}
			extractors[i].prepare(filePath, drawThread.getHandler(), samplesPerPixel, sampleRate, queue);
			extractors[i].setStartOffset(startTime);
		}
		// Started only once all exist: a worker that finishes at once has onExtractionFinished
		// look at every entry of extractors.
		for (int i = 0; i < extractors.length; i++) {
			extractors[i].start();
		}
		startedAt = System.currentTimeMillis();
	}

	public static interface CompletionListener{
		void onCompleted(long time);
	}


	public class ImageUpdateHandler extends Handler {

		public ImageUpdateHandler(Waveformer editor) {
			WeakReference<Waveformer> viewWR = new WeakReference<>(editor);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the constructing thread's looper, where the view is given its updated
			// bitmap.
			int position = (Integer) msg.obj;
			imageViews[position].setImageBitmap(bitmaps[position]);
		}
	}

	public void stop() {
		stopExtractors();
	}
}
