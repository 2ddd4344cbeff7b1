/*
 * Tests the advertising and service settings dialogs on a plain Activity: openAdv and openSvc
 * build each dialog the way the server screen does, and the tests type into its views and click
 * Apply. Messages the settings code sends are recorded by their what values in msgs, so a test can
 * see what Apply sent. AdvSettings and ServiceSettings keep static state; setUp saves each static
 * non-final field and swaps lists and arrays for copies, and tearDown writes the saved values
 * back. Input that fails a check must leave the dialog showing with a warning or toast and the
 * stored settings unchanged.
 */
package com.garmero.bletool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Drives the advertising and service settings dialogs the way the server screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Full 128-bit UUIDs of the client characteristic configuration, user description and
     * presentation format descriptors, used to find them on built characteristics.
     */
    private static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String CUD = "00002901-0000-1000-8000-00805f9b34fb";
    private static final String CPF = "00002904-0000-1000-8000-00805f9b34fb";

    /**
     * Original value of each static field of the two settings classes, keyed by its Field, for
     * tearDown to put back.
     */
    private final Map<Field, Object> saved = new HashMap<>();
    /**
     * The what of each message sent to the handlers set in openAdv and openSvc, in arrival order.
     */
    private final List<Integer> msgs = new ArrayList<>();
    private Activity activity;
    private BleServerService service;

    /** AdvSettings and ServiceSettings keep static state: give this test copies, restore after. */
    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {AdvSettings.class, ServiceSettings.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Final fields cannot be reassigned, and instance fields have no value without an
                // object, so both are skipped.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(null);
                saved.put(f, v);
                // The list copy is shallow: the new list can be changed without touching the saved
                // one, but its elements are the same objects. Arrays are cloned the same way;
                // fields of other types are only saved.
                if (v instanceof ArrayList) f.set(null, new ArrayList<>((ArrayList<?>) v));
                else if (v instanceof Object[]) f.set(null, ((Object[]) v).clone());
            }
        }
        // A plain Activity serves as the dialogs' context; the server screen is not needed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Each saved value, the original list or array included, is written back, undoing
        // replacements and reassignments made during the test.
        for (Map.Entry<Field, Object> e : saved.entrySet()) e.getKey().set(null, e.getValue());
    }

    private static void idle() {
        // Runs the tasks posted to the main looper so their effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void check(View root, int id, boolean on) {
        ((CompoundButton) root.findViewById(id)).setChecked(on);
    }

    /**
     * Every click idles the looper, so work the click posts has run before the next step.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void typeUuid(View uuidBox, String uuid) {
        // The UUID layout holds five boxes for the five dash-separated groups; a uuid without all
        // five groups makes parts[i] throw.
        EditText[] boxes = MyUuidFunc.getFullUuidEditInLayout(uuidBox);
        String[] parts = uuid.split("-");
        for (int i = 0; i < 5; i++) boxes[i].setText(parts[i]);
    }

    private View openAdv() {
        // init is called first, as on the screen, then the handler is one that only records
        // message codes.
        AdvSettings.init();
        AdvSettings.setSvrHandler(new Handler(Looper.getMainLooper(), m -> msgs.add(m.what)));
        AdvSettings.buildAdvSettingsDialog(activity);
        return latest();
    }

    @Test
    public void advApplyRebuildsAdvertisementSummaryAndRenames() {
        AdvSettings.devName = "Tool";
        View d = openAdv();
        // The spinner positions chosen below give LOW LATENCY mode and POWER_HIGH, as the summary
        // assertions show.
        type(d, R.id.adv_device_name, "Tool2");
        ((Spinner) d.findViewById(R.id.adv_mode)).setSelection(1);
        ((Spinner) d.findViewById(R.id.adv_tx_pwr_level)).setSelection(0);
        type(d, R.id.adv_timeout, "500");
        check(d, R.id.adv_connectable, false);
        check(d, R.id.adv_include_pwr_level, false);
        check(d, R.id.adv_check_add_service_uuid, true);
        type(d, R.id.adv_service_uuid_0, "0000180f");
        check(d, R.id.adv_check_add_service_data, true);
        type(d, R.id.adv_service_data_uuid, "180A");
        type(d, R.id.adv_service_data_hex, "0102");
        check(d, R.id.adv_check_add_manufact_data, true);
        type(d, R.id.adv_add_manufact_id, "abcd");
        check(d, R.id.adv_setting_radio_manufact_data_char, true);
        type(d, R.id.adv_manufact_data_char, "hi");
        check(d, R.id.res_check_add_service_uuid, true);
        type(d, R.id.res_service_uuid_0, "12345678");
        check(d, R.id.res_check_add_manufact_data, true);
        // No ID is typed for the response manufacturer data and its hex is empty; it ends up under
        // 0x89DE as a single zero byte.
        type(d, R.id.res_manufact_data_hex, "");
        click(d, R.id.adv_setting_apply);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Apply closes the dialog and sends exactly two messages, 1010 then 1011.
        assertEquals(Arrays.asList(1010, 1011), msgs);
        AdvertiseSettings s = AdvSettings.gAdvSettings;
        assertEquals(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, s.getMode());
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, s.getTxPowerLevel());
        assertEquals(1000, s.getTimeout());
        assertFalse(s.isConnectable());
        assertFalse(AdvSettings.gAdvData.getIncludeTxPowerLevel());
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")),
                AdvSettings.gAdvData.getServiceUuids());
        assertArrayEquals(new byte[] {1, 2}, AdvSettings.gAdvData.getServiceData()
                .get(ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb")));
        assertArrayEquals("hi".getBytes(), AdvSettings.gAdvData.getManufacturerSpecificData().get(0xABCD));
        assertEquals(Arrays.asList(ParcelUuid.fromString("12345678-0000-1000-8000-00805f9b34fb")),
                AdvSettings.gResData.getServiceUuids());
        assertArrayEquals(new byte[1], AdvSettings.gResData.getManufacturerSpecificData().get(0x89DE));
        // flags 3 + name 2+5 + 16-bit UUID 4 + service data 4+2 + manufacturer 4+2; response 18 + 4+1
        assertEquals("26", text(d, R.id.adv_title_data_length));
        // The response count: a 128-bit UUID takes 2+16, the one-byte manufacturer data 4+1.
        assertEquals("23", text(d, R.id.res_title_data_length));
        // Read after Apply, the summary holds the new name, mode, power, timeout and connectable
        // flag, and the response UUID.
        String summary = AdvSettings.getAdvSettingsString();
        assertTrue(summary, summary.contains("Device Name : Tool2\nAdvertising Mode : LOW LATENCY"
                + "\nTx Power Level : POWER_HIGH\nTimeout : 1000(ms)\nConnectable : No"));
        assertTrue(summary, summary.contains("[Response Data]\nService UUID : 12345678-"));

        // Opening again counts the stored settings the same way, and shows them.
        d = openAdv();
        // init runs again on this open, yet the counts and the manufacturer text come back from
        // what Apply stored.
        assertEquals("26", text(d, R.id.adv_title_data_length));
        assertEquals("23", text(d, R.id.res_title_data_length));
        assertEquals("hi", text(d, R.id.adv_manufact_data_char));
    }

    private void applyIsRefused(View d, int warning) {
        // Apply must leave the dialog open with the given warning text visible.
        click(d, R.id.adv_setting_apply);
        TextView warn = d.findViewById(R.id.adv_setting_warn_text);
        assertEquals(View.VISIBLE, warn.getVisibility());
        assertEquals(activity.getString(warning), warn.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Each bad entry is warned about in turn; nothing is stored or sent until all are fixed. */
    @Test
    public void advBadInputIsWarnedAndNothingApplied() {
        AdvSettings.devName = "Tool";
        // Cleared so that any advertisement data stored by a wrongly accepted Apply would show as
        // non-null at the end.
        AdvSettings.gAdvData = null;
        View d = openAdv();
        EditText uuid3 = d.findViewById(R.id.adv_service_uuid_3);
        check(d, R.id.adv_check_add_service_uuid, true);
        check(d, R.id.adv_check_add_service_data, true);
        check(d, R.id.adv_check_add_manufact_data, true);
        // g is not a hex digit, so this box fails the service UUID check and turns red.
        uuid3.setText("80g0");
        // An odd count of hex digits is refused as service data once the UUID is fixed.
        type(d, R.id.adv_service_data_hex, "012");
        type(d, R.id.adv_add_manufact_id, "xyz");
        // The checks come one at a time, in the order service UUID, service data, manufacturer ID,
        // total length; each Apply warns about the first that fails.
        applyIsRefused(d, R.string.invalid_uuid_service);
        assertEquals(0xFFFF0000, uuid3.getCurrentTextColor());
        uuid3.setText("8000");
        applyIsRefused(d, R.string.invalid_uuid_svc_data);
        type(d, R.id.adv_service_data_hex, "0102");
        applyIsRefused(d, R.string.invalid_manf_id);
        // parses as hex, but is no 16-bit company ID
        type(d, R.id.adv_add_manufact_id, "-5");
        applyIsRefused(d, R.string.invalid_manf_id);
        type(d, R.id.adv_add_manufact_id, "ABCD");
        // flags 3 + name 2+21 + tx power 3 + UUID 4 + service data 4+2 + manufacturer 4+1 = 44
        type(d, R.id.adv_device_name, "A name far too long..");
        applyIsRefused(d, R.string.data_too_large);
        // The length label shows the refused total, 44, in red; the 31-byte advertising packet
        // cannot hold it.
        assertEquals("44", text(d, R.id.adv_title_data_length));
        assertEquals(0xFFFF0000, ((TextView) d.findViewById(R.id.adv_title_data_length)).getCurrentTextColor());
        // Nothing reached the handler, no advertisement data was stored and the device name is
        // still the old one.
        assertTrue(msgs.isEmpty());
        assertNull(AdvSettings.gAdvData);
        assertEquals("Tool", AdvSettings.devName);
    }

    /** As the server screen: the bound service gets its handler and is initialized first. */
    private View openSvc() {
        // A new service per dialog, given its handler and initialized before the dialog is built,
        // since Apply pushes the new services to it.
        service = Robolectric.setupService(BleServerService.class);
        service.setSvrHandler(new Handler(Looper.getMainLooper(), m -> msgs.add(m.what)));
        service.initialize();
        // Fills serviceDataList with the starting entries the dialog edits.
        ServiceSettings.setInitServiceData();
        ServiceSettings.buildServiceSettingsDialog(activity, service);
        idle();
        return latest();
    }

    private static View latest() {
        // The decor view of the newest dialog, so lookups reach the views of whichever dialog
        // opened last.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static LinearLayout openDescRows(View main, int chara) {
        // Clicking a characteristic's descriptor field opens the descriptor dialog; its row list
        // is returned, and latest() then gives that dialog's root.
        click(main.findViewById(chara), R.id.desc_in);
        return latest().findViewById(R.id.desc_setting_dialog_desc_list_layout);
    }

    private static void addDesc(View dlg, int kind) {
        ((Spinner) dlg.findViewById(R.id.desc_setting_dialog_spinner_desc_select)).setSelection(kind);
        // kind is a position in the descriptor type spinner; Add either adds a row of that type or
        // shows a refusing toast.
        click(dlg, R.id.desc_setting_dialog_btn_add);
    }

    @Test
    public void serviceApplyRebuildsServerServices() {
        View d = openSvc();
        Dialog main = ShadowDialog.getLatestDialog();
        // Checking the second service shows its layout; its first characteristic, char_21, then
        // gets a new UUID.
        check(d, R.id.svc_setting_check_add_service02, true);
        assertEquals(View.VISIBLE, d.findViewById(R.id.svc_setting_svc02_layout).getVisibility());
        typeUuid(d.findViewById(R.id.char_21).findViewById(R.id.uuid_in), "0000aaa1-0000-1000-8000-00805f9b34fb");
        // Unchecking characteristic 14 hides it and later leaves the first service with three
        // characteristics.
        check(d, R.id.svc_setting_check_add_chara_14, false);
        assertEquals(View.GONE, d.findViewById(R.id.char_14).getVisibility());

        // Characteristic 12 is read | notify: indicate replaces notify, and its CCC follows.
        click(d.findViewById(R.id.char_12), R.id.property_in);
        View p = latest();
        // Checking the indicate bit unchecks notify, so the two are never set together here.
        check(p, R.id.chk_set_prop_bit20, true);
        assertFalse(((CheckBox) p.findViewById(R.id.chk_set_prop_bit10)).isChecked());
        click(p, R.id.svc_prop_setting_apply);

        // Characteristic 11: drop the user description, add a custom descriptor.
        LinearLayout rows = openDescRows(d, R.id.char_11);
        View q = latest();
        // Unchecking a row's add box removes the row once the looper runs: two rows become one.
        check(rows.getChildAt(1), R.id.check_add_desc, false);
        idle();
        assertEquals(1, rows.getChildCount());
        // Kind 3 adds a custom descriptor, 000029f0-...; its value is typed as hex on the new
        // second row.
        addDesc(q, 3);
        type(rows.getChildAt(1), R.id.desc_value_hex, "0A0B");
        click(q, R.id.desc_setting_apply);
        assertTrue(text(d.findViewById(R.id.char_11), R.id.desc_in).contains("(000029f0-"));

        // Earlier messages are cleared so the check below sees only what Apply sent.
        msgs.clear();
        click(d, R.id.svc_setting_apply);
        assertFalse(main.isShowing());
        assertTrue(msgs.contains(ServerActivity.SVR_HMSG_UPDATE_SERVICE_LIST));
        List<BluetoothGattService> svcs = service.getServices();
        assertEquals(2, svcs.size());
        // The first service's four characteristics lose characteristic 14, leaving three; the
        // second service has two.
        assertEquals(3, svcs.get(0).getCharacteristics().size());
        assertEquals(2, svcs.get(1).getCharacteristics().size());
        assertEquals(UUID.fromString("0000aaa1-0000-1000-8000-00805f9b34fb"),
                svcs.get(1).getCharacteristics().get(0).getUuid());
        BluetoothGattCharacteristic c12 = svcs.get(0).getCharacteristics().get(1);
        // 0x22 is PROPERTY_READ (0x02) plus PROPERTY_INDICATE (0x20), and the CCC value 02 00 is
        // the indication-enabled value.
        assertEquals(0x22, c12.getProperties());
        assertArrayEquals(new byte[] {2, 0}, c12.getDescriptor(UUID.fromString(CCC)).getValue());
        BluetoothGattCharacteristic c11 = svcs.get(0).getCharacteristics().get(0);
        // Characteristic 11 keeps its remaining descriptor plus the custom one, and no user
        // description.
        assertEquals(2, c11.getDescriptors().size());
        assertNull(c11.getDescriptor(UUID.fromString(CUD)));
        assertArrayEquals(new byte[] {0x0A, 0x0B},
                c11.getDescriptor(UUID.fromString("000029f0-0000-1000-8000-00805f9b34fb")).getValue());
    }

    @Test
    public void serviceDuplicateUuidIsWarnedAndNotApplied() {
        View d = openSvc();
        View uuid12 = d.findViewById(R.id.char_12).findViewById(R.id.uuid_in);
        // Characteristic 12 is given a UUID already in the list, so Apply must warn of a
        // duplicate.
        typeUuid(uuid12, "0000fff1-0000-1000-8000-00805f9b34fb");
        click(d, R.id.svc_setting_apply);
        TextView warn = d.findViewById(R.id.svc_setting_warn_text);
        assertEquals(View.VISIBLE, warn.getVisibility());
        assertEquals(activity.getString(R.string.warn_same_uuid), warn.getText().toString());
        // The first box of the edited UUID turns red, the dialog stays open, and serviceDataList
        // keeps characteristic 12's old UUID.
        assertEquals(0xFFFF0000, MyUuidFunc.getFullUuidEditInLayout(uuid12)[0].getCurrentTextColor());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0000fff2-0000-1000-8000-00805f9b34fb",
                ServiceSettings.serviceDataList.get(0).charaArray.get(1).uuidString);
    }

    /** CCC only through the properties, each standard kind once, three rows at most, known formats. */
    @Test
    public void descriptorDialogRefusesWhatItMustRefuse() {
        View d = openSvc();
        LinearLayout rows = openDescRows(d, R.id.char_11);
        View q = latest();
        // Kind 0 is refused with a toast pointing to the property settings, and kind 2 as already
        // present.
        addDesc(q, 0);
        assertEquals(activity.getString(R.string.use_prop_settings), ShadowToast.getTextOfLatestToast());
        addDesc(q, 2);
        assertEquals(activity.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        // The first kind 3 row is added, making three; the second is refused at the three-row
        // limit.
        addDesc(q, 3);
        addDesc(q, 3);
        assertEquals(activity.getString(R.string.max_desc_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows.getChildCount());

        EditText format = rows.getChildAt(0).findViewById(R.id.desc_value_hex);
        // A format value starting 80 is refused, turning the box red and keeping the dialog open;
        // one starting 1B is accepted and closes it.
        format.setText("80000000000000");
        click(q, R.id.desc_setting_apply);
        assertEquals(0xFFFF0000, format.getCurrentTextColor());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        format.setText("1B000000000000");
        click(q, R.id.desc_setting_apply);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A format row re-added after others were removed still edits its own descriptor. */
    @Test
    public void formatPickAfterEarlierRowRemovedEditsItsOwnRow() {
        View d = openSvc();
        LinearLayout rows = openDescRows(d, R.id.char_11);
        View q = latest();
        // Row 0 is removed, a format row is added at the end, then the new row 0 is removed,
        // leaving the added format row alone at index 0.
        check(rows.getChildAt(0), R.id.check_add_desc, false);
        idle();
        addDesc(q, 1);
        check(rows.getChildAt(0), R.id.check_add_desc, false);
        idle();
        ((Spinner) rows.getChildAt(0).findViewById(R.id.desc_cpf_selecter)).setSelection(16);
        idle();
        // The pick on the moved row must change that row's own descriptor: the built
        // characteristic has just the format descriptor, first value byte 0x19.
        click(q, R.id.desc_setting_apply);
        click(d, R.id.svc_setting_apply);
        BluetoothGattCharacteristic c11 = service.getServices().get(0).getCharacteristics().get(0);
        assertEquals(1, c11.getDescriptors().size());
        assertEquals(0x19, c11.getDescriptor(UUID.fromString(CPF)).getValue()[0]);
    }
}
