/*
 * Schedules and shows two reminder notifications, the first two days after setAlarm(context, 2)
 * runs and the second five days after that. setAlarm builds a broadcast back to this receiver
 * whose extras carry the alarm type, its firing time and the message text. onReceive reads those
 * extras and posts the notification through doNotify, and after the two-day alarm it schedules the
 * next one from the carried time. Every alarm uses this class and one request code, so only one is
 * pending at a time and cancelAlarm can drop whichever one that is.
 */
package com.cyreria.ttf1;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lansaria.ttfdoodle1.R;

import java.util.Calendar;

public class AlarmService extends BroadcastReceiver {
	private static final String NAME_TYPE = "type";
	private static final String NAME_TIME = "time";
	private static final String NAME_MESSAGE = "message";
	
	private static final int NOTIFY_ID   = 0;
	private static final int REQUEST_CODE = 0;
	
	private static PendingIntent sender;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TTF_am", "Service.onReceive");
		
		// Both extras default to 0, so a broadcast without extras falls to the else branch and
		// starts a fresh two-day alarm.
		int type = intent.getIntExtra(NAME_TYPE, 0);
		long time = intent.getLongExtra(NAME_TIME, 0);
		Log.i("TTF_am", "type="+type);
		
		// alarm types are passed as day numbers: 2 and 7
		if (type==2) {
			// show notification about 2 day return
			doNotify(context, intent);
			// set time for 7 days
			setAlarm(context, 7, time);
		}
		else if (type==7) {
			// show notification about 7 day
			doNotify(context, intent);
		}
		else {
			setAlarm(context, 2);			
		}
	}
	
	public AlarmService() {
		super();
	}

	/**
	 * Adds no extras for type 0; type 2 gets the two-day message and any other positive type the
	 * seven-day one. Extras do not count when Android matches PendingIntents, so with a fixed
	 * class and REQUEST_CODE, FLAG_CANCEL_CURRENT replaces any earlier one.
	 */
	private static PendingIntent getIntent(Context context, int type, long time) {
		Intent intent = new Intent(context, AlarmService.class);
		if (type>0) {
			intent.putExtra(NAME_TYPE, type);
			intent.putExtra(NAME_TIME, time);
			if (type==2) 
				intent.putExtra(NAME_MESSAGE, context.getString(R.string.NotifyMessage));
			else 
				intent.putExtra(NAME_MESSAGE, context.getString(R.string.NotifyMessage7));
		}
		sender = PendingIntent.getBroadcast( context, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		return sender;
	}	

	enum AlarmType {
		Unknown,
		Day2,
		Day7
	}

	public static void setAlarm(Context context, int type) {
		setAlarm(context, type, 0);
	}
	
	public static void setAlarm(Context context, int type, long prevTime) {
		Log.i("TTF_am", "setAlarm, type: " + type + ", prevTime: " + prevTime);
		Calendar cal = Calendar.getInstance();
		long time;
		if (type == 2) {
			cal.add(Calendar.DAY_OF_MONTH, 2);
			time = cal.getTimeInMillis();
		}
		else {
			if (prevTime>0)
				cal.setTimeInMillis(prevTime);
			// Any type other than 2 fires five days after prevTime, or five days from now when
			// prevTime is 0 or less.
			cal.add(Calendar.DAY_OF_MONTH, 5);
			time = cal.getTimeInMillis();
		}
		
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The time written into the extras equals the alarm time, which lets onReceive chain the
		// next alarm from it.
		PendingIntent intent = getIntent(context, type, time);
		
		// Stop previous alarm
		manager.cancel(intent);
		// Set alarm
		manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), intent);
	}
	
	public static void cancelAlarm(Context context) {
		Log.i("TTF_am", "cancelAlarm");
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Unknown.ordinal() is 0, so the intent has no extras, yet it still matches the scheduled
		// alarm.
		PendingIntent intent = getIntent(context, AlarmType.Unknown.ordinal(), 0);
		manager.cancel(intent);
	}
	
	public static void doNotify(Context context, Intent intent) {
		Log.i("TTF_am", "doNotify");
		
		// The default two-day message stays when intent is null or has no message extra.
		String notifyMessage = context.getString(R.string.NotifyMessage);
		String appName = context.getString(R.string.app_name);
		if (intent!=null) {
			String text = intent.getStringExtra(NAME_MESSAGE);
			if (text!=null) {
				notifyMessage = text;
			}
		}
		Intent appIntent = new Intent(context, TapTheFrog1Activity.class);
		appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_launcher)
        .setAutoCancel(true)
        .setTicker(notifyMessage)
        .setContentText(notifyMessage)
        .setContentIntent(PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT))
        .setWhen(System.currentTimeMillis())
        .setContentTitle(appName)
        .setDefaults(Notification.DEFAULT_ALL);
		
		Notification notification;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// build() is not available below Jelly Bean
			notification = mBuilder.getNotification();
		}
		else {
			// build() - available in Jelly Bean API 16 and later.
			notification = mBuilder.build();
		}
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
        // A fixed NOTIFY_ID makes a later notification replace one still showing.
        manager.notify(NOTIFY_ID, notification); 
		
	}
}
