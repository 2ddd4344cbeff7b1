/*
 * Takes raw advertising and scan-response byte arrays, splits each into length-type-data AD
 * structures, and builds an AlertDialog with one inflated row per structure. buildDialog inflates
 * the dialog layout and calls addItemViews once per array, and both calls append to the same
 * container. addItemViews walks the structures and gets each row's texts from getTypeName and
 * parseData. parseData picks a decoder by type; the decoders write into one shared StringBuilder
 * through appendLine and turn little-endian UUID fields into UUID objects with getUuidFromLEBytes.
 * No state is kept between calls beyond the constant tables.
 */
package com.garmero.bletool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Shows advertising bytes as their AD structures (length, type, data) in a dialog, one row per
 * structure.
 */
public class AdvDataParser {

    /**
     * Only these type codes get their own decoding in parseData; every other code is named in
     * getTypeName with a bare literal.
     */
    private static final int TYPE_FLAGS = 0x01;
    private static final int TYPE_16BIT_UUIDS_MORE = 0x02;
    private static final int TYPE_16BIT_UUIDS = 0x03;
    private static final int TYPE_32BIT_UUIDS_MORE = 0x04;
    private static final int TYPE_32BIT_UUIDS = 0x05;
    private static final int TYPE_128BIT_UUIDS_MORE = 0x06;
    private static final int TYPE_128BIT_UUIDS = 0x07;
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_TX_POWER = 0x0A;
    private static final int TYPE_SVC_DATA_16BIT = 0x16;
    private static final int TYPE_SVC_DATA_32BIT = 0x20;
    private static final int TYPE_SVC_DATA_128BIT = 0x21;
    private static final int TYPE_MANUF_DATA = 0xFF;

    /**
     * Names of the Flags bits, bit 0 first.
     */
    private static final String[] flagNames = { "LE Limited Discoverable Mode",
                                                "LE General Discoverable Mode",
                                                "BR/EDR Not Supported",
                                                "Simultaneous LE and BR/EDR (Controller)",
                                                "Simultaneous LE and BR/EDR (Host)" };

    /**
     * The AD type's assigned name, or "Unknown".
     */
    private static String getTypeName(int ad_type) {
        // Any code not listed here is shown as "Unknown". That includes 0, which addItemViews uses
        // when a structure has no type byte.
        switch (ad_type) {
            case TYPE_FLAGS:                return "Flags";
            case TYPE_16BIT_UUIDS_MORE:     return "Incomplete List of 16-bit Service UUIDs";
            case TYPE_16BIT_UUIDS:          return "Complete List of 16-bit Service UUIDs";
            case TYPE_32BIT_UUIDS_MORE:     return "Incomplete List of 32-bit Service UUIDs";
            case TYPE_32BIT_UUIDS:          return "Complete List of 32-bit Service UUIDs";
            case TYPE_128BIT_UUIDS_MORE:    return "Incomplete List of 128-bit Service UUIDs";
            case TYPE_128BIT_UUIDS:         return "Complete List of 128-bit Service UUIDs";
            case TYPE_SHORT_NAME:           return "Shortened Local Name";
            case TYPE_COMPLETE_NAME:        return "Complete Local Name";
            case TYPE_TX_POWER:             return "Tx Power Level";
            case 0x0D:                      return "Class of Device";
            case 0x0E:                      return "Simple Pairing Hash C-192";
            case 0x0F:                      return "Simple Pairing Randomizer R-192";
            case 0x10:                      return "Device ID / Security Manager TK Value";
            case 0x11:                      return "Security Manager Out of Band Flags";
            case 0x12:                      return "Peripheral Connection Interval Range";
            case 0x14:                      return "List of 16-bit Service Solicitation UUIDs";
            case 0x15:                      return "List of 128-bit Service Solicitation UUIDs";
            case TYPE_SVC_DATA_16BIT:       return "Service Data - 16-bit UUID";
            case 0x17:                      return "Public Target Address";
            case 0x18:                      return "Random Target Address";
            case 0x19:                      return "Appearance";
            case 0x1A:                      return "Advertising Interval";
            case 0x1B:                      return "LE Bluetooth Device Address";
            case 0x1C:                      return "LE Role";
            case 0x1D:                      return "Simple Pairing Hash C-256";
            case 0x1E:                      return "Simple Pairing Randomizer R-256";
            case 0x1F:                      return "List of 32-bit Service Solicitation UUIDs";
            case TYPE_SVC_DATA_32BIT:       return "Service Data - 32-bit UUID";
            case TYPE_SVC_DATA_128BIT:      return "Service Data - 128-bit UUID";
            case 0x22:                      return "LE Secure Connections Confirmation Value";
            case 0x23:                      return "LE Secure Connections Random Value";
            case 0x24:                      return "URI";
            case TYPE_MANUF_DATA:           return "Manufacturer Specific Data";
            default:                        return "Unknown";
        }
    }

