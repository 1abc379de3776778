/*
 * Turns screen, charger and battery broadcasts into a start request for BatteryService, tagging
 * each with a REC_ code and one extra that onStartCommand reads. The static fields keep the last
 * battery readings.
 */
package com.allaren.battery.saver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class PowerReceiver extends BroadcastReceiver {

    private static final String TAG = "PowerReceiver";
    public static int           level;
    public static int           scale;
    public static int           temp;
    public static int           voltage;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BatteryService.class);
        String action = intent.getAction();
        
        if (action.equals(Intent.ACTION_SCREEN_OFF))            
        {
            // True means the screen went off, which the service takes as the cue to start a power
            // save through checkDelay.
            service.putExtra("screen_state", true);
            service.putExtra("broadcast_event", Const.REC_SCREEN);
        }
        else if (action.equals(Intent.ACTION_SCREEN_ON))
        {
            service.putExtra("screen_state", false);
            service.putExtra("broadcast_event", Const.REC_SCREEN);
        }
        else if (action.equals(Intent.ACTION_POWER_CONNECTED)){            
            service.putExtra("charge_state", true);
            service.putExtra("broadcast_event", Const.REC_POWER);
        }
        else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)){
            service.putExtra("charge_state", false);
            service.putExtra("broadcast_event", Const.REC_POWER);
        }
        else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // Integer division truncates: level 3 with scale 4 gives 300 / 4 = 75, and level 45
            // with scale 100 gives 45.
            service.putExtra("battery_percent", level * 100 / scale);
            service.putExtra("broadcast_event", Const.REC_BATTERY );
        }

        // Any other action still starts the service, with no event extra, so it is handled as
        // REC_NONE.
        context.startService(service);

    }
}
