/*
 * Receives the auto-register alarm set by AlarmUtil and calls autoRegister on the instance from
 * LXService.getService(). It does nothing when that returns null.
 */
package com.sellano.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellano.service.LXService;

public class AutoRegister extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LXService autoregisterService = LXService.getService();
        if(autoregisterService != null)
        {
            autoregisterService.autoRegister();
        }
    }
}