    /**
     * The dialog is created but not shown; the caller must call show(). The advertising bytes are
     * listed first, then the scan response bytes. A null or empty name shows unknown_device.
     */
    public static AlertDialog buildDialog(Context context, String deviceName,
                                          byte[] advBytes, byte[] resBytes) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater lInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The root is null because the inflated view becomes the dialog's content through setView
        // rather than being attached to a parent. The annotation silences the lint warning about
        // that.
        @SuppressLint("InflateParams")
        View dlg_view = lInflater.inflate(R.layout.adv_dialog, null);

        TextView title = dlg_view.findViewById(R.id.adv_dialog_title);
        if(deviceName != null && deviceName.length() > 0) {
            title.setText(deviceName);
        } else {
            title.setText(R.string.unknown_device);
        }

        LinearLayout parent_view = dlg_view.findViewById(R.id.adv_dialog_parent_layout);
        addItemViews(lInflater, parent_view, advBytes);
        addItemViews(lInflater, parent_view, resBytes);

        builder.setView(dlg_view);
        // The dialog is created before the click listener is set, so the listener can capture it
        // as a final local and dismiss it.
        final AlertDialog adv_dialog = builder.create();

        LinearLayout btn_layout = dlg_view.findViewById(R.id.adv_dialog_button_layout);
        // The whole button layout acts as the close control, since the click is set on the layout
        // rather than on a child view.
        btn_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adv_dialog.dismiss();
            }
        });

        return adv_dialog;
    }

    /**
     * Adds one row per AD structure. A length byte of 0 (the zero padding after the last
     * structure) ends the list; a structure that claims more bytes than are left is cut at the
     * end of the array.
     */
    private static void addItemViews(LayoutInflater lInflater, LinearLayout parent_view,
                                     byte[] bytes) {
        int i = 0;
        while(i < bytes.length) {
            // The mask reads the length as 0 to 255, so a byte such as 0x80 counts as 128 instead
            // of -128.
            int len = (bytes[i] & 0xFF);
            if(len == 0) {
                break;
            }
            // The length byte counts the type byte and the data but not itself, so the next
            // structure starts at i + 1 + len. For example, 02 01 06 at i = 0 gives len 2 and end
            // 3. For 05 09 41, the claimed end of 6 is cut to 3.
            int end = Math.min(i + 1 + len, bytes.length);
            byte[] structure = Arrays.copyOfRange(bytes, i, end);
            // A structure cut down to its length byte alone gets type 0 and empty data, so its row
            // shows "Unknown" with no decoded line.
            int ad_type = (structure.length > 1) ? (structure[1] & 0xFF) : 0;
            byte[] data = (structure.length > 2)
                            ? Arrays.copyOfRange(structure, 2, structure.length) : new byte[0];

            @SuppressLint("InflateParams")
            LinearLayout item = (LinearLayout) lInflater.inflate(R.layout.adv_dialog_item, null);
            TextView item_detached = item.findViewById(R.id.adv_dialog_item_data_detached);
            TextView item_size = item.findViewById(R.id.adv_dialog_item_size);
            TextView item_type = item.findViewById(R.id.adv_dialog_item_type);
            TextView item_raw = item.findViewById(R.id.adv_dialog_item_data_raw);
            TextView item_parsed = item.findViewById(R.id.adv_dialog_item_data_parsed);

            // The structure as cut from the bytes, then its fields.
            item_detached.setText(MyPopFunc.byteArrayToHexString(structure));
            // This shows the claimed length, not the bytes actually present. A structure cut at
            // the array's end therefore shows a larger size than its hex holds.
            item_size.setText("Size : " + len);
            item_type.setText(String.format("Type : 0x%02X %s", ad_type, getTypeName(ad_type)));
            item_raw.setText("Data : " + MyPopFunc.byteArrayToHexString(data));

            String parsed = parseData(ad_type, data);
            // An empty result hides the decoded line, for example for types without a decoder or
            // for Flags with no data byte.
            if(parsed.length() > 0) {
                item_parsed.setText(parsed);
            } else {
                item_parsed.setVisibility(View.GONE);
            }

            parent_view.addView(item, ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
            // len is at least 1 here, so end is always past i and the loop always moves forward.
            i = end;
        }
    }

    /**
     * The meaning of the data for the types parsed here, or "" for the others.
     */
    private static String parseData(int ad_type, byte[] data) {
        StringBuilder sb = new StringBuilder();
        switch (ad_type) {
            case TYPE_FLAGS:
                // Only the first data byte is read, and only bits 0 to 4 have names; any higher
                // bits are not listed. For example, 0x06 yields "LE General Discoverable Mode" and
                // "BR/EDR Not Supported" on two lines.
                if(data.length > 0) {
                    for(int b = 0; b < flagNames.length; b++) {
                        if((data[0] & (1 << b)) != 0) {
                            appendLine(sb, flagNames[b]);
                        }
                    }
                }
                break;
            case TYPE_16BIT_UUIDS_MORE:
            case TYPE_16BIT_UUIDS:
                appendUuids(sb, data, 2);
                break;
            case TYPE_32BIT_UUIDS_MORE:
            case TYPE_32BIT_UUIDS:
                appendUuids(sb, data, 4);
                break;
            case TYPE_128BIT_UUIDS_MORE:
            case TYPE_128BIT_UUIDS:
                appendUuids(sb, data, 16);
                break;
            case TYPE_SHORT_NAME:
            case TYPE_COMPLETE_NAME:
                // The name bytes are decoded as UTF-8, and the String constructor replaces
                // malformed sequences instead of throwing.
                sb.append(new String(data, StandardCharsets.UTF_8));
                break;
            case TYPE_TX_POWER:
                // A signed byte in dBm.
                if(data.length > 0) {
                    // data[0] is a signed Java byte, so 0xF4 prints as -12 dBm.
                    sb.append(data[0]).append(" dBm");
                }
                break;
            case TYPE_SVC_DATA_16BIT:
                appendSvcData(sb, data, 2);
                break;
            case TYPE_SVC_DATA_32BIT:
                appendSvcData(sb, data, 4);
                break;
            case TYPE_SVC_DATA_128BIT:
                appendSvcData(sb, data, 16);
                break;
            case TYPE_MANUF_DATA:
                // The company id comes first, little-endian.
                if(data.length >= 2) {
                    // The low byte comes first, so data bytes 4C 00 give the ID 0x004C. The
                    // remaining bytes, which may be none, follow as hex.
                    int m_id = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                    sb.append(String.format("Manufacturer ID : 0x%04X", m_id));
                    sb.append("\nData : ").append(MyPopFunc.byteArrayToHexString(
                                                    Arrays.copyOfRange(data, 2, data.length)));
                }
                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * The separator is written only between entries, so the text never starts with a newline.
     */
    private static void appendLine(StringBuilder sb, String line) {
        if(sb.length() > 0) {
            sb.append("\n");
        }
        sb.append(line);
    }

    /**
     * One UUID a line; a short tail that cannot hold a whole UUID is left out.
     */
    private static void appendUuids(StringBuilder sb, byte[] data, int uuid_len) {
        // The loop runs only while a whole UUID fits. For example, 5 bytes with uuid_len 2 give
        // UUIDs at offsets 0 and 2, and the last byte is dropped.
        for(int o = 0; o + uuid_len <= data.length; o += uuid_len) {
            appendLine(sb, getUuidFromLEBytes(data, o, uuid_len).toString());
        }
    }

    private static void appendSvcData(StringBuilder sb, byte[] data, int uuid_len) {
        // The UUID is the first uuid_len bytes and the rest is shown as hex. Data shorter than one
        // UUID leaves the text empty, which hides the decoded line.
        if(data.length >= uuid_len) {
            sb.append("UUID : ").append(getUuidFromLEBytes(data, 0, uuid_len).toString());
            sb.append("\nData : ").append(MyPopFunc.byteArrayToHexString(
                                            Arrays.copyOfRange(data, uuid_len, data.length)));
        }
    }

    /**
     * AD fields hold UUIDs little-endian. 16- and 32-bit UUIDs are set on the Bluetooth Base UUID.
     */
    private static UUID getUuidFromLEBytes(byte[] data, int offset, int uuid_len) {
        // The 16 bytes are reversed so that b_uuid[0] holds the field's last byte and b_uuid[15]
        // its first.
        if(uuid_len == 16) {
            byte[] b_uuid = new byte[16];
            for(int k = 0; k < 16; k++) {
                b_uuid[k] = data[offset + 15 - k];
            }
            return MyUuidFunc.makeUuidFromBytes(b_uuid);
        }
        long value = 0;
        // Reading from the highest index down builds the value with the last byte most
        // significant. For example, bytes 0F 18 give 0x180F.
        for(int k = uuid_len - 1; k >= 0; k--) {
            value = (value << 8) | (data[offset + k] & 0xFF);
        }
        // Shifting by 32 puts the short value into the top 32 bits of the most significant half,
        // so 0x180F becomes 0x0000180F there. That half is combined with UUID_MOST_LONG, and the
        // least significant half is UUID_LEAST_LONG.
        return new UUID((value << 32) | MyUuidFunc.UUID_MOST_LONG, MyUuidFunc.UUID_LEAST_LONG);
    }
}
