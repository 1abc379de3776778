/*
 * Drives BatteryActivity under Robolectric and checks what its screen shows and does. Saved
 * settings fill its toggles, sliders and labels, and battery broadcasts size and colour the gauge.
 * Clicks and slider drag ends write settings back and start or stop BatteryService, menu items and
 * the gauge start outside activities, and a rating dialog appears once the first-run time is old
 * enough. Every test reads and writes the same preferences file the activity uses, so values
 * committed before open() are what the activity loads. The view helpers use the field set by the
 * latest open(), so open() must run before any of them.
 */
package com.allaren.battery.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryActivityTest {

    /**
     * One day in milliseconds (86,400,000), held as a long so that sums with
     * System.currentTimeMillis stay long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    /**
     * Set only by open(); a second open() in the same test switches every helper to the new
     * activity.
     */
    private BatteryActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        // The activity saves its settings to this file, as the assertions after clicks and drags
        // show.
        return app.getSharedPreferences(Const.PREF_SAVE, Context.MODE_PRIVATE);
    }

    private BatteryActivity open() {
        // setup() takes the activity through create, start, resume and first layout, so its views
        // exist and are filled from the settings.
        activity = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        // Runs work posted to the main looper, such as broadcasts queued during setup, before any
        // assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A drag on a slider: its progress moves, then the drag ends. */
    private void drag(int id, int progress) {
        SeekBar seek = (SeekBar) activity.findViewById(id);
        seek.setProgress(progress);
        // setProgress makes no touch, so the end of the drag is delivered by calling the
        // activity's listener method itself, as the slider would.
        activity.onStopTrackingTouch(seek);
    }

    private int background(int id) {
        // Throws ClassCastException when the background is not a plain colour, so a wrong
        // background type fails the test too.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void opensWithSavedSettingsAndStartsService() {
        // commit() writes at once, so the activity created next reads these values.
        prefs().edit().putBoolean(Const.PREF_ENABLED, true).putBoolean(Const.PREF_WIFI, true)
                .putInt(Const.PREF_SAVER_WAIT, 150).putInt(Const.PREF_BATTERY_WAIT, 30)
                .putInt(Const.PREF_WIFI_CHECK, 15).putInt(Const.PREF_WIFI_AWAKE, 0).commit();
        open();
        assertTrue(toggle(R.id.toggleEnabled).isChecked());
        assertTrue(toggle(R.id.toggleWifi).isChecked());
        assertFalse(toggle(R.id.toggleCharge).isChecked());
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.seekWait)).getProgress());
        // The wait is kept in seconds and shown as minutes and seconds: 150 = 2 × 60 + 30, giving
        // "2:30 min".
        assertEquals("2:30 min", text(R.id.textWaitMins));
        assertEquals("30 %", text(R.id.textWaitBattery));
        assertEquals("15 min", text(R.id.textSleepMins));
        // An awake value of 0 is shown as "Disabled".
        assertEquals("Disabled", text(R.id.textAwakeSecs));
        // With the saver enabled in the settings, opening the screen alone starts the service.
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void batteryBroadcastSizesAndColoursGauge() {
        open();
        // Each pair is a percent and its expected colour, placed on both sides of each switch
        // point: 20 red, 21 orange, 49 still orange, 50 green.
        int[][] cases = {{20, R.color.red_opa}, {21, R.color.orange_opa}, {49, R.color.orange_opa},
                {50, R.color.green_opa}};
        for (int[] c : cases) {
            // The scale is 200, not 100, so the activity must divide by the scale: 21 is sent as
            // 42/200 and must show as 21%.
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, c[0] * 2).putExtra(BatteryManager.EXTRA_SCALE, 200));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0] + "%", text(R.id.textview_battery_percent));
            assertEquals(app.getColor(c[1]), background(R.id.view_battery_percent));
            View gauge = activity.findViewById(R.id.view_battery_percent);
            // The gauge weight is the percent divided by 10 with integer division, so 49 gives 4
            // and 21 gives 2; the delta of 0 demands an exact match.
            assertEquals(c[0] / 10, ((LinearLayout.LayoutParams) gauge.getLayoutParams()).weight, 0);
        }
    }

    @Test
    public void clicksAndDragEndsSaveSettingsAndLabelsShowValues() {
        open();
        // performClick runs the toggle's click listener as a tap would, so the setting is stored
        // before the next line reads it.
        toggle(R.id.toggleCharge).performClick();
        assertTrue(prefs().getBoolean(Const.PREF_CHARGE, false));
        drag(R.id.seekWait, 75);
        drag(R.id.seekBattery, 40);
        drag(R.id.seekCheck, 10);
        // A drag to 0 on the awake slider also covers the "Disabled" label.
        drag(R.id.seekAwake, 0);
        assertEquals(75, prefs().getInt(Const.PREF_SAVER_WAIT, -1));
        assertEquals(40, prefs().getInt(Const.PREF_BATTERY_WAIT, -1));
        assertEquals(10, prefs().getInt(Const.PREF_WIFI_CHECK, -1));
        assertEquals(0, prefs().getInt(Const.PREF_WIFI_AWAKE, -1));
        // 75 seconds = 1 × 60 + 15.
        assertEquals("1:15 min", text(R.id.textWaitMins));
        assertEquals("40 %", text(R.id.textWaitBattery));
        assertEquals("10 min", text(R.id.textSleepMins));
        assertEquals("Disabled", text(R.id.textAwakeSecs));
    }

    @Test
    public void saverSwitchStartsAndStopsService() {
        open();
        // The settings start empty, so this first click turns the saver on.
        toggle(R.id.toggleEnabled).performClick();
        assertTrue(prefs().getBoolean(Const.PREF_ENABLED, false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted by hand under the activity's id so that its removal by the
        // second click can be seen.
        manager.notify(BatteryActivity.NOTIFY_ME_ID, new Notification());
        toggle(R.id.toggleEnabled).performClick();
        // The stop intent must equal the start intent, so both name BatteryService.
        assertEquals(started, shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(manager).getNotification(BatteryActivity.NOTIFY_ME_ID));
        assertEquals("Battery Saver Service stopped.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void airplaneAndRadioTogglesExcludeEachOther() {
        // All three radios start checked, so the airplane click has something to clear.
        prefs().edit().putBoolean(Const.PREF_WIFI, true).putBoolean(Const.PREF_DATA, true)
                .putBoolean(Const.PREF_BLUETOOTH, true).commit();
        open();
        // White marks the active group and light grey the inactive one.
        assertEquals(Color.WHITE, background(R.id.layoutNotAirplane));
        toggle(R.id.toggleAirplane).performClick();
        assertFalse(toggle(R.id.toggleWifi).isChecked());
        assertFalse(toggle(R.id.toggleData).isChecked());
        assertFalse(toggle(R.id.toggleBluetooth).isChecked());
        assertEquals(Color.WHITE, background(R.id.layoutAirplane));
        assertEquals(Color.LTGRAY, background(R.id.layoutNotAirplane));

        // A second open() builds a fresh activity from the saved settings, showing that the
        // airplane choice and the cleared radios were stored.
        open();
        assertTrue(toggle(R.id.toggleAirplane).isChecked());
        assertFalse(toggle(R.id.toggleWifi).isChecked());
        assertEquals(Color.WHITE, background(R.id.layoutAirplane));
        // Choosing a radio clears airplane mode, the reverse of the first half.
        toggle(R.id.toggleData).performClick();
        assertFalse(toggle(R.id.toggleAirplane).isChecked());
        assertEquals(Color.LTGRAY, background(R.id.layoutAirplane));
        assertEquals(Color.WHITE, background(R.id.layoutNotAirplane));
        // The default is true, so the assertion fails if the key was never written.
        assertFalse(prefs().getBoolean(Const.PREF_AIRPLANE, true));
    }

    @Test
    public void wifiCheckCapsAwakeSlider() {
        open();
        SeekBar awake = (SeekBar) activity.findViewById(R.id.seekAwake);
        // The awake slider's maximum follows the check interval. 2 minutes give 120 seconds, 5
        // give 180 rather than 300, so 180 is the cap, and 0 gives 0.
        drag(R.id.seekCheck, 2);
        assertEquals(120, awake.getMax());
        drag(R.id.seekCheck, 5);
        assertEquals(180, awake.getMax());
        drag(R.id.seekCheck, 0);
        assertEquals(0, awake.getMax());
    }

    @Test
    public void tappingGaugeOpensPowerUsage() {
        open();
        activity.findViewById(R.id.layout_battery).performClick();
        // Only the action of the started intent is checked.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void menuSharesRatesAndShowsMoreApps() {
        open();
        // The web store address built from the package name, expected both in the share text and
        // in the rating fallback.
        String store = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        shadowOf(activity).clickMenuItem(R.id.menu_share_app);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_more_app);
        // The publisher search link is matched as a fixed string.
        assertEquals("market://search?q=pub:Example Publisher",
                shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_rate_app);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With no app for market links, the web store page opens instead.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. Only this web intent is registered, so the market link fails
        // and the web page is what must be started.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(store));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(activity).clickMenuItem(R.id.menu_rate_app);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptShowsOnceAfterAWeek() {
        // A first run six days ago is too early, so opening shows no dialog.
        prefs().edit().putLong(Const.PREF_FIRSTRUN, System.currentTimeMillis() - 6 * DAY).commit();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs().edit().putLong(Const.PREF_FIRSTRUN, System.currentTimeMillis() - 8 * DAY).commit();
        // A first run eight days ago makes the new activity show the dialog while starting, so the
        // threshold lies between 6 and 8 days.
        ActivityController<BatteryActivity> controller = Robolectric.buildActivity(BatteryActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Pausing and resuming must not show it again; getShownDialogs counts every dialog shown
        // in this test, and 1 means only the one above.
        controller.pause().resume();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void backFinishesThroughInterstitial() {
        open();
        // No looper idle follows, so the activity must already be finishing when onBackPressed
        // returns.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
