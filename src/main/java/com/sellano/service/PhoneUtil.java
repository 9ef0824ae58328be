package com.sellano.service;

import android.content.Context;
import android.telecom.TelecomManager;

/**
 * Ends or answers the phone's ringing cellular call through the platform.
 */
public class PhoneUtil {
	/**
	 * The platform demands the ANSWER_PHONE_CALLS permission for these calls and throws
	 * SecurityException without it.
	 */
	public static void hungupPSTNCall(Context context) {
		((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
	}

	public static void answerPhone(Context context) {
		((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
	}
}
