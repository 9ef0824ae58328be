/*
 * An Activity with no behavior of its own beyond the Activity base class.
 */
package com.sellano.ui;

import android.app.Activity;

public class EarnMoneyActivity extends Activity {

}
