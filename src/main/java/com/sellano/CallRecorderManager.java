package com.sellano;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;

/**
 * Writes and removes the app's rows in the system call log; DialpadActivity reloads the log on
 * the "com.sellano.calllog.update" broadcast.
 */
public class CallRecorderManager {
	/**
	 * Listeners must register for this exact action string to reload the log after each change
	 * made here.
	 */
	public static final String ACTION_INTENT_CALLLOG_UPDATE = "com.sellano.calllog.update";

	public static void addCallrecorder(Context context, String name, String number,
			String duration, String type, String isNew) {
		ContentValues values = new ContentValues();
		values.put(Calls.CACHED_NAME, name);
		values.put(Calls.NUMBER, number);
		// DATE is the time of the insert, not of the call's start.
		values.put(Calls.DATE, System.currentTimeMillis());
		values.put(Calls.DURATION, duration);
		values.put(Calls.TYPE, type);
		values.put(Calls.NEW, isNew);
		context.getContentResolver().insert(Calls.CONTENT_URI, values);
		context.sendBroadcast(new Intent(ACTION_INTENT_CALLLOG_UPDATE));
	}

	/**
	 * Removes the rows of that number: the server's password call.
	 */
	public static void deleteResendCallRecorder(Context context, String number) {
		// Removes every row whose number equals this string exactly; a row holding the same number
		// in another format stays.
		context.getContentResolver().delete(Calls.CONTENT_URI, Calls.NUMBER + "=?",
				new String[] { number });
		context.sendBroadcast(new Intent(ACTION_INTENT_CALLLOG_UPDATE));
	}

	/**
	 * Removes the newest incoming row: the call-back call's own leg.
	 */
	public static void deleteResendCallRecorder(Context context) {
		Cursor cursor = context.getContentResolver().query(Calls.CONTENT_URI,
				new String[] { Calls._ID }, Calls.TYPE + "=?",
				new String[] { String.valueOf(Calls.INCOMING_TYPE) }, Calls.DATE + " DESC");
		if (cursor == null)
			return;
		// With DATE DESC only the first row, the newest incoming call, goes; with no incoming rows
		// nothing is deleted or broadcast.
		if (cursor.moveToFirst()) {
			context.getContentResolver().delete(Calls.CONTENT_URI, Calls._ID + "=?",
					new String[] { cursor.getString(0) });
			context.sendBroadcast(new Intent(ACTION_INTENT_CALLLOG_UPDATE));
		}
		cursor.close();
	}
}
