/*
 * Schedules a repeating wake-up broadcast for one of three timer kinds and cancels it again. Each
 * instance tracks a single alarm: startAlarm does nothing while one is active, and stopAlarm
 * cancels the PendingIntent it kept, so changing kind or interval needs stopAlarm first. The
 * broadcast goes to AlarmReceiver, AutoRegister or NetwokAlermReceiver, which act on LXService.
 */
package com.sellano.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmUtil
{
    private Context mContext;
    /**
     * Guards both methods; they are synchronized so the check and the update happen together.
     */
    private boolean isStartAlarm = false;
    /**
     * Kept so stopAlarm cancels exactly the alarm that startAlarm scheduled.
     */
    private PendingIntent mAlarmPendingIntent;
    
    public static final int AUTOREGISTERTIMER = 1;
    public static final int KEEPALIVETIMER = 2;
    public static final int KEEPNETWORK = 3;
    
    public AlarmUtil(Context context)
    {   
        mContext = context;
    }
    
    public synchronized void startAlarm(int timer, long delaytime)
    {
        if(!isStartAlarm)
        {        
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // Elapsed-realtime base to match ELAPSED_REALTIME_WAKEUP; it keeps counting in deep
            // sleep and ignores wall-clock changes.
            long firstTime = SystemClock.elapsedRealtime();
                
            if(timer == KEEPALIVETIMER)
            {
                Intent intent = new Intent(mContext, AlarmReceiver.class);
                // Only this kind carries TimerID, since AlarmReceiver checks it before acting.
                intent.putExtra("TimerID", timer);
                mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
                // With delaytime 60000, the first broadcast fires 60 s from now and then every 60
                // s, waking the device if it is asleep.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime + delaytime, delaytime,
                    mAlarmPendingIntent);
            }
            else if(timer == AUTOREGISTERTIMER)
            {
                Intent intent = new Intent(mContext, AutoRegister.class);
                mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime + delaytime, delaytime,
                    mAlarmPendingIntent);
            }
            else if(timer == KEEPNETWORK)
            {
                Intent intent = new Intent(mContext, NetwokAlermReceiver.class);
                mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime + delaytime, delaytime,
                    mAlarmPendingIntent);
            }
            
            isStartAlarm = true;
        }
    }
    
    public synchronized void stopAlarm()
    {
        if(isStartAlarm)
        {
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mAlarmPendingIntent);
            isStartAlarm = false;
        }
    }
}
