/*
 * Runs the app's launch as one Robolectric test. FlashActivity is built, the intent it passed to
 * startActivity is read from its shadow, and the next screen is built from that same intent. The
 * screen's window is then printed as text and drawn into a bitmap.
 */
package com.sellano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellano.service.LXService;
import com.sellano.ui.FlashActivity;
import com.sellano.ui.MotherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.Server;

/**
 * The start (see README): the host's part around the app on Robolectric. It starts the server
 * stand-ins, launches FlashActivity, follows the screen it starts (creating LXService for the
 * main screen, which starts and binds it), prints that screen's name and visible texts and saves
 * a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		Server.get();
		Application app = RuntimeEnvironment.getApplication();
		Activity launcher = Robolectric.buildActivity(FlashActivity.class).setup().get();
		// Robolectric only records the started intent, so the next screen has to be built by hand
		// from it.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next.getComponent().getClassName().equals(MotherActivity.class.getName())) {
			// Registered before the screen is built, so a bind made during its setup already gets
			// this service's binder.
			LXService service = Robolectric.buildService(LXService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LXService.class),
					service.onBind(null));
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// Passing next keeps any extras FlashActivity put on the intent.
		Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
		Host.waitFor(() -> true);

		System.out.println("Screen: " + screenClass.getSimpleName());
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		// Fixes the decor view at 480×800, the bitmap's own size, so the drawing fills the image
		// exactly.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			// PNG is lossless, so the quality value 100 has no effect on the file.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-screen.png");
	}

	/**
	 * Walks the tree depth first and prints each shown TextView that has text. Buttons are printed
	 * too, since they extend TextView.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
