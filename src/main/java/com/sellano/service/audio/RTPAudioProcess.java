/*
 * Runs one call's audio. start checks mPSTNBusy and resets the audio mode, then initializes the
 * shared Aec and starts the capture thread, waiting up to 2000 ms for recording to begin. It then
 * starts playback, sets the earpiece or speaker route, and schedules a Timer that reapplies
 * MODE_IN_CALL and the speaker state every 500 ms. Static fields hold state shared by all
 * instances: context must be set before start, mute is read by the capture threads on each frame,
 * and mAllProcess lets the static speaker switches reset every started player. stop joins both
 * threads before freeing the Aec they share.
 */
package com.sellano.service.audio;

import android.content.Context;
import android.media.AudioManager;

import com.hhtong.service.audio.Aec;
import com.sellano.service.Endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RTPAudioProcess {

	private Aec mAec = new Aec();
	private Endpoint mEndpoint;

	private HHTPlayerThread mPlayerThread = null;
	private HHTRendorThread mRendorThread = null;
	private boolean mStarted = false;
	private boolean mASyncMode = true;

	public static Context context;

	public static boolean mPSTNBusy = false;// 电话状态
	public static int mSpeakerStatus = 0;// 模式 0初始化，1听筒，2信筒

	/**
	 * This field is static but assigned by each constructor, so the most recently constructed
	 * instance decides it for all instances.
	 */
	private static boolean mInCallMode = true;
	private static List<RTPAudioProcess> mAllProcess = new ArrayList<RTPAudioProcess>();
	private static AudioManager mAudiomanager;
	private Timer mCheckModeChange;
	public static boolean mute = false;

	private final int mCheckModeDelay = 500;

	public RTPAudioProcess(Endpoint endpoint, boolean asyncmode,
			boolean incallmode) {
		mASyncMode = asyncmode;
		mInCallMode = incallmode;
		mEndpoint = endpoint;
	}

	public boolean start(int payload) {
		if (mStarted)
			return false;
		if (!initMode())
			return false;
		mAec.initAec();
		mute = false;
		mStarted = true;
		mRendorThread = new HHTRendorThread(mEndpoint, mAec, payload, mASyncMode);

		mSpeakerStatus = 1;
		try {
			// The thread is started while this monitor is held, so its notify after recording
			// starts cannot be missed. The wait also ends after 2000 ms.
			synchronized (mRendorThread) {
				mRendorThread.start();
				mRendorThread.wait(2000);
			}
			mPlayerThread = new HHTPlayerThread(mEndpoint, mAec, payload);
			mPlayerThread.start();

			// mSpeakerStatus was just set to 1, so unless another thread changed it in the
			// meantime, this takes the earpiece route.
			if (mSpeakerStatus == 1) {
				closeSpeaker();
			} else if (mSpeakerStatus == 2) {
				openSpeaker();
			}

			// The timer reads mAudiomanager and the static mode fields on its own thread, so later
			// openSpeaker or closeSpeaker calls are also enforced.
			mAudiomanager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			mCheckModeChange = new Timer();
			// Periodically re-apply the call mode and speaker state
			mCheckModeChange.schedule(new TimerTask() {

				@Override
				public void run() {
					if (mInCallMode) {
						if (mAudiomanager.getMode() != AudioManager.MODE_IN_CALL) {
							mAudiomanager
									.setMode(AudioManager.MODE_IN_CALL);
						}
					}

					if (mSpeakerStatus == 1) {
						if (mAudiomanager.isSpeakerphoneOn()) {
							mAudiomanager.setSpeakerphoneOn(false);
						}
					} else {
						if (mSpeakerStatus == 2) {
							if (!mAudiomanager.isSpeakerphoneOn()) {
								mAudiomanager.setSpeakerphoneOn(true);
							}
						}
					}

				}
			}, mCheckModeDelay, mCheckModeDelay);

		} catch (Exception e) {
		}
		// This instance is registered only here, after the speaker call above. That call's
		// DeviceInfoChanger therefore reaches other started instances but not this one.
		mAllProcess.add(this);
		return true;
	}
	
	public void OnDeviceChange(){
		mPlayerThread.ReInit();
	}

	/**
	 * Returns false only when mPSTNBusy. Both branches end with the speakerphone off and
	 * MODE_NORMAL set; the else branch passes through MODE_IN_CALL first.
	 */
	private boolean initMode() {
		if (mPSTNBusy) {
			return false;
		}

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int curmode = audioManager.getMode();

		if (curmode == AudioManager.MODE_IN_CALL) {
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
			}
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);

			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
			}
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		return true;
	}

	public void stop() {
		if (mStarted) {
			mAllProcess.remove(this);
			mPlayerThread.Stop();
			mPlayerThread = null;

			mRendorThread.Stop();
			mRendorThread = null;
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
			}
			mSpeakerStatus = 0;
			// Both threads were joined above, before the Timer is cancelled and mAec is freed, so
			// neither thread is still using the Aec.
			mCheckModeChange.cancel();
			mCheckModeChange = null;
			mAudiomanager = null;
			audioManager.setMode(AudioManager.MODE_NORMAL);
			mAec.freeAec();
			mStarted = false;
		}
	}

	/**
	 * Status 2 is recorded first, so the timer keeps the speaker on even if this method returns
	 * early or throws. DeviceInfoChanger then resets every registered player's ring.
	 */
	public static void openSpeaker() {
		try {
			mSpeakerStatus = 2;
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null)
				return;
			if (mInCallMode) {
				if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}
			}
			if (!audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(true);
			}
			DeviceInfoChanger();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors openSpeaker, with status 1 and the speakerphone turned off.
	 */
	public static void closeSpeaker() {
		try {
			mSpeakerStatus = 1;
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null)
				return;
			if (mInCallMode) {
				if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
					if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
						audioManager.setMode(AudioManager.MODE_IN_CALL);
					}
				}
			}
			if (audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(false);
			}

			DeviceInfoChanger();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void DeviceInfoChanger() {
		for (RTPAudioProcess process : mAllProcess) {
			process.OnDeviceChange();
		}
	}

	public static void setMute(boolean b) {
		try {
			mute = b;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
