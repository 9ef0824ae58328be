/*
 * Declares an activity with no behavior beyond Activity's own.
 */
package com.sellano.ui;

import android.app.Activity;

public class RechargeActivity extends Activity {
}
