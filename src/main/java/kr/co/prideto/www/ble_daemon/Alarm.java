/*
 * A one-shot alarm built on a BroadcastReceiver. setAlarm schedules a broadcast back to this class
 * Interval seconds from now. When it fires, onReceive starts CarFriends_LTE_BackgroundService.
 * Each alarm fires once, so running again needs a new setAlarm call. releaseAlarm cancels an alarm
 * that is still pending.
 */
package kr.co.prideto.www.ble_daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class Alarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, CarFriends_LTE_BackgroundService.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startService(i);
    }
    public void setAlarm(Context context, int Interval){
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        // setAlarm and releaseAlarm build the same intent with request code 0. That is how
        // releaseAlarm finds this alarm, and a new setAlarm replaces a pending one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Interval is in seconds. For example, 60 sets a wake-up 60000 ms after the current
            // wall-clock time.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (Interval * 1000), pi);
        } else if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (Interval * 1000), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (Interval * 1000), pi);
        }
        Log.i("CarFriends_LTE_BackgroundService", "알람 등록됨");
    }
    public void releaseAlarm(Context context){
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        // FLAG_NO_CREATE returns null when no matching alarm exists, and in that case nothing is
        // cancelled.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);
        if(sender != null){
            Log.i("CarFriends_LTE_BackgroundService", "이미 등록된 알람이 있어서 지움");
            am.cancel(sender);
        }
    }
}
