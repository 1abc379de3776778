package com.allaren.battery.saver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Service that switches radios off when the screen goes dark and switches them back on later. It
 * acts on start intents from PowerReceiver that carry an event code and values as extras. The
 * radio states it changed are kept in the states preference file so that a later instance can
 * restore them.
 */
public class BatteryService extends Service {

    public static final String TAG = "BatteryService";
    private IntentFilter        mBatteryFilter;
    private IntentFilter        mAlarmFilter;
    private BroadcastReceiver   mBatteryReceiver;
    private BroadcastReceiver   mAlarmReceiver;
    private Handler             mWaitHandler;
    private Runnable            mWaitRunnable;
    private Handler             mWifiHandler;
    private Runnable            mWifiRunnable;
    private AlarmManager        mWifiAlarm;
    private PendingIntent       mPendingWifiAlarm;
    
    private boolean             prefEnabled = false;
    private boolean             prefCharge = false;
    private boolean             prefWifi = false;
    private int                 prefBattery = 0;
    private int                 prefWifiCheck = 0;
    private int                 prefWifiAwake = 0;
    private int                 prefWait = 0;
    private boolean             prefData = false;
    private boolean             prefBluetooth = false;
    private boolean             prefAirplane = false;

    /**
     * True only from the moment checkDelay posts the delayed power save until that runnable runs
     * or is removed. On screen on, this flag decides whether a pending save is cancelled or an
     * active one is undone.
     */
    private boolean             bWaitingSaver = false;
    @SuppressWarnings("unused")
    private boolean             bWaitingWifi = false;
    /**
     * Each state flag is true only when this service itself turned that item off, or turned
     * airplane mode on. powerSaveOff restores only those items.
     */
    private boolean             stateWifi = false;
    private boolean             stateData = false;
    private boolean             stateBluetooth = false;
    private boolean             stateAirplane = false;
    private boolean             statePowerSaveMode = false;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {

        super.onCreate();
        Log.i(TAG, "Service created...");      
        getPrefs();

        // The receiver and the ongoing notice are set up only if the feature is enabled at
        // creation. onStartCommand never registers them, so enabling the feature later needs the
        // service to be created again.
        if(prefEnabled){
            Log.i(TAG, "onCreate: Created new receiver...");
            mBatteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mBatteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            mBatteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // Screen on and off broadcasts reach only receivers registered in code, so they share
            // this runtime filter with the power and battery actions.
            mBatteryFilter.addAction(Intent.ACTION_SCREEN_ON);
            mBatteryFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mBatteryReceiver = new PowerReceiver();
            registerReceiver(mBatteryReceiver, mBatteryFilter);
            
            NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            
            Notification note = new Notification(
                R.drawable.image_notification,
                "Battery Saver is running!", 
                System.currentTimeMillis() 
            );
 
            Intent intent = new Intent(this, BatteryActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            // FLAG_NO_CLEAR keeps the notice from being removed by a clear-all.
            note.flags=Notification.FLAG_NO_CLEAR;
            note.setLatestEventInfo(this, "Battery Saver is running",
                "Saving mode is on", pendingIntent);
            mgr.notify(BatteryActivity.NOTIFY_ME_ID, note);               
        }
        else{
            Log.i(TAG, "onCreate: NO new receiver...");
        }
   }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed...");
        try{
            // The receiver is null when the feature was off at creation, or already unregistered
            // by killReceivers. The exception is swallowed for both cases.
            unregisterReceiver(mBatteryReceiver);
        }catch (Exception e) {}
        // Pending saves, the wifi check alarm and its receiver end with the service.
        killReceivers();
    }

