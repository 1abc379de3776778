package com.allaren.battery.saver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the wifi start alarm into a start command for BatteryService, passing a wifi_check flag
 * and event code Const.REC_ALARM.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";
	

	public static final String ACTION_WIFI_START_ALARM = "com.allaren.battery.saver.ACTION_WIFI_START_ALARM";
	

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_WIFI_START_ALARM)) {
	        // start the BatteryService with the broadcast event
	        Intent service = new Intent(context, BatteryService.class);
	        service.putExtra("wifi_check", true);
	        service.putExtra("broadcast_event", Const.REC_ALARM);
	        
	        context.startService(service);
		}
	}

}
