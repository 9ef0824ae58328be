package com.sellano.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands each received SMS to the screen that waits for a verification code.
 */
public class SmsReceiver extends BroadcastReceiver {
	public interface Callback {
		boolean onSms_Receiver(String number, String text);
	}

	private Callback mCallback;
	/**
	 * Guards both directions: a second register would add a duplicate registration, and
	 * unregistering one not registered throws IllegalArgumentException.
	 */
	private boolean mRegistered = false;

	public SmsReceiver(Callback callback) {
		mCallback = callback;
	}

	public void registerReceiver(Context context) {
		if (!mRegistered) {
			context.registerReceiver(this, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
			mRegistered = true;
		}
	}

	/**
	 * Does nothing when not registered: screens call it in onDestroy whatever happened.
	 */
	public void unregisterReceiver(Context context) {
		if (mRegistered) {
			context.unregisterReceiver(this);
			mRegistered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A message in several parts gives one callback per part with that part's body; the
		// callback's boolean result is not used.
		for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			mCallback.onSms_Receiver(message.getOriginatingAddress(), message.getMessageBody());
		}
	}
}
