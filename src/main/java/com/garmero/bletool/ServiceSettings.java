/*
 * Holds the GATT server layout this tool serves and runs the dialogs that edit it: two fixed
 * service slots, the first with four characteristic slots and the second with two.
 * setInitServiceData fills the slots with built-in defaults, and makeServiceDataWithServiceList
 * overwrites them from a list of existing services; both keep the 2/4/2 shape that the rest of the
 * class indexes into directly. buildServiceSettingsDialog shows each slot's UUID, property and
 * descriptors, and copies properties and descriptors into the prop_desc_temp edit buffer. The
 * property and descriptor sub-dialogs change only that buffer. Apply validates the UUIDs, writes
 * the buffer back into serviceDataList and asks the BleServerService to rebuild its services. The
 * list helpers at the end keep, per characteristic UUID, a list of devices that can be looked up
 * by UUID and checked by device address.
 */
package com.garmero.bletool;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garmero.bletool.BleCharacteristicData.CharDescData;

import java.util.ArrayList;
import java.util.UUID;

public class ServiceSettings {

    private static final String TAG = "SVC_Settings";

    // default uuid values
    private static final String[] UUID_SVC_DEFAULT = {"0000fff0-0000-1000-8000-00805f9b34fb",
            "0000fffa-0000-1000-8000-00805f9b34fb"};
    /**
     * Indexed [service][characteristic]. The inner lengths, four and two, are the characteristic
     * slot counts the whole class assumes. They must stay in step with VALUE_CHARA_PROP_DEFAULT,
     * UUID_CHARA_DESC_DEFAULT and VALUE_CHARA_DESC_DEFAULT, which use the same indexes.
     */
    private static final String[][] UUID_CHARA_DEFAULT = { { "0000fff1-0000-1000-8000-00805f9b34fb",
            "0000fff2-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb",
            "0000fff4-0000-1000-8000-00805f9b34fb" }, { "0000fffb-0000-1000-8000-00805f9b34fb",
            "0000fffc-0000-1000-8000-00805f9b34fb" } };
    /**
     * Property bytes use the BluetoothGattCharacteristic PROPERTY_* bits: 0x02 read, 0x04 write
     * without response, 0x08 write and 0x10 notify. So 0x12 is read plus notify and 0x1A is read,
     * write and notify, matching the user description text each characteristic gets in
     * VALUE_CHARA_DESC_DEFAULT.
     */
    private static final int[][] VALUE_CHARA_PROP_DEFAULT = { { 0x02, 0x12, 0x0A, 0x1A }, { 0x08, 0x04 } };
    /**
     * Indexed [service][characteristic][descriptor]. Each innermost list must match the matching
     * value list in VALUE_CHARA_DESC_DEFAULT in length and order, because setInitServiceData pairs
     * the two by index. A 2902 entry appears exactly for the characteristics whose default
     * property has notify set.
     */
    private static final String[][][] UUID_CHARA_DESC_DEFAULT = { { { "00002904-0000-1000-8000-00805f9b34fb",
            "00002901-0000-1000-8000-00805f9b34fb" },
            { "00002904-0000-1000-8000-00805f9b34fb", "00002902-0000-1000-8000-00805f9b34fb",
            "00002901-0000-1000-8000-00805f9b34fb" },
            { "00002904-0000-1000-8000-00805f9b34fb", "00002901-0000-1000-8000-00805f9b34fb" },
            { "00002904-0000-1000-8000-00805f9b34fb", "00002902-0000-1000-8000-00805f9b34fb",
            "00002901-0000-1000-8000-00805f9b34fb" } },
            { { "00002904-0000-1000-8000-00805f9b34fb", "00002901-0000-1000-8000-00805f9b34fb" },
            { "00002904-0000-1000-8000-00805f9b34fb", "00002901-0000-1000-8000-00805f9b34fb" } } };
    public static final String InitDataString = "Hello~";
    public static final String InitDataUint   = "25 7 189";
    public static final String InitDataSint   = "11 -9 123 -110";
    public static final String InitDataFloat  = "1.41 3.1E2 -2.3 -0.5E-3";
    /**
     * Seven-byte presentation format values that differ only in byte 0, the format code; the
     * remaining bytes, starting with the exponent in byte 1, are zero. cpf_kinds_val and
     * cpf_kinds_str pair each code with its name, so 0x04 is unsigned 8-bit, 0x0C is signed 8-bit
     * and 0x10 is signed 32-bit.
     */
    private static final byte[] DescCPF8Int = new byte[]{0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] DescCPF8SInt = new byte[]{0x0C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] DescCPF16Int = new byte[]{0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] DescCPF16SInt = new byte[]{0x0E, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] DescCPF32Int = new byte[]{0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] DescCPF32SInt = new byte[]{0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] DescCPFFloat = new byte[]{0x16, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] DescCPFUtf8 = new byte[]{0x19, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Client configuration values as little-endian 16-bit numbers: 0x0001 enables notifications
     * and 0x0002 enables indications. updateProperty assigns these arrays themselves to
     * descriptors, not copies of them.
     */
    private static final byte[] DescCCCNoti  = new byte[] {0x01,0};
    private static final byte[] DescCCCIndi = new byte[] {0x02,0};
    /**
     * Values paired by index with UUID_CHARA_DESC_DEFAULT. Each holds a format value, a client
     * configuration value where notify is set, and the user description text encoded as bytes in
     * the platform default charset. setInitServiceData stores these arrays by reference in the
     * default descriptors.
     */
    private static final byte[][][][] VALUE_CHARA_DESC_DEFAULT = { { { DescCPF8Int, "Read".getBytes() },
            { DescCPF32SInt, DescCCCNoti, "Read(Notify)".getBytes() },
            { DescCPFFloat, "Read / Write".getBytes() }, { DescCPFUtf8, DescCCCNoti, "Read(Notify) / Write".getBytes() } },
            { { DescCPF8Int, "Write".getBytes() }, { DescCPF8Int, "Write no response".getBytes() } } };

    /**
     * Created when the class is initialized, so it posts to the looper of the thread that first
     * uses this class. checkDesc runs through it after a descriptor check box changes.
     */
    private static Handler mHandler = new Handler();

    /**
     * The service slots shared by every method here. setInitServiceData leaves exactly two
     * entries, whose charaArray lists have four and two entries, and most methods index the list
     * on that assumption without checking its size.
     */
    public static ArrayList<BleServiceData> serviceDataList = new ArrayList<>();
    public static ArrayList<BluetoothDevice> connectedDevices = new ArrayList<>();
    /**
     * One entry per characteristic UUID, found with getNotiListIndex. Each entry holds the devices
     * recorded for that UUID.
     */
    public static ArrayList<NotiDevList> notiDevList = new ArrayList<>();

    /**
     * Initialize Service list
     * - fixed 2 service
     * - Service[1] have fixed 4 Characteristics
     * - Service[2] have fixed 2 Characteristics
     */
    public static void setInitServiceData() {
        // Clearing first makes the call a full reset: slot 0 ends at index 0 and slot 1 at index
        // 1, whatever the list held before.
        serviceDataList.clear();
        // service must be 2
        BleServiceData n_svc = new BleServiceData();
        n_svc.uuidString = UUID_SVC_DEFAULT[0];
        n_svc.charaArray = new ArrayList<>();
        // characteristic count must be 4
        for (int i = 0; i < 4; i++) {
            BleCharacteristicData n_chara = new BleCharacteristicData();
            n_chara.uuidString = UUID_CHARA_DEFAULT[0][i];
            n_chara.propInt = VALUE_CHARA_PROP_DEFAULT[0][i];
            // propString is kept in step with propInt because the dialogs display the string, not
            // the number.
            n_chara.propString = MyPopFunc.byteToBinaryString(n_chara.propInt);
            // Permission is derived rather than stored in the defaults. For 0x0A it gives
            // PERMISSION_READ | PERMISSION_WRITE; for 0x12 it gives only PERMISSION_READ, because
            // notify maps to no permission bit.
            n_chara.permission = getCharaPermissFromProp(n_chara.propInt);
            n_chara.descArray = new ArrayList<>();
            // descriptor list
            for (int di = 0; di < UUID_CHARA_DESC_DEFAULT[0][i].length; di++) {
                BleCharacteristicData.CharDescData n_desc = new BleCharacteristicData.CharDescData();
                n_desc.uuidString = UUID_CHARA_DESC_DEFAULT[0][i][di];
                // The static default array is stored directly, so these descriptors share byte
                // arrays with VALUE_CHARA_DESC_DEFAULT. copyPropDescToTemp makes private copies
                // before any dialog edits them.
                n_desc.valueBytes = VALUE_CHARA_DESC_DEFAULT[0][i][di];
                n_desc.valueHexString = MyPopFunc.byteArrayToHexString(VALUE_CHARA_DESC_DEFAULT[0][i][di]);
                // valueString decodes the bytes with the default charset. The characteristic view
                // shows it only for DES_CUD descriptors.
                n_desc.valueString = new String(n_desc.valueBytes);
                // Every default descriptor is readable. Only the DES_CCC descriptor also gets
                // write permission, so a client can turn notifications on and off.
                n_desc.permission = BluetoothGattCharacteristic.PERMISSION_READ;
                if (n_desc.uuidString.equalsIgnoreCase(MyDescriptors.DES_CCC)) {
                    n_desc.permission |= BluetoothGattCharacteristic.PERMISSION_WRITE;
                } else if (n_desc.uuidString.equalsIgnoreCase(MyDescriptors.DES_CPF)) {
                    // The first two bytes of a format descriptor, the format code and the
                    // exponent, are cached in dFormat. For DescCPF32SInt on the second
                    // characteristic that gives 0x10 and 0x00.
                    n_chara.dFormat[0] = n_desc.valueBytes[0];
                    n_chara.dFormat[1] = n_desc.valueBytes[1];
                }
                // Descriptors start checked because addExistDesc lists only checked ones in the
                // descriptor dialog.
                n_desc.isChecked = true;
                n_chara.descArray.add(n_desc);
            }
            // Every characteristic of the first service, and the service itself, starts enabled.
            n_chara.isChecked = true;
            n_svc.charaArray.add(n_chara);
        }
        n_svc.isChecked = true;
        serviceDataList.add(n_svc);

        // service 2
        n_svc = new BleServiceData();
        // Same construction as the first service, using the slot 1 tables. The loop bound of 2
        // matches the length of UUID_CHARA_DEFAULT[1].
        n_svc.uuidString = UUID_SVC_DEFAULT[1];
        n_svc.charaArray = new ArrayList<>();
        // characteristic count must be 2
        for (int i = 0; i < 2; i++) {
            BleCharacteristicData n_chara = new BleCharacteristicData();
            n_chara.uuidString = UUID_CHARA_DEFAULT[1][i];
            // 0x08 (write) and 0x04 (write without response) both map to PERMISSION_WRITE in
            // getCharaPermissFromProp, so both characteristics get the same permission.
            n_chara.propInt = VALUE_CHARA_PROP_DEFAULT[1][i];
            n_chara.propString = MyPopFunc.byteToBinaryString(n_chara.propInt);
            n_chara.permission = getCharaPermissFromProp(n_chara.propInt);
            n_chara.descArray = new ArrayList<>();
            // descriptor list
            for (int di = 0; di < UUID_CHARA_DESC_DEFAULT[1][i].length; di++) {
                BleCharacteristicData.CharDescData n_desc = new BleCharacteristicData.CharDescData();
                n_desc.uuidString = UUID_CHARA_DESC_DEFAULT[1][i][di];
                n_desc.valueBytes = VALUE_CHARA_DESC_DEFAULT[1][i][di];
                n_desc.valueHexString = MyPopFunc.byteArrayToHexString(VALUE_CHARA_DESC_DEFAULT[1][i][di]);
                n_desc.valueString = new String(n_desc.valueBytes);
                n_desc.permission = BluetoothGattCharacteristic.PERMISSION_READ;
                if (n_desc.uuidString.equalsIgnoreCase(MyDescriptors.DES_CCC)) {
                    n_desc.permission |= BluetoothGattCharacteristic.PERMISSION_WRITE;
                } else if (n_desc.uuidString.equalsIgnoreCase(MyDescriptors.DES_CPF)) {
                    n_chara.dFormat[0] = n_desc.valueBytes[0];
                    n_chara.dFormat[1] = n_desc.valueBytes[1];
                }
                n_desc.isChecked = true;
                n_chara.descArray.add(n_desc);
            }
            n_chara.isChecked = false; // default service only checked first
            n_svc.charaArray.add(n_chara);
        }
        n_svc.isChecked = false; // default service only checked first
        serviceDataList.add(n_svc);
    }

    /**
     * Copies up to two services, and up to four or two of their characteristics, from svc_list
     * into the existing slots, so setInitServiceData must have run first. Extra services or
     * characteristics are ignored. A slot with no matching entry only has isChecked cleared and
     * keeps its earlier UUID and descriptors. Example: one service with three characteristics
     * fills characteristics 0 to 2 of slot 0, unchecks characteristic 3 and unchecks service slot
     * 1.
     */
    public static void makeServiceDataWithServiceList(ArrayList<BluetoothGattService> svc_list) {
        int svc_cnt_max = 2;
        int svc_cnt = svc_list.size();
        for (int si = 0; si < svc_cnt_max; si++) {
            BleServiceData svc_data = serviceDataList.get(si);
            if (si >= svc_cnt) {
                svc_data.isChecked = false;
            } else {
                BluetoothGattService svc = svc_list.get(si);
                // Both uuid and uuidString are set; the dialogs and the checks work from
                // uuidString.
                svc_data.uuid = svc.getUuid();
                svc_data.uuidString = svc.getUuid().toString();
                svc_data.isChecked = true;
                ArrayList<BluetoothGattCharacteristic> chara_list
                        = (ArrayList<BluetoothGattCharacteristic>) svc.getCharacteristics();
                // The limit follows the slot, four for slot 0 and two for slot 1, which matches
                // the charaArray sizes built by setInitServiceData.
                int chara_cnt_max;
                if (si == 0) {
                    chara_cnt_max = 4;
                } else {
                    chara_cnt_max = 2;
                }
                int chara_cnt = chara_list.size();
                for (int ci = 0; ci < chara_cnt_max; ci++) {
                    BleCharacteristicData chara_data = svc_data.charaArray.get(ci);
                    if (ci >= chara_cnt) {
                        chara_data.isChecked = false;
                    } else {
                        BluetoothGattCharacteristic chara = chara_list.get(ci);
                        chara_data.uuid = chara.getUuid();
                        chara_data.uuidString = chara.getUuid().toString();
                        // Properties and permissions are taken from the source characteristic as
                        // they are, not derived with getCharaPermissFromProp.
                        chara_data.propInt = chara.getProperties();
                        chara_data.propString = MyPopFunc.byteToBinaryString(chara_data.propInt);
                        chara_data.permission = chara.getPermissions();
                        chara_data.isChecked = true;
                        // A new descriptor list replaces the old one, so descriptors from the
                        // slot's earlier content do not carry over.
                        chara_data.descArray = new ArrayList<>();
                        // No 2904 below leaves the format of a new BleCharacteristicData.
                        chara_data.dFormat = new byte[2];
                        ArrayList<BluetoothGattDescriptor> desc_list
                                = (ArrayList<BluetoothGattDescriptor>) chara.getDescriptors();
                        int desc_cnt = desc_list.size();
                        for (int di = 0; di < desc_cnt; di++) {
                            BluetoothGattDescriptor desc = desc_list.get(di);
                            BleCharacteristicData.CharDescData desc_data
                                    = new BleCharacteristicData.CharDescData();
                            desc_data.uuid = desc.getUuid();
                            desc_data.uuidString = desc.getUuid().toString();
                            desc_data.permission = desc.getPermissions();
                            // The descriptor value may be null. The two branches below keep
                            // valueHexString and valueString consistent with it.
                            desc_data.valueBytes = desc.getValue();
                            if (desc_data.valueBytes != null) {
                                desc_data.valueHexString = MyPopFunc.byteArrayToHexString(desc_data.valueBytes);
                                desc_data.valueString = new String(desc_data.valueBytes);
                                if (desc_data.uuidString.equalsIgnoreCase(MyDescriptors.DES_CPF)) {
                                    chara_data.dFormat[0] = desc_data.valueBytes[0];
                                    chara_data.dFormat[1] = desc_data.valueBytes[1];
                                }
                            } else {
                                desc_data.valueHexString = null;
                                desc_data.valueString = null;
                                if (desc_data.uuidString.equalsIgnoreCase(MyDescriptors.DES_CPF)) {
                                    // A format descriptor with no value falls back to unsigned
                                    // 8-bit with exponent 0.
                                    chara_data.dFormat[0] = MyDescriptors.DESC_CPF_FORMAT_UINT8;
                                    chara_data.dFormat[1] = 0;
                                }
                            }

                            // Copied descriptors are all marked checked so the descriptor dialog
                            // shows them.
                            desc_data.isChecked = true;
                            chara_data.descArray.add(desc_data);
                        }
                    }
                }
            } // end else
        }
    }

    /**
     * Maps property bits to permission bits: read gives PERMISSION_READ, write or write without
     * response gives PERMISSION_WRITE, and signed write gives PERMISSION_WRITE_SIGNED. All other
     * bits add nothing. Example: 0x1A (read, write, notify) gives PERMISSION_READ |
     * PERMISSION_WRITE, and 0 gives 0.
     */
    public static int getCharaPermissFromProp(int i_prop) {
        int permiss = 0x00;
        if ((i_prop & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            permiss |= BluetoothGattCharacteristic.PERMISSION_READ;
        }
        if (((i_prop & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                || ((i_prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)) {
            permiss |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        }
        if ((i_prop & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            permiss |= BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED;
        }
        return  permiss;
    }

    /**
     * The context and server of the last dialog built. Later toasts use lContext and Apply calls
     * sService, so both are set before any button or sub-dialog can run.
     */
    private static Context lContext;
    private static BleServerService sService;
    /**
     * Builds and shows the full-screen settings dialog. The view arrays are sized before the
     * look-ups that fill them, and the edit buffer is filled last. Property and descriptor taps
     * open sub-dialogs that edit prop_desc_temp only. Apply validates the UUIDs, copies the buffer
     * into serviceDataList and calls updateServerServices; Cancel only dismisses the dialog.
     */
    public static void buildServiceSettingsDialog(final Context context, BleServerService server_service) {
        lContext = context;
        sService = server_service;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlg_view = mInflater.inflate(R.layout.service_settings_dialog, null);

        warnText = (TextView)dlg_view.findViewById(R.id.svc_setting_warn_text);
        // The warning line stays hidden until checkInputValues reports a problem.
        warnText.setVisibility(View.GONE);

        TextView btnApply = (TextView) dlg_view.findViewById(R.id.svc_setting_apply);
        TextView btnCancel = (TextView) dlg_view.findViewById(R.id.svc_setting_cancel);

        vScrollView = (ScrollView)dlg_view.findViewById(R.id.svc_setting_vscroll);

        // The inner arrays are sized per slot, four and two, before the findViewById calls below
        // store into them.
        inputCharaLayout[0] = new LinearLayout[4];
        inputCharaLayout[1] = new LinearLayout[2];
        inputCharaUuidLayout[0] = new HorizontalScrollView[4];
        inputCharaUuidLayout[1] = new HorizontalScrollView[2];
        checkAddCharSvc[0] = new CheckBox[4];
        checkAddCharSvc[1] = new CheckBox[2];
        inputProperty[0] = new TextView[4];
        inputProperty[1] = new TextView[2];
        inputDesc[0] = new TextView[4];
        inputDesc[1] = new TextView[2];

        checkAddService[0] = (CheckBox)dlg_view.findViewById(R.id.svc_setting_check_add_service01);
        checkAddService[1] = (CheckBox)dlg_view.findViewById(R.id.svc_setting_check_add_service02);
        checkAddCharSvc[0][0] = (CheckBox)dlg_view.findViewById(R.id.svc_setting_check_add_chara_11);
        checkAddCharSvc[0][1] = (CheckBox)dlg_view.findViewById(R.id.svc_setting_check_add_chara_12);
        checkAddCharSvc[0][2] = (CheckBox)dlg_view.findViewById(R.id.svc_setting_check_add_chara_13);
        checkAddCharSvc[0][3] = (CheckBox)dlg_view.findViewById(R.id.svc_setting_check_add_chara_14);
        checkAddCharSvc[1][0] = (CheckBox)dlg_view.findViewById(R.id.svc_setting_check_add_chara_21);
        checkAddCharSvc[1][1] = (CheckBox)dlg_view.findViewById(R.id.svc_setting_check_add_chara_22);

        // service 1
        inputServiceLayout[0] = (LinearLayout)dlg_view.findViewById(R.id.svc_setting_svc01_layout);
        inputServiceUuidLayout[0] = (HorizontalScrollView)inputServiceLayout[0].findViewById(R.id.svc_setting_svc01_uuid);
        // service 2
        inputServiceLayout[1] = (LinearLayout)dlg_view.findViewById(R.id.svc_setting_svc02_layout);
        inputServiceUuidLayout[1] = (HorizontalScrollView)inputServiceLayout[1].findViewById(R.id.svc_setting_svc02_uuid);
        // in service1
        inputCharaLayout[0][0] = (LinearLayout)inputServiceLayout[0].findViewById(R.id.char_11);
        inputCharaLayout[0][1] = (LinearLayout)inputServiceLayout[0].findViewById(R.id.char_12);
        inputCharaLayout[0][2] = (LinearLayout)inputServiceLayout[0].findViewById(R.id.char_13);
        inputCharaLayout[0][3] = (LinearLayout)inputServiceLayout[0].findViewById(R.id.char_14);
        // in service2
        inputCharaLayout[1][0] = (LinearLayout)inputServiceLayout[1].findViewById(R.id.char_21);
        inputCharaLayout[1][1] = (LinearLayout)inputServiceLayout[1].findViewById(R.id.char_22);

        for (int i = 0; i < 4; i++) {
            // Every characteristic row uses the same child ids (uuid_in, property_in and desc_in),
            // so each one is looked up inside its own row layout.
            inputCharaUuidLayout[0][i] = (HorizontalScrollView)inputCharaLayout[0][i].findViewById(R.id.uuid_in);
            inputProperty[0][i] = (TextView)inputCharaLayout[0][i].findViewById(R.id.property_in);
            inputDesc[0][i] = (TextView)inputCharaLayout[0][i].findViewById(R.id.desc_in);
            // The listeners capture index, a per-iteration copy of i, so each row opens the
            // sub-dialogs for its own slot.
            final int index = i;
            inputProperty[0][i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPropertySettingDialog(context, 0, index);
                }
            });
            inputDesc[0][i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDescriptorSettingDialog(context, 0, index);
                }
            });
        }

        for (int i = 0; i < 2; i++) {
            inputCharaUuidLayout[1][i] = (HorizontalScrollView)inputCharaLayout[1][i].findViewById(R.id.uuid_in);
            inputProperty[1][i] = (TextView)inputCharaLayout[1][i].findViewById(R.id.property_in);
            inputDesc[1][i] = (TextView)inputCharaLayout[1][i].findViewById(R.id.desc_in);
            final int index = i;
            inputProperty[1][i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPropertySettingDialog(context, 1, index);
                }
            });
            inputDesc[1][i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDescriptorSettingDialog(context, 1, index);
                }
            });
        }

        builder.setView(dlg_view);
        final AlertDialog svc_settings_dialog = builder.create();

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation comes first. copyPropDescFromTemp and the server update run only when
                // every checked UUID is valid and distinct; otherwise the dialog stays open with
                // the warning shown.
                if (checkInputValues()) {
                    copyPropDescFromTemp();
                    sService.updateServerServices();
                    svc_settings_dialog.dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                svc_settings_dialog.dismiss();
            }
        });

        svc_settings_dialog.show();
        svc_settings_dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        // Fills the UUID editors and the property and descriptor text of every slot from
        // serviceDataList, unchecked slots included, so checking a slot later shows its data.
        setAllViewData();

        // set views
        for (int i = 0; i < 2; i++) {
            final int index = i;
            // A service check box shows or hides the whole service block. Checking the second
            // service scrolls to the bottom; the scroll is posted so it runs after the block has
            // been laid out.
            checkAddService[i].setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    enableViewArea(inputServiceLayout[index], b);
                    if (b && index == 1) {
                        vScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                vScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });
            // Wired in the same loop because service 2 also has two characteristics. Checking its
            // second row scrolls to the bottom, like the second service.
            checkAddCharSvc[1][i].setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    enableViewArea(inputCharaLayout[1][index], b);
                    if (b && index == 1) {
                        vScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                vScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });
        }

        for (int i = 0; i < 4; i++) {
            final int index = i;
            checkAddCharSvc[0][i].setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    enableViewArea(inputCharaLayout[0][index], b);
                }
            });
        }

        // Check boxes are set after their listeners exist, and enableViewArea is also called
        // directly, because setChecked with an unchanged state does not fire the listener. Rows of
        // an unchecked service keep their layout state, since the whole service block is hidden.
        int svc_size = serviceDataList.size();
        for (int i = 0; i < svc_size; i++) {
            BleServiceData t_svc = serviceDataList.get(i);
            checkAddService[i].setChecked(t_svc.isChecked);
            enableViewArea(inputServiceLayout[i], t_svc.isChecked);
            if (t_svc.isChecked) {
                int chara_size = t_svc.charaArray.size();
                for (int j = 0; j < chara_size; j++) {
                    checkAddCharSvc[i][j].setChecked(t_svc.charaArray.get(j).isChecked);
                    enableViewArea(inputCharaLayout[i][j], t_svc.charaArray.get(j).isChecked);
                }
            }
        }
        // Filled after everything else. The property and descriptor listeners read prop_desc_temp,
        // which holds copies, so sub-dialog edits reach serviceDataList only through Apply.
        copyPropDescToTemp();
    }

    /**
     * Views of the current settings dialog, replaced each time buildServiceSettingsDialog runs.
     * The two-level arrays are indexed [service][characteristic], with rows of four and two.
     */
    static ScrollView vScrollView;
    static LinearLayout[] inputServiceLayout = new LinearLayout[2];
    private static HorizontalScrollView[] inputServiceUuidLayout = new HorizontalScrollView[2];
    static LinearLayout[][] inputCharaLayout = new LinearLayout[2][];
    private static HorizontalScrollView[][] inputCharaUuidLayout = new HorizontalScrollView[2][];
    private static TextView warnText;
    private static CheckBox[] checkAddService = new CheckBox[2];
    private static CheckBox[][] checkAddCharSvc = new CheckBox[2][];

    private static TextView[][] inputProperty = new TextView[2][];
    private static TextView[][] inputDesc = new TextView[2][];

    /**
     * Text colours for rejected and accepted input. color_warn marks the offending UUID editor or
     * descriptor value.
     */
    private static final int color_warn = Statics.COLOR_RED;
    private static final int color_normal = Statics.COLOR_BLACK;

    /**
     * Uses GONE rather than INVISIBLE, so a hidden slot takes no space in the scroll view.
     */
    static void enableViewArea(LinearLayout t_area, boolean v_enable) {
        if (v_enable) {
            t_area.setVisibility(View.VISIBLE);
        } else {
            t_area.setVisibility(View.GONE);
        }
    }

    /**
     * Always walks both service slots, so serviceDataList must hold at least two entries.
     */
    private static void setAllViewData() {
        for (int i = 0; i< 2; i++) {
            setServiceView(i);
            int chara_size = serviceDataList.get(i).charaArray.size();
            for (int j = 0; j < chara_size; j++) {
                setCharaView(i, j);
            }
        }
    }

    /**
     * Shows one characteristic from serviceDataList: its UUID in the full UUID editor, its
     * property string, and one block per descriptor with the UUID in brackets, the hex value and,
     * for DES_CUD only, the text. For example, a 2901 descriptor holding "Read" adds its UUID, its
     * hex value and then "Read". An empty or null list shows "descriptor : null".
     */
    private static void setCharaView(int s_pos, int c_pos) {
        BleServiceData t_sdata = serviceDataList.get(s_pos);
        BleCharacteristicData t_cdata = t_sdata.charaArray.get(c_pos);
        MyUuidFunc.setFullUuidEdit(inputCharaUuidLayout[s_pos][c_pos], t_cdata.uuidString);
        inputProperty[s_pos][c_pos].setText("Property : " + t_cdata.propString);
        String desc_str = "descriptor : ";
        if (t_cdata.descArray != null && t_cdata.descArray.size() > 0) {
            for (CharDescData d_data : t_cdata.descArray) {
                desc_str += "\n("+d_data.uuidString+")";
                desc_str += "\n    : "+d_data.valueHexString;
                if (d_data.uuidString.equalsIgnoreCase(MyDescriptors.DES_CUD)) {
                    desc_str += "\n    : "+d_data.valueString;
                }
            }
        } else {
            desc_str += "null";
        }
        inputDesc[s_pos][c_pos].setText(desc_str);
    }

    /**
     * add new chara
     */
    private static void addNewChara(int s_pos) {
        BleServiceData t_sdata = serviceDataList.get(s_pos);
        BleCharacteristicData t_cdata = new BleCharacteristicData();
        t_cdata.descArray = new ArrayList<>();
        int c_pos = t_sdata.charaArray.size();
        if (s_pos == 0) {
            if (c_pos > 3) return;
        } else if (s_pos == 1) {
            if (c_pos > 1) return;
        } else {
            return;
        }
        t_cdata.uuidString = UUID_CHARA_DEFAULT[s_pos][c_pos];
        t_sdata.charaArray.add(t_cdata);
        setCharaView(s_pos, c_pos);
    }

    /**
     * Puts the slot's service UUID into that slot's full UUID editor.
     */
    private static void setServiceView(int s_pos) {
        BleServiceData t_sdata = serviceDataList.get(s_pos);
        MyUuidFunc.setFullUuidEdit(inputServiceUuidLayout[s_pos], t_sdata.uuidString);
    }

    private static void addNewService() {
        BleServiceData n_svc_data = new BleServiceData();
        n_svc_data.charaArray = new ArrayList<>();
        int s_position = serviceDataList.size();
        if (s_position > 1) s_position = 1;
        n_svc_data.uuidString = UUID_SVC_DEFAULT[s_position];
        serviceDataList.add(n_svc_data);
        setServiceView(s_position);
    }

    /**
     * Validates the dialog in slot order and writes each accepted UUID and check state into
     * serviceDataList as it goes, so entries checked before a failure already hold their new
     * values. Every checked UUID must parse. A characteristic may not equal its own service or an
     * earlier checked characteristic of that service. When service 1 is checked, service 2 and its
     * characteristics may not equal service 1 or any checked service-1 characteristic. The first
     * failure shows the warning and returns false.
     */
    private static boolean checkInputValues() {
        UUID tmp_uuid;
        int k;
        // An unchecked service keeps its stored UUID and characteristics. Only its flag is
        // cleared, and nothing in it is validated.
        if (!checkAddService[0].isChecked()) {
            serviceDataList.get(0).isChecked = false;
        } else {
            tmp_uuid = MyUuidFunc.getUuidFromEditLayout(inputServiceUuidLayout[0], false);
            if (tmp_uuid == null) {
                warnText.setText(R.string.warn_invalid_uuid);
                warnText.setVisibility(View.VISIBLE);
                return false;
            }
            serviceDataList.get(0).isChecked = true;
            // The parsed UUID's toString replaces the typed text, so later comparisons all use the
            // same lower-case canonical form.
            serviceDataList.get(0).uuidString = tmp_uuid.toString();
            for (int j = 0; j < 4; j++) {
                if (!checkAddCharSvc[0][j].isChecked()) {
                    serviceDataList.get(0).charaArray.get(j).isChecked = false;
                } else {
                    tmp_uuid = MyUuidFunc.getUuidFromEditLayout(inputCharaUuidLayout[0][j], false);
                    if (tmp_uuid == null) {
                        warnText.setText(R.string.warn_invalid_uuid);
                        warnText.setVisibility(View.VISIBLE);
                        return false;
                    }
                    // The service UUID was stored just above, so this compares against the value
                    // typed in this dialog.
                    if (tmp_uuid.toString().equalsIgnoreCase(serviceDataList.get(0).uuidString)) {
                        MyUuidFunc.setFullUuidEditTextColor(inputCharaUuidLayout[0][j], color_warn);
                        warnText.setText(R.string.warn_same_uuid);
                        warnText.setVisibility(View.VISIBLE);
                        return false;
                    }
                    // Only earlier checked rows are compared, and their uuidString was already
                    // replaced in earlier passes of this loop. For example, rows 0 and 2 both set
                    // to the same UUID, with row 1 unchecked, fail at row 2.
                    for (k = 0; k < j; k++) {
                        if (checkAddCharSvc[0][k].isChecked()) {
                            if (tmp_uuid.toString().equalsIgnoreCase(
                                    serviceDataList.get(0).charaArray.get(k).uuidString)) {
                                MyUuidFunc.setFullUuidEditTextColor(inputCharaUuidLayout[0][j], color_warn);
                                warnText.setText(R.string.warn_same_uuid);
                                warnText.setVisibility(View.VISIBLE);
                                return false;
                            }
                        }
                    }

                    serviceDataList.get(0).charaArray.get(j).isChecked = true;
                    serviceDataList.get(0).charaArray.get(j).uuidString = tmp_uuid.toString();
                }
            }
        }

        if (!checkAddService[1].isChecked()) {
            serviceDataList.get(1).isChecked = false;
        } else {
            tmp_uuid = MyUuidFunc.getUuidFromEditLayout(inputServiceUuidLayout[1], false);
            if (tmp_uuid == null) {
                warnText.setText(R.string.warn_invalid_uuid);
                warnText.setVisibility(View.VISIBLE);
                return false;
            }
            // The cross-service checks run only when service 1 is checked; otherwise service 1's
            // stored UUIDs are left out of the comparison.
            if (checkAddService[0].isChecked()) {
                if (tmp_uuid.toString().equalsIgnoreCase(serviceDataList.get(0).uuidString)) {
                    MyUuidFunc.setFullUuidEditTextColor(inputServiceUuidLayout[1], color_warn);
                    warnText.setText(R.string.warn_same_uuid);
                    warnText.setVisibility(View.VISIBLE);
                    return false;
                }
                for (k = 0; k < 4; k++) {
                    if (checkAddCharSvc[0][k].isChecked()
                        && tmp_uuid.toString().equalsIgnoreCase(
                                serviceDataList.get(0).charaArray.get(k).uuidString)) {
                        MyUuidFunc.setFullUuidEditTextColor(inputServiceUuidLayout[1], color_warn);
                        warnText.setText(R.string.warn_same_uuid);
                        warnText.setVisibility(View.VISIBLE);
                        return false;
                    }
                }
            }
            serviceDataList.get(1).isChecked = true;
            serviceDataList.get(1).uuidString = tmp_uuid.toString();
            for (int j = 0; j < 2; j++) {
                if (!checkAddCharSvc[1][j].isChecked()) {
                    serviceDataList.get(1).charaArray.get(j).isChecked = false;
                } else {
                    tmp_uuid = MyUuidFunc.getUuidFromEditLayout(inputCharaUuidLayout[1][j], false);
                    if (tmp_uuid == null) {
                        warnText.setText(R.string.warn_invalid_uuid);
                        warnText.setVisibility(View.VISIBLE);
                        return false;
                    }
                    if (checkAddService[0].isChecked()) {
                        if (tmp_uuid.toString().equalsIgnoreCase(serviceDataList.get(0).uuidString)) {
                            MyUuidFunc.setFullUuidEditTextColor(inputCharaUuidLayout[1][j], color_warn);
                            warnText.setText(R.string.warn_same_uuid);
                            warnText.setVisibility(View.VISIBLE);
                            return false;
                        }
                        for (k = 0; k < 4; k++) {
                            if (checkAddCharSvc[0][k].isChecked() &&
                                    tmp_uuid.toString().equalsIgnoreCase(serviceDataList.get(0).charaArray.get(k).uuidString)) {
                                MyUuidFunc.setFullUuidEditTextColor(inputCharaUuidLayout[1][j], color_warn);
                                warnText.setText(R.string.warn_same_uuid);
                                warnText.setVisibility(View.VISIBLE);
                                return false;
                            }
                        }
                    }
                    // Compares with service 2's own UUID, which was accepted before this loop.
                    if (tmp_uuid.toString().equalsIgnoreCase(serviceDataList.get(1).uuidString)) {
                        MyUuidFunc.setFullUuidEditTextColor(inputCharaUuidLayout[1][j], color_warn);
                        warnText.setText(R.string.warn_same_uuid);
                        warnText.setVisibility(View.VISIBLE);
                        return false;
                    }
                    // With only two rows, the duplicate check within service 2 comes down to row 1
                    // against row 0, and only when row 0 is checked.
                    if (j == 1 && checkAddCharSvc[1][0].isChecked()
                                && tmp_uuid.toString().equalsIgnoreCase(serviceDataList.get(1).charaArray.get(0).uuidString)) {
                        MyUuidFunc.setFullUuidEditTextColor(inputCharaUuidLayout[1][j], color_warn);
                        warnText.setText(R.string.warn_same_uuid);
                        warnText.setVisibility(View.VISIBLE);
                        return false;
                    }
                    serviceDataList.get(1).charaArray.get(j).isChecked = true;
                    serviceDataList.get(1).charaArray.get(j).uuidString = tmp_uuid.toString();
                }
            }
        }

        // Reached only when every checked entry has passed. serviceDataList now holds the new
        // UUIDs and flags, but not yet the edited properties and descriptors.
        return true;
    }

    /**
     * not used
     */
    private static void applyData() {
        return;
    }

    /**
     * Views and working value of the open property dialog. propByteIn and propBitInStr hold the
     * byte built from the check boxes until Apply passes them to updateProperty.
     */
    private static TextView btnPropApply;
    private static TextView btnPropCancel;
    private static TextView propBitString;
    private static CheckBox[] checkPropBit = new CheckBox[8];
    private static int propByteIn = 0;
    private static String propBitInStr="";
    /**
     * Opens a dialog with one check box per property bit for characteristic [s_pos][c_pos],
     * starting from the buffered value in prop_desc_temp. Each change recomputes the byte. Apply
     * passes it to updateProperty and Cancel drops it; serviceDataList is not touched.
     */
    private static void openPropertySettingDialog(final Context context, final int s_pos, final int c_pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlg_view = mInflater.inflate(R.layout.property_settings_dialog, null);

        propBitString = (TextView)dlg_view.findViewById(R.id.set_prop_dialog_prop_bit_string);

        // checkPropBit[i] stands for bit 1 << i, from 0x01 at index 0 to 0x80 at index 7.
        // getPropByteFromCheckBoxs and checkPropSet rely on this order.
        checkPropBit[0] = (CheckBox)dlg_view.findViewById(R.id.chk_set_prop_bit01);
        checkPropBit[1] = (CheckBox)dlg_view.findViewById(R.id.chk_set_prop_bit02);
        checkPropBit[2] = (CheckBox)dlg_view.findViewById(R.id.chk_set_prop_bit04);
        checkPropBit[3] = (CheckBox)dlg_view.findViewById(R.id.chk_set_prop_bit08);
        checkPropBit[4] = (CheckBox)dlg_view.findViewById(R.id.chk_set_prop_bit10);
        checkPropBit[5] = (CheckBox)dlg_view.findViewById(R.id.chk_set_prop_bit20);
        checkPropBit[6] = (CheckBox)dlg_view.findViewById(R.id.chk_set_prop_bit40);
        checkPropBit[7] = (CheckBox)dlg_view.findViewById(R.id.chk_set_prop_bit80);

        btnPropApply = (TextView)dlg_view.findViewById(R.id.svc_prop_setting_apply);
        btnPropCancel = (TextView)dlg_view.findViewById(R.id.svc_prop_setting_cancel);

        propBitString.setText(prop_desc_temp[s_pos][c_pos].prop_str);
        int prop_org = prop_desc_temp[s_pos][c_pos].prop_int;
        // start from the current value so that applying without changes keeps it
        propByteIn = prop_org;
        propBitInStr = prop_desc_temp[s_pos][c_pos].prop_str;
        // The boxes are set before their listeners are attached, so loading the current value does
        // not run checkPropSet.
        for (int i = 0; i < 8; i++) {
            final int idx = i;
            if (((prop_org >> i) & 0x01) != 0) {
                checkPropBit[i].setChecked(true);
            } else {
                checkPropBit[i].setChecked(false);
            }
            checkPropBit[i].setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    checkPropSet(idx, b, s_pos, c_pos);
                }
            });
        }

        builder.setView(dlg_view);
        final AlertDialog ppt_settings_dialog = builder.create();

        btnPropApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply uses the last byte computed by checkPropSet, or the starting value if no
                // box changed.
                updateProperty(propByteIn, propBitInStr, s_pos, c_pos);
                ppt_settings_dialog.dismiss();
            }
        });
        btnPropCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ppt_settings_dialog.dismiss();
            }
        });

        ppt_settings_dialog.show();
    }

    /**
     * Keeps write (index 3, 0x08) and write without response (index 2, 0x04) exclusive, and does
     * the same for notify (index 4, 0x10) and indicate (index 5, 0x20). It then rebuilds the byte
     * from all the boxes. Clearing the partner box fires the partner's own listener, which
     * recomputes once before this call recomputes again. Example: with 0x06 set, checking index 3
     * clears index 2 and gives 0x0A.
     */
    private static void checkPropSet(int b_idx, boolean isChecked, int s_pos, int c_pos) {
        if (b_idx == 2 && isChecked) {
            checkPropBit[3].setChecked(false);
        } else if (b_idx == 3 && isChecked) {
            checkPropBit[2].setChecked(false);
        } else if (b_idx == 4 && isChecked) {
            checkPropBit[5].setChecked(false);
        } else if (b_idx == 5 && isChecked) {
            checkPropBit[4].setChecked(false);
        }

        propByteIn = getPropByteFromCheckBoxs();
        propBitInStr = MyPopFunc.byteToBinaryString(propByteIn);
        propBitString.setText(propBitInStr);
    }

    private static void enableCheckBits(int b_data) {
        int prop_mask_byte = 0x01;
        for (int i = 0; i < 8; i++) {
            if ((prop_mask_byte << i & b_data) == 0) {
                checkPropBit[i].setEnabled(false);
            } else {
                checkPropBit[i].setEnabled(true);
            }
        }
    }

    /**
     * Builds the byte from the eight boxes, with box i adding 1 << i. For example, boxes 1 and 4
     * checked give 0x12.
     */
    private static int getPropByteFromCheckBoxs() {
        int prop_byte_in = 0;
        int prop_mask_byte = 0x01;
        for (int i = 7; i >= 0; i--) {
            if (checkPropBit[i].isChecked()) {
                prop_byte_in |= prop_mask_byte << i;
            }
        }
        return prop_byte_in;
    }

    private static void updatePropValue(int b_idx, boolean isChecked, int s_pos, int c_pos) {
        String prop_bit_str = "";
        int prop_mask_byte = 0x01;
        propByteIn = 0;
        for (int i = 7; i >= 0; i--) {
            if (checkPropBit[i].isChecked()) {
                prop_bit_str += "1 ";
                propByteIn |= prop_mask_byte << i;
            } else {
                prop_bit_str += "0 ";
            }
        }
        prop_bit_str += "b";
        propBitString.setText(prop_bit_str);

        // update
        updateProperty(propByteIn, prop_bit_str, s_pos, c_pos);
    }

    /**
     * Stores the new property byte, its string and the derived permission in the buffer, then
     * keeps the client configuration descriptor in step. With notify or indicate set, the
     * descriptor is added if absent and its value is set; otherwise it is removed. Example: 0x12
     * adds or reuses a 2902 entry holding DescCCCNoti, and changing to 0x02 removes it.
     */
    private static void updateProperty(int p_byte, String p_str, int s_pos, int c_pos) {
        prop_desc_temp[s_pos][c_pos].prop_int = p_byte;
        prop_desc_temp[s_pos][c_pos].prop_str = p_str;
        prop_desc_temp[s_pos][c_pos].permission = getCharaPermissFromProp(p_byte);
        CharDescData cd_data = null;
        if ((p_byte & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0) {
            // add CCC
            int d_size = prop_desc_temp[s_pos][c_pos].d_array.size();
            boolean d_exist = false;
            for (int di = 0; di < d_size; di++) {
                cd_data = prop_desc_temp[s_pos][c_pos].d_array.get(di);
                if (cd_data.uuidString.equalsIgnoreCase(desc_uuids[0])) {
                    d_exist = true;
                    break;
                }
            }
            if (!d_exist) {
                cd_data = new CharDescData();
                cd_data.uuidString = desc_uuids[0];
                cd_data.isChecked = true;
                prop_desc_temp[s_pos][c_pos].d_array.add(cd_data);
            }
            // Notify takes precedence when both bits are set; checkPropSet normally keeps only one
            // of them.
            if ((p_byte & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                cd_data.valueBytes = DescCCCNoti;
            } else if ((p_byte & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                cd_data.valueBytes = DescCCCIndi;
            }
            if (cd_data.valueBytes != null) cd_data.valueHexString = MyPopFunc.byteArrayToHexString(cd_data.valueBytes);
            // Gets the same read and write permission that setInitServiceData gives client
            // configuration descriptors.
            cd_data.permission = BluetoothGattCharacteristic.PERMISSION_READ
                    | BluetoothGattCharacteristic.PERMISSION_WRITE;
        } else {
            // remove CCC
            int d_size = prop_desc_temp[s_pos][c_pos].d_array.size();
            // Removes the first 2902 entry and stops there, so the index shift caused by the
            // removal does not affect the loop.
            for (int di = 0; di < d_size; di++) {
                cd_data = prop_desc_temp[s_pos][c_pos].d_array.get(di);
                if (cd_data.uuidString.equalsIgnoreCase(desc_uuids[0])) {
                    prop_desc_temp[s_pos][c_pos].d_array.remove(di);
                    break;
                }
            }
        }
        // Refreshes the descriptor and property text in the main dialog from the buffer, so the
        // change shows before Apply.
        updateDescView(s_pos, c_pos);
        inputProperty[s_pos][c_pos].setText("Property : " + p_str);
    }

    /**
     * Views of the open descriptor dialog.
     */
    private static Spinner desc_selecter;
    private static TextView btn_add_desc;
    private static LinearLayout desc_container;
    /**
     * One row of the descriptor dialog. full_uuid_layout is set only for custom rows, value_in
     * holds the hex or text value, and clearing chk_add removes the row.
     */
    private static class DescInputView {
        EditText short_uuid;
        HorizontalScrollView full_uuid_layout;
        LinearLayout desc_layout;
        EditText value_in;
        CheckBox chk_add;
    }
    /**
     * Parallel lists: entry i of temp_desc_array is edited by row i of desc_in_view, and
     * removeDescDataWithIndex drops both at the same index to keep them aligned. Existing
     * descriptors are added by reference, so this list holds the same objects as the buffer.
     */
    private static ArrayList<BleCharacteristicData.CharDescData> temp_desc_array = new ArrayList<>();
    private static ArrayList<DescInputView> desc_in_view = new ArrayList<>();
    /**
     * Opens the descriptor editor for characteristic [s_pos][c_pos]. Checked descriptors in the
     * buffer become rows, and the spinner with the Add button appends new ones. Apply validates
     * every row and replaces the buffer's descriptor list with the rows' descriptors.
     */
    private static void openDescriptorSettingDialog(final Context context, final int s_pos, final int c_pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlg_view = mInflater.inflate(R.layout.descriptor_settings_dialog, null);

        desc_container = (LinearLayout) dlg_view.findViewById(R.id.desc_setting_dialog_desc_list_layout);
        // Both lists are cleared together each time the dialog opens, so rows from an earlier
        // dialog are never validated with this one.
        temp_desc_array.clear();
        desc_in_view.clear();

        desc_selecter = (Spinner) dlg_view.findViewById(R.id.desc_setting_dialog_spinner_desc_select);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(context, R.layout.adv_spinner_item, desc_kinds);
        modeAdapter.setDropDownViewResource(R.layout.adv_spinner_dropdown_item);
        desc_selecter.setAdapter(modeAdapter);
        // Position 1 of desc_kinds, the format descriptor, is preselected. Position 0, the client
        // configuration descriptor, is refused by addNewDesc.
        desc_selecter.setSelection(1);

        btn_add_desc = (TextView)dlg_view.findViewById(R.id.desc_setting_dialog_btn_add);
        btn_add_desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewDesc(mInflater);
            }
        });

        final Button btn_apply = (Button) dlg_view.findViewById(R.id.desc_setting_apply);
        final Button btn_cancel = (Button) dlg_view.findViewById(R.id.desc_setting_cancel);

        // Rows for existing descriptors are created before the dialog is shown, in the buffer's
        // order.
        addExistDesc(mInflater, prop_desc_temp[s_pos][c_pos]);

        builder.setView(dlg_view);
        final AlertDialog desc_settings_dialog = builder.create();
        desc_settings_dialog.show();
        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any pending checkDesc removal so the lists do not change while
                // checkDescInputValue walks them.
                mHandler.removeCallbacks(checkDesc);
                if (checkDescInputValue()) {
                    // clear and addAll keep the buffer's list object and fill it in row order.
                    // Only the dialog's rows remain, so buffer entries that were never shown
                    // (isChecked false) are dropped as well.
                    prop_desc_temp[s_pos][c_pos].d_array.clear();
                    prop_desc_temp[s_pos][c_pos].d_array.addAll(temp_desc_array);
                    updateDescView(s_pos, c_pos);
                    desc_settings_dialog.dismiss();
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desc_settings_dialog.dismiss();
            }
        });
    }

    /**
     * Builds the same text as setCharaView, but from the buffer prop_desc_temp instead of
     * serviceDataList, so unsaved edits are visible.
     */
    private static void updateDescView(int s_pos, int c_pos) {
        String desc_str = "descriptor : ";
        if (prop_desc_temp[s_pos][c_pos].d_array != null && prop_desc_temp[s_pos][c_pos].d_array.size() > 0) {
            for (CharDescData d_data : prop_desc_temp[s_pos][c_pos].d_array) {
                desc_str += "\n("+d_data.uuidString+")";
                desc_str += "\n    : "+d_data.valueHexString;
                if (d_data.uuidString.equalsIgnoreCase(MyDescriptors.DES_CUD)) {
                    desc_str += "\n    : "+d_data.valueString;
                }
            }
        } else {
            desc_str += "null";
        }
        inputDesc[s_pos][c_pos].setText(desc_str);
    }

    /**
     * Validates every row in order and stores the results into that row's descriptor. The first
     * failure returns false, leaving earlier rows already updated. Format (2904) and client
     * configuration (2902) values must parse as hex and pass the MyDescriptors checks. The user
     * description (2901) takes hex when it parses and the raw text otherwise. Other rows also need
     * a valid full UUID that is not 2902, 2904, 2901 or an earlier row's UUID.
     */
    private static boolean checkDescInputValue() {
        CharDescData t_desc = null;
        for (int di = 0; di < desc_in_view.size(); di++) {
            t_desc = temp_desc_array.get(di);
            // Permission is reset to read on every call, so repeated validation does not
            // accumulate bits; only the client configuration row adds write.
            t_desc.permission = BluetoothGattCharacteristic.PERMISSION_READ;
            String val_in_str = desc_in_view.get(di).value_in.getText().toString();
            // val_in is null when getByteArrayFromHexString does not accept the text.
            byte[] val_in = MyPopFunc.getByteArrayFromHexString(val_in_str, true);
            if (t_desc.uuidString.equalsIgnoreCase(desc_uuids[1])) {
                // CPF
                if (val_in == null) {
                    desc_in_view.get(di).value_in.setTextColor(color_warn);
                    return false;
                } else {
                    // The checker's result replaces the typed bytes, and null rejects the row.
                    t_desc.valueBytes = MyDescriptors.checkCPFValue(val_in);
                    if (t_desc.valueBytes == null) {
                        desc_in_view.get(di).value_in.setTextColor(color_warn);
                        return false;
                    } else {
                        desc_in_view.get(di).value_in.setTextColor(color_normal);
                    }
                }
            } else if (t_desc.uuidString.equalsIgnoreCase(desc_uuids[0])) {
                // CCC
                if (val_in == null) {
                    desc_in_view.get(di).value_in.setTextColor(color_warn);
                    return false;
                } else {
                    t_desc.valueBytes = MyDescriptors.checkCCCValue(val_in);
                    if (t_desc.valueBytes == null) {
                        desc_in_view.get(di).value_in.setTextColor(color_warn);
                        return false;
                    } else {
                        desc_in_view.get(di).value_in.setTextColor(color_normal);
                        t_desc.permission |= BluetoothGattCharacteristic.PERMISSION_WRITE;
                    }
                }
            } else if (t_desc.uuidString.equalsIgnoreCase(desc_uuids[2])) {
                // CUD
                if (val_in == null) {
                    // Text that does not parse as hex is stored as its own bytes and kept as
                    // valueString.
                    t_desc.valueBytes = val_in_str.getBytes();
                    t_desc.valueString = val_in_str;
                } else {
                    t_desc.valueBytes = val_in;
                    t_desc.valueString = new String(val_in);
                }
            } else {
                // Custom rows take their UUID from the full UUID editor. An invalid UUID fails
                // without a toast or a colour change.
                UUID tmp_uuid = MyUuidFunc.getUuidFromEditLayout(desc_in_view.get(di).full_uuid_layout, false);
                if (tmp_uuid == null) return false;
                String tp_uuid_str = tmp_uuid.toString();
                // The client configuration UUID may only come from the property dialog, since
                // updateProperty manages that descriptor.
                if (tp_uuid_str.equalsIgnoreCase(desc_uuids[0])) {
                    MyUuidFunc.setFullUuidEditTextColor(desc_in_view.get(di).full_uuid_layout, color_warn);
                    Toast w_toast = Toast.makeText(lContext, R.string.use_prop_settings, Toast.LENGTH_SHORT);
                    w_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                    w_toast.show();
                    return false;
                }
                // Earlier rows already hold their final UUID strings from earlier passes, so two
                // custom rows with the same UUID fail at the second one.
                for (int p_di = 0; p_di < di; p_di++) {
                    if (tp_uuid_str.equalsIgnoreCase(temp_desc_array.get(p_di).uuidString)) {
                        MyUuidFunc.setFullUuidEditTextColor(desc_in_view.get(di).full_uuid_layout, color_warn);
                        Toast w_toast = Toast.makeText(lContext, R.string.already_exists, Toast.LENGTH_SHORT);
                        w_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        w_toast.show();
                        return false;
                    }
                }
                // skip CCC
                for (int p_di = 1; p_di < desc_uuids.length - 1; p_di++) {
                    if (tp_uuid_str.equalsIgnoreCase(desc_uuids[p_di])) {
                        MyUuidFunc.setFullUuidEditTextColor(desc_in_view.get(di).full_uuid_layout, color_warn);
                        Toast w_toast = Toast.makeText(lContext, R.string.use_drop_down_list, Toast.LENGTH_SHORT);
                        w_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        w_toast.show();
                        return false;
                    }
                }
                t_desc.uuid = tmp_uuid;
                t_desc.uuidString = tp_uuid_str;
                if (val_in == null) {
                    t_desc.valueBytes = val_in_str.getBytes();
                    t_desc.valueString = val_in_str;
                } else {
                    t_desc.valueBytes = val_in;
                    t_desc.valueString = new String(val_in);
                }
            }

            // valueBytes is non-null here in every branch, so the hex string matches the stored
            // value.
            t_desc.valueHexString = MyPopFunc.byteArrayToHexString(t_desc.valueBytes);
        }
        return true;
    }

    /**
     * Adds one row for each checked descriptor of the buffer item, and adds the same descriptor
     * object to temp_desc_array. The row type follows the UUID: 2902 and 2901 get a fixed UUID
     * label, 2904 gets a format spinner, and any other UUID gets an editable full UUID.
     */
    private static void addExistDesc(LayoutInflater mInflater, PropDescItemTemp pd_temp) {
        ArrayList<CharDescData> d_list = pd_temp.d_array;
        CharDescData t_desc;
        for (int i = 0; i < d_list.size(); i++) {
            t_desc = d_list.get(i);
            if (t_desc.isChecked) {
                temp_desc_array.add(t_desc);
                LinearLayout desc_view;
                DescInputView d_view = new DescInputView();

                if (t_desc.uuidString.equalsIgnoreCase(desc_uuids[0])
                        || t_desc.uuidString.equalsIgnoreCase(desc_uuids[2])) {
                    desc_view = (LinearLayout) mInflater.inflate(R.layout.descriptor_settings_item_basic, null);
                    TextView d_uuid = (TextView) desc_view.findViewById(R.id.desc_uuid);
                    d_uuid.setText(t_desc.uuidString);
                } else if (t_desc.uuidString.equalsIgnoreCase(desc_uuids[1])) {
                    desc_view = (LinearLayout) mInflater.inflate(R.layout.descriptor_settings_item_cpf, null);
                    TextView d_uuid = (TextView) desc_view.findViewById(R.id.desc_uuid);
                    d_uuid.setText(t_desc.uuidString);
                    Spinner cpf_selecter = (Spinner) desc_view.findViewById(R.id.desc_cpf_selecter);
                    ArrayAdapter<String> cpfAdapter = new ArrayAdapter<>(lContext, R.layout.adv_spinner_item, cpf_kinds_str);
                    cpfAdapter.setDropDownViewResource(R.layout.adv_spinner_dropdown_item);
                    cpf_selecter.setAdapter(cpfAdapter);
                    // A missing value, or a first byte that is not a listed format code, shows
                    // spinner entry 0.
                    int t_ind = -1;
                    if (t_desc.valueBytes != null) t_ind = getCurrentIndex(t_desc.valueBytes[0]);
                    if (t_ind == -1) t_ind = 0;
                    cpf_selecter.setSelection(t_ind);
                    // The descriptor of this row. The spinner callback looks up its current
                    // position, which shifts when an earlier row is removed.
                    final CharDescData d_desc = t_desc;
                    cpf_selecter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            onCpfSelected(position, temp_desc_array.indexOf(d_desc));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                } else {
                    desc_view = (LinearLayout) mInflater.inflate(R.layout.descriptor_settings_item_custom, null);
                    d_view.full_uuid_layout = (HorizontalScrollView) desc_view.findViewById(R.id.desc_uuid);
                    MyUuidFunc.setFullUuidEdit(d_view.full_uuid_layout, t_desc.uuidString);
                }

                d_view.desc_layout = desc_view;
                d_view.chk_add = (CheckBox) desc_view.findViewById(R.id.check_add_desc);
                d_view.chk_add.setChecked(true);
                d_view.value_in = (EditText) desc_view.findViewById(R.id.desc_value_hex);
                if (t_desc.valueHexString != null) d_view.value_in.setText(t_desc.valueHexString);
                // CCC required by notify/indicate property stays fixed
                if (((pd_temp.prop_int & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0)
                        && t_desc.uuidString.equalsIgnoreCase(MyDescriptors.DES_CCC)) {
                    // The check box and the value stay disabled, so this descriptor can be removed
                    // only by clearing notify and indicate in the property dialog.
                    d_view.chk_add.setEnabled(false);
                    d_view.value_in.setEnabled(false);
                } else {
                    d_view.chk_add.setEnabled(true);
                    d_view.value_in.setEnabled(true);
                    d_view.chk_add.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // The removal is posted rather than done here, so the row leaves the
                            // lists after this callback returns.
                            mHandler.post(checkDesc);
                        }
                    });
                }
                desc_in_view.add(d_view);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Rows are placed 10 dp apart.
                lParams.topMargin = MyPopFunc.convertDpToPixel(10.0F);
                desc_container.addView(desc_view, lParams);
            }
        }
    }

    /**
     * Appends a row for the kind chosen in the spinner. The client configuration kind is refused
     * in favour of the property dialog, and a kind whose UUID already has a row is refused.
     * Example: with 2904 and 2901 rows present, choosing "Other descriptor" adds a third row, and
     * any further add shows the limit toast.
     */
    private static void addNewDesc(LayoutInflater mInflater) {
        int desc_select_index = desc_selecter.getSelectedItemPosition();
        int current_desc_size = temp_desc_array.size();
        // Adding stops once three rows exist, counting rows loaded by addExistDesc.
        if (current_desc_size > 2) {
            Toast w_toast = Toast.makeText(lContext, R.string.max_desc_limit, Toast.LENGTH_SHORT);
            w_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
            w_toast.show();
        } else {
            if (desc_select_index == 0) {
                Toast w_toast = Toast.makeText(lContext, R.string.use_prop_settings, Toast.LENGTH_SHORT);
                w_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                w_toast.show();
                return;
            }
            CharDescData t_desc;
            for (int i = 0; i < current_desc_size; i++) {
                t_desc = temp_desc_array.get(i);
                // A new custom row keeps desc_uuids[3] until Apply replaces it, so a second "Other
                // descriptor" before Apply is refused as already existing.
                if (t_desc.uuidString.equalsIgnoreCase(desc_uuids[desc_select_index])) {
                    Toast w_toast = Toast.makeText(lContext, R.string.already_exists, Toast.LENGTH_SHORT);
                    w_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                    w_toast.show();
                    return;
                }
            }
            t_desc = new CharDescData();
            t_desc.uuidString = desc_uuids[desc_select_index];
            t_desc.isChecked = true;
            if (desc_select_index == 1) {
                // A clone is stored so onCpfSelected can change the format byte in place without
                // altering DescCPF8Int.
                t_desc.valueBytes = DescCPF8Int.clone();
            } else if (desc_select_index == 0) {
                t_desc.valueBytes = DescCCCNoti;
            }
            // New user description and custom rows start with no value; checkDescInputValue fills
            // them on Apply.
            if (t_desc.valueBytes != null) t_desc.valueHexString = MyPopFunc.byteArrayToHexString(t_desc.valueBytes);
            temp_desc_array.add(t_desc);

            LinearLayout desc_view;
            DescInputView d_view = new DescInputView();
            // Chooses the row layout by spinner position: 3 is a custom row with an editable UUID,
            // 1 is a format row with a spinner, and 2 is a user description row with a fixed
            // label.
            if (desc_select_index == 3) {
                desc_view = (LinearLayout) mInflater.inflate(R.layout.descriptor_settings_item_custom, null);
                d_view.full_uuid_layout = (HorizontalScrollView) desc_view.findViewById(R.id.desc_uuid);
                MyUuidFunc.setFullUuidEdit(d_view.full_uuid_layout, t_desc.uuidString);
            } else if (desc_select_index == 1) {
                desc_view = (LinearLayout) mInflater.inflate(R.layout.descriptor_settings_item_cpf, null);
                TextView d_uuid = (TextView) desc_view.findViewById(R.id.desc_uuid);
                d_uuid.setText(t_desc.uuidString);
                Spinner cpf_selecter = (Spinner) desc_view.findViewById(R.id.desc_cpf_selecter);
                ArrayAdapter<String> cpfAdapter = new ArrayAdapter<>(lContext, R.layout.adv_spinner_item, cpf_kinds_str);
                cpfAdapter.setDropDownViewResource(R.layout.adv_spinner_dropdown_item);
                cpf_selecter.setAdapter(cpfAdapter);
                int t_ind = -1;
                if (t_desc.valueBytes != null) t_ind = getCurrentIndex(t_desc.valueBytes[0]);
                if (t_ind == -1) t_ind = 0;
                cpf_selecter.setSelection(t_ind);
                final CharDescData d_desc = t_desc;
                cpf_selecter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onCpfSelected(position, temp_desc_array.indexOf(d_desc));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                desc_view = (LinearLayout) mInflater.inflate(R.layout.descriptor_settings_item_basic, null);
                TextView d_uuid = (TextView) desc_view.findViewById(R.id.desc_uuid);
                d_uuid.setText(t_desc.uuidString);
            }
            d_view.desc_layout = desc_view;
            d_view.chk_add = (CheckBox) desc_view.findViewById(R.id.check_add_desc);
            d_view.chk_add.setChecked(true);
            // Unlike some rows loaded by addExistDesc, a new row can always be removed with its
            // check box.
            d_view.chk_add.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    mHandler.post(checkDesc);
                }
            });

            d_view.value_in = (EditText) desc_view.findViewById(R.id.desc_value_hex);
            if (t_desc.valueHexString != null) d_view.value_in.setText(t_desc.valueHexString);

            desc_in_view.add(d_view);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.topMargin = MyPopFunc.convertDpToPixel(10.0F);
            desc_container.addView(desc_view, lParams);
        }
    }

    // removes the descriptor rows whose check box was cleared
    private static Runnable checkDesc = new Runnable() {
        @Override
        public void run() {
            DescInputView i_desc = null;
            // Walks from the end so that removing row i - 1 does not shift the rows still to be
            // checked. For example, with rows 0 to 2 and rows 0 and 2 unchecked, row 2 is removed
            // first, then row 0.
            for (int i = desc_in_view.size(); i > 0; i--) {
                i_desc = desc_in_view.get(i - 1);
                if (!i_desc.chk_add.isChecked()) removeDescDataWithIndex(i - 1);
            }
        }
    };
    /**
     * Removes the view, its DescInputView and its descriptor at the same index, keeping the two
     * lists aligned. removeViewInLayout does not request a layout pass itself, so requestLayout is
     * called explicitly.
     */
    private static void removeDescDataWithIndex(int t_idx) {
        desc_container.removeViewInLayout(desc_in_view.get(t_idx).desc_layout);
        desc_container.requestLayout();
        desc_in_view.remove(t_idx);
        temp_desc_array.remove(t_idx);
    }

    /**
     * Spinner entries of the descriptor dialog. Position i adds a descriptor with UUID
     * desc_uuids[i], so the two arrays must keep the same order.
     */
    private static final String[] desc_kinds = new String[] {
            "Client Characteristic Configuration(2902)",
            "Characteristic Presentation Format(2904)",
            "Characteristic User Description(2901)",
            "Other descriptor"
    };

    /**
     * Index 0 is CCC, 1 is CPF, 2 is CUD and 3 is the initial UUID of a custom row;
     * checkDescInputValue and addNewDesc refer to these entries by index.
     */
    private static final String[] desc_uuids = new String[] {
            "00002902-0000-1000-8000-00805f9b34fb",
            "00002904-0000-1000-8000-00805f9b34fb",
            "00002901-0000-1000-8000-00805f9b34fb",
            "000029F0-0000-1000-8000-00805f9b34fb"
    };

    /**
     * Names shown in the format spinner, paired by index with cpf_kinds_val.
     */
    private static final String[] cpf_kinds_str = new String[] {
            "unsigned 8-bit integer",
            "unsigned 16-bit integer",
            "unsigned 24-bit integer",
            "unsigned 32-bit integer",
            "unsigned 48-bit integer",
            "unsigned 64-bit integer",
            "signed 8-bit integer",
            "signed 16-bit integer",
            "signed 24-bit integer",
            "signed 32-bit integer",
            "signed 48-bit integer",
            "signed 64-bit integer",
            "IEEE-754 32-bit floating point",
            "IEEE-754 64-bit floating point",
            "IEEE-11073 16-bit SFLOAT",
            "IEEE-11073 32-bit FLOAT",
            "UTF-8 string",
            "UTF-16 string"
    };
    /**
     * Format codes stored in byte 0 of a format value, in spinner order. For example, position 7,
     * signed 16-bit integer, writes 14 (0x0E).
     */
    private static final byte[] cpf_kinds_val = new byte[] {
            4, 6, 7, 8, 9, 10, 12, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26
    };
    /**
     * Handles a format spinner pick for row d_idx. It writes the chosen code into byte 0 of the
     * row's value, keeps the other bytes, and shows the new hex in the row's value field. Example:
     * picking position 9 turns {0x04, 0, 0, 0, 0, 0, 0} into {0x10, 0, 0, 0, 0, 0, 0}.
     */
    private static void onCpfSelected(int s_idx, int d_idx) {
        // Ignores positions outside the table.
        if (s_idx >= cpf_kinds_val.length || s_idx < 0) return;
        int cpf_val = cpf_kinds_val[s_idx];
        BleCharacteristicData.CharDescData d_data = temp_desc_array.get(d_idx);
        if (d_data == null) return;
        // A format without a value starts from unsigned 8-bit, the entry its row shows.
        if (d_data.valueBytes == null) d_data.valueBytes = DescCPF8Int.clone();
        // The first call comes with the row's initial entry. An unlisted code shows entry 0 and
        // is kept until another entry is picked.
        if (s_idx == 0 && getCurrentIndex(d_data.valueBytes[0]) == -1) return;
        // Changes the array in place; for a loaded row this is the buffer descriptor's own array,
        // made by copyPropDescToTemp.
        d_data.valueBytes[0] = (byte)cpf_val;
        d_data.valueHexString = MyPopFunc.byteArrayToHexString(d_data.valueBytes);
        if (d_data.valueHexString != null) desc_in_view.get(d_idx).value_in.setText(d_data.valueHexString);
    }
    /**
     * Searches cpf_kinds_val linearly for a format code and returns -1 when the code is not
     * listed. Example: 0x10 gives 9 and 0x05 gives -1.
     */
    private static int getCurrentIndex(byte a_cpf) {
        int s_idx = -1;
        for (int i = 0; i < cpf_kinds_val.length; i++) {
            if (cpf_kinds_val[i] == a_cpf) {
                s_idx = i;
                break;
            }
        }
        return s_idx;
    }

    /**
     * A characteristic UUID together with the devices kept for it.
     */
    public static class NotiDevList {
        UUID c_uuid;
        ArrayList<BluetoothDevice> dev_list = new ArrayList<>();
    }

    /**
     * Returns the index in notiDevList of the first entry whose UUID equals c_uuid, or -1 for a
     * null UUID or no match.
     */
    public static int getNotiListIndex(UUID c_uuid) {
        if (c_uuid != null) {
            for (int idx = 0; idx < notiDevList.size(); idx++) {
                if (c_uuid.equals(notiDevList.get(idx).c_uuid)) return idx;
            }
        }
        return -1;
    }

    /**
     * Tells whether the list at idx holds a device with the same address, ignoring case. An idx of
     * -1 from getNotiListIndex, or a null device, gives false; any other idx must be a valid
     * index.
     */
    public static boolean isExistInList(int idx, BluetoothDevice b_dev) {
        if (idx >= 0 && b_dev != null) {
            String b_dev_addr = b_dev.getAddress();
            NotiDevList d_list = notiDevList.get(idx);
            for (BluetoothDevice s_dev : d_list.dev_list) {
                if (b_dev_addr.equalsIgnoreCase(s_dev.getAddress())) return true;
            }
        }
        return false;
    }

    /**
     * Removes b_dev from every characteristic's list. ArrayList.remove matches by equals, not by
     * the address comparison used in isExistInList.
     */
    public static void removeDeviceFromNotiList(BluetoothDevice b_dev) {
        for (NotiDevList nd_list : notiDevList) {
            nd_list.dev_list.remove(b_dev);
        }
    }

    /**
     * Editable copy of one characteristic's property byte, its string, its permission and its
     * descriptors; the property and descriptor dialogs change only these.
     */
    private static class PropDescItemTemp {
        int prop_int;
        String prop_str;
        int permission;
        ArrayList<CharDescData> d_array = new ArrayList<>();
    }
    /**
     * Edit buffer indexed [service][characteristic], with rows of four and two. copyPropDescToTemp
     * rebuilds it each time the settings dialog opens.
     */
    public static PropDescItemTemp[][] prop_desc_temp = new PropDescItemTemp[2][];
    /**
     * Fills the buffer from serviceDataList for all six characteristic slots, checked or not.
     * Descriptors are copied field by field into new byte arrays, so sub-dialog edits cannot reach
     * serviceDataList before copyPropDescFromTemp runs.
     */
    private static void copyPropDescToTemp() {
        BleCharacteristicData c_data;
        int c_size;
        prop_desc_temp[0] = new PropDescItemTemp[4];
        prop_desc_temp[1] = new PropDescItemTemp[2];
        for (int si = 0; si < 2; si++) {
            if (si == 0) {
                c_size = 4;
            } else {
                c_size = 2;
            }
            for (int ci = 0; ci < c_size; ci++) {
                c_data = serviceDataList.get(si).charaArray.get(ci);
                prop_desc_temp[si][ci] = new PropDescItemTemp();
                prop_desc_temp[si][ci].prop_int = c_data.propInt;
                // prop_str is rebuilt from propInt rather than copied from propString.
                prop_desc_temp[si][ci].prop_str = MyPopFunc.byteToBinaryString(prop_desc_temp[si][ci].prop_int);
                prop_desc_temp[si][ci].permission = c_data.permission;
                ArrayList<CharDescData> d_array = c_data.descArray;
                int d_size = d_array.size();
                for (int di = 0; di < d_size; di++) {
                    CharDescData d_data = d_array.get(di);
                    CharDescData t_d = new CharDescData();
                    t_d.isChecked = d_data.isChecked;
                    t_d.permission = d_data.permission;
                    // Passing the string through UUID normalizes it to lower case. A uuidString
                    // that is not a valid UUID makes UUID.fromString throw
                    // IllegalArgumentException.
                    t_d.uuid = UUID.fromString(d_data.uuidString);
                    t_d.uuidString = t_d.uuid.toString();
                    if (d_data.valueBytes != null) {
                        t_d.valueBytes = new byte[d_data.valueBytes.length];
                        for (int bi = 0; bi < d_data.valueBytes.length; bi++) t_d.valueBytes[bi] = d_data.valueBytes[bi];
                        t_d.valueHexString = MyPopFunc.byteArrayToHexString(t_d.valueBytes);
                        t_d.valueString = new String(t_d.valueBytes);
                    } else {
                        t_d.valueBytes = null;
                        t_d.valueHexString = null;
                        t_d.valueString = null;
                    }
                    prop_desc_temp[si][ci].d_array.add(t_d);
                }
            }
        }
    }
    /**
     * Writes the buffer back into all six slots, unchecked ones included, after checkInputValues
     * has passed. descArray takes the buffer's list object itself; the next dialog opening builds
     * a new buffer, so the two lists are not edited together afterwards.
     */
    private static void copyPropDescFromTemp() {
        BleCharacteristicData c_data;
        int c_size;
        for (int si = 0; si < 2; si++) {
            if (si == 0) {
                c_size = 4;
            } else {
                c_size = 2;
            }
            for (int ci = 0; ci < c_size; ci++) {
                c_data = serviceDataList.get(si).charaArray.get(ci);
                c_data.propInt = prop_desc_temp[si][ci].prop_int;
                c_data.propString = prop_desc_temp[si][ci].prop_str;
                c_data.permission = prop_desc_temp[si][ci].permission;
                c_data.descArray = prop_desc_temp[si][ci].d_array;
            }
        }
    }
}
