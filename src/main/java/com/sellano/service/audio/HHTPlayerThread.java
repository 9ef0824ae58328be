/*
 * Decodes incoming voice frames and plays them. This thread reads packets from mEndpoint, decodes
 * them with G729Codec or AMRNB and stores the PCM in a ring buffer. The inner AudioTrackThread
 * drains that buffer one frame at a time, applies gain, passes each frame to mAec.bufferFarend and
 * writes it to an AudioTrack. The two threads touch the ring only through the synchronized
 * putBuffer and getBuffer. start launches the playback thread first, and Stop ends both loops by
 * clearing isRun.
 */
package com.sellano.service.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.hhtong.service.audio.Aec;
import com.hhtong.service.audio.codecs.AMRNB;
import com.hhtong.service.audio.codecs.G729Codec;
import com.sellano.service.Endpoint;
import com.sellano.service.KAdaptureDelay;

import java.util.Arrays;

/**
 * Decodes received RTP voice into a ring buffer on this thread while an inner AudioTrackThread
 * drains it to the speaker in frames of mFrameSize samples.
 */
public class HHTPlayerThread extends Thread {
	private int mPayLoad = 0;
	private static int SAMPLE_RATE_IN_HZ = 8000;
	/**
	 * 8000 samples is one second at 8 kHz and a multiple of both frame sizes, so with one-frame
	 * writes a one-frame read never runs past the end of the array.
	 */
	private static final int DEFINESIZE = SAMPLE_RATE_IN_HZ;

	private int mFrameSize, mEncodeSize;
	private boolean isRun = false;

	private Endpoint mEndpoint;
	private Aec mAec;

	private short[] buffer = new short[DEFINESIZE];
	private int putPos = 0, getPos = 0, bufferSize = 0;
	// Number of initial packets dropped before buffering starts
	private int writeTimes = 100;

	private float mAgcRate = 5.0f;

	private KAdaptureDelay mAdapturedelay = new KAdaptureDelay();

	private AudioTrackThread mATT = new AudioTrackThread();

	public HHTPlayerThread(Endpoint audiosource, Aec aec, int payload) {
		mPayLoad = payload;
		mAec = aec;
		mEndpoint = audiosource;
		init();

	}

	/**
	 * Re-arms the startup drop, so after a device change another second of audio (100 × 80 or 50 ×
	 * 160 samples) is discarded.
	 */
	public synchronized void ReInit() {
		putPos = 0;
		getPos = 0;
		bufferSize = 0;
		if (mPayLoad == 18) {
			writeTimes = 100;
		} else if (mPayLoad == 13) {
			writeTimes = 50;
		}
	}

	/**
	 * When the reader lags, bufferSize is capped at 8000 and new samples overwrite ones not yet
	 * read.
	 */
	private synchronized void putBuffer(short[] source, int size) {
		if (writeTimes > 0) {

			writeTimes--;
			return;
		}

		bufferSize += size;
		if (bufferSize > DEFINESIZE) {
			bufferSize = DEFINESIZE;
		}

		if ((putPos + size) > DEFINESIZE) {
			int rightspace = DEFINESIZE - putPos;
			int leftspace = size - rightspace;
			System.arraycopy(source, 0, buffer, putPos, rightspace);
			System.arraycopy(source, rightspace, buffer, 0, leftspace);
		} else {
			System.arraycopy(source, 0, buffer, putPos, size);
		}
		// 处理缓冲区
		putPos = (putPos + size) % DEFINESIZE;
	}

	/**
	 * When less than a frame is buffered, the caller gets silence and nothing is consumed, so
	 * playback never waits for the decoder.
	 */
	private synchronized void getBuffer(short[] out) {
		if (bufferSize < mFrameSize) {
			Arrays.fill(out, (short) 0);
		} else {
			System.arraycopy(buffer, getPos, out, 0, mFrameSize);
			bufferSize -= mFrameSize;
			getPos = (getPos + mFrameSize) % DEFINESIZE;
		}

	}

	/**
	 * Payload 18 means 80-sample (10 ms) frames from 10-byte packets, and 13 means 160-sample (20
	 * ms) frames from 13-byte packets. Any other payload creates no codec, and run() decodes
	 * nothing.
	 */
	private void init() {
		if (mPayLoad == 18) {
			m729Decode = new G729Codec();
			mFrameSize = 80;
			mEncodeSize = 10;
			writeTimes = 100;
		} else if (mPayLoad == 13) {
			mAmrnb = new AMRNB();
			mFrameSize = 160;
			mEncodeSize = 13;
			writeTimes = 50;
		}
	}

	private G729Codec m729Decode;
	private AMRNB mAmrnb;

