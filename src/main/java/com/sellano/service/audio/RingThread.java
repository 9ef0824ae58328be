/*
 * Plays a repeating ring tone on the voice-call stream. run builds a four-second buffer holding
 * one second of 450 Hz tone followed by three seconds of silence. It writes that buffer to an
 * AudioTrack 80 samples at a time until isRun clears. startRingThread and stopRingThread keep a
 * single shared instance in mRingThread.
 */
package com.sellano.service.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import java.util.Arrays;

public class RingThread extends Thread {
	/**
	 * 32000 samples is four seconds at 8 kHz.
	 */
	private static final int mRinglen = 8000 * 2 * 2;
	private static final int mBiteSize = 80 * 100;
	private static int SAMPLE_RATE_IN_HZ = 8000;
	private static RingThread mRingThread = null;

	private volatile boolean isRun = false;

	private AudioTrack mAudioTrack;

	public RingThread() {
	}

	public RingThread(Context context) {

	}

	// Fills the first quarter of the buffer with a sine tone, the rest stays silent
	private static void Gen450Hz(int sampleRate, double frequency, short[] pcmBuffer) {
		Arrays.fill(pcmBuffer, (short) 0);
		// 2·asin(1) equals π, so step is 2π·450/8000 ≈ 0.353 radians per sample.
		double pi = 2 * Math.asin(1);
		double step = (2 * pi * frequency) / sampleRate;
		// 32000 / 4 = 8000 samples, the first second of the buffer.
		int datalen = pcmBuffer.length / 4;
		for (int i = 0; i < datalen; i++) {
			pcmBuffer[i] = (short) (Math.sin(step * i) * Short.MAX_VALUE);
		}
	}

	public static void startRingThread() {
		if (mRingThread == null) {
			mRingThread = new RingThread();
			mRingThread.start();
		}
	}

	public static void stopRingThread() {
		if (mRingThread != null) {
			mRingThread.Stop();
			mRingThread = null;
		}
	}

	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		setPriority(Thread.MAX_PRIORITY);
		int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minSize < 240 * 8) {
			minSize = 240 * 8;
		}
		mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
				SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minSize,
				AudioTrack.MODE_STREAM);
		mAudioTrack.play();
		short[] pcm = new short[mRinglen];
		Gen450Hz(SAMPLE_RATE_IN_HZ, 450, pcm);
		System.out.println("bufferSize=" + minSize);
		int pos = 0;
		try {
			while (isRun) {
				mAudioTrack.write(pcm, pos, 80);
				pos += 80;
				// 32000 is a multiple of 80, so pos reaches exactly 32000 and wraps to 0 without
				// skipping any samples.
				if ((mRinglen - pos) < 80) {
					pos = 0;
				}
			}
		} catch (Exception e) {
		}
		mAudioTrack.stop();
		mAudioTrack.release();
	}

	public void Stop() {
		// The track is stopped before isRun is cleared and the thread joined; run then stops and
		// releases the track as it exits.
		if (mAudioTrack != null)
			mAudioTrack.stop();
		isRun = false;
		try {
			join();
		} catch (Exception e) {
		}
	}

	@Override
	public void start() {
		if (!isRun) {
			isRun = true;
			super.start();
		}
	}

}
