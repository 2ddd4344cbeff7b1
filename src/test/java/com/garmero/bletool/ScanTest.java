/*
 * Robolectric tests of ScanActivity with an enabled shadow adapter. They cover scanning and the
 * device list, the scan button following Bluetooth state, the options menu, the settings and
 * filter dialogs, and the advertising-data dialog. Results either go through the callback of the
 * first active scan the shadow LE scanner records, or are added to the scanner with addScanResult
 * before a scan starts. MyScanSettings keeps its settings and filter lists in static fields, so
 * resetScanSettings runs both before and after each test.
 */
package com.garmero.bletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private ActivityController<ScanActivity> controller;
    private ScanActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so it starts from the default settings and empty
        // filter lists.
        resetScanSettings();
        adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity down through pause and stop to destroy, then clears the static
        // activity reference and the settings.
        controller.pause().stop().destroy();
        Statics.setClientActivity(null);
        resetScanSettings();
    }

    /** MyScanSettings keeps its settings and filter entries in statics. */
    private static void resetScanSettings() throws Exception {
        // Clears every ArrayList-typed field by reflection instead of naming each one; f.get(null)
        // needs these fields to be static.
        for (Field f : MyScanSettings.class.getDeclaredFields()) {
            if (f.getType() == java.util.ArrayList.class) {
                f.setAccessible(true);
                ((List<?>) f.get(null)).clear();
            }
        }
        // Restores low latency, a 10000 ms period and the exclusion of unnamed devices, which the
        // tests' expectations rely on.
        MyScanSettings.scanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
        MyScanSettings.scanPeriod = 10000L;
        MyScanSettings.includeNoNameDevices = false;
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** A result whose record holds the given AD structures, zero padded to 62 bytes. */
    private static ScanResult result(String addr, String name, int rssi, byte[] ad) {
        // The device starts with only an address; a name is set through its shadow only when one
        // is given.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(addr);
        if (name != null) shadowOf(device).setName(name);
        // Pads the AD bytes with zeros to 62 bytes, two 31-byte parts, so parseFromBytes reads a
        // record of the usual size.
        return new ScanResult(device, ScanRecord.parseFromBytes(Arrays.copyOf(ad, 62)), rssi, 0L);
    }

    private void deliver(ScanResult r) {
        // Delivers the result straight to the callback of the first active scan, so a scan must
        // already be running.
        scanner().getActiveScans().get(0).scanCallback().onScanResult(1, r);
    }

    private ListAdapter devices() {
        return ((ListView) activity.findViewById(R.id.ble_scan_device_list)).getAdapter();
    }

    private String rowText(int position, int id) {
        // Builds a fresh row view for that position from the adapter, so the text matches the
        // adapter's current data with no layout pass.
        View row = devices().getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        // Wrapping the click in assertTrue fails the test if the view has no click listener.
        assertTrue(dialog.findViewById(id).performClick());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanListsEachDeviceOnceAndStopsAfterThePeriod() {
        Button btnScan = activity.findViewById(R.id.ble_scan_btn_scan);
        assertTrue(btnScan.isEnabled());
        btnScan.performClick();
        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(MyScanSettings.scanMode,
                scanner().getActiveScans().get(0).scanSettings().getScanMode());
        assertEquals(activity.getString(R.string.scan_stop), btnScan.getText().toString());

        byte[] ad = {0x02, 0x01, 0x06};
        deliver(result("00:11:22:33:44:01", "Alpha", -40, ad));
        deliver(result("00:11:22:33:44:02", "Beta", -70, ad));
        // The second Alpha result updates its existing row, so the list stays at 2 rows and that
        // row's RSSI becomes -45.
        deliver(result("00:11:22:33:44:01", "Alpha", -45, ad));
        // unnamed devices are left out unless the settings include them
        deliver(result("00:11:22:33:44:03", null, -50, ad));

        assertEquals(2, devices().getCount());
        assertEquals("Alpha", rowText(0, R.id.ble_scan_device_name));
        assertEquals("00:11:22:33:44:01", rowText(0, R.id.ble_scan_device_address));
        assertEquals("dBm : -45", rowText(0, R.id.ble_scan_device_rssi));
        assertEquals("Beta", rowText(1, R.id.ble_scan_device_name));
        assertEquals("00:11:22:33:44:02", rowText(1, R.id.ble_scan_device_address));
        assertEquals("dBm : -70", rowText(1, R.id.ble_scan_device_rssi));
        // Once unnamed devices are included, the same unnamed result becomes a third row titled
        // unknown_device.
        MyScanSettings.includeNoNameDevices = true;
        deliver(result("00:11:22:33:44:03", null, -50, ad));
        assertEquals(activity.getString(R.string.unknown_device), rowText(2, R.id.ble_scan_device_name));

        // Advancing the clock by scanPeriod runs the posted stop, which ends the scan and sets the
        // button back to scan_start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyScanSettings.scanPeriod));
        assertTrue(scanner().getActiveScans().isEmpty());
        assertEquals(activity.getString(R.string.scan_start), btnScan.getText().toString());
    }

    @Test
    public void scanButtonFollowsBluetoothOffAndOn() {
        Button btnScan = activity.findViewById(R.id.ble_scan_btn_scan);
        btnScan.performClick();
        // Bluetooth turning off disables the scan button and ends the running scan; turning it on
        // again enables the button.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertFalse(btnScan.isEnabled());
        // the scan ended with Bluetooth, and the screen says so
        assertEquals(activity.getString(R.string.scan_start), btnScan.getText().toString());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(btnScan.isEnabled());
    }

    @Test
    public void menuTogglesTheLogAndOpensHelp() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem toggle = menu.findItem(R.id.menu_scan_toggle_log);
        assertEquals(activity.getString(R.string.log_show_menu), toggle.getTitle().toString());
        View log = activity.findViewById(R.id.ble_scan_log_layout);
        assertEquals(View.GONE, log.getVisibility());
        activity.onOptionsItemSelected(toggle);
        assertEquals(View.VISIBLE, log.getVisibility());
        // The toggle's title is set in onPrepareOptionsMenu, so that method must run again before
        // the new title can be seen.
        activity.onPrepareOptionsMenu(menu);
        assertEquals(activity.getString(R.string.log_hide_menu), toggle.getTitle().toString());
        activity.onOptionsItemSelected(toggle);
        assertEquals(View.GONE, log.getVisibility());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_scan_help));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.help_scan), text(help.getWindow().getDecorView(), R.id.help_content));
        assertTrue(menu.findItem(R.id.menu_scan_settings).isVisible());
    }

    @Test
    public void serviceUuidFilterWithMaskFromTheSettingsDialogReachesTheScanner() {
        // 0xAB12 matches 0xAB00 only through the mask; 0x1812 does not match at all.
        scanner().addScanResult(result("00:11:22:33:44:01", "Masked", -40,
                new byte[]{0x03, 0x03, 0x12, (byte) 0xAB}));
        scanner().addScanResult(result("00:11:22:33:44:02", "Other", -40,
                new byte[]{0x03, 0x03, 0x12, 0x18}));

        shadowOf(activity).clickMenuItem(R.id.menu_scan_settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        click(settings, R.id.scan_filter_add_svc_uuid_btn);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // The mask keeps only the upper byte of the 16-bit part: AB12 masked by FF00 is AB00 and
        // matches, while 1812 gives 1800 and does not.
        setUuid(add.findViewById(R.id.svc_uuid), "0000AB00", "0000", "1000", "8000", "00805F9B34FB");
        setUuid(add.findViewById(R.id.svc_uuid_mask), "0000FF00", "0000", "0000", "0000", "000000000000");
        // Applying closes the add dialog and adds one row to the service UUID list in the settings
        // dialog.
        click(add, R.id.scan_setting_apply_edit);
        assertFalse(add.isShowing());
        LinearLayout rows = settings.findViewById(R.id.scan_filter_svc_uuid_list_container);
        assertEquals(1, rows.getChildCount());
        // Applying the settings stores the filter in MyScanSettings, and the next scan uses it.
        click(settings, R.id.scan_settings_apply);
        assertFalse(settings.isShowing());

        activity.findViewById(R.id.ble_scan_btn_scan).performClick();
        List<ScanFilter> filters = scanner().getActiveScans().get(0).scanFilters();
        assertEquals(1, filters.size());
        // The mask reaches the scanner unchanged, which is why only the Masked device gets
        // through.
        assertEquals(ParcelUuid.fromString("0000ff00-0000-0000-0000-000000000000"),
                filters.get(0).getServiceUuidMask());
        assertEquals(1, devices().getCount());
        assertEquals("Masked", rowText(0, R.id.ble_scan_device_name));
    }

    @Test
    public void settingsDialogRefusesBadInputAndDropsFiltersSwitchedOffOrDeleted() {
        shadowOf(activity).clickMenuItem(R.id.menu_scan_settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();

        // a bad address stays in the add dialog, in red
        click(settings, R.id.scan_filter_add_addr_btn);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText addrIn = add.findViewById(R.id.scan_settings_add_addr_dialog_text_in);
        // "00:11:22" is not a full address, so the add dialog stays open and colours the text red.
        addrIn.setText("00:11:22");
        click(add, R.id.scan_setting_apply_edit);
        assertTrue(add.isShowing());
        assertEquals(0xFFFF0000, addrIn.getCurrentTextColor());
        // A lower-case address is accepted and stored in upper case, as the last assertion shows.
        addrIn.setText("aa:bb:cc:dd:ee:01");
        click(add, R.id.scan_setting_apply_edit);
        assertFalse(add.isShowing());

        for (String name : new String[]{"One", "Two"}) {
            click(settings, R.id.scan_filter_add_name_btn);
            add = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) add.findViewById(R.id.scan_settings_add_name_dialog_text_in)).setText(name);
            click(add, R.id.scan_setting_apply_edit);
        }
        LinearLayout names = settings.findViewById(R.id.scan_filter_device_name_list_container);
        assertEquals(2, names.getChildCount());
        // switch "One" off, delete "Two" through its edit dialog
        ((CheckBox) names.getChildAt(0).findViewById(R.id.scan_filter_item_check)).setChecked(false);
        assertTrue(names.getChildAt(1).findViewById(R.id.scan_filter_item_btn_edit).performClick());
        // The cancel/delete button of the edit dialog removes the row from the list.
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.scan_setting_cancel_delete);
        assertEquals(1, names.getChildCount());

        // a bad period keeps the dialog open, in red, and applies nothing
        EditText period = settings.findViewById(R.id.scan_period);
        // A period that is not a number keeps the dialog open, and no filter reaches
        // MyScanSettings.
        period.setText("ten");
        click(settings, R.id.scan_settings_apply);
        assertTrue(settings.isShowing());
        assertEquals(0xFFFF0000, period.getCurrentTextColor());
        assertTrue(MyScanSettings.scanFilters.isEmpty());

        // An entry of 500 comes back as a stored period of 1000.
        period.setText("500");
        click(settings, R.id.scan_settings_apply);
        assertFalse(settings.isShowing());
        assertEquals(1000L, MyScanSettings.scanPeriod);
        // Only the address filter is left, because "One" was switched off and "Two" was deleted.
        assertEquals(1, MyScanSettings.scanFilters.size());
        assertEquals("AA:BB:CC:DD:EE:01", MyScanSettings.scanFilters.get(0).getDeviceAddress());
    }

    private static void setUuid(View layout, String... parts) {
        // Returns the five edit boxes of a full UUID layout in order, and each box gets one
        // dash-separated group.
        EditText[] boxes = MyUuidFunc.getFullUuidEditInLayout(layout);
        for (int i = 0; i < 5; i++) boxes[i].setText(parts[i]);
    }

    @Test
    public void advertisingBytesOpenTheirStructuresParsed() {
        activity.findViewById(R.id.ble_scan_btn_scan).performClick();
        // Each AD structure is a length byte, a type byte, then length - 1 data bytes.
        byte[] adv = {
                0x02, 0x01, 0x06,                                   // flags
                0x05, 0x03, 0x0F, 0x18, 0x0D, 0x18,                 // 16-bit UUIDs 180F, 180D
                0x05, 0x09, 'N', 'o', 'd', 'e',                     // complete name
                0x02, 0x0A, (byte) 0xF4 };                          // tx power -12
        byte[] res = {
                0x05, 0x16, 0x0F, 0x18, 0x55, 0x66,                 // service data 180F
                0x05, (byte) 0xFF, 0x4C, 0x00, 0x01, 0x02 };        // manufacturer 0x004C
        // a short advertising part, zero padded to 31 bytes, then the scan response
        byte[] record = Arrays.copyOf(adv, 31 + res.length);
        // The scan response starts at byte 31, after the zero-padded advertising part.
        System.arraycopy(res, 0, record, 31, res.length);
        deliver(result("00:11:22:33:44:01", "Node", -40, record));

        View row = devices().getView(0, null, null);
        assertTrue(row.findViewById(R.id.adv_data_layout).performClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Node", ((TextView) dialog.findViewById(R.id.adv_dialog_title)).getText().toString());

        // the zero padding after the last structure of each part adds no row
        LinearLayout items = dialog.findViewById(R.id.adv_dialog_parent_layout);
        assertEquals(6, items.getChildCount());
        String[][] expected = {
                {"Size : 2", "Type : 0x01 Flags", "LE General Discoverable Mode\nBR/EDR Not Supported"},
                {"Size : 5", "Type : 0x03 Complete List of 16-bit Service UUIDs",
                        "0000180f-0000-1000-8000-00805f9b34fb\n0000180d-0000-1000-8000-00805f9b34fb"},
                {"Size : 5", "Type : 0x09 Complete Local Name", "Node"},
                {"Size : 2", "Type : 0x0A Tx Power Level", "-12 dBm"},
                {"Size : 5", "Type : 0x16 Service Data - 16-bit UUID",
                        "UUID : 0000180f-0000-1000-8000-00805f9b34fb\nData : "},
                {"Size : 5", "Type : 0xFF Manufacturer Specific Data", "Manufacturer ID : 0x004C\nData : "},
        };
        for (int i = 0; i < expected.length; i++) {
            View item = items.getChildAt(i);
            assertEquals(expected[i][0], text(item, R.id.adv_dialog_item_size));
            assertEquals(expected[i][1], text(item, R.id.adv_dialog_item_type));
            // Uses startsWith because the parsed data can continue past the checked text, for
            // example the service and manufacturer data bytes.
            assertTrue(text(item, R.id.adv_dialog_item_data_parsed).startsWith(expected[i][2]));
        }

        // A click on the button layout closes the dialog.
        assertTrue(dialog.findViewById(R.id.adv_dialog_button_layout).performClick());
        assertFalse(dialog.isShowing());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
