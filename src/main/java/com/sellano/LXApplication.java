package com.sellano;

import android.app.Activity;
import android.app.Application;

import com.sellano.service.Endpoint;
import com.sellano.ui.DialpadActivity;
import com.sellano.ui.MotherActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: puts the area data in place at start, holds the main screen and its dialpad
 * tab for the adapters that talk to them, and the screens that destroyAllActivity finishes.
 */
public class LXApplication extends Application {
	/**
	 * Null until the screens call the setters.
	 */
	private MotherActivity mMotherActivity;
	private DialpadActivity mDialpadActivity;
	private List<Activity> mActivities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// the number-to-area data the library looks numbers up in
		Endpoint.CheckMobileLocationFile(this);
	}

	public MotherActivity getMotherActivity() {
		return mMotherActivity;
	}

	public void setMotherActivity(MotherActivity activity) {
		mMotherActivity = activity;
	}

	public DialpadActivity getDialpadActivity() {
		return mDialpadActivity;
	}

	public void setDialpadActivity(DialpadActivity activity) {
		mDialpadActivity = activity;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	public void destroyAllActivity() {
		// Loops over a copy so that a finish leading to removeActivity cannot change the list
		// being iterated.
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			activity.finish();
		}
		// The list is emptied even for screens whose finish has not yet run onDestroy.
		mActivities.clear();
	}
}
