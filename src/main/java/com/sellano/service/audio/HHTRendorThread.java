/*
 * Captures microphone audio, runs each frame through mAec.process and sends encoded frames through
 * mEndpoint.SendRTPMedia. In sync mode this thread reads the AudioRecord itself. In async mode
 * ReadDataThread records into a ring buffer, and this thread pulls one frame at a time through the
 * synchronized getBuffer, pacing itself with KAdaptureDelay. Either recording path notifies this
 * object once capture starts, and RTPAudioProcess waits on that notify. Stop clears isRun and
 * wakes a blocked getBuffer.
 */
package com.sellano.service.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;

import com.hhtong.service.audio.Aec;
import com.hhtong.service.audio.codecs.AMRNB;
import com.hhtong.service.audio.codecs.G729Codec;
import com.sellano.service.Endpoint;
import com.sellano.service.KAdaptureDelay;

public class HHTRendorThread extends Thread {
	private G729Codec m729Encode;
	private AMRNB mAmrnb;
	private Endpoint mEndpoint;
	private int mPayLoad = 0;
	private AudioRecord mAudioRecord;
	private static int SAMPLE_RATE_IN_HZ = 8000;
	/**
	 * 32000 samples is four seconds at 8 kHz.
	 */
	private static final int DEFINESIZE = (SAMPLE_RATE_IN_HZ * 2) * 2;

	private int mEncodSize, mFrameSize;
	private volatile boolean isRun = false;

	private Aec mAec;

	/**
	 * playDelayMS is the playback buffer length in ms passed to mAec.process; mDuration is one
	 * frame's length in ms.
	 */
	private int playDelayMS = 0, mDuration = 0;

	private ReadDataThread mReadThread = null;

	private short[] buffer = new short[DEFINESIZE];
	private int putPos = 0, getPos = 0, bufferSize = 0;

	public HHTRendorThread(Endpoint connection, Aec aec, int payload,
			boolean asyncmode) {
		if (asyncmode) {
			mReadThread = new ReadDataThread();
		}
		mPayLoad = payload;
		mAec = aec;
		mEndpoint = connection;
		init();
	}

	/**
	 * Sizes here come from AudioRecord.read; the notify wakes a getBuffer that is waiting for
	 * data.
	 */
	private synchronized void putBuffer(short[] source, int size) {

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
		putPos = (putPos + size) % (DEFINESIZE);
		notify();

	}

	/**
	 * Returns true whenever it had to wait. If the ring is still short after waking, as when Stop
	 * notifies, out keeps its previous contents and nothing is consumed.
	 */
	private synchronized boolean getBuffer(short[] out) {
		boolean wait = false;
		try {
			if (bufferSize < mFrameSize) {
				wait = true;
				wait();
				if (bufferSize < mFrameSize) {
					return true;
				}
			}
			System.arraycopy(buffer, getPos, out, 0, mFrameSize);
			bufferSize -= mFrameSize;
			getPos = (getPos + mFrameSize) % (DEFINESIZE);
		} catch (Exception e) {
		}
		return wait;
	}

	private void init() {
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int playBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ,
				channelConfig, audioFormat);

