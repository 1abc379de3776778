/*
 * Exercises BatteryService through the path a device uses: a system broadcast reaches
 * PowerReceiver, which asks to start the service with an event code and extras. The test then
 * hands that start intent to onStartCommand itself, since Robolectric records service starts
 * without running them. Settings live in the Const.PREF_SAVE file. The Const.PREF_SAVE_STATES file
 * records which radios the service turned off, and the tests read it to check that only those come
 * back. Waits and alarms run on Robolectric's main looper and alarm manager, so time is moved
 * forward with idleFor instead of sleeping.
 */
package com.allaren.battery.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {

    private Application app;
    private WifiManager wifi;
    private BluetoothAdapter bluetooth;
    private BatteryService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        plugged(0);
        screenOn(true);
    }

    private SharedPreferences.Editor settings() {
        // Always sets the saver enabled and returns the editor uncommitted, so callers add their
        // own values and must commit. Values stored earlier stay unless overwritten.
        return app.getSharedPreferences(Const.PREF_SAVE, 0).edit().putBoolean(Const.PREF_ENABLED, true);
    }

    private SharedPreferences states() {
        return app.getSharedPreferences(Const.PREF_SAVE_STATES, 0);
    }

    private void create() {
        // Runs onCreate only; later events reach the service through onStartCommand in
        // broadcast().
        service = Robolectric.buildService(BatteryService.class).create().get();
        // Registering for the sticky battery broadcast replays it at once.
        idle();
        // Clears starts left over from creation so later checks see only new ones.
        shadowOf(app).clearStartedServices();
    }

    private void screenOn(boolean on) {
        // Sets what PowerManager reports as interactive; tests switch it off alongside charger
        // events so that the screen counts as off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /** The device's sticky battery broadcast. */
    private void plugged(int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // 0 means on battery; BATTERY_PLUGGED_AC or BATTERY_PLUGGED_WIRELESS mean charging.
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Sticky, so a later registration or query for the battery state gets this intent as the
        // current one.
        app.sendStickyBroadcast(battery);
        idle();
    }

    /** A system broadcast reaches PowerReceiver, whose start intent reaches the service. */
    private void broadcast(Intent intent) {
        // Cleared first so the start read below comes from this broadcast alone.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        // Fails the test when the broadcast led to no start, for instance when nothing is
        // listening for it.
        assertNotNull("no service start for " + intent.getAction(), start);
        // Flags 0 and start id 1 are fixed; the service gets the intent exactly as PowerReceiver
        // built it.
        service.onStartCommand(start, 0, 1);
    }

    private void broadcast(String action) {
        broadcast(new Intent(action));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void createdWhileEnabledPostsNoticeAndListens() {
        settings().commit();
        create();
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BatteryActivity.NOTIFY_ME_ID);
        assertNotNull(note);
        // The notice must carry FLAG_NO_CLEAR so that clearing notifications leaves it in place.
        assertTrue((note.flags & Notification.FLAG_NO_CLEAR) != 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        // Screen off arrives as a REC_SCREEN start with screen_state true; true stands for screen
        // off here.
        assertEquals(Const.REC_SCREEN, start.getIntExtra("broadcast_event", -1));
        assertTrue(start.getBooleanExtra("screen_state", false));
    }

    @Test
    public void createdWhileDisabledNeitherPostsNorListens() {
        create();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Without the enabled setting, a screen-off broadcast leads to no service start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenOffTurnsChosenRadiosOffAndRecordsThem() {
        settings().putBoolean(Const.PREF_WIFI, true).putBoolean(Const.PREF_BLUETOOTH, true).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
        // The state file records that wifi and Bluetooth were on and turned off by the service,
        // and that saving is active.
        assertTrue(states().getBoolean(Const.PREF_WIFI_STATE, false));
        assertTrue(states().getBoolean(Const.PREF_BLUETOOTH_STATE, false));
        assertTrue(states().getBoolean(Const.PREF_POWERSAVE_STATE, false));
        // With no wifi check interval set, no alarm is scheduled.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void screenOffWaitsBeforeSaving() {
        settings().putBoolean(Const.PREF_WIFI, true).putInt(Const.PREF_SAVER_WAIT, 30).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // PREF_SAVER_WAIT is in seconds: at 29 of 30 wifi is still on, at 30 it goes off.
        idleFor(29);
        assertTrue(wifi.isWifiEnabled());
        idleFor(1);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void screenOffWithAirplaneOptionTurnsAirplaneModeOnAndScreenOnOff() {
        settings().putBoolean(Const.PREF_AIRPLANE, true).putBoolean(Const.PREF_WIFI, true).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
        // With the airplane option, airplane mode is used in place of the radio toggles.
        assertTrue("the radio options are left alone", wifi.isWifiEnabled());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
    }

    @Test
    public void screenOffWithWifiCheckSetsRepeatingAlarm() {
        // Moves the clock an hour first so elapsedRealtime is well above zero; otherwise a trigger
        // set to the interval alone would also pass the check below.
        idleFor(3600);
        settings().putBoolean(Const.PREF_WIFI, true).putInt(Const.PREF_WIFI_CHECK, 15).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 15 minutes = 15 × 60 × 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, alarm.getTriggerAtMs());
    }

    @Test
    public void screenOnOrChargerDuringWaitCancelsPendingSave() {
        settings().putBoolean(Const.PREF_WIFI, true).putBoolean(Const.PREF_CHARGE, true)
                .putInt(Const.PREF_SAVER_WAIT, 30).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen on within the 30 second wait cancels the pending save, checked 60 seconds later.
        broadcast(Intent.ACTION_SCREEN_ON);
        idleFor(60);
        assertTrue(wifi.isWifiEnabled());
        broadcast(Intent.ACTION_SCREEN_OFF);
        // The sticky state is set to plugged before the charger event, in the same order as on a
        // device.
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        broadcast(Intent.ACTION_POWER_CONNECTED);
        idleFor(60);
        assertTrue("the charger cancels it too", wifi.isWifiEnabled());
    }

    @Test
    public void screenOnRestoresOnlyWhatTheServiceTurnedOff() {
        // Wifi is off before sleep, so the service must not count it as its own.
        wifi.setWifiEnabled(false);
        settings().putBoolean(Const.PREF_WIFI, true).putBoolean(Const.PREF_BLUETOOTH, true).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(bluetooth.isEnabled());
        assertFalse(states().getBoolean(Const.PREF_WIFI_STATE, true));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(bluetooth.isEnabled());
        // Wifi stays off because the state file shows the service did not turn it off, while
        // Bluetooth, which it did turn off, comes back.
        assertFalse(wifi.isWifiEnabled());
        assertFalse(states().getBoolean(Const.PREF_POWERSAVE_STATE, true));
    }

    @Test
    public void chargerEndsAndStartsSavingWithChargeOption() {
        settings().putBoolean(Const.PREF_WIFI, true).putBoolean(Const.PREF_CHARGE, true).commit();
        create();
        // Plugged in with the charge option, a screen-off must not start saving.
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        screenOn(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue("no saving while plugged in", wifi.isWifiEnabled());
        plugged(0);
        // Unplugging while the screen is off starts saving at once, as no wait is set.
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(wifi.isWifiEnabled());
        broadcast(Intent.ACTION_POWER_CONNECTED);
        // Plugging in again ends saving and restores wifi.
        assertTrue(wifi.isWifiEnabled());
        // The user now turns wifi off with the screen on; an unplug and replug while interactive
        // must leave it off.
        wifi.setWifiEnabled(false);
        screenOn(true);
        plugged(0);
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertFalse("wifi that the user turned off stays off", wifi.isWifiEnabled());
    }

    @Test
    public void unplugDuringOneSleepRestoresAndCancelsAll() {
        settings().putBoolean(Const.PREF_WIFI, true).putBoolean(Const.PREF_CHARGE, true).commit();
        create();
        // Wireless charging counts as plugged, like AC.
        plugged(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        screenOn(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        plugged(0);
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        broadcast(Intent.ACTION_SCREEN_ON);
        // After a screen-off while plugged, a save on unplug and then screen on, wifi is back on.
        assertTrue("a second save keeps what the first turned off", wifi.isWifiEnabled());

        // Second round with a 30 second wait; the screen is still reported as not interactive from
        // above.
        settings().putBoolean(Const.PREF_WIFI, true).putBoolean(Const.PREF_CHARGE, true)
                .putInt(Const.PREF_SAVER_WAIT, 30).commit();
        plugged(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        broadcast(Intent.ACTION_SCREEN_OFF);
        plugged(0);
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        broadcast(Intent.ACTION_SCREEN_ON);
        idleFor(60);
        // Screen on cancels every save still waiting, so 60 seconds later nothing has turned wifi
        // off.
        assertTrue("screen on cancels both pending saves", wifi.isWifiEnabled());
    }

    @Test
    public void batteryAboveLevelEndsSaving() {
        // Saving ends once the battery rises above 50 percent.
        settings().putBoolean(Const.PREF_WIFI, true).putInt(Const.PREF_BATTERY_WAIT, 50)
                .putInt(Const.PREF_WIFI_CHECK, 15).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // 50/100 equals the threshold and saving goes on; 51/100 is above it and ends saving, so
        // the comparison is strict.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertFalse(wifi.isWifiEnabled());
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 51).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertTrue(wifi.isWifiEnabled());
        // Ending saving also cancels the wifi check alarm set at screen off.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void wifiCheckAlarmTurnsWifiOnForAwakeTime() throws Exception {
        settings().putBoolean(Const.PREF_WIFI, true).putInt(Const.PREF_WIFI_CHECK, 15)
                .putInt(Const.PREF_WIFI_AWAKE, 30).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Fires the alarm's PendingIntent by hand, as the alarm manager would at the trigger time.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Const.REC_ALARM, start.getIntExtra("broadcast_event", -1));
        service.onStartCommand(start, 0, 1);
        assertTrue(wifi.isWifiEnabled());
        // PREF_WIFI_AWAKE is in seconds: after 30 of them wifi goes off again.
        idleFor(30);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void powerReceiverTurnsBroadcastsIntoServiceStarts() {
        // onReceive is called directly, with no service created.
        PowerReceiver receiver = new PowerReceiver();
        String[] actions = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED};
        // Extras are read with the opposite default, so a missing extra fails like a wrong one.
        // Screen off and power connected carry true; screen on and power disconnected carry false.
        String[] keys = {"screen_state", "screen_state", "charge_state", "charge_state"};
        int[] events = {Const.REC_SCREEN, Const.REC_SCREEN, Const.REC_POWER, Const.REC_POWER};
        for (int i = 0; i < actions.length; i++) {
            receiver.onReceive(app, new Intent(actions[i]));
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(BatteryService.class.getName(), start.getComponent().getClassName());
            assertEquals(events[i], start.getIntExtra("broadcast_event", -1));
            assertEquals(i % 2 == 0, start.getBooleanExtra(keys[i], i % 2 != 0));
        }
        // 45 of 50 is 90 percent, which the receiver sends as battery_percent.
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Const.REC_BATTERY, start.getIntExtra("broadcast_event", -1));
        assertEquals(90, start.getIntExtra("battery_percent", -1));

        // Sent through the application with no service created; the start it leads to carries no
        // event code.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        start = shadowOf(app).getNextStartedService();
        assertEquals(BatteryService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.hasExtra("broadcast_event"));
    }

    @Test
    public void disablingStopsListeningAndPendingWork() {
        settings().putBoolean(Const.PREF_WIFI, true).putInt(Const.PREF_WIFI_CHECK, 15).commit();
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // A second screen-off with a 30 second wait leaves a save pending while the alarm from the
        // first is still set.
        settings().putBoolean(Const.PREF_WIFI, true).putInt(Const.PREF_WIFI_CHECK, 15)
                .putInt(Const.PREF_SAVER_WAIT, 30).commit();
        broadcast(Intent.ACTION_SCREEN_OFF);
        wifi.setWifiEnabled(true);
        settings().putBoolean(Const.PREF_ENABLED, false).commit();
        // With enabled now false, an empty start intent must cancel the alarm and the pending save
        // and stop the listening.
        service.onStartCommand(new Intent(), 0, 1);
        assertNull(alarms().getNextScheduledAlarm());
        idleFor(60);
        // Wifi, turned back on by hand, stays on past the cancelled 30 second wait.
        assertTrue(wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // No start follows screen on, so the broadcasts are no longer turned into service starts.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