    /*
     * This method is called each time when we request our service to startService(). 
     * which is fired by our receiver class
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null) {
            // This happens in the case where your service crashes due, for example, to low memory
            // it will be started with a null intent when resources become available
            Log.i(TAG, "Intent passed in is Null - Service just restarted/recovered");
        } else {
            // Settings and saved states are reread on every event. Changed options and states
            // saved by an earlier instance then take effect without a restart.
            getPrefs();
            loadStates();
            // Disabling stops receivers and pending callbacks but does not call powerSaveOff.
            // Radios already off stay off.
            if(!prefEnabled){
                killReceivers();
            }
            else{
                int broadcastEvent = intent.getIntExtra("broadcast_event", Const.REC_NONE);
                boolean screenState = intent.getBooleanExtra("screen_state", false);
                boolean chargeState = intent.getBooleanExtra("charge_state", false);
                int battPercent = intent.getIntExtra("battery_percent", 0);

                switch(broadcastEvent) {
	                case Const.REC_NONE:
	                    Log.i(TAG, "NONE Event Triggered. ");
	                    break;
	                case Const.REC_SCREEN:
	                    Log.i(TAG, "SCREEN Event Triggered. ");
	                    // PowerReceiver sends true for ACTION_SCREEN_OFF, so true means the screen
	                    // has just gone dark.
	                    if(screenState){
	                        // entering sleep mode - so check settings if should start processes with a delay
	                        // or Just Make changes or wait until plugged in to change (default behavior)
	                        checkDelay();
	                    }else{
	                        // we are awake again, remove our wifi runnable that may be queued up
	                        try{mWifiHandler.removeCallbacks(mWifiRunnable); }catch(Exception e){}

	                        if(bWaitingSaver){
	                            // cancel the pending power save if we are awaken before the wait has completed
	                            try{
	                                mWaitHandler.removeCallbacks(mWaitRunnable);
	                            }catch(Exception e){
	                                Log.d(TAG, "mWaitHandler Exception: " + e.getMessage());
	                            }
	                            bWaitingSaver = false;
	                        }else{
	                            // since not waiting for power save, let's power off if we were already powered
		                        powerSaveOff(); 
	                        }
	                    }
	                    break;
	                case Const.REC_POWER:
	                    Log.i(TAG, "POWER Event Triggered. ");
	                    // Charger events are ignored unless the charge option is set.
	                    if(prefCharge){
	                        // plugged in: cancel a pending save and leave power save; unplugged with screen off: start it
	                        if(chargeState){
	                            try{mWaitHandler.removeCallbacks(mWaitRunnable); }catch(Exception e){}
	                            bWaitingSaver = false;
	                            powerSaveOff();
	                        }else
	                            if(!isScreenOn(this))
	                                checkDelay();
	                    }
	                    break;
	                case Const.REC_BATTERY:
	                    // leave power save once the battery level is above the configured value
	                    if(prefBattery > 0 && battPercent > prefBattery)
	                        powerSaveOff();

	                    break;
	                case Const.REC_BOOT:
	                    Log.i(TAG, "BOOT Event Triggered. ");
	                    
	                    break;
	                // Each tick of the repeating wifi alarm turns wifi on briefly.
	                case Const.REC_ALARM:
	                    Log.i(TAG, "ALARM Event Triggered. ");
	                    checkWifi();
	                    break;
                }
            }
        }
        return START_STICKY;
    }

    private void powerSaveOn(){
        // When the airplane option is set, only airplane mode is toggled and the individual radio
        // options are ignored.
        if(!prefAirplane){
	        if(prefWifi){
	            // turn wifi off
	            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	            if(wm.isWifiEnabled()){
	                // Set before disabling so that powerSaveOff knows wifi was on.
	                stateWifi = true;
	                wm.setWifiEnabled(false);
                    Log.i(TAG, "Turn Wifi off: " + wm.isWifiEnabled() + 
                    			"      prefWifiCheck: " + prefWifiCheck);
                    
                    // A check interval of 0 means no alarm. The interval is in minutes.
                    if(prefWifiCheck > 0){
                    	// Setup Alarm so can check wifi when awakened (if we are sleeping)
                        // so that can reconnect if wifi point is somewhere close by
                    	mAlarmFilter = new IntentFilter(AlarmReceiver.ACTION_WIFI_START_ALARM);
                    	mAlarmReceiver = new AlarmReceiver();
                    	registerReceiver(mAlarmReceiver, mAlarmFilter);
                    	
                    	// Setup Alarm
                    	mWifiAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    	Intent recIntent = new Intent(AlarmReceiver.ACTION_WIFI_START_ALARM);
                    	mPendingWifiAlarm = PendingIntent.getBroadcast(getApplicationContext(), 
                    														0, recIntent, 0);
                    
                    	// Minutes to milliseconds: prefWifiCheck 15 gives 60*1000*15 = 900000 ms,
                    	// used both as the first delay and as the repeat period.
                    	// ELAPSED_REALTIME_WAKEUP fires even while the device sleeps.
                    	mWifiAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60*1000*prefWifiCheck, 
                    							60*1000*prefWifiCheck, mPendingWifiAlarm);
                    	Log.i(TAG, "Wifi Alarm set: ");
                    }
	            }else if(!statePowerSaveMode){
                    // A second save in the same sleep keeps what the first one turned off.
                    stateWifi = false;
	            }
	        }
	        if(prefData){
	            // turn data off - using reflection
	            if(getMobileDataEnabled()){
	                stateData = true;
	                setMobileDataEnabled(false);
	                Log.i(TAG, "Turn Data off: " + getMobileDataEnabled());

	            }else if(!statePowerSaveMode){
                    stateData = false;
	            }
	        }
	        if(prefBluetooth){
	            // turn bluetooth off
	            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
	            if(bt.isEnabled()){
	                stateBluetooth = true;
	                bt.disable();
	                Log.i(TAG, "Turn Bluetooth off: " + bt.isEnabled());
	            }else if(!statePowerSaveMode){
                    stateBluetooth = false;
                }
	        }
        }else{
            // turn on airplane mode
            // check to see if enabled
            boolean apEnabled = Settings.System.getInt(getContentResolver(), 
            					Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            Log.i(TAG, "Airplane mode enabled: " + apEnabled);
            // If the user had already turned airplane mode on, stateAirplane stays false and
            // powerSaveOff leaves it on.
            if(!apEnabled){
                stateAirplane = true;
	            Settings.System.putInt(getContentResolver(), 
	            		Settings.System.AIRPLANE_MODE_ON, 1);
	            // Writing the setting alone does not tell the system. The broadcast with the
	            // "state" extra announces the change.
	            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	            intent.putExtra("state", 1);
	            sendBroadcast(intent);

	            Log.i(TAG, "Turn Airplane on: " + stateAirplane);
            }else if(!statePowerSaveMode){
            	stateAirplane = false;
            }
        }
        // Saved at once, because the next start reloads the states through loadStates before
        // acting.
        statePowerSaveMode = true;
        saveStates();
    }
    
    private void powerSaveOff(){
        if(!prefAirplane){
	        if(prefWifi){
	            // The alarm receiver and the alarm exist only if wifi was turned off with a check
	            // interval. The exceptions cover the case where they were never set.
	            try{
	                unregisterReceiver(mAlarmReceiver);
	            }catch (Exception e) {}
	            try {
                	// cancel the wifi check alarm
                	mWifiAlarm.cancel(mPendingWifiAlarm);
                }catch (Exception e) {}
	            // Wifi is turned back on only if this service turned it off.
	            if(stateWifi){
	                // turn wifi on
		            WifiManager wm= (WifiManager) getSystemService(Context.WIFI_SERVICE);
		            if(!wm.isWifiEnabled()){
		                wm.setWifiEnabled(true);
		                Log.i(TAG, "Turn Wifi on: " + wm.isWifiEnabled());
		            }
	            }
	        }
	        if(prefData && stateData){
	            // turn data on - using reflection
	            if(!getMobileDataEnabled()){
	                setMobileDataEnabled(true);
	                Log.i(TAG, "Turn Data on: " + getMobileDataEnabled());
	            }
	        }
	        if(prefBluetooth && stateBluetooth){
	            // turn bluetooth on
	            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
	            if(!bt.isEnabled()){
	                bt.enable();
	                Log.i(TAG, "Turn Bluetooth on: " + bt.isEnabled());
	            }
	        }
        }else{
            if(stateAirplane){
	            // turn off airplane mode
	            Log.i(TAG, "Turn Airplane off: " + stateAirplane);
	            Settings.System.putInt(getContentResolver(), 
	            		Settings.System.AIRPLANE_MODE_ON, 0);
	            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	            intent.putExtra("state", 0);
	            sendBroadcast(intent);
            }
        }
        // Restored items are no longer the service's to restore.
        stateWifi = stateData = stateBluetooth = stateAirplane = false;
        statePowerSaveMode = false;
        saveStates();
    }
    
    /**
     * Starts power save now, or after prefWait seconds. Nothing starts if the charge option is set
     * and the device is plugged in.
     */
    private void checkDelay(){
        if(prefCharge){
            if(isOnAC(this)) return;
        }

        if(prefWait != Const.NONE){
            // convert seconds to milliseconds
            int waitTime = 1000 * prefWait;
            bWaitingSaver = true;
            Log.i(TAG, "Waiting Delay: " + waitTime);
            // The handler binds to the calling thread, which is the main thread for
            // onStartCommand. The runnable and the screen-on branch therefore never touch
            // bWaitingSaver at the same time. A save still pending is replaced by this one.
            try{mWaitHandler.removeCallbacks(mWaitRunnable); }catch(Exception e){}
            mWaitHandler = new Handler();
            mWaitRunnable = new Runnable() {
                public void run() {
                    Log.i(TAG, "Waiting Over... ");

                    powerSaveOn();

                    bWaitingSaver = false;
                }
            };       
            mWaitHandler.postDelayed(mWaitRunnable, waitTime);
        }else{
            bWaitingSaver = false;
            powerSaveOn();
        }

    }

