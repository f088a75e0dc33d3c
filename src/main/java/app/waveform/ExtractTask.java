/*
 * Common contract of the waveform workers: prepare with a shared range queue and handler, set the
 * start offset, start, then poll isFinished or call stop.
 */
package app.waveform;

import com.dalrelio.ffimp.FFExeption;

import java.util.concurrent.BlockingQueue;

public interface ExtractTask {
	void prepare(String filePath, Waveformer.WaveHandler handler, int samplesPerPixel, int sampleRate, BlockingQueue<Waveformer.SampleRange> queue) throws FFExeption;
	void start();
	void stop();
	boolean isFinished();
	void setStartOffset(long offset);
}
