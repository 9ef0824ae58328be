/*
 * Receives the keep-network alarm. With an LXService instance available, it calls keepNetwork.
 * Otherwise it starts LXService with the Interrupted extra set.
 */
package com.sellano.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellano.configure.Configure;
import com.sellano.service.LXService;

public class NetwokAlermReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		LXService networkService = LXService.getService();
		if (networkService != null)
		{
			networkService.keepNetwork();
		}
		else
		{
			// Only a stored current user triggers the restart; without one, the alarm is ignored.
			Configure.CurrentUser user = Configure.readCurrentUser(context);
			if (user != null)
			{
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(context, LXService.class);
				serviceIntent.putExtra("Interrupted", true);
				context.startService(serviceIntent);
			}
		}
	}
}