    /**
     * Turns wifi on for prefWifiAwake seconds so it can join a nearby access point, then turns it
     * off again. For example, 180 gives 180000 ms.
     */
    private void checkWifi(){
        // Do turn on then off stuff
        Log.i(TAG, "Checking wifi... turn on ");
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        
        mWifiHandler = new Handler();
        mWifiRunnable = new Runnable() {
            public void run() {
                Log.i(TAG, "Wifi Wait Over... turn off wifi ");
                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wm.setWifiEnabled(false);
            }
        };       
        mWifiHandler.postDelayed(mWifiRunnable, prefWifiAwake * 1000);
    }
    
    /**
     * Missing keys default to false or Const.NONE (0), which switches off the matching feature.
     */
    private void getPrefs(){
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(Const.PREF_SAVE, Context.MODE_PRIVATE);
        
        prefEnabled = settings.getBoolean(Const.PREF_ENABLED, false);
        prefCharge = settings.getBoolean(Const.PREF_CHARGE, false);
        prefWifi = settings.getBoolean(Const.PREF_WIFI, false);
        prefWifiCheck = settings.getInt(Const.PREF_WIFI_CHECK, Const.NONE);
        prefWifiAwake = settings.getInt(Const.PREF_WIFI_AWAKE, Const.NONE);
        prefWait = settings.getInt(Const.PREF_SAVER_WAIT, Const.NONE);
        prefBattery = settings.getInt(Const.PREF_BATTERY_WAIT, Const.NONE);
        prefData = settings.getBoolean(Const.PREF_DATA, false);
        prefBluetooth = settings.getBoolean(Const.PREF_BLUETOOTH, false);
        prefAirplane = settings.getBoolean(Const.PREF_AIRPLANE, false);
    }
    