	private void G729Run() {
		m729Decode.initDecoder();
		byte[] en = new byte[mEncodeSize];
		short[] pcm = new short[mFrameSize];
		int decodenum;
		// Starting true means a miss before any good packet adds silence rather than a repeat.
		boolean useLast = true;
		short[] mutePcm = new short[mFrameSize];
		Arrays.fill(mutePcm, (short) 0);
		// Each pass stores exactly one frame: a good decode, else one repeat of the last pcm after
		// a good frame, else silence.
		while (isRun) {
			mAdapturedelay.delay(10);
			if (mEndpoint.ReadRTPMedia(en) == 10
					&& (decodenum = m729Decode.decode(en, pcm)) == 80) {
				putBuffer(pcm, decodenum);
				useLast = false;
			} else {
				if (useLast == false) {
					putBuffer(pcm, 80);
					useLast = true;
				} else {
					// 填充一个静音包
					putBuffer(mutePcm, 80);
				}
			}
		}
		// 解码器释放
		if (m729Decode != null) {
			m729Decode.deInitDecoder();
		}
	}

	private void AmrRun() {
		mAmrnb.initDecoder();
		byte[] en = new byte[mEncodeSize];
		short[] pcm = new short[mFrameSize];
		// This starts false, unlike in G729Run, but pcm still holds zeros at that point, so the
		// first miss is silence either way.
		boolean useLast = false;
		int decodenum;
		short[] mutePcm = new short[mFrameSize];
		Arrays.fill(mutePcm, (short) 0);
		while (isRun) {
			mAdapturedelay.delay(20);
			if (mEndpoint.ReadRTPMedia(en) == 13
					&& (decodenum = mAmrnb.decode(en, pcm)) == 160) {
				useLast = false;
				putBuffer(pcm, decodenum);
			} else {

				if (useLast == false) {
					putBuffer(pcm, 160);
					useLast = true;

				} else {
					// 填充一个静音包
					putBuffer(mutePcm, 160);
				}
			}
		}
		// 解码器释放
		if (mAmrnb != null) {
			mAmrnb.deInitDecoder();
		}

	}

	// 自调音量
	private void changeVolume(short[] pcm) {
		// Example: at rate 5.0 a sample of 10000 becomes 50000 and clips to 32767. More than five
		// clips in one frame lower the rate by 0.1, down to about 1.5, and nothing here raises it
		// again.
		int clipCount = 0;
		for (int i = 0; i < pcm.length; i++) {
			int scaled = (int) (pcm[i] * mAgcRate);
			if (scaled > Short.MAX_VALUE) {
				pcm[i] = Short.MAX_VALUE;
				clipCount++;
			} else if (scaled < Short.MIN_VALUE) {
				pcm[i] = Short.MIN_VALUE;
				clipCount++;
			} else {
				pcm[i] = (short) scaled;
			}

		}
		if (clipCount > 5) {
			if (mAgcRate > 1.5) {
				mAgcRate -= 0.1f;
			}
		}

	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		if (mPayLoad == 18) {
			G729Run();
		} else if (mPayLoad == 13) {
			AmrRun();
		}
		mAdapturedelay.destroy();
	}

	public void Stop() {
		isRun = false;
		try {
			mATT.Stop();
			join();
		} catch (Exception e) {
		}
	}

	@Override
	public void start() {
		if (!isRun) {
			isRun = true;
			try {
				// The monitor is held while mATT starts, so its notify cannot fire before wait
				// releases the lock. Decoding begins after that notify or after 2000 ms.
				synchronized (this) {
					mATT.start();
					wait(2000);
				}
			} catch (Exception e) {
			}
			super.start();
		}
	}

	private class AudioTrackThread extends Thread {
		private AudioTrack mAudioTrack;

		public void run() {
			int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// 1920 bytes is 960 samples, or 120 ms at 8 kHz 16-bit mono.
			if (bufferSize < 240 * 8) {
				bufferSize = 240 * 8;
			}
			mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			synchronized (HHTPlayerThread.this) {
				HHTPlayerThread.this.notify();
			}
			mAudioTrack.play();

			short[] pcm = new short[mFrameSize];
			Arrays.fill(pcm, (short) 0);
			while (isRun) {
				getBuffer(pcm);
				changeVolume(pcm);
				// The frame is passed after gain, so the far-end reference matches what is written
				// to the AudioTrack.
				mAec.bufferFarend(pcm);
				mAudioTrack.write(pcm, 0, mFrameSize);
			}
			mAudioTrack.stop();
			mAudioTrack.release();

		}

		public void Stop() {
			try {
				join();
			} catch (Exception e) {
			}
		}
	}
}
