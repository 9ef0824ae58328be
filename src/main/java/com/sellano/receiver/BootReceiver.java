/*
 * At boot, starts LXService for the last signed-in user when a password is stored for that user
 * and boot start is enabled. The user name and password go to the service as intent extras.
 */
package com.sellano.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellano.configure.Configure;
import com.sellano.service.LXService;

public class BootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 开机启动程序
		Configure.BaseInfo mBaseInfo = Configure.readBaseConf(context);

		if (mBaseInfo.lastUser != null && mBaseInfo.lastUser.length() > 0)
		{
			Configure.UserInfo mUserInfo = Configure.readUserInfo(context,
					mBaseInfo.lastUser);

			// Both conditions must hold: an empty stored password skips the start even when
			// bootStart is set.
			if (mUserInfo.password.length() > 0 && mBaseInfo.bootStart)
			{
				Intent mIntent = new Intent();
				mIntent.setClass(context, LXService.class);
				mIntent.putExtra("bootStart", true);
				mIntent.putExtra("user", mUserInfo.user);
				mIntent.putExtra("password", mUserInfo.password);
				context.startService(mIntent);
			}
		}
	}

}