		// This is the same 1920-byte floor used for the player's AudioTrack. At the floor,
		// playDelayMS is 1920 / 16 = 120, since 8 kHz 16-bit audio is 16 bytes per ms.
		if (playBufSize < 16 * 120) {
			playBufSize = 16 * 120;
		}
		playDelayMS = (playBufSize) / (SAMPLE_RATE_IN_HZ * 2 / 1000);
		// 80 samples are 10 ms and 160 samples are 20 ms at 8 kHz, which gives mDuration.
		if (mPayLoad == 18) {
			mDuration = 10;
			mFrameSize = 80;
			mEncodSize = 10;
			m729Encode = new G729Codec();
		} else if (mPayLoad == 13) {
			mDuration = 20;
			mFrameSize = 160;
			mEncodSize = 13;
			mAmrnb = new AMRNB();
		}

	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		if (mReadThread != null) {
			runInASync();
		} else {
			runInSync();
		}

	}

	public void runInSync() {
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

		int recBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
				channelConfig, audioFormat);

		if (recBufSize < 16 * 120) {
			recBufSize = 16 * 120;
		}

		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE_IN_HZ, channelConfig, audioFormat, recBufSize);
		if (mPayLoad == 13) {
			mAmrnb.initEncoder(0);
		} else {
			m729Encode.initEncoder();
		}
		if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			try {
				mAudioRecord.startRecording();
				// Wakes the caller of start, which waits on this object up to 2000 ms, once
				// recording has begun.
				synchronized (this) {
					this.notify();
				}
				short[] pcm = new short[mFrameSize];
				byte[] en = new byte[mEncodSize];
				while (isRun) {
					mAudioRecord.read(pcm, 0, mFrameSize);
					mAec.process(pcm, pcm, playDelayMS);
					// Even while muted, each frame is read and passed through mAec; only encoding
					// and sending are skipped.
					if (!RTPAudioProcess.mute) {
						if (mPayLoad == 13) {
							mAmrnb.encode(pcm, en);
						} else if (mPayLoad == 18) {
							m729Encode.encode(pcm, en);
						}
						mEndpoint.SendRTPMedia(en, mEncodSize, 0);
					}
				}
				mAudioRecord.stop();
			} catch (Exception e) {

			}
		}
		// Release and encoder teardown run even when the recorder never initialized.
		mAudioRecord.release();
		if (mPayLoad == 13) {
			mAmrnb.deInitEncoder();
		} else {
			m729Encode.deInitEncoder();
		}
	}

	public void runInASync() {
		KAdaptureDelay kadelay = new KAdaptureDelay();
		try {
			if (mPayLoad == 13) {
				mAmrnb.initEncoder(0);
			} else {
				m729Encode.initEncoder();
			}
			byte[] en = new byte[mEncodSize];
			short[] pcm = new short[mFrameSize];
			// Each pass takes one frame (blocking while the ring is short), then processes and
			// sends it, then calls kadelay.delay with the frame length. kadelay.clear() runs first
			// after any wait.
			while (isRun) {
				// 从缓冲区获得音频数据
				boolean wait = getBuffer(pcm);
				mAec.process(pcm, pcm, playDelayMS);
				if (!RTPAudioProcess.mute) {
					if (mPayLoad == 13) {
						mAmrnb.encode(pcm, en);
					} else if (mPayLoad == 18) {
						m729Encode.encode(pcm, en);
					}
					mEndpoint.SendRTPMedia(en, mEncodSize, 0);
				}

				// adapturedelay
				if (wait) {
					kadelay.clear();
				}
				kadelay.delay(mDuration);
			}
		} catch (Exception e) {
		}
		if (mPayLoad == 13) {
			mAmrnb.deInitEncoder();
		} else {
			m729Encode.deInitEncoder();
		}
		kadelay.destroy();
	}

	/**
	 * Notifying frees a getBuffer blocked in wait. This thread is joined before the reader, and
	 * nothing is done if this thread is not alive.
	 */
	public void Stop() {
		isRun = false;
		if (isAlive()) {
			try {
				synchronized (this) {
					notify();
				}
				join();
				if (mReadThread != null) {
					mReadThread.Stop();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void start() {
		// The reader starts after this thread, and getBuffer simply waits until the reader
		// supplies a frame.
		if (!isRun) {
			isRun = true;
			super.start();
			if (mReadThread != null) {
				mReadThread.start();
			}
		}
	}

	private class ReadDataThread extends Thread {
		public void run() {
			int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

			int recBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
					channelConfig, audioFormat);
			// 1920 bytes is 960 samples, or 120 ms of capture.
			if (recBufSize < 240 * 8) {
				recBufSize = 240 * 8;
			}
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPLE_RATE_IN_HZ, channelConfig, audioFormat, recBufSize);

			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				try {
					mAudioRecord.startRecording();
					// This notify shares the monitor used by getBuffer. It can wake the outer
					// thread, which then returns with out unchanged if the ring is still short.
					synchronized (HHTRendorThread.this) {
						HHTRendorThread.this.notify();
					}
					short[] pcm = new short[mFrameSize];
					int readsize;
					while (isRun) {
						readsize = mAudioRecord.read(pcm, 0, mFrameSize);
						// A negative result is an error code, not a count: nothing is stored.
						if (readsize > 0)
							putBuffer(pcm, readsize);
					}
					mAudioRecord.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mAudioRecord.release();
		}

		public void Stop() {
			try {
				join();
			} catch (Exception e) {
			}
		}
	}

}
