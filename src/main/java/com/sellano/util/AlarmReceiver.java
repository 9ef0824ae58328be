/*
 * Handles the keep-alive alarm broadcast. It calls keepAliveTimer on the instance from
 * LXService.getService() only when the TimerID extra equals AlarmUtil.KEEPALIVETIMER and that
 * instance is non-null.
 */
package com.sellano.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellano.service.LXService;

public class AlarmReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        LXService keepaliveService = LXService.getService();
        // A missing extra reads as 0, which matches no timer constant, so nothing runs.
        int timerid = intent.getIntExtra("TimerID", 0);
        if ((timerid == AlarmUtil.KEEPALIVETIMER) && (keepaliveService != null))
        {
            keepaliveService.keepAliveTimer();
        }
    }
}