    /**
     * Helper method which checks to see if the device is currently plugged into AC or USB power
     * @param ctx The current context.
     *
     * @return 'true' if the phone is plugged in to AC or USB power, 'false' otherwise.
     */
    public static boolean isOnAC(Context ctx)
    {
        // Create a new IntentFilter for ACTION_BATTERY_CHANGED 
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        
        // get the battery state
        Intent battery = ctx.registerReceiver(null, filter);

        // The registerReceiver call above, with a null receiver, only returns the sticky battery
        // intent. A missing extra gives -1, which counts as not plugged in.
        int pluggedState = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        
        // Only AC and USB count as plugged in. Other plug types return false.
        return (pluggedState == BatteryManager.BATTERY_PLUGGED_AC) ||
               (pluggedState == BatteryManager.BATTERY_PLUGGED_USB);
    }
    
    /**
     * Helper method which checks to see if the device screen is currently on
     * @param ctx The current context.
     *
     * @return 'true' if screen is on, 'false' otherwise.
     */
    public static boolean isScreenOn(Context ctx)
    {
        
        // get the power manager
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

        return pm.isScreenOn();
    }
   
    /**
     * Stops listening and all pending work. Radios stay as they are and the saved states are kept.
     */
    private void killReceivers(){
        try {
            unregisterReceiver(mBatteryReceiver);
        }catch (Exception e) {}

        try {
            // reset wait handler
            mWaitHandler.removeCallbacks(mWaitRunnable);
        }catch (Exception e) {}
        
        try {
            // reset wifi handler
            mWifiHandler.removeCallbacks(mWifiRunnable);
        }catch (Exception e) {}
        
        try {
            // kill wifi timer
            mWifiAlarm.cancel(mPendingWifiAlarm);
        }catch (Exception e) {}

        try {
            unregisterReceiver(mAlarmReceiver);
        }catch (Exception e) {}
    }
    
