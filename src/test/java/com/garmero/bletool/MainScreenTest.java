/*
 * Robolectric tests of BLEToolActivity. Its client and server buttons start ScanActivity and
 * ServerActivity. Its menu switches saving of the log to a file in the external files directory.
 * Its warning text stays visible until location permission is granted and Bluetooth is on.
 * tearDown closes the log file and clears FileLog and Statics, so later tests start with saving
 * off.
 */
package com.garmero.bletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@After
	public void tearDown() {
		FileLog.closeLogFile();
		FileLog.FileLogOn = false;
		Statics.setBleActivity(null);
	}

	@Test
	public void clientAndServerButtonsOpenTheirScreens() {
		BLEToolActivity act = Robolectric.buildActivity(BLEToolActivity.class).setup().get();

		act.findViewById(R.id.ble_main_btn_client).performClick();
		assertEquals(ScanActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		act.findViewById(R.id.ble_main_btn_server).performClick();
		assertEquals(ServerActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logEntryLandsInAFileWhenSavingIsOn() throws Exception {
		BLEToolActivity act = Robolectric.buildActivity(BLEToolActivity.class).setup().get();
		File dir = act.getExternalFilesDir(null);
		// The location label ends with the external files directory path, which is where the log
		// file is written.
		assertTrue(((TextView)act.findViewById(R.id.ble_main_log_location)).getText().toString()
				.endsWith(dir.getAbsolutePath()));

		// Clicking the log-file item turns FileLog on, and a menu prepared afterwards shows a
		// title ending in "ON".
		shadowOf(act).clickMenuItem(R.id.menu_main_logfile);
		assertTrue(FileLog.FileLogOn);
		// A RoboMenu lets the test create and prepare the options menu itself in order to read the
		// item's title.
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_main_logfile).getTitle().toString().endsWith("ON"));

		// The way every screen logs: its LogListAdapter also hands the entry to FileLog.
		new LogListAdapter(act).addLogItem("12:00:00.000", "entry for the file");
		// Closing flushes the entry to disk before the file is read back.
		FileLog.closeLogFile();

		File[] files = dir.listFiles();
		// Exactly one file exists: the one opened when saving was switched on.
		assertEquals(1, files.length);
		// The file holds the timestamp in brackets, a newline, then the message.
		assertEquals("[12:00:00.000]\nentry for the file",
				new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
	}

	@Test
	public void warningShowsUntilBluetoothIsOnAndLocationGranted() {
		ActivityController<BLEToolActivity> ctl = Robolectric.buildActivity(BLEToolActivity.class).setup();
		BLEToolActivity act = ctl.get();
		TextView warn = (TextView)act.findViewById(R.id.ble_main_warn_text);
		assertEquals(View.VISIBLE, warn.getVisibility());

		shadowOf(act).clickMenuItem(R.id.menu_main_set_permission);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);

		// After the grant and a pause/resume cycle, the warning switches to the Bluetooth-off
		// text; it hides only once the adapter is enabled.
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ctl.pause().resume();
		assertEquals(act.getString(R.string.warn_ble_off), warn.getText().toString());

		BluetoothAdapter adapter = ((BluetoothManager)act.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		act.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Idling lets the state-change receiver run before the visibility check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, warn.getVisibility());
	}
}
