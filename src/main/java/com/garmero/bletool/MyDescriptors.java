/*
 * Describes Bluetooth LE GATT descriptors for display and converts characteristic values between
 * raw bytes and text. Two static maps, filled once in static blocks, turn descriptor UUID strings
 * and presentation-format codes into names. buildDisplayDialog uses them through setViewContents
 * to build one row per descriptor, decoding presentation-format and client-configuration values
 * inline. getStringValueWithFormat turns a value into text using the format byte of a
 * presentation-format value, such as one returned by checkCPFValue. getBytesWithFormat goes the
 * other way, packing typed text into little-endian bytes and calling get11073Float for the
 * IEEE-11073 float formats.
 */
package com.garmero.bletool;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MyDescriptors {

    /**
     * Standard 16-bit descriptor UUIDs 0x2900 to 0x290E, written in full 128-bit form on the
     * Bluetooth base UUID and in lowercase. The case matters because lookupDescriptor matches keys
     * exactly, while setViewContents compares ignoring case.
     */
    public static final String DES_CEP = "00002900-0000-1000-8000-00805f9b34fb";
    public static final String DES_CUD = "00002901-0000-1000-8000-00805f9b34fb";
    public static final String DES_CCC = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String DES_SCC = "00002903-0000-1000-8000-00805f9b34fb";
    public static final String DES_CPF = "00002904-0000-1000-8000-00805f9b34fb";
    public static final String DES_CAF = "00002905-0000-1000-8000-00805f9b34fb";
    public static final String DES_VR  = "00002906-0000-1000-8000-00805f9b34fb";
    public static final String DES_ERR = "00002907-0000-1000-8000-00805f9b34fb";
    public static final String DES_RR  = "00002908-0000-1000-8000-00805f9b34fb";
    public static final String DES_NOD = "00002909-0000-1000-8000-00805f9b34fb";
    public static final String DES_VTS = "0000290a-0000-1000-8000-00805f9b34fb";
    public static final String DES_ESC = "0000290b-0000-1000-8000-00805f9b34fb";
    public static final String DES_ESM = "0000290c-0000-1000-8000-00805f9b34fb";
    public static final String DES_ESTS= "0000290d-0000-1000-8000-00805f9b34fb";
    public static final String DES_TTS = "0000290e-0000-1000-8000-00805f9b34fb";

    /**
     * Name table for the descriptor UUIDs, keyed by the exact strings above; it is filled once by
     * the static block below and only read afterwards.
     */
    private static HashMap<String, String> mDescriptors = new HashMap<>();

    static {
        mDescriptors.put(DES_CEP, "Characteristic Extended Properties");
        mDescriptors.put(DES_CUD, "Characteristic User Description");
        mDescriptors.put(DES_CCC, "Client Characteristic Configuration");
        mDescriptors.put(DES_SCC, "Server Characteristic Configuration");
        mDescriptors.put(DES_CPF, "Characteristic Presentation Format");
        mDescriptors.put(DES_CAF, "Characteristic Aggregate Format");
        mDescriptors.put(DES_VR,  "Valid Range");
        mDescriptors.put(DES_ERR, "External Report Reference");
        mDescriptors.put(DES_RR,  "Report Reference");
        mDescriptors.put(DES_NOD, "Number of Digitals");
        mDescriptors.put(DES_VTS, "Value Trigger Setting");
        mDescriptors.put(DES_ESC, "Environmental Sensing Configuration");
        mDescriptors.put(DES_ESM, "Environmental Sensing Measurement");
        mDescriptors.put(DES_ESTS,"Environmental Sensing Trigger Setting");
        mDescriptors.put(DES_TTS, "Time Trigger Setting");
    }

    /**
     * Format codes carried in the first byte of a Characteristic Presentation Format value. They
     * run contiguously from 0x00 to 0x1B, which checkCPFValue uses as its upper bound and
     * getBytesWithFormat relies on for its range tests.
     */
    public static final byte DESC_CPF_FORMAT_RFU        = (byte)0x00;
    public static final byte DESC_CPF_FORMAT_BOOLEAN    = (byte)0x01;
    public static final byte DESC_CPF_FORMAT_2BIT       = (byte)0x02;
    public static final byte DESC_CPF_FORMAT_NIBBLE     = (byte)0x03;
    public static final byte DESC_CPF_FORMAT_UINT8      = (byte)0x04;
    public static final byte DESC_CPF_FORMAT_UINT12     = (byte)0x05;
    public static final byte DESC_CPF_FORMAT_UINT16     = (byte)0x06;
    public static final byte DESC_CPF_FORMAT_UINT24     = (byte)0x07;
    public static final byte DESC_CPF_FORMAT_UINT32     = (byte)0x08;
    public static final byte DESC_CPF_FORMAT_UINT48     = (byte)0x09;
    public static final byte DESC_CPF_FORMAT_UINT64     = (byte)0x0A;
    public static final byte DESC_CPF_FORMAT_UINT128    = (byte)0x0B;
    public static final byte DESC_CPF_FORMAT_SINT8      = (byte)0x0C;
    public static final byte DESC_CPF_FORMAT_SINT12     = (byte)0x0D;
    public static final byte DESC_CPF_FORMAT_SINT16     = (byte)0x0E;
    public static final byte DESC_CPF_FORMAT_SINT24     = (byte)0x0F;
    public static final byte DESC_CPF_FORMAT_SINT32     = (byte)0x10;
    public static final byte DESC_CPF_FORMAT_SINT48     = (byte)0x11;
    public static final byte DESC_CPF_FORMAT_SINT64     = (byte)0x12;
    public static final byte DESC_CPF_FORMAT_SINT128    = (byte)0x13;
    public static final byte DESC_CPF_FORMAT_FLOAT32    = (byte)0x14;
    public static final byte DESC_CPF_FORMAT_FLOAT64    = (byte)0x15;
    public static final byte DESC_CPF_FORMAT_SFLOAT     = (byte)0x16;
    public static final byte DESC_CPF_FORMAT_FLOAT      = (byte)0x17;
    public static final byte DESC_CPF_FORMAT_20601      = (byte)0x18;
    public static final byte DESC_CPF_FORMAT_UTF8S      = (byte)0x19;
    public static final byte DESC_CPF_FORMAT_UTF16S     = (byte)0x1A;
    public static final byte DESC_CPF_FORMAT_STRUCT     = (byte)0x1B;

    /**
     * Name table for the format codes; the Byte keys come from autoboxing, so lookupDescCPF can
     * pass a raw byte.
     */
    private static HashMap<Byte, String> mDescCPFs = new HashMap<>();

    static{
        mDescCPFs.put(DESC_CPF_FORMAT_RFU,      "Reserved For Future Use");
        mDescCPFs.put(DESC_CPF_FORMAT_BOOLEAN,  "Boolean");
        mDescCPFs.put(DESC_CPF_FORMAT_2BIT,     "unsigned 2-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_NIBBLE,   "unsigned 4-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_UINT8,    "unsigned 8-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_UINT12,   "unsigned 12-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_UINT16,   "unsigned 16-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_UINT24,   "unsigned 24-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_UINT32,   "unsigned 32-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_UINT48,   "unsigned 48-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_UINT64,   "unsigned 64-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_UINT128,  "unsigned 128-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_SINT8,    "signed 8-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_SINT12,   "signed 12-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_SINT16,   "signed 16-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_SINT24,   "signed 24-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_SINT32,   "signed 32-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_SINT48,   "signed 48-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_SINT64,   "signed 64-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_SINT128,  "signed 128-bit integer");
        mDescCPFs.put(DESC_CPF_FORMAT_FLOAT32,  "IEEE-754 32-bit floating point");
        mDescCPFs.put(DESC_CPF_FORMAT_FLOAT64,  "IEEE-754 64-bit floating point");
        mDescCPFs.put(DESC_CPF_FORMAT_SFLOAT,   "IEEE-11073 16-bit SFLOAT");
        mDescCPFs.put(DESC_CPF_FORMAT_FLOAT,    "IEEE-11073 32-bit FLOAT");
        mDescCPFs.put(DESC_CPF_FORMAT_20601,    "IEEE-20601 format");
        mDescCPFs.put(DESC_CPF_FORMAT_UTF8S,    "UTF-8 string");
        mDescCPFs.put(DESC_CPF_FORMAT_UTF16S,   "UTF-16 string");
        mDescCPFs.put(DESC_CPF_FORMAT_STRUCT,   "Opaque Structure");
    }


    //------------------------------------------------------------------------------------------------
    // Exported functions

    // Return a descriptor name along its uuid string
    public static String lookupDescriptor(String uuid_str, String default_name) {
        // Exact, case-sensitive match: an uppercase UUID string, or one outside 0x2900 to 0x290E,
        // yields default_name.
        String name = mDescriptors.get(uuid_str);
        return (name == null) ? default_name : name;
    }

    // Return a descriptor format name along a format byte
    public static String lookupDescCPF(byte bd, String default_name) {
        // The byte autoboxes to a Byte key; codes above 0x1B, including bytes 0x80 and up, have no
        // entry and return default_name.
        String name = mDescCPFs.get(bd);
        return (name == null) ? default_name : name;
    }

    // Build descriptor dialog
    // if given argument null, assume that this call used at sending only descriptors list
    public static AlertDialog buildDisplayDialog(
            Context context,
            ArrayList<BluetoothGattDescriptor> desc_array,
            ArrayList<BleCharacteristicData.CharDescData> d_data_array) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlg_view = mInflater.inflate(R.layout.descriptor_dialog, null);

        // A null data list means only raw descriptors were given, so their data is derived through
        // BleCharacteristicData before the rows are filled.
        if (d_data_array == null) {
            d_data_array = BleCharacteristicData.getDescDataArrayFromDescArray(desc_array);
        }
        setViewContents(context, dlg_view, d_data_array, mInflater);
        builder.setView(dlg_view);
        // The neutral button's listener does nothing, but the AlertDialog button still dismisses
        // the dialog when clicked.
        builder.setNeutralButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The dialog is only created, not shown, so the caller must call show() on the result.
        return builder.create();
    }

    // Set descriptor contents to dialog window
    private static void setViewContents(
            Context context,
            View a_view,
            ArrayList<BleCharacteristicData.CharDescData> desc_array,
            LayoutInflater mInflater) {

        // A null list adds no rows and no bottom spacer either.
        if (desc_array != null) {
            String unknownDescString = context.getResources().getString(R.string.unknown_descriptor);
            LinearLayout parent_view = (LinearLayout) a_view.findViewById(R.id.descriptor_dialog_parent_layout);
            for (BleCharacteristicData.CharDescData d_data : desc_array) {
                LinearLayout desc_item = (LinearLayout) mInflater.inflate(R.layout.descriptor_dialog_item, null);
                TextView item_uuid = (TextView) desc_item.findViewById(R.id.desc_dialog_item_uuid);
                TextView item_name = (TextView) desc_item.findViewById(R.id.desc_dialog_item_name);
                TextView item_value_hex = (TextView) desc_item.findViewById(R.id.desc_dialog_item_value_hex);
                TextView item_value_str = (TextView) desc_item.findViewById(R.id.desc_dialog_item_value_str);

                item_uuid.setText(d_data.uuidString);
                // Presentation-format values are decoded inline. Byte 0 is the format code, named
                // through lookupDescCPF with "Reserved" as the fallback, and byte 1 is the
                // exponent, printed as a signed byte. For bytes {0x06, 0xFE} the row names
                // unsigned 16-bit integer and shows exponent -2.
                if (d_data.uuidString.equalsIgnoreCase(DES_CPF)) {
                    String desc_name = "Characteristic Presentation Format";
                    if(d_data.valueBytes != null){
                        if(d_data.valueBytes.length > 0){
                            desc_name += "\n- Format(0x" + MyPopFunc.byteToHexString(d_data.valueBytes[0]) + ") : " + lookupDescCPF(d_data.valueBytes[0], "Reserved");
                            if(d_data.valueBytes.length > 1){
                                desc_name += "\n- Exponent(0x" + MyPopFunc.byteToHexString(d_data.valueBytes[1]) + ") : " + d_data.valueBytes[1];
                            }
                        } else {
                            desc_name += "\n : descriptor value is empty";
                        }
                    } else {
                        desc_name += "\n : descriptor value is null";
                    }
                    item_name.setText(desc_name);
                    // The decoded text stands in for the string column, so that column is hidden
                    // for this row.
                    item_value_str.setVisibility(View.GONE);
                } else if (d_data.uuidString.equalsIgnoreCase(DES_CCC)) {
                    String desc_name = "Client Characteristic Configuration";
                    if(d_data.valueBytes != null){
                        if(d_data.valueBytes.length > 0){
                            if((d_data.valueBytes[0] & 0x01) != 0){
                                desc_name += "\n- Notification enabled";
                            } else {
                                desc_name += "\n- Notification disabled";
                            }
                            if((d_data.valueBytes[0] & 0x02) != 0){
                                desc_name += "\n- Indication enabled";
                            } else {
                                desc_name += "\n- Indication disabled";
                            }
                        } else{
                            desc_name += "\n : descriptor value is empty";
                        }
                    } else {
                        desc_name += "\n : descriptor value is null";
                    }
                    item_name.setText(desc_name);
                    item_value_str.setVisibility(View.GONE);
                } else {
                    item_name.setText(lookupDescriptor(d_data.uuidString, unknownDescString));
                    item_value_str.setVisibility(View.VISIBLE);
                }
                // Null hex or string fields are shown as empty text.
                if (d_data.valueHexString != null)
                    item_value_hex.setText(d_data.valueHexString);
                else
                    item_value_hex.setText("");
                if (d_data.valueString != null)
                    item_value_str.setText(d_data.valueString);
                else
                    item_value_str.setText("");

                // Rows stack in the dialog's parent layout in list order.
                parent_view.addView(desc_item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            Space bt_space = new Space(context);
            // The trailing spacer is 20 dp, and convertDpToPixel supplies its height in pixels.
            parent_view.addView(bt_space, ViewGroup.LayoutParams.MATCH_PARENT, MyPopFunc.convertDpToPixel(20.0F));
        }
    }

    // check value of Characteristic Presentation Format
    public static byte[] checkCPFValue(byte[] b_in){
        // Arrays.copyOf pads a short input with zero bytes or cuts a long one, so a non-null
        // result has exactly the seven bytes of a presentation-format value. A null input throws.
        byte[] r_byte = Arrays.copyOf(b_in, 7);
        // The mask reads the format byte as 0..255, so any code past 0x1B, including bytes 0x80
        // and up, yields null instead of the padded copy.
        if((r_byte[0] & 0xFF) > DESC_CPF_FORMAT_STRUCT){
            r_byte = null;
        }
        return r_byte;
    }

    // check value of Characteristic Configuration Descriptors
    public static byte[] checkCCCValue(byte[] b_in){
        // The result is always two bytes. Byte 0 keeps only the notification and indication bits
        // of the input's first byte, and byte 1 is zero. b_in needs at least one byte; for input
        // 0xFF the result is {0x03, 0x00}.
        byte[] r_byte = new byte[2];
        r_byte[0] = (byte)(b_in[0] & 0x03);
        r_byte[1] = 0;
        return r_byte;
    }

    /**
     * Turns a characteristic value into text according to the presentation format in dsc_fmt. Byte
     * 0 picks the decoder, and byte 1, the exponent, is passed along, so the numeric cases need at
     * least two bytes in dsc_fmt. Codes without a branch, and the boolean and IEEE-20601 cases,
     * return the empty string.
     */
    public static String getStringValueWithFormat(byte[]a_data, byte[] dsc_fmt){
        String r_str = "";
        switch(dsc_fmt[0]){
            case DESC_CPF_FORMAT_BOOLEAN:
                break;
            case DESC_CPF_FORMAT_UINT8:
                r_str = getUINT8String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_SINT8:
                r_str = getSINT8String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_UINT16:
                r_str = getUINT16String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_SINT16:
                r_str = getSINT16String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_UINT24:
                r_str = getUINT24String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_SINT24:
                r_str = getSINT24String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_UINT32:
                r_str = getUINT32String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_SINT32:
                r_str = getSINT32String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_UINT48:
                r_str = getUINT48String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_SINT48:
                r_str = getSINT48String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_UINT64:
                r_str = getUINT64String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_SINT64:
                r_str = getSINT64String(a_data, dsc_fmt[1]);
                break;
            // Both 128-bit formats share one hex rendering, since the value is never converted to
            // a number.
            case DESC_CPF_FORMAT_UINT128:
                // FALL THROUGH
            case DESC_CPF_FORMAT_SINT128:
                r_str = getINT128String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_FLOAT32:
                r_str = getFloat32String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_FLOAT64:
                r_str = getFloat64String(a_data, dsc_fmt[1]);
                break;
            case DESC_CPF_FORMAT_UTF8S:
                r_str = new String(a_data, StandardCharsets.UTF_8);
                break;
            case DESC_CPF_FORMAT_UTF16S:
                // StandardCharsets.UTF_16 decoding honours a byte-order mark and reads big-endian
                // when there is none.
                r_str = new String(a_data, StandardCharsets.UTF_16);
                break;
            case DESC_CPF_FORMAT_20601:
                break;
        }
        return r_str;
    }

    /**
     * Each byte is masked to 0..255 and wrapped in parentheses, with no separator, so bytes {0x01,
     * 0xFF} become (1)(255).
     */
    private static String getUINT8String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        for (byte bt : a_data) {
            int val = bt & 0xFF;
            stringBuilder.append("(" + val + ")");
        }
        return stringBuilder.toString();
    }

    /**
     * Bytes print as signed Java values, so {0x01, 0xFF} become (1)(-1).
     */
    private static String getSINT8String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        for (byte bt : a_data) {
            stringBuilder.append("(" + bt + ")");
        }
        return stringBuilder.toString();
    }

    /**
     * Steps through the data two bytes at a time and reads each group through
     * MyPopFunc.getNumFromLEBytes with the signed flag false. The signed variants below differ
     * only in passing true, and the 24-, 32- and 48-bit ones only in the group length.
     */
    private static String getUINT16String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 2;
        for(int i = 0; i < a_data.length; i += length) {
            long ui16 = MyPopFunc.getNumFromLEBytes(a_data, i, length, false);
            stringBuilder.append("(" + String.valueOf(ui16) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getSINT16String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 2;
        for(int i = 0; i < a_data.length; i += length) {
            long i16 = MyPopFunc.getNumFromLEBytes(a_data, i, length, true);
            stringBuilder.append("(" + String.valueOf(i16) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getUINT24String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 3;
        for(int i = 0; i < a_data.length; i += length) {
            long ui24 = MyPopFunc.getNumFromLEBytes(a_data, i, length, false);
            stringBuilder.append("(" + String.valueOf(ui24) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getSINT24String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 3;
        for(int i = 0; i < a_data.length; i += length) {
            long i24 = MyPopFunc.getNumFromLEBytes(a_data, i, length, true);
            stringBuilder.append("(" + String.valueOf(i24) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getUINT32String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 4;
        for(int i = 0; i < a_data.length; i += length) {
            long ui32 = MyPopFunc.getNumFromLEBytes(a_data, i, length, false);
            stringBuilder.append("(" + String.valueOf(ui32) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getSINT32String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 4;
        for(int i = 0; i < a_data.length; i += length) {
            long i32 = MyPopFunc.getNumFromLEBytes(a_data, i, length, true);
            stringBuilder.append("(" + String.valueOf(i32) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getUINT48String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 6;
        for(int i = 0; i < a_data.length; i += length) {
            long ui48 = MyPopFunc.getNumFromLEBytes(a_data, i, length, false);
            stringBuilder.append("(" + String.valueOf(ui48) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getSINT48String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 6;
        for(int i = 0; i < a_data.length; i += length) {
            long i48 = MyPopFunc.getNumFromLEBytes(a_data, i, length, true);
            stringBuilder.append("(" + String.valueOf(i48) + ")");
        }
        return stringBuilder.toString();
    }

    /**
     * Eight-byte groups can exceed what a signed long shows as a positive number, which the check
     * below handles.
     */
    private static String getUINT64String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 8;
        for(int i = 0; i < a_data.length; i += length) {
            long ui64 = MyPopFunc.getNumFromLEBytes(a_data, i, length, false);
            // A group that reads as zero or negative, meaning zero or with bit 63 set, prints as
            // unsigned hex without parentheses. All 0xFF bytes give 0xFFFFFFFFFFFFFFFF, and all
            // zero bytes give 0x0.
            if(ui64 > 0){
                stringBuilder.append("(" + String.valueOf(ui64) + ")");
            } else {
                stringBuilder.append(String.format("0x%X", ui64));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Eight-byte groups fit a long exactly, so signed values print in decimal with no hex
     * fallback.
     */
    private static String getSINT64String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 8;
        for(int i = 0; i < a_data.length; i += length) {
            long i64 = MyPopFunc.getNumFromLEBytes(a_data, i, length, true);
            stringBuilder.append("(" + String.valueOf(i64) + ")");
        }
        return stringBuilder.toString();
    }


    private static String getINT128String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 16;
        for(int i = 0; i < a_data.length; i += length) {
            //TODO: need check endian
            byte[] sb = MyPopFunc.reverseByteArray(a_data, i, length);
            // Each 16-byte group, after MyPopFunc.reverseByteArray, is shown as hex inside
            // parentheses rather than as a decimal number.
            stringBuilder.append("(" + MyPopFunc.byteArrayToHexValueString(sb, 0, 0) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getFloat64String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 8;
        for(int i = 0; i < a_data.length; i += length) {
            // ByteBuffer.wrap reads big-endian by default, so each eight-byte group goes through
            // MyPopFunc.reverseByteArray before getLong. The bits are then reinterpreted as a
            // double.
            byte[] sb = MyPopFunc.reverseByteArray(a_data, i, length);
            long ld = ByteBuffer.wrap(sb).getLong();
            double dd = Double.longBitsToDouble(ld);
            // %G uses its default precision of six significant digits, so 1.5 prints as (1.50000).
            stringBuilder.append("(" + String.format("%G", dd) + ")");
        }
        return stringBuilder.toString();
    }

    private static String getFloat32String(byte[] a_data, byte exp_val){
        StringBuilder stringBuilder = new StringBuilder(a_data.length);
        int length = 4;
        for(int i = 0; i < a_data.length; i += length) {
            // Works like the 64-bit case, but with four-byte groups and Float.intBitsToFloat.
            byte[] sb = MyPopFunc.reverseByteArray(a_data, i, length);
            int id = ByteBuffer.wrap(sb).getInt();
            float fd = Float.intBitsToFloat(id);
            stringBuilder.append("(" + String.format("%G", fd) + ")");
        }
        return stringBuilder.toString();
    }

    /**
     * Byte size of each integer presentation format, indexed by format code (0 for the others).
     */
    private static final int[] CPF_INT_SIZE = {0, 0, 0, 0, 1, 0, 2, 3, 4, 6, 8, 0, 1, 0, 2, 3, 4, 6, 8};

    /**
     * Reads text as the presentation format f gives: space separated integers or floats, each
     * little-endian in the format's size, a string, or hex for any other format. Null when the
     * text does not fit the format.
     */
    public static byte[] getBytesWithFormat(String text, int f) {
        // String formats skip parsing and encode the whole text; Java's UTF-16 encoder writes a
        // big-endian byte-order mark first.
        if (f == DESC_CPF_FORMAT_UTF8S) return text.getBytes(StandardCharsets.UTF_8);
        if (f == DESC_CPF_FORMAT_UTF16S) return text.getBytes(StandardCharsets.UTF_16);
        // The signed codes are SINT8 and the contiguous SINT16 to SINT64 run; SINT12 and SINT128
        // are not among them.
        boolean b_signed = (f == DESC_CPF_FORMAT_SINT8
                || (f >= DESC_CPF_FORMAT_SINT16 && f <= DESC_CPF_FORMAT_SINT64));
        // Codes with no numeric branch are read as hex through
        // MyPopFunc.getByteArrayFromHexString. These include boolean, the 12- and 128-bit
        // integers, opaque structure and any value past 0x1B.
        if (!b_signed && f != DESC_CPF_FORMAT_UINT8
                && !(f >= DESC_CPF_FORMAT_UINT16 && f <= DESC_CPF_FORMAT_UINT64)
                && !(f >= DESC_CPF_FORMAT_FLOAT32 && f <= DESC_CPF_FORMAT_FLOAT)) {
            return MyPopFunc.getByteArrayFromHexString(text, false);
        }
        // Trimming first keeps leading blanks from producing an empty first token. An empty or
        // all-blank text still yields one empty token, whose parse throws, so the method returns
        // null.
        String[] parts = text.trim().split("\\s+");
        // Byte width per value: the table for integers, 4 for FLOAT32 and 11073 FLOAT, 8 for
        // FLOAT64, and 2 for the remaining SFLOAT.
        int size = (f < DESC_CPF_FORMAT_FLOAT32) ? CPF_INT_SIZE[f]
                : (f == DESC_CPF_FORMAT_FLOAT32 || f == DESC_CPF_FORMAT_FLOAT) ? 4
                : (f == DESC_CPF_FORMAT_FLOAT64) ? 8 : 2;
        // The output holds exactly one fixed-width slot per token, in token order.
        byte[] r_bytes = new byte[parts.length * size];
        try {
            for (int i = 0; i < parts.length; i++) {
                long v;
                if (f == DESC_CPF_FORMAT_FLOAT32) {
                    // The float bits sign-extend into the long, but only the low four bytes are
                    // written below.
                    v = Float.floatToIntBits(Float.parseFloat(parts[i]));
                } else if (f == DESC_CPF_FORMAT_FLOAT64) {
                    v = Double.doubleToLongBits(Double.parseDouble(parts[i]));
                } else if (f == DESC_CPF_FORMAT_SFLOAT) {
                    // SFLOAT packs a 12-bit mantissa and a 4-bit exponent; FLOAT packs a 24-bit
                    // mantissa and an 8-bit exponent.
                    v = get11073Float(parts[i], 12, 4);
                } else if (f == DESC_CPF_FORMAT_FLOAT) {
                    v = get11073Float(parts[i], 24, 8);
                } else {
                    // parseUnsignedLong rejects a leading minus sign and accepts values up to
                    // 2^64-1, so unsigned 64-bit input needs no further range check. Text too
                    // large for the field throws.
                    v = b_signed ? Long.parseLong(parts[i]) : Long.parseUnsignedLong(parts[i]);
                    // For widths under eight bytes the value must fit the field: lim is 2^bits for
                    // unsigned and 2^(bits-1) for signed. For SINT8, lim is 128, so -128..127 pass
                    // and -129 returns null; for UINT16, lim is 65536.
                    if (size < 8) {
                        long lim = 1L << (size * 8 - (b_signed ? 1 : 0));
                        if (v >= lim || v < (b_signed ? -lim : 0)) return null;
                    }
                }
                // Writes the low size bytes, least significant first, so UINT16 text "1 300" gives
                // 01 00 2C 01.
                for (int bi = 0; bi < size; bi++) {
                    r_bytes[i * size + bi] = (byte) (v >> (8 * bi));
                }
            }
        } catch (NumberFormatException e) {
            // Any token that fails to parse, including an 11073 value whose mantissa cannot fit,
            // discards the whole result.
            return null;
        }
        return r_bytes;
    }

    /**
     * IEEE-11073 FLOAT (24-bit mantissa, 8-bit exponent) or SFLOAT (12 and 4): value = mantissa *
     * 10^exponent, with digits past the mantissa rounded off. The largest mantissas are reserved
     * for NaN, NRes and the infinities.
     */
    private static long get11073Float(String s, int m_bits, int e_bits) {
        // stripTrailingZeros makes the unscaled value as small as possible, so 1500 becomes
        // mantissa 15 with scale -2 before any rounding is needed. new BigDecimal throws
        // NumberFormatException on text it cannot parse.
        BigDecimal bd = new BigDecimal(s).stripTrailingZeros();
        // m_max is 2^(m_bits-1)-3, which is 2045 for SFLOAT, keeping mantissas from -2045 to 2045.
        // e_max is the largest positive exponent: 7 for SFLOAT and 127 for FLOAT.
        BigInteger m_max = BigInteger.valueOf((1L << (m_bits - 1)) - 3);
        int e_max = (1 << (e_bits - 1)) - 1;
        // Drops one decimal digit per pass, rounding half up, until the mantissa fits. The
        // exponent is -scale, so it rises by one each pass; for SFLOAT, 123.456 becomes 12346 and
        // then 1235 at exponent -1.
        while (bd.unscaledValue().abs().compareTo(m_max) > 0) {
            bd = bd.setScale(bd.scale() - 1, RoundingMode.HALF_UP);
        }
        // Exponents below -(e_max+1), which is -8 for SFLOAT, are rounded up to that minimum, so
        // 1E-9 becomes mantissa 0 at exponent -8.
        if (bd.scale() > e_max + 1) bd = bd.setScale(e_max + 1, RoundingMode.HALF_UP);
        // Exponents above e_max are lowered exactly by multiplying the mantissa, so no rounding is
        // needed. 3E9 becomes 300 at exponent 7, while 5E10 gives 5000, which the next check
        // rejects.
        if (-bd.scale() > e_max) bd = bd.setScale(-e_max);
        if (bd.unscaledValue().abs().compareTo(m_max) > 0) throw new NumberFormatException(s);
        // Exponent and mantissa are masked to their two's-complement widths, with the exponent in
        // the high bits. 123.456 as SFLOAT gives (0xF << 12) | 0x4D3 = 0xF4D3, which
        // getBytesWithFormat stores as D3 F4.
        return ((long) (-bd.scale() & ((1 << e_bits) - 1)) << m_bits)
                | (bd.unscaledValue().longValue() & ((1L << m_bits) - 1));
    }
}