    /**
     * Hidden ConnectivityManager method called through reflection. Any failure reports false, so
     * powerSaveOn then treats data as already off and does not record it.
     */
    private boolean getMobileDataEnabled(){
		boolean mobileDataEnabled = false; // Assume disabled
		try {
			ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		    Class<?> cmClass = cm.getClass();
		    Method method = cmClass.getMethod("getMobileDataEnabled");
		    mobileDataEnabled = (Boolean)method.invoke(cm);
		} catch (Exception e) {
		    // Some problem accessible private API and do whatever error handling you want
			e.printStackTrace();
		}
		return mobileDataEnabled;
    }
    
	/**
	 * Failures are only printed, so the caller cannot tell whether the change took effect.
	 */
	private void setMobileDataEnabled(boolean state){
		try {
			ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		    Class<?> cmClass = cm.getClass();
		    Method method = cmClass.getMethod("setMobileDataEnabled", boolean.class);
		    method.invoke(cm, state);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
		    // Some problem accessible private API and do whatever error handling you want
			e.printStackTrace();
		}
	}
	
	/**
	 * Absent keys read as false, so a fresh install has nothing to restore.
	 */
	private void loadStates(){
	    // Restore preferences
        SharedPreferences settings = getSharedPreferences(Const.PREF_SAVE_STATES, Context.MODE_PRIVATE);

        stateWifi = settings.getBoolean(Const.PREF_WIFI_STATE, false);
        stateData = settings.getBoolean(Const.PREF_DATA_STATE, false);
        stateBluetooth = settings.getBoolean(Const.PREF_BLUETOOTH_STATE, false);
        stateAirplane = settings.getBoolean(Const.PREF_AIRPLANE_STATE, false);
        statePowerSaveMode = settings.getBoolean(Const.PREF_POWERSAVE_STATE, false);
	}
	
	private void saveStates(){
	    SharedPreferences settings = getSharedPreferences(Const.PREF_SAVE_STATES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    // Cleared first so the file holds exactly these five keys.
	    editor.clear();
	    editor.putBoolean(Const.PREF_WIFI_STATE, stateWifi);
	    editor.putBoolean(Const.PREF_DATA_STATE, stateData);
	    editor.putBoolean(Const.PREF_BLUETOOTH_STATE, stateBluetooth);
	    editor.putBoolean(Const.PREF_AIRPLANE_STATE, stateAirplane);
	    editor.putBoolean(Const.PREF_POWERSAVE_STATE, statePowerSaveMode);	    

	    // Commit the edits!
	    editor.commit();
	}
	
}
