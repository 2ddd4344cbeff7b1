/*
 * Drives DeviceControlActivity against a shadowed remote device that offers one Generic Access
 * service with a readable and a writable characteristic. The tests exercise connect, disconnect,
 * reconnect, reads, writes, notification switching, and the property, descriptor, log and help
 * dialogs. setUp binds a real BluetoothLeService instance to the activity through the shadow
 * application. The GATT connection interceptor stores each BluetoothGatt the service opens in the
 * gatt field and adds the service for discovery. Tests bring the link up through the shadow gatt,
 * then idle the main looper so posted callbacks and UI updates run before any assertion.
 * connectAndExpand must run before row(), because characteristic rows exist only once the service
 * group is expanded.
 */
package com.garmero.bletool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
	/**
	 * Used three ways: to get the remote device from the adapter, as the DEVICE_ADDRESS extra, and
	 * as the address passed to notifyConnection.
	 */
	private static final String ADDR = "00:11:22:33:44:55";
	/**
	 * Tail of the Bluetooth base UUID; sig() puts a 16-bit code in front of it, e.g. "1800"
	 * becomes 00001800-0000-1000-8000-00805f9b34fb.
	 */
	private static final String SIG = "-0000-1000-8000-00805f9b34fb";

	private BluetoothDevice device;
	/**
	 * The interceptor replaces this on every connection attempt, so after a reconnect it points at
	 * the newest gatt and no longer at the closed one.
	 */
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic readChara, writeChara;
	private ActivityController<DeviceControlActivity> controller;
	private DeviceControlActivity activity;
	private BluetoothLeService leService;

	private static UUID sig(String s) { return UUID.fromString("0000" + s + SIG); }

	/**
	 * Gives each descriptor a preset value, so whatever the activity reads or displays for it is
	 * already in place.
	 */
	private static BluetoothGattDescriptor desc(String uuid, byte[] value) {
		BluetoothGattDescriptor d = new BluetoothGattDescriptor(sig(uuid), BluetoothGattDescriptor.PERMISSION_READ);
		d.setValue(value);
		return d;
	}

	@Before
	public void setUp() {
		// The remote device: Generic Access with a readable Device Name and a writable
		// Reconnection Address that carries a presentation format (sint16) and a user description.
		BluetoothGattService svc = new BluetoothGattService(sig("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		readChara = new BluetoothGattCharacteristic(sig("2a00"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		readChara.setValue("Dev1".getBytes());
		// Client Characteristic Configuration starting at 00 00, notifications off, which the NR
		// clicks later switch on and off.
		readChara.addDescriptor(desc("2902", new byte[] { 0, 0 }));
		writeChara = new BluetoothGattCharacteristic(sig("2a03"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		writeChara.addDescriptor(desc("2904", new byte[] { 0x0E, 0, 0, 0, 0, 0, 0 }));
		writeChara.addDescriptor(desc("2901", "Addr".getBytes()));
		writeChara.addDescriptor(desc("290a", new byte[] { 0x01 }));
		svc.addCharacteristic(readChara);
		svc.addCharacteristic(writeChara);

		Application app = RuntimeEnvironment.getApplication();
		leService = Robolectric.setupService(BluetoothLeService.class);
		// Makes a bindService call for BluetoothLeService receive this instance's binder, so the
		// test can call leService directly on the same connection the activity uses.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), leService.onBind(null));
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
		// Runs when the device's connectGatt is called, which happens again on each reconnect.
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			shadowOf(g).addDiscoverableService(svc);
		});

		// The null name is why the action bar falls back to unknown_device, as the first test
		// asserts.
		Intent intent = new Intent(app, DeviceControlActivity.class)
				.putExtra("DEVICE_NAME", (String) null).putExtra("DEVICE_ADDRESS", ADDR);
		controller = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
		activity = controller.get();
		// Lets the service binding and the first connect attempt, which are posted to the main
		// looper, run before any test starts.
		idle();
	}

	@After
	public void tearDown() {
		// Destroys the activity first, then clears the static reference to it so a later test does
		// not see this instance.
		controller.destroy();
		Statics.setDeviceControlActivity(null);
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

	/**
	 * The shadow reports the link up, then a click on group 0 expands Generic Access; each step is
	 * followed by idle so discovery and the expanded children reach the screen.
	 */
	private void connectAndExpand() {
		shadowOf(gatt).notifyConnection(ADDR);
		idle();
		ExpandableListView list = activity.findViewById(R.id.ble_device_control_gatt_services_list);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle();
	}

	/** The list row of the characteristic with this name. */
	private View row(String name) {
		ExpandableListView list = activity.findViewById(R.id.ble_device_control_gatt_services_list);
		// A ListView creates child views only when it is laid out; measuring and laying out in a
		// 480 by 4000 box makes both characteristic rows real children that getChildAt can find.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView n = list.getChildAt(i).findViewById(R.id.child_char_name);
			// The service group row has no child_char_name view, which is why n can be null and is
			// skipped.
			if (n != null && name.equals(n.getText().toString())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	private AlertDialog openWriteDialog() {
		// Reconnection Address is the writable characteristic, and a click on its write title
		// opens the write dialog.
		row("Reconnection Address").findViewById(R.id.child_char_write_title).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the input and presses send, then idles so the write and its callback complete before
	 * the caller asserts.
	 */
	private void send(AlertDialog dlg, String in) {
		((EditText) dlg.findViewById(R.id.dialog_in_string)).setText(in);
		dlg.findViewById(R.id.dialog_btn_send).performClick();
		idle();
	}

	@Test
	public void connectListsReadsAndWrites() {
		assertEquals(activity.getString(R.string.unknown_device), activity.getActionBar().getTitle());
		assertEquals(ADDR, text(R.id.ble_device_control_device_addr));
		assertEquals(activity.getString(R.string.connecting), text(R.id.ble_device_control_connection_state));
		connectAndExpand();
		assertEquals(activity.getString(R.string.connected), text(R.id.ble_device_control_connection_state));
		assertEquals(activity.getString(R.string.btn_disconnect), text(R.id.ble_device_control_btn_connect));

		ExpandableListView list = activity.findViewById(R.id.ble_device_control_gatt_services_list);
		assertEquals("Generic Access", text(list.getChildAt(0), R.id.group_service_name));
		assertEquals("(" + sig("1800") + ")", text(list.getChildAt(0), R.id.group_service_uuid));
		assertEquals("(" + sig("2a00") + ")", text(row("Device Name"), R.id.child_char_uuid));

		// A read of "Dev1" shows both text and hex: the bytes 0x44 0x65 0x76 0x31 become
		// "44657631".
		row("Device Name").findViewById(R.id.child_char_read_title).performClick();
		idle();
		assertEquals("Dev1", text(row("Device Name"), R.id.child_char_read_str));
		assertEquals("44657631", text(row("Device Name"), R.id.child_char_read_hex));

		AlertDialog dlg = openWriteDialog();
		// The hex text "0A0B" is sent as the two bytes 0x0A and 0x0B.
		send(dlg, "0A0B");
		assertArrayEquals(new byte[] { 0x0A, 0x0B }, shadowOf(gatt).getLatestWrittenBytes());
		// A write that is accepted closes the dialog and echoes the hex into the row.
		assertFalse(dlg.isShowing());
		assertEquals("0A0B", text(row("Reconnection Address"), R.id.child_char_write_hex));
	}

	@Test
	public void connectButtonDisconnectsAndReconnects() {
		connectAndExpand();
		// a read that is still waiting for its answer when the link goes down
		readChara.setValue((byte[]) null);
		row("Device Name").findViewById(R.id.child_char_read_title).performClick();
		// Pressed while connected, the connect button disconnects, and the shadow gatt must be
		// closed afterwards.
		activity.findViewById(R.id.ble_device_control_btn_connect).performClick();
		idle();
		assertEquals(activity.getString(R.string.disconnected), text(R.id.ble_device_control_connection_state));
		assertEquals(activity.getString(R.string.btn_connect), text(R.id.ble_device_control_btn_connect));
		assertTrue(shadowOf(gatt).isClosed());
		// asked for while there is no connection: nothing is sent
		leService.readDescriptor(writeChara.getDescriptor(sig("2901")));

		// Keeps the closed gatt, so the next assertion shows that a reconnect opens a new gatt
		// instead of reusing the old one.
		BluetoothGatt old = gatt;
		activity.findViewById(R.id.ble_device_control_btn_connect).performClick();
		idle();
		assertEquals(activity.getString(R.string.connecting), text(R.id.ble_device_control_connection_state));
		assertTrue(gatt != old);
		// a disconnect before the connection is made ends a failed attempt
		shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(activity.getString(R.string.connection_fail), text(R.id.ble_device_control_connection_state));

		// the read left unanswered by the first link does not hold up the next link's writes
		activity.findViewById(R.id.ble_device_control_btn_connect).performClick();
		idle();
		shadowOf(gatt).notifyConnection(ADDR);
		idle();
		send(openWriteDialog(), "0C");
		assertArrayEquals(new byte[] { 0x0C }, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void writesByFormatAndSwitchesNotifications() {
		connectAndExpand();
		ShadowBluetoothGatt sg = shadowOf(gatt);

		// the sint16 format read from 2904 is offered and used
		AlertDialog dlg = openWriteDialog();
		// The format taken from the 2904 descriptor sets the label of the value radio button to
		// "Signed Integer".
		assertEquals("Signed Integer", text(dlg.getWindow().getDecorView(), R.id.dialog_radio_string));
		dlg.findViewById(R.id.dialog_radio_string).performClick();
		// "xyz" is not a number, so the dialog stays open and nothing is written.
		send(dlg, "xyz");
		assertTrue("bad input keeps the dialog", dlg.isShowing());
		send(dlg, "40000");
		assertTrue("out of range for sint16", dlg.isShowing());
		// Values are separated by spaces, and each becomes a little-endian sint16: -2 gives FE FF,
		// and 300 = 0x012C gives 2C 01.
		send(dlg, "-2 300");
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x2C, 0x01 }, sg.getLatestWrittenBytes());
		// The string column shows each written value in its own parentheses.
		assertEquals("(-2)(300)", text(row("Reconnection Address"), R.id.child_char_write_str));

		// a write the stack refuses to start does not hold up the next one
		sg.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		send(openWriteDialog(), "01");
		// With success restored, the latest written bytes being 02 shows the write after the
		// refused one was started.
		sg.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
		send(openWriteDialog(), "02");
		assertArrayEquals(new byte[] { 0x02 }, sg.getLatestWrittenBytes());

		// NR: every read click switches notifications through the CCC
		View nr = row("Device Name").findViewById(R.id.child_char_read_title);
		assertEquals("NR", ((TextView) nr).getText().toString());
		nr.performClick();
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sg.getLatestWrittenBytes());
		nr.performClick();
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, sg.getLatestWrittenBytes());
		// Indication goes through the service directly and writes the enable-indication value to
		// the same CCC descriptor.
		leService.setCharacteristicIndication(readChara, true);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, sg.getLatestWrittenBytes());
	}

	@Test
	public void propertyAndDescriptorDialogs() {
		connectAndExpand();
		View r = row("Reconnection Address");
		// Reconnection Address has only PROPERTY_WRITE (0x08), so the dialog shows 1 at bit 08 and
		// 0 at bit 02, the read bit.
		r.findViewById(R.id.child_char_properties).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("1", text(dlg.getWindow().getDecorView(), R.id.property_dialog_bit08_bit));
		assertEquals("0", text(dlg.getWindow().getDecorView(), R.id.property_dialog_bit02_bit));

		r.findViewById(R.id.child_desc_str).performClick();
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// Joins every descriptor row name with "|", so the contains checks pass whatever the order
		// of the rows.
		String names = "";
		ViewGroup p = dlg.findViewById(R.id.descriptor_dialog_parent_layout);
		for (int i = 0; i < p.getChildCount(); i++) {
			TextView n = p.getChildAt(i).findViewById(R.id.desc_dialog_item_name);
			if (n != null) names += n.getText() + "|";
		}
		assertTrue(names, names.contains("Characteristic User Description|"));
		assertTrue(names, names.contains("Value Trigger Setting|"));
	}

	@Test
	public void menuTogglesLogAndOpensHelp() {
		connectAndExpand();
		View log = activity.findViewById(R.id.ble_device_control_log_layout);
		// The log panel starts hidden; after a connection its list holds at least one entry, and
		// the menu item switches it between shown and hidden.
		assertEquals(View.GONE, log.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_device_control_toggle_log);
		assertEquals(View.VISIBLE, log.getVisibility());
		assertTrue(((ListView) activity.findViewById(R.id.ble_device_control_log_list)).getAdapter().getCount() > 0);
		shadowOf(activity).clickMenuItem(R.id.menu_device_control_toggle_log);
		assertEquals(View.GONE, log.getVisibility());

		shadowOf(activity).clickMenuItem(R.id.menu_device_control_help);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The help dialog shows the screen's own help string.
		assertEquals(activity.getString(R.string.help_device_control),
				text(dlg.getWindow().getDecorView(), R.id.help_content));
	}
}
