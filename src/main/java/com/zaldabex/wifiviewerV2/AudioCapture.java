package com.zaldabex.wifiviewerV2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

/**
 * Capture thread that keeps the last 32000 bytes of 8 kHz 16-bit mono microphone audio, 2 seconds,
 * in a ring buffer that getData drains.
 */
public class AudioCapture extends Thread {

	
	private volatile boolean stopped = false;
	private volatile boolean paused = false;
	private final int BufferSize = 32000;
	private byte inbuffer[] = new byte[BufferSize];
	private int write_index = 0;
	private int read_index = 0;
	public final int SampleRate = 8000;

	public AudioCapture() {
		Log.i("test", "Init Audio Capture");

		// The constructor starts the thread, so capture begins as soon as the object exists.
		start();
	}

	public void run() {

		Log.i("test", "Running Audio Thread");
		// Set here, so that the capture thread runs at audio priority, not the thread that made it.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int bytes_read;
		// 1600 bytes is 800 samples, 0.1 s of audio per read.
		byte[] tempbuffer = new byte[1600];
		AudioRecord recorder = null;

		try {
			Log.i("test", "Recorder started");

			int bufferSize = AudioRecord.getMinBufferSize(SampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 10);

			recorder.startRecording();

			Log.i("test", "Recorder started");

			while (stopped != true) {

				// While paused nothing is read and both indices stay where they are.
				if (paused == true)
					continue;

				bytes_read = recorder.read(tempbuffer, 0, tempbuffer.length);

				// getData reads the buffer and the indices from another thread.
				synchronized (this) {
					// Bytes not yet read, before this chunk.
					int unread = (write_index - read_index + BufferSize) % BufferSize;

					// The chunk crosses the buffer end, so it is split: write_index 31200 with 1600
					// bytes copies 800 to the end, 800 to the start, and write_index becomes 800.
					if ((write_index + bytes_read) > inbuffer.length) {
						int part1_len = BufferSize - write_index;
						int part2_len = bytes_read - part1_len;

						System.arraycopy(tempbuffer, 0, inbuffer, write_index,
								part1_len);
						System.arraycopy(tempbuffer, part1_len, inbuffer, 0,
								part2_len);

						write_index = part2_len;

					} else {
						System.arraycopy(tempbuffer, 0, inbuffer, write_index,
								bytes_read);

						write_index += bytes_read;

						if (write_index >= BufferSize)
							write_index = 0;
					}

					// The writer overran the reader: the oldest audio is dropped, and reading starts
					// one 16-bit sample past write_index, so the newest audio is read in order.
					if (unread + bytes_read >= BufferSize)
						read_index = (write_index + 2) % BufferSize;
				}

			}

		} catch (Throwable x) {
			Log.w("Audio", "Error reading voice audio", x);
		} finally {
			// The recorder is null, or not initialized, when the microphone could not be opened.
			if (recorder != null) {
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
					recorder.stop();
				recorder.release();
			}
		}
	}

	/**
	 * Returns at most lenth bytes, fewer if fewer are available, and advances read_index past
	 * them.
	 */
	public synchronized byte[] getData(int lenth) {
		byte ret_data[] = null;

		// Equal indices mean nothing new has been captured.
		if (write_index == read_index)
			return new byte[0];

		if (write_index > read_index) {
			// normal case, read from read_index to write_index

			if ((write_index - read_index) < lenth)
				lenth = write_index - read_index;

			ret_data = new byte[lenth];
			System.arraycopy(inbuffer, read_index, ret_data, 0, lenth);
			read_index = read_index + lenth;

			if (read_index >= BufferSize)
				read_index = 0;

		} else {
			// read_index > write_index, data wraps around the buffer end

			int miniLenth = BufferSize - read_index + write_index;

			if (miniLenth < lenth)
				lenth = miniLenth;

			ret_data = new byte[lenth];

			if ((BufferSize - read_index) >= lenth) {
				System.arraycopy(inbuffer, read_index, ret_data, 0, lenth);
				read_index = read_index + lenth;

				if (read_index >= BufferSize)
					read_index = 0;

			} else {
				// The wrapped copy takes the tail from read_index, then the rest from index 0.
				int part1_len = BufferSize - read_index;
				int part2_len = lenth - part1_len;
				System.arraycopy(inbuffer, read_index, ret_data, 0, part1_len);

				System.arraycopy(inbuffer, 0, ret_data, part1_len, part2_len);

				read_index = part2_len;
			}
		}

		return ret_data;
	}

	public void capture_pause() {
		paused = true;
	}

	public void capture_resume() {
		paused = false;
	}

	public void close() {
		stopped = true;
	}

}
