/*
 * Runs ServerActivity under Robolectric against a real BleServerService: setUp creates the service
 * and registers its binder for the activity's bind, so the screen and the tests work on the same
 * GATT server. Clients, reads, writes and descriptor subscriptions are simulated through the
 * shadow of the service's GATT server and the callback stored in it. The advertiser shadow counts
 * active advertisements. Each test calls start() first, then usually confirmServicesAdded() so the
 * screen fills its service rows, and idles the main looper after any step that posts work before
 * asserting. tearDown clears the static state in AdvSettings and ServiceSettings, which would
 * otherwise carry into the next test.
 */
package com.garmero.bletool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The server screen with its bound BleServerService; Robolectric's shadows are the radio, the
 * advertiser and the clients.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * Address of the simulated client; the connected-device row and the "Notify to" log lines are
	 * matched against it.
	 */
	private static final String ADDR = "00:11:22:33:AA:BB";
	/**
	 * Layouts of the first and second service on the screen; row() looks up characteristic rows
	 * inside them.
	 */
	private static final int SVC1 = R.id.ble_server_service_list_svc_01;
	private static final int SVC2 = R.id.ble_server_service_list_svc_02;

	private Application app;
	private BleServerService service;
	private ActivityController<ServerActivity> controller;
	private ServerActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The shadow's default adapter name is too long for the 31-byte advertising packet.
		BluetoothAdapter.getDefaultAdapter().setName("Tester");
		// setupService runs the service's onCreate; its onBind result is then registered for the
		// BleServerService component, so when the activity binds it gets this same instance and
		// the tests can inspect service directly.
		service = Robolectric.setupService(BleServerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BleServerService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		// controller is null when a test never called start(); otherwise the activity is taken
		// through pause, stop and destroy.
		if (controller != null) controller.pause().stop().destroy();
		// The tests change static fields here (timeout, service list, connected and subscribed
		// devices); resetting them keeps one test's changes out of the next.
		AdvSettings.gAdvSettings = null;
		AdvSettings.gAdvData = null;
		AdvSettings.gResData = null;
		AdvSettings.advTimeout = 0;
		ServiceSettings.serviceDataList.clear();
		ServiceSettings.connectedDevices.clear();
		ServiceSettings.notiDevList.clear();
	}

	private void start() {
		// setup() runs the activity through create, start and resume; idling afterwards runs
		// whatever was posted to the main looper during those steps.
		controller = Robolectric.buildActivity(ServerActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * The lookup starts from a service layout because both service layouts reuse the same row and
	 * child ids, as the SVC1 and SVC2 calls with service_list_chara_02 show.
	 */
	private TextView row(int svc_id, int row_id, int child_id) {
		return activity.findViewById(svc_id).findViewById(row_id).findViewById(child_id);
	}

	private BluetoothGattServer server() {
		// Read by reflection from the service's private mGattServer field, so the shadow and its
		// callback belong to the server the service itself uses.
		return ReflectionHelpers.getField(service, "mGattServer");
	}

	private ShadowBluetoothGattServer gattServer() {
		return shadowOf(server());
	}

	private BluetoothGattServerCallback gattCallback() {
		return gattServer().getGattServerCallback();
	}

	/** The radio confirms each added service, as a device does one at a time. */
	private void confirmServicesAdded() {
		// Only services already in service.getServices() are confirmed, so after
		// updateServerServices this has to be called again.
		for (BluetoothGattService s : service.getServices()) {
			gattCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, s);
		}
		ShadowLooper.idleMainLooper();
	}

	/** W, W/N or W/I of a row of the first service, then the value typed as text or as hex. */
	private void writeThroughDialog(int row_id, String value, boolean as_text) {
		// Clicking the write title opens the write dialog, which is then the latest one. Without
		// clicking the string radio the value is read as hex, so "4142" becomes the bytes of "AB".
		row(SVC1, row_id, R.id.child_char_write_title).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (as_text) dialog.findViewById(R.id.dialog_radio_string).performClick();
		((EditText) dialog.findViewById(R.id.dialog_in_string)).setText(value);
		dialog.findViewById(R.id.dialog_btn_send).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The options menu as the screen prepares it. */
	private Menu menu() {
		// A new RoboMenu on each call, so the items show the activity's state at that moment, with
		// titles and enabled flags as onPrepareOptionsMenu leaves them.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private ShadowBluetoothLeAdvertiser advertiser() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so each occurrence adds one piece: "aXbX"
		// split on X gives "a", "b", "" and the count is 3 - 1 = 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private String logText() {
		ListView list = view(R.id.ble_server_log_list);
		StringBuilder sb = new StringBuilder();
		// Joins each log entry's contentString, one per line, in the adapter's order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(((LogListAdapter.LogItem) list.getAdapter().getItem(i)).contentString).append('\n');
		return sb.toString();
	}

	@Test
	public void advertisingStartsStopsAndTimesOut() {
		start();
		TextView showSettings = view(R.id.ble_server_btn_show_adv_settings);
		showSettings.performClick();
		assertEquals(View.VISIBLE, view(R.id.ble_server_adv_settings_view).getVisibility());
		assertTrue(((TextView) view(R.id.ble_server_adv_settings_view)).getText().toString().contains("Device Name : Tester"));
		showSettings.performClick();
		assertEquals(View.GONE, view(R.id.ble_server_adv_settings_view).getVisibility());

		Button adv = view(R.id.ble_server_btn_adv);
		// Starting makes one active advertisement; stopping leaves none, so the shadow's count
		// falls back to 0 and the label returns to the start text.
		adv.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(service.isAdvertising);
		assertEquals(1, advertiser().getAdvertisementRequestCount());
		assertEquals(app.getString(R.string.adv_stop), adv.getText().toString());
		assertEquals(View.VISIBLE, view(R.id.ble_server_progress).getVisibility());
		adv.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(service.isAdvertising);
		assertEquals(0, advertiser().getAdvertisementRequestCount());
		assertEquals(app.getString(R.string.adv_start), adv.getText().toString());

		// a timeout stops it
		AdvSettings.advTimeout = 1000;
		// makeAdvSettings is called after setting the timeout so the next start uses settings
		// built with 1000 ms.
		AdvSettings.makeAdvSettings();
		adv.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(service.isAdvertising);
		// Advancing the main looper's clock by the full 1000 ms is what lets the advertising stop;
		// nothing else is clicked.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertFalse(service.isAdvertising);
		assertEquals(0, advertiser().getAdvertisementRequestCount());
		assertEquals(app.getString(R.string.adv_start), adv.getText().toString());
	}

	@Test
	public void clientIsListedItsWritesShowAndReadsAreAnswered() {
		start();
		confirmServicesAdded();
		BluetoothDevice client = ShadowBluetoothDevice.newInstance(ADDR);
		// Reports client as connected to the server callback; the device list then has one row
		// with ADDR and the count label reads "1".
		gattServer().notifyConnection(client);
		ShadowLooper.idleMainLooper();
		ViewGroup devList = view(R.id.ble_server_connected_device_list_layout);
		assertEquals(1, devList.getChildCount());
		assertEquals(ADDR, ((TextView) devList.getChildAt(0).findViewById(R.id.device_addr)).getText().toString());
		assertEquals("1", ((TextView) view(R.id.ble_server_connected_device_list_state)).getText().toString());

		// 0xfff4 (read, write, notify; UTF-8 format) is the fourth row of the first service
		BluetoothGattCharacteristic fff4 = service.getServices().get(0).getCharacteristics().get(3);
		byte[] hello = "hello".getBytes();
		// A write with a response needed and offset 0 stores "hello"; the row shows it as text and
		// as hex 68 65 6C 6C 6F, and the same bytes are sent back as the first response.
		gattServer().notifyOnCharacteristicWriteRequest(client, 1, fff4, false, true, 0, hello);
		ShadowLooper.idleMainLooper();
		assertEquals("hello", row(SVC1, R.id.service_list_chara_04, R.id.child_char_read_str).getText().toString());
		assertEquals("68656C6C6F", row(SVC1, R.id.service_list_chara_04, R.id.child_char_read_hex).getText().toString());
		assertArrayEquals(hello, gattServer().getResponses().get(0));

		// a read is answered with the stored value, from the asked offset
		gattCallback().onCharacteristicReadRequest(client, 2, 1, fff4);
		// Request 2 asks from offset 1, so the answer is "hello" without its first byte, "ello",
		// recorded as the second response.
		assertArrayEquals("ello".getBytes(), gattServer().getResponses().get(1));

		// The disconnect button only cancels the connection on the server; the row stays until
		// notifyDisconnection reports the client gone, after which the list and connectedDevices
		// are empty.
		devList.getChildAt(0).findViewById(R.id.btn_disconnect).performClick();
		assertTrue(gattServer().isConnectionCancelled(client));
		gattServer().notifyDisconnection(client);
		ShadowLooper.idleMainLooper();
		assertEquals(0, devList.getChildCount());
		assertTrue(ServiceSettings.connectedDevices.isEmpty());
	}

	@Test
	public void localValuesFollowTheFormatAndNotifySubscribers() {
		start();
		BluetoothDevice client = ShadowBluetoothDevice.newInstance(ADDR);
		gattServer().notifyConnection(client);
		BluetoothGattCharacteristic fff4 = service.getServices().get(0).getCharacteristics().get(3);
		// The client subscribes before the services are confirmed: 01 00 written to the CCC
		// descriptor enables notifications, so the sample value written to 0xfff4 is already
		// notified once.
		BluetoothGattDescriptor ccc = fff4.getDescriptor(UUID.fromString(MyDescriptors.DES_CCC));
		gattCallback().onDescriptorWriteRequest(client, 1, ccc, false, true, 0, new byte[] {1, 0});
		// once the services are added the screen writes a sample value in each readable format
		confirmServicesAdded();
		assertEquals("W", row(SVC1, R.id.service_list_chara_01, R.id.child_char_write_title).getText().toString());
		assertEquals("W/N", row(SVC1, R.id.service_list_chara_02, R.id.child_char_write_title).getText().toString());
		// Three unsigned bytes 0x19, 0x07, 0xBD appear in the text column as (25)(7)(189).
		assertEquals("1907BD", row(SVC1, R.id.service_list_chara_01, R.id.child_char_write_hex).getText().toString());
		assertEquals("(25)(7)(189)", row(SVC1, R.id.service_list_chara_01, R.id.child_char_write_str).getText().toString());
		// Four little-endian signed 32-bit values: 0B000000 is 11, F7FFFFFF is -9, 7B000000 is
		// 123, 92FFFFFF is -110.
		assertEquals("0B000000F7FFFFFF7B00000092FFFFFF",
				row(SVC1, R.id.service_list_chara_02, R.id.child_char_write_hex).getText().toString());
		// IEEE-11073 SFLOAT: 141e-2, 31e1, -23e-1, -5e-4
		assertEquals("8DE01F10E9FFFBCF", row(SVC1, R.id.service_list_chara_03, R.id.child_char_write_hex).getText().toString());
		assertEquals("Hello~", row(SVC1, R.id.service_list_chara_04, R.id.child_char_write_str).getText().toString());
		assertEquals(1, count(logText(), "Notify to " + ADDR));

		// a local write through the row's W/N button sets the value and notifies the subscriber
		writeThroughDialog(R.id.service_list_chara_04, "Hi", true);
		assertEquals("Hi", row(SVC1, R.id.service_list_chara_04, R.id.child_char_write_str).getText().toString());
		assertArrayEquals("Hi".getBytes(), fff4.getValue());
		assertEquals(2, count(logText(), "Notify to " + ADDR));

		// text that does not fit the format (300 is past 8 bits) changes nothing
		writeThroughDialog(R.id.service_list_chara_01, "300", true);
		// The hex is still the earlier sample, so a refused entry leaves the row and its value as
		// they were.
		assertEquals("1907BD", row(SVC1, R.id.service_list_chara_01, R.id.child_char_write_hex).getText().toString());

		// unsubscribed, the next write notifies nobody
		gattCallback().onDescriptorWriteRequest(client, 2, ccc, false, true, 0, new byte[] {0, 0});
		// 00 00 just turned notifications off; this hex write stores "AB" and the log still holds
		// only two notifications.
		writeThroughDialog(R.id.service_list_chara_04, "4142", false);
		assertArrayEquals("AB".getBytes(), fff4.getValue());
		assertEquals(2, count(logText(), "Notify to " + ADDR));
	}

	@Test
	public void serviceSettingsApplyRepublishesTheServices() {
		start();
		confirmServicesAdded();
		// Only the first service is checked at start, so the second service layout is hidden.
		assertEquals(View.GONE, view(SVC2).getVisibility());
		// what the dialog's Apply leaves in serviceDataList: the second service checked too
		BleServiceData second = ServiceSettings.serviceDataList.get(1);
		second.isChecked = true;
		for (BleCharacteristicData c : second.charaArray) c.isChecked = true;
		// and the presentation format (signed 32-bit) of the first service's second row removed
		for (BleCharacteristicData.CharDescData d : ServiceSettings.serviceDataList.get(0).charaArray.get(1).descArray) {
			if (d.uuidString.equals(MyDescriptors.DES_CPF)) d.isChecked = false;
		}
		// The services are rebuilt from the edited serviceDataList and must be confirmed again
		// before the screen is checked.
		service.updateServerServices();
		ShadowLooper.idleMainLooper();
		confirmServicesAdded();
		// Both checked services are now on the server, and the second layout shows its UUID and
		// rows.
		assertEquals(2, server().getServices().size());
		assertEquals(View.VISIBLE, view(SVC2).getVisibility());
		assertEquals("(0000fffa-0000-1000-8000-00805f9b34fb)",
				((TextView) view(SVC2).findViewById(R.id.group_service_uuid)).getText().toString());
		assertEquals("(0000fffc-0000-1000-8000-00805f9b34fb)",
				row(SVC2, R.id.service_list_chara_02, R.id.child_char_uuid).getText().toString());
		// without a format the sample value is plain hex, not four signed integers
		assertNull(service.getServices().get(0).getCharacteristics().get(1)
				.getDescriptor(UUID.fromString(MyDescriptors.DES_CPF)));
		assertEquals("00", row(SVC1, R.id.service_list_chara_02, R.id.child_char_write_hex).getText().toString());
	}

	@Test
	public void withoutPeripheralModeAdvertisingIsOff() {
		// Set before start() builds the screen; the warning shows, the advertise button and both
		// settings menu items are disabled, and the service list is hidden.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
		start();
		assertEquals(View.VISIBLE, view(R.id.ble_server_warn_not_supported).getVisibility());
		assertFalse(view(R.id.ble_server_btn_adv).isEnabled());
		assertEquals(View.GONE, view(R.id.ble_server_service_list_layout).getVisibility());
		assertFalse(menu().findItem(R.id.menu_server_set_advertising).isEnabled());
		assertFalse(menu().findItem(R.id.menu_server_set_service).isEnabled());
	}

	@Test
	public void menuTogglesTheLogAndOpensHelp() {
		start();
		// clickMenuItem returns true when the activity handled the item; the log then shows and
		// the item's title reads the hide label.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_toggle_log));
		assertEquals(View.VISIBLE, view(R.id.ble_server_log_layout).getVisibility());
		assertEquals(app.getString(R.string.log_hide_menu), menu().findItem(R.id.menu_toggle_log).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_log);
		assertEquals(View.GONE, view(R.id.ble_server_log_layout).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.menu_server_help);
		// The help dialog is the latest one and shows the server help string.
		TextView help = ShadowDialog.getLatestDialog().findViewById(R.id.help_content);
		assertEquals(app.getString(R.string.help_server), help.getText().toString());
	}
}
