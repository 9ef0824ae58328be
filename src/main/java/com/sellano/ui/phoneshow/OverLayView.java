package com.sellano.ui.phoneshow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellano.R;

/**
 * Caller card floated over the phone's own call screen during a call-back: name, number and
 * area. Only one card exists at a time; it lives in the application context so it outlives the
 * activity that showed it.
 */
public class OverLayView {

	/**
	 * Non-null exactly while the card is attached to the window manager.
	 */
	private static View sView;

	public static void show(Context context, String name, String number, String area) {
		// The application context gives a window not tied to any activity's lifetime; hide removes
		// it through the same context.
		Context appContext = context.getApplicationContext();
		if (sView == null) {
			View view = LayoutInflater.from(appContext).inflate(R.layout.phoneshow, null);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// Target SDK 22: TYPE_PHONE is the window type meant for incoming-call interaction.
			params.type = WindowManager.LayoutParams.TYPE_PHONE;
			// Not focusable also implies not touch modal, so the call screen keeps its keys and
			// touches outside the card.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.format = PixelFormat.TRANSLUCENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// 60 dp below the top, rounded to the nearest pixel: density 2.0 gives 120 px.
			params.y = (int) (60 * appContext.getResources().getDisplayMetrics().density + 0.5f);
			((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
			// Later calls find the card and only update its three texts.
			sView = view;
		}
		((TextView) sView.findViewById(R.id.name)).setText(name);
		((TextView) sView.findViewById(R.id.phone)).setText(number);
		((TextView) sView.findViewById(R.id.area)).setText(area);
	}

	public static void hide(Context context) {
		// Hiding with no card shown does nothing.
		if (sView == null) {
			return;
		}
		((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
				.removeView(sView);
		// Cleared so the next show adds a new window.
		sView = null;
	}
}
