package com.sellano.ui;

import android.app.Activity;
import android.os.Bundle;

import com.sellano.R;

/**
 * Static "about us" screen opened from the more page.
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout; nothing is read from the intent.
		setContentView(R.layout.activity_aboutus);
	}
}
