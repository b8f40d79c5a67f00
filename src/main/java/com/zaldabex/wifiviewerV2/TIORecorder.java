/*
 * Encodes frames handed in by the caller to H.264 and microphone PCM pulled from AudioCapture to
 * AAC, and muxes both into one MP4. recordStart builds both encoders and the muxer and arms a
 * one-second timer. setInBitmap and each timer tick feed their encoder, then call drain, which
 * adds a track as each encoder reports its format and holds samples in mPending until both tracks
 * exist. Pausing shifts the video clock by the paused span, while the audio clock counts only the
 * bytes fed. recordEnd comes last: it ends both streams, stops the muxer and releases everything.
 */
package com.zaldabex.wifiviewerV2;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.android.opensource.libraryyuv.Libyuv;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the frames handed to setInBitmap and the microphone, through AudioCapture, into an MP4:
 * H.264 video and AAC audio from MediaCodec, written by MediaMuxer. Frames, audio and the timer
 * are handled on the main thread; presentation times leave out the paused time.
 */
public class TIORecorder {
	private int mWidth;
	private int mHeight;
	private int mFps;
	/**
	 * Compared with mSeconds on every unpaused tick; reaching it ends the recording.
	 */
	private int mMaxRecordTime;
	private TIORecorderCallback mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private MediaCodec mVideoCodec;
	private MediaCodec mAudioCodec;
	private MediaMuxer mMuxer;
	/**
	 * Muxer track indices, -1 until the encoder's format arrives; the muxer starts only once both
	 * are set.
	 */
	private int mVideoTrack;
	private int mAudioTrack;
	/**
	 * Until mMuxer.start has run, drain copies samples into mPending instead of writing them.
	 */
	private boolean mMuxerStarted;
	/** Samples encoded before both tracks are known, written once the muxer starts. */
	private final List<Sample> mPending = new ArrayList<Sample>();
	private AudioCapture mAudioCapture;

	private boolean mRecording = false;
	private boolean mPaused = false;
	/**
	 * Size frozen at recordStart, so setResolution during a recording never changes the frames fed
	 * to the running encoder.
	 */
	private int mRecWidth;
	private int mRecHeight;
	/**
	 * nanoTime at recordStart; videoTimeUs subtracts it and mPausedTotalNs.
	 */
	private long mStartNs;
	/**
	 * nanoTime of the latest pause, folded into mPausedTotalNs on resume.
	 */
	private long mPauseNs;
	private long mPausedTotalNs;
	/**
	 * PCM bytes queued to the audio encoder; audioTimeUs derives the audio clock from this count.
	 */
	private long mAudioBytes;
	private int mSeconds;

	/**
	 * A copy of one encoded output buffer, needed because drain hands the codec's buffer back
	 * right after reading it.
	 */
	private static class Sample {
		boolean video;
		ByteBuffer data;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	}

	/** Counts the recorded seconds, once a second while not paused, and stops at the maximum. */
	private final Runnable mTimer = new Runnable() {
		@Override
		public void run() {
			if (!mRecording)
				return;
			if (!mPaused) {
				// Audio is pulled here too, so sound keeps reaching its encoder when no frames
				// arrive.
				feedAudio();
				mSeconds++;
				if (mCallback != null)
					mCallback.recordTimerCallback(mSeconds);
				if (mSeconds >= mMaxRecordTime) {
					// recordEnd clears mRecording and removes this runnable, so returning here
					// skips the re-post.
					recordEnd();
					if (mCallback != null)
						mCallback.recordAutoStopCallback(1);
					return;
				}
			}
			// Re-posted while paused as well, so counting goes on after resume without a new post.
			mHandler.postDelayed(this, 1000);
		}
	};

	public TIORecorder(int width, int height, int fps) {
		mWidth = width;
		mHeight = height;
		mFps = fps;
	}

	public void setCallback(TIORecorderCallback callback) {
		mCallback = callback;
	}

	/** The maximum recording time in seconds. */
	public void setMaxRecordTime(int seconds) {
		mMaxRecordTime = seconds;
	}

