/*
 * An empty Activity subclass that adds no behaviour of its own.
 */
package com.sellano.ui.message;

import android.app.Activity;

public class PubMessageShowActivity extends Activity {
    
}
