/*
 * Main settings screen: it restores saved settings from a private preferences file into the
 * toggles and seek bars, and writes every one of them back after each click or finished drag. The
 * enable toggle starts or stops BatteryService. While the screen is resumed, a battery-changed
 * receiver redraws a coloured percentage bar; onResume registers it and onPause unregisters it.
 * The airplane toggle and the wifi/data/bluetooth toggles are kept from being on together, and
 * background shading marks the active group. The screen also loads ads, offers share, rate and
 * more-apps menu items, and asks once for a rating after seven days have passed since first run.
 */
package com.allaren.battery.saver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.update.StatusChecker;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;

/**
 * Implements both listener interfaces so a single onClick serves every toggle and the battery
 * panel, and one set of seek callbacks serves all four bars, each dispatching on the view id.
 */
public class BatteryActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "BatteryActivity";

	/**
	 * Notification id that serviceStatus cancels when the service is turned off.
	 */
	public static int NOTIFY_ME_ID = 791990;
	/**
	 * Intent from the most recent startService call, which the stop path passes to stopService.
	 */
	private Intent mService;

	/**
	 * Epoch milliseconds loaded in collectData and written back by every saveData; rateApp
	 * measures the seven-day wait from it.
	 */
	private long firstRun;
	/**
	 * Becomes true once the rate dialog has been shown, so the prompt appears only once.
	 */
	private boolean ratedApp;
	/**
	 * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int.
	 */
	private long timeLimit = 1000 * 60 * 60 * 24 * 7;

	AdView mAdView;
	View view_battery_percent;
	TextView textViewBatteryPercent;

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Percent is level over scale, multiplied first so integer division doesn't truncate
			// to 0; for example level 45 of scale 50 gives 100*45/50 = 90.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int percent = 100 * level / scale;
			drawBattery(percent);
		}

	};

	@Override
	public void onClick(View v) {

		// The battery panel is a layout, not a toggle, so it is excluded from the cast and onOff
		// stays null for it.
		boolean batteryClick = v.getId() == R.id.layout_battery;

		ToggleButton onOff = null;
		if (!batteryClick) {
			onOff = (ToggleButton) findViewById(v.getId());
		}

		switch (v.getId()) {
		case R.id.toggleEnabled:
			// The toggle's new checked state decides whether the service is started or stopped.
			serviceStatus(onOff.isChecked());
			break;
		case R.id.toggleAirplane:
			// Turning airplane on clears the radio toggles; turning it off leaves them as they
			// are.
			if (onOff.isChecked()) {
				setRadioTogglesOff();
			}
			break;
		case R.id.toggleWifi:
			// A click on any radio toggle clears airplane, which keeps the two groups from being
			// on together.
			setAirplaneToggleOff();
			break;
		case R.id.toggleData:
			setAirplaneToggleOff();
			break;
		case R.id.toggleBluetooth:
			setAirplaneToggleOff();
			break;
		// layout battery 
		case R.id.layout_battery:
			// Opens the system power usage summary screen.
			Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
			startActivity(intent);
			break;
		

		}

		// Runs after every click, including the charge toggle (which has no case) and the battery
		// panel, so the preferences mirror the screen.
		saveData();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The ad library is initialised here, before onResume and onBackPressed check whether its
		// ad units are ready.
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
						MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.ALL_UNITS);

		// Look up the AdView as a resource and load a request.
		mAdView = (AdView) this.findViewById(R.id.adView);
		// The emulator is registered as a test device for the banner request.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				AdRequest.DEVICE_ID_EMULATOR).build();
		mAdView.loadAd(adRequest);

		view_battery_percent = findViewById(R.id.view_battery_percent);
		textViewBatteryPercent = (TextView) findViewById(R.id.textview_battery_percent);

		// collectData runs before any listener is attached, so restoring the bars doesn't reach
		// onProgressChanged; it sets the labels itself instead.
		collectData();

		ToggleButton toggle = (ToggleButton) findViewById(R.id.toggleEnabled);
		toggle.setOnClickListener(this);

		findViewById(R.id.toggleCharge).setOnClickListener(this);
		findViewById(R.id.toggleWifi).setOnClickListener(this);
		findViewById(R.id.toggleData).setOnClickListener(this);
		findViewById(R.id.toggleBluetooth)
				.setOnClickListener(this);
		findViewById(R.id.toggleAirplane)
				.setOnClickListener(this);

		findViewById(R.id.layout_battery)
				.setOnClickListener(this);

		SeekBar seek = (SeekBar) findViewById(R.id.seekWait);
		// Up to 180 seconds, shown as m:ss through Const.DISPLAY_MIN_SECS.
		seek.setMax(Const.WAIT_SECS);
		seek.setOnSeekBarChangeListener(this);

		SeekBar battery = (SeekBar) findViewById(R.id.seekBattery);
		battery.setMax(100);
		battery.setOnSeekBarChangeListener(this);

		SeekBar check = (SeekBar) findViewById(R.id.seekCheck);
		check.setMax(Const.WIFI_MINS);
		check.setOnSeekBarChangeListener(this);

		SeekBar awake = (SeekBar) findViewById(R.id.seekAwake);
		awake.setMax(Const.WIFI_AWAKE);
		awake.setOnSeekBarChangeListener(this);

		// Applies the restored enable state at once. A saved "on" starts the service. A saved
		// "off" goes through the stop path, which shows the "stopped" toast on every launch.
		serviceStatus(toggle.isChecked()); 

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true; ids not handled below fall to the default branch and return false,
		// leaving them to the framework.
		boolean retValue = true;

		switch (item.getItemId()) {

		case R.id.menu_share_app:

			// Shares plain text holding the store listing link for this package.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "http://play.google.com/store/apps/details?id="
					+ getPackageName();
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
					"Best Battery Saver For Android");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			break;
		case R.id.menu_rate_app:
			// Tries the store app's URI first; if no activity can handle it, it falls back to the
			// web listing.
			Uri uri = Uri.parse(Const.MARKET_URI + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {

				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ getPackageName())));
			}
			break;
		case R.id.menu_more_app:
			// Any failure to open the publisher search is ignored, so without a store app this
			// item does nothing.
			try {
				Intent query = new Intent(Intent.ACTION_VIEW);
				query.setData(Uri.parse("market://search?q=pub:Example Publisher"));
				startActivity(query);
			} catch (Exception ignoreExcept) {
				// Catch and ignore
				// no market app available

			}
			break;
		default:
			retValue = false;

		}

		return retValue;

	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// Unregistering a receiver that isn't registered throws, so the call is wrapped and
			// the exception is only printed.
			unregisterReceiver(mBatInfoReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Only refreshes the matching label while dragging; saving waits until
		// onStopTrackingTouch.
		switch (seekBar.getId()) {
		case R.id.seekWait:
			updateProgressText(findViewById(R.id.textWaitMins), progress,
					Const.DISPLAY_MIN_SECS);
			break;
		case R.id.seekBattery:
			updateProgressText(findViewById(R.id.textWaitBattery), progress,
					Const.DISPLAY_PERCENTAGE);
			break;
		case R.id.seekCheck:
			updateProgressText(findViewById(R.id.textSleepMins), progress,
					Const.DISPLAY_MINUTES);
			break;
		case R.id.seekAwake:
			updateProgressText(findViewById(R.id.textAwakeSecs), progress,
					Const.DISPLAY_MIN_SECS);
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// check for status
		new StatusChecker(getApplicationContext()).execute();

		// The sticky ad is shown only when the ad library reports it ready.
		if (MobileCore.isStickeeReady()) {
			MobileCore.showStickee(this);
		}

		if (mAdView != null) {
			mAdView.resume();
		}

		// Battery-changed is a sticky broadcast, so registering delivers the last one right away
		// and the bar shows the current level on each resume.
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		// Relies on firstRun and ratedApp having been loaded by collectData in onCreate.
		rateApp();

		checkFreeExpiry();

	}

	@Override
	public void onBackPressed() {
		// When an interstitial is ready, the activity finishes only after its callback confirms;
		// otherwise it finishes at once.
		if (MobileCore.isInterstitialReady()) {
			MobileCore.showInterstitial(this, new CallbackResponse() {

				@Override
				public void onConfirmation(CallbackResponse.TYPE type) {
					finish();
				}
			});
		} else {
			finish();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		switch (seekBar.getId()) {
		case R.id.seekWait:
			Toast.makeText(
					this,
					"Set the time to wait after the screen off for the services to be turned off.",
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.seekBattery:
			Toast.makeText(this,
					"Set Battery level that the Saver should activate.",
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.seekCheck:
			SeekBar awake = (SeekBar) findViewById(R.id.seekAwake);

			// Ties the awake bar's maximum to the check interval, converted from minutes to
			// seconds and capped at WIFI_AWAKE. For example, a check of 2 minutes allows 120
			// seconds unless WIFI_AWAKE is smaller, and a check of 0 leaves a maximum of 0.
			if (seekBar.getProgress() * 60 > Const.WIFI_AWAKE) {
				awake.setMax(Const.WIFI_AWAKE);
			} else {
				awake.setMax(seekBar.getProgress() * 60);
			}

			Toast.makeText(this,
					"Set the time between WiFi turning itself back on.",
					Toast.LENGTH_SHORT).show();

			break;
		case R.id.seekAwake:
			Toast.makeText(this, "Set the time that WiFi remains on.",
					Toast.LENGTH_SHORT).show();
			break;
		}

		// Persists every bar, including awake progress after setMax has clamped it to the new
		// maximum.
		saveData();

	}
	
	// type: one of Const.DISPLAY_*, shown as a number, N %, N min, N sec or m:ss min
	public void updateProgressText(View label, int progress, int type) {
		// Each case writes the label, and the zero check after the switch overrides all of them,
		// so a progress of 0 always reads "Disabled".
		TextView tv = (TextView) label;

		switch (type) {
		case Const.DISPLAY_NONE:
			tv.setText(progress);
			break;
		case Const.DISPLAY_PERCENTAGE:
			tv.setText(progress + " %");
			break;
		case Const.DISPLAY_MINUTES:
			tv.setText(progress + " min");
			break;
		case Const.DISPLAY_SECONDS:
			tv.setText(progress + " sec");
			break;
		case Const.DISPLAY_MIN_SECS:

			// use modulus to get remainder, and then format with %02d
			int mins = progress / 60;
			// For example 125 seconds gives mins 2 and secs 5, shown as "2:05 min".
			int secs = progress % 60;

			tv.setText(mins + ":" + String.format("%02d", secs) + " min");
			break;
		}

		if (progress == 0) {
			tv.setText("Disabled");
		}

	}

	
	/**
	 * Reads every setting from PREF_SAVE, defaulting to false for toggles and Const.NONE for bars.
	 * It fills the views, then sets the bar labels and the group shading.
	 */
	private void collectData() {

		ToggleButton svcOnOff = (ToggleButton) findViewById(R.id.toggleEnabled);
		ToggleButton charge = (ToggleButton) findViewById(R.id.toggleCharge);
		ToggleButton wifi = (ToggleButton) findViewById(R.id.toggleWifi);
		ToggleButton data = (ToggleButton) findViewById(R.id.toggleData);
		ToggleButton bluetooth = (ToggleButton) findViewById(R.id.toggleBluetooth);
		ToggleButton airplane = (ToggleButton) findViewById(R.id.toggleAirplane);

		SeekBar waitTime = (SeekBar) findViewById(R.id.seekWait);
		SeekBar batteryLevel = (SeekBar) findViewById(R.id.seekBattery);
		SeekBar checkTime = (SeekBar) findViewById(R.id.seekCheck);
		SeekBar awakeTime = (SeekBar) findViewById(R.id.seekAwake);

		SharedPreferences dPref = getSharedPreferences(Const.PREF_SAVE,
				Context.MODE_PRIVATE);

		svcOnOff.setChecked(dPref.getBoolean(Const.PREF_ENABLED, false));
		charge.setChecked(dPref.getBoolean(Const.PREF_CHARGE, false));
		wifi.setChecked(dPref.getBoolean(Const.PREF_WIFI, false));

		// Keys follow view ids: saver_wait to seekWait, battery_wait to seekBattery, wifi_check to
		// seekCheck and wifi_awake to seekAwake.
		waitTime.setProgress(dPref.getInt(Const.PREF_SAVER_WAIT, Const.NONE));
		batteryLevel.setProgress(dPref.getInt(Const.PREF_BATTERY_WAIT, Const.NONE));
		checkTime.setProgress(dPref.getInt(Const.PREF_WIFI_CHECK, Const.NONE));
		awakeTime.setProgress(dPref.getInt(Const.PREF_WIFI_AWAKE, Const.NONE));

		data.setChecked(dPref.getBoolean(Const.PREF_DATA, false));
		bluetooth.setChecked(dPref.getBoolean(Const.PREF_BLUETOOTH, false));
		airplane.setChecked(dPref.getBoolean(Const.PREF_AIRPLANE, false));

		long current = System.currentTimeMillis();

		// On first launch nothing is stored, so the current time becomes firstRun; the next
		// saveData persists it, and later launches keep that first value.
		firstRun = dPref.getLong(Const.PREF_FIRSTRUN, current);
		ratedApp = dPref.getBoolean(Const.PREF_RATEDAPP, false);

		// sets the progress text with the current saved value from drag
		updateProgressText(findViewById(R.id.textWaitMins), waitTime
				.getProgress(), Const.DISPLAY_MIN_SECS);
		updateProgressText(findViewById(R.id.textWaitBattery), batteryLevel
				.getProgress(), Const.DISPLAY_PERCENTAGE);
		updateProgressText(findViewById(R.id.textSleepMins), checkTime
				.getProgress(), Const.DISPLAY_MINUTES);
		updateProgressText(findViewById(R.id.textAwakeSecs), awakeTime
				.getProgress(), Const.DISPLAY_MIN_SECS);

		// Reapplies the exclusion rule on restore: a saved airplane state wins and clears the
		// radio toggles.
		if (airplane.isChecked()) {
			setRadioTogglesOff();
		} else {
			setAirplaneToggleOff();
		}

	}

	/**
	 * Takes a snapshot of every view's current state and writes it into the preferences file.
	 */
	private void saveData() {

		ToggleButton svcOnOff = (ToggleButton) findViewById(R.id.toggleEnabled);
		ToggleButton charge = (ToggleButton) findViewById(R.id.toggleCharge);
		ToggleButton wifi = (ToggleButton) findViewById(R.id.toggleWifi);
		ToggleButton data = (ToggleButton) findViewById(R.id.toggleData);
		ToggleButton bluetooth = (ToggleButton) findViewById(R.id.toggleBluetooth);
		ToggleButton airplane = (ToggleButton) findViewById(R.id.toggleAirplane);

		SeekBar waitTime = (SeekBar) findViewById(R.id.seekWait);
		SeekBar batteryLevel = (SeekBar) findViewById(R.id.seekBattery);
		SeekBar checkTime = (SeekBar) findViewById(R.id.seekCheck);
		SeekBar awakeTime = (SeekBar) findViewById(R.id.seekAwake);

		SharedPreferences dPref = getSharedPreferences(Const.PREF_SAVE,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = dPref.edit();

		// clear it out
		edit.clear();

		// After the clear, any key not written below disappears from the file, which is why
		// firstRun and ratedApp are rewritten from the fields.
		edit.putBoolean(Const.PREF_ENABLED, svcOnOff.isChecked());
		edit.putBoolean(Const.PREF_CHARGE, charge.isChecked());
		edit.putBoolean(Const.PREF_WIFI, wifi.isChecked());

		edit.putInt(Const.PREF_SAVER_WAIT, waitTime.getProgress());
		edit.putInt(Const.PREF_BATTERY_WAIT, batteryLevel.getProgress());
		edit.putInt(Const.PREF_WIFI_CHECK, checkTime.getProgress());
		edit.putInt(Const.PREF_WIFI_AWAKE, awakeTime.getProgress());

		edit.putBoolean(Const.PREF_DATA, data.isChecked());
		edit.putBoolean(Const.PREF_BLUETOOTH, bluetooth.isChecked());
		edit.putBoolean(Const.PREF_AIRPLANE, airplane.isChecked());

		edit.putLong(Const.PREF_FIRSTRUN, firstRun);
		edit.putBoolean(Const.PREF_RATEDAPP, ratedApp);

		// commit writes synchronously, so the values are on disk before the service or a later
		// launch reads them.
		edit.commit();

	}
	
	/**
	 * true starts BatteryService with a fresh intent; false stops it, cancels the notification
	 * with NOTIFY_ME_ID and shows a toast. Any exception on the stop path is only logged.
	 */
	private void serviceStatus(boolean status) {

		if (status) {

			Log.d(TAG, "Create BatteryService ");
			
			mService = new Intent(getApplicationContext(), BatteryService.class);
			startService(mService);

		} else {
			try {
				Log.d(TAG, "Kill BatteryService ");
				stopService(mService);

				NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mgr.cancel(NOTIFY_ME_ID);

				Toast.makeText(BatteryActivity.this,
						"Battery Saver Service stopped.", Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				Log.d(TAG, "Exception: " + e.getMessage());
			}

		}
	}

	/**
	 * Besides unchecking the radios, it shades the airplane row white and the radio row grey to
	 * mark airplane as the active group.
	 */
	private void setRadioTogglesOff() {

		ToggleButton wifi = (ToggleButton) findViewById(R.id.toggleWifi);
		ToggleButton data = (ToggleButton) findViewById(R.id.toggleData);
		ToggleButton bluetooth = (ToggleButton) findViewById(R.id.toggleBluetooth);

		wifi.setChecked(false);
		data.setChecked(false);
		bluetooth.setChecked(false);

		LinearLayout layoutAirplane = (LinearLayout) findViewById(R.id.layoutAirplane);
		LinearLayout layoutNotAirplane = (LinearLayout) findViewById(R.id.layoutNotAirplane);

		layoutAirplane.setBackgroundColor(Color.WHITE);
		layoutNotAirplane.setBackgroundColor(Color.LTGRAY);

	}

	/**
	 * The inverse of setRadioTogglesOff: it unchecks airplane and shades the radio row white and
	 * the airplane row grey.
	 */
	private void setAirplaneToggleOff() {

		ToggleButton airplane = (ToggleButton) findViewById(R.id.toggleAirplane);
		airplane.setChecked(false);

		LinearLayout layoutAirplane = (LinearLayout) findViewById(R.id.layoutAirplane);
		LinearLayout layoutNotAirplane = (LinearLayout) findViewById(R.id.layoutNotAirplane);

		layoutAirplane.setBackgroundColor(Color.LTGRAY);
		layoutNotAirplane.setBackgroundColor(Color.WHITE);

	}

	private void rateApp() {

		final String marketUrl = Const.MARKET_URI + getPackageName();
		final long current = System.currentTimeMillis();
		// For example, with firstRun at day 0 the dialog appears on the first resume after day 7,
		// provided the user hasn't been asked before.
		if (!ratedApp && current > firstRun + timeLimit) {
			// prompt them to rate us!
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Rate App?");
			builder.setMessage("Would you like to Rate this app on the Play Store?");

			builder.setNegativeButton("Not Now", null);

			builder.setPositiveButton("Yes!",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent rateApp = new Intent(Intent.ACTION_VIEW);
							rateApp.setData(Uri.parse(marketUrl));
							try {
								startActivity(rateApp);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();

								Toast.makeText(
										getApplicationContext(),
										"Android Play Store not found!\nWill try at a later date. ",
										Toast.LENGTH_LONG).show();
							}

						}
					});

			builder.show();

			// only ask once, whether or not they rate
			ratedApp = true;
			// Saves the flag immediately, so the dialog doesn't return on a later resume even if
			// the activity is killed before another save.
			saveData();
		}
	}

	private void checkFreeExpiry() {
	}

	/**
	 * The bar's width is 0 with a weight of percent/10, truncated (37 gives 3, 100 gives 10), so
	 * the weight decides its size. Its colour is red up to 20, orange from 21 to 49 and green from
	 * 50 up.
	 */
	private void drawBattery(int percent) {
		if (percent <= 20) {
			textViewBatteryPercent.setText(percent + "%");
			view_battery_percent.setBackgroundResource(R.color.red_opa);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = percent / 10;
			params.leftMargin = 8;
			params.topMargin = 10;
			params.bottomMargin = 10;
			view_battery_percent.setLayoutParams(params);
		} else if (percent < 50) {
			textViewBatteryPercent.setText(percent + "%");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = percent / 10;
			params.leftMargin = 8;
			params.topMargin = 10;
			params.bottomMargin = 10;
			view_battery_percent.setLayoutParams(params);
			view_battery_percent.setBackgroundResource(R.color.orange_opa);
		} else {
			textViewBatteryPercent.setText(percent + "%");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = percent / 10;
			params.leftMargin = 8;
			params.topMargin = 10;
			params.bottomMargin = 10;
			view_battery_percent.setLayoutParams(params);
			view_battery_percent.setBackgroundResource(R.color.green_opa);
		}

	}

}