	/** Takes effect at the next recordStart; frames of another size are scaled to it. */
	public void setResolution(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setFPS(int fps) {
		mFps = fps;
	}

	public void recordStart(String path) {
		// A second start during a recording is ignored and the running file kept.
		if (mRecording)
			return;
		// Made first because its SampleRate configures the AAC format.
		mAudioCapture = new AudioCapture();
		try {
			MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
			// Planar YUV 4:2:0 matches the Y, U and V planes setInBitmap writes one after another.
			video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
			// Bit rate scales with the pixel count: 640x480 gives 640*480*4 = 1,228,800 bit/s.
			video.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
			video.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
			video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			mVideoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			mVideoCodec.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mVideoCodec.start();

			// One channel, matching the 16-bit mono that audioTimeUs assumes.
			MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mAudioCapture.SampleRate, 1);
			audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			audio.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
			mAudioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			mAudioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mAudioCodec.start();

			mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			Log.e("TIORecorder", "recordStart: " + path, e);
			mAudioCapture.close();
			return;
		}
		// Tracks start unknown so the muxer waits for both encoders' format changes in this
		// recording.
		mVideoTrack = -1;
		mAudioTrack = -1;
		mMuxerStarted = false;
		mPending.clear();
		mRecWidth = mWidth;
		mRecHeight = mHeight;
		mStartNs = System.nanoTime();
		mPausedTotalNs = 0;
		mAudioBytes = 0;
		mSeconds = 0;
		mPaused = false;
		mRecording = true;
		mHandler.postDelayed(mTimer, 1000);
	}

	/** Encodes one frame, converted from ARGB to I420 with Libyuv. */
	public void setInBitmap(Bitmap bitmap) {
		if (!mRecording || mPaused)
			return;
		int w = mRecWidth, h = mRecHeight;
		if (bitmap.getWidth() != w || bitmap.getHeight() != h)
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Colour ints laid out little-endian are libyuv's ARGB: B, G, R, A in memory.
		ByteBuffer argb = ByteBuffer.allocate(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
		argb.asIntBuffer().put(pixels);
		// Chroma planes are half size each way, rounded up: 641x481 gives 321*241 = 77,361 bytes
		// each.
		int chroma = (w + 1) / 2 * ((h + 1) / 2);
		byte[] y = new byte[w * h], u = new byte[chroma], v = new byte[chroma];
		Libyuv.ARGBToI420(argb.array(), w * 4, w, h, y, u, v);

		// Waits up to 10 ms for an input buffer; with none free the frame is not queued.
		int index = mVideoCodec.dequeueInputBuffer(10000);
		if (index >= 0) {
			ByteBuffer in = mVideoCodec.getInputBuffer(index);
			in.clear();
			in.put(y).put(u).put(v);
			// Stamped with elapsed time less pauses rather than a frame count, so an uneven frame
			// rate keeps real timing.
			mVideoCodec.queueInputBuffer(index, 0, in.position(), videoTimeUs(), 0);
		}
		// Timeout 0 writes only output already waiting, so a frame never blocks on the encoder.
		drain(mVideoCodec, true, 0);
		feedAudio();
	}

	/** The time recorded so far, paused time left out. */
	private long videoTimeUs() {
		// Example: 10 s after start with 3 s paused gives 7,000,000 microseconds.
		return (System.nanoTime() - mStartNs - mPausedTotalNs) / 1000;
	}

	/** The time of the audio taken so far: 16-bit mono samples. */
	private long audioTimeUs() {
		// Two bytes per sample: with a SampleRate of 8000, 32,000 bytes give 32000*1000000/16000 =
		// 2,000,000 microseconds; multiplying first keeps the precision.
		return mAudioBytes * 1000000 / (2 * mAudioCapture.SampleRate);
	}

	/** Hands the captured audio to the AAC encoder. */
	private void feedAudio() {
		byte[] data;
		// Takes chunks of up to 2048 bytes until getData returns an empty array.
		while ((data = mAudioCapture.getData(2048)).length > 0) {
			int index = mAudioCodec.dequeueInputBuffer(10000);
			// Feeding stops until the next call when no input buffer frees within 10 ms.
			if (index < 0)
				break;
			ByteBuffer in = mAudioCodec.getInputBuffer(index);
			in.clear();
			in.put(data);
			// Stamped before mAudioBytes grows, so each chunk carries the time of its first
			// sample.
			mAudioCodec.queueInputBuffer(index, 0, data.length, audioTimeUs(), 0);
			mAudioBytes += data.length;
		}
		drain(mAudioCodec, false, 0);
	}

	/** Writes what the encoder has ready; returns true at its end of stream. */
	private boolean drain(MediaCodec codec, boolean video, long timeoutUs) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (true) {
			int index = codec.dequeueOutputBuffer(info, timeoutUs);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
				return false;
			// Each encoder reports its format once before its first sample; that format becomes
			// its track.
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				int track = mMuxer.addTrack(codec.getOutputFormat());
				if (video)
					mVideoTrack = track;
				else
					mAudioTrack = track;
				// The muxer can start only after every track is added, so it waits for both
				// encoders; held samples then go out in arrival order.
				if (mVideoTrack >= 0 && mAudioTrack >= 0) {
					mMuxer.start();
					mMuxerStarted = true;
					for (Sample sample : mPending)
						mMuxer.writeSampleData(sample.video ? mVideoTrack : mAudioTrack, sample.data, sample.info);
					mPending.clear();
				}
			} else if (index >= 0) {
				ByteBuffer out = codec.getOutputBuffer(index);
				// Config buffers carry format data already given through addTrack, and empty
				// buffers hold no sample, so both are skipped.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
					// Bounds the buffer so the write or the copy reads only this sample's bytes.
					out.position(info.offset).limit(info.offset + info.size);
					if (mMuxerStarted) {
						mMuxer.writeSampleData(video ? mVideoTrack : mAudioTrack, out, info);
					} else {
						Sample sample = new Sample();
						sample.video = video;
						sample.data = ByteBuffer.allocate(info.size);
						sample.data.put(out).flip();
						// Offset 0 because the copy begins at the front of its own buffer.
						sample.info.set(0, info.size, info.presentationTimeUs, info.flags);
						mPending.add(sample);
					}
				}
				// Released in every case, or the encoder runs out of output buffers.
				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					return true;
			}
		}
	}

	public void recordPause() {
		if (!mRecording || mPaused)
			return;
		mPaused = true;
		mPauseNs = System.nanoTime();
		mAudioCapture.capture_pause();
	}

	public void recordResume() {
		if (!mRecording || !mPaused)
			return;
		// Example: paused at 5 s and resumed at 8 s adds 3 s to the total.
		mPausedTotalNs += System.nanoTime() - mPauseNs;
		mPaused = false;
		mAudioCapture.capture_resume();
	}

	/** Ends both streams and closes the file. */
	public void recordEnd() {
		if (!mRecording)
			return;
		// Audio still buffered is queued before the capture closes.
		feedAudio();
		mRecording = false;
		mHandler.removeCallbacks(mTimer);
		mAudioCapture.close();
		endStream(mVideoCodec, true, videoTimeUs());
		endStream(mAudioCodec, false, audioTimeUs());
		// stop is called only on a started muxer; a recording ended before both formats arrived is
		// just released.
		if (mMuxerStarted)
			mMuxer.stop();
		mMuxer.release();
	}

	private void endStream(MediaCodec codec, boolean video, long presentationUs) {
		// The end-of-stream marker needs an input buffer; with none within 10 ms the encoder is
		// stopped undrained.
		int index = codec.dequeueInputBuffer(10000);
		if (index >= 0) {
			codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			// Up to 50 drains, each returning after a 10 ms wait with nothing ready, wait for the
			// end-of-stream buffer.
			for (int i = 0; i < 50 && !drain(codec, video, 10000); i++)
				;
		}
		codec.stop();
		codec.release();
	}
}
