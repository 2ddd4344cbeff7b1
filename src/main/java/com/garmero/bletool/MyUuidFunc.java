/*
 * Converts UUIDs between their full 128-bit form, a 16-bit short form, raw bytes, and a row of
 * five EditText boxes in a layout. The short form lives in bits 32 to 47 of the most significant
 * half of STANDARD_UUID, so packing ORs a value into that slot and unpacking reads it back only
 * when every other bit matches. The box helpers look up the same five ids, uuid_0 to uuid_4, in
 * group order. Filling boxes splits a string on "-", and reading them joins the groups with "-"
 * after checking each one with checkUuidGroup.
 */
package com.garmero.bletool;

import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import java.nio.ByteBuffer;
import java.util.UUID;

public class MyUuidFunc {
    final private static String TAG="UFUNC";

    final static public String ALL_0_UUID_STR = "00000000-0000-0000-0000-000000000000";
    final static public String ALL_F_UUID_STR = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    final static public String STANDARD_UUID_STR = "00000000-0000-1000-8000-00805f9b34fb";
    /** Hex digits in each of the five groups of a UUID's text form. */
    final private static int[] UUID_GROUP_WIDTH = {8, 4, 4, 4, 12};

    /**
     * Throws NumberFormatException unless part is plain hex digits, no wider than the given group
     * (0 to 4). Long.parseLong also takes a sign and any length, which UUID.fromString would refuse
     * or read wrongly.
     */
    public static void checkUuidGroup(String part, int group) {
        // The pattern is built from the group's width, e.g. group 1 gives [0-9a-fA-F]{1,4}, so
        // "12345" and "-1" both fail.
        if(!part.matches("[0-9a-fA-F]{1," + UUID_GROUP_WIDTH[group] + "}")) {
            throw new NumberFormatException(part);
        }
    }

    /**
     * Static fields initialise in text order, so STANDARD_UUID must stay above the two fields that
     * read its halves.
     */
    final static public UUID STANDARD_UUID = UUID.fromString(STANDARD_UUID_STR);
    final static public long UUID_MOST_LONG = MyUuidFunc.STANDARD_UUID.getMostSignificantBits();
    final static public long UUID_LEAST_LONG = MyUuidFunc.STANDARD_UUID.getLeastSignificantBits();

    /**
     * Equals 0xFFFF0000FFFFFFFF, which clears only the 16-bit slot at bits 32 to 47; that slot is
     * zero in UUID_MOST_LONG (0x0000000000001000), which lets the short value be ORed in or masked
     * out.
     */
    public static final long UUID_MOST_MASK = ~0xFFFF00000000L;

    /**
     * ByteBuffer reads big-endian and Java evaluates arguments left to right, so bytes 0 to 7
     * become the most significant half; fewer than 16 bytes throw BufferUnderflowException, and
     * extra bytes are ignored.
     */
    static public UUID makeUuidFromBytes(byte[] b_uuid) {

        ByteBuffer b_buf;
        UUID r_uuid;

        b_buf = ByteBuffer.wrap(b_uuid);
        r_uuid = new UUID(b_buf.getLong(), b_buf.getLong());

        return r_uuid;
    }

    /**
     * Returns null for a null UUID or one that differs from STANDARD_UUID outside the 16-bit slot.
     * E.g. most half 0x0000180D00001000 passes the mask test, and the shift gives 0x180D, which is
     * then hex-formatted as the bytes 0x18 and 0x0D.
     */
    public static String get16BitUuidString(UUID a_uuid) {

        long h_long;
        long l_long;
        int tmp_int;
        byte tmp_ba[] = new byte[2];
        String ret_str = null;

        if(a_uuid == null) {
            ret_str = null;
        }
        else {
            h_long = a_uuid.getMostSignificantBits();
            l_long = a_uuid.getLeastSignificantBits();

            if (l_long == UUID_LEAST_LONG && (h_long & UUID_MOST_MASK) == UUID_MOST_LONG) {
                tmp_int = (int) ((h_long >> 32) & 0xFFFF);
                tmp_ba[0] = (byte) ((tmp_int >> 8) & 0xFF);
                tmp_ba[1] = (byte) (tmp_int & 0xFF);

                ret_str = MyPopFunc.byteToHexString(tmp_ba[0]) + MyPopFunc.byteToHexString(tmp_ba[1]);
            }
        }

        return ret_str;
    }

    /**
     * Uses at most the first two parsed bytes; a single byte gives 0x00XX, and a null or empty
     * result returns null.
     */
    public static UUID getUuidFrom16BitString(String b_str) {

        byte b_in[];
        int i_in;
        long h_long;
        UUID uuid;

        b_in = MyPopFunc.getByteArrayFromHexString(b_str, true);

        if(b_in == null || b_in.length == 0) {
            uuid = null;
        }
        else {
            // Masking with 0xFF stops a negative byte from sign-extending into the upper bits.
            i_in = (b_in[0] & 0xFF);

            if (b_in.length > 1) {
                i_in = ((i_in << 8) | (b_in[1] & 0xFF));
            }
            // Widening to long before shifting matters, because an int shifted by 32 is not
            // shifted at all.
            h_long = (i_in & 0xFFFFL) << 32;
            h_long = h_long | UUID_MOST_LONG;

            uuid = new UUID(h_long, UUID_LEAST_LONG);
        }

        return uuid;
    }

    public static UUID getUuidFromEditLayout(View uuid_layout, boolean b_strict) {

        EditText e_box[] = MyUuidFunc.getFullUuidEditInLayout(uuid_layout);

        return getUuidFromEditArray(e_box, b_strict);
    }

    /**
     * Needs exactly five boxes in group order. A box that is not plain hex digits, or holds more
     * than its group's width, is invalid.
     */
    public static UUID getUuidFromEditArray(EditText text_in[], boolean b_strict) {

        UUID retUuid = null;

        String uuid_in_parts[] = new String[5];
        String uuid_str = "";
        boolean is_valid;

        // Any array length other than five returns null without touching the boxes.
        if(text_in == null || text_in.length != 5) {
            return null;
        }

        is_valid = true;

        for(int i=0; i<5; i++) {
            uuid_in_parts[i] = text_in[i].getText().toString();

            // A blank box ends the read with null in strict mode; otherwise it counts as the group
            // value 0.
            if(uuid_in_parts[i].length() == 0) {
                if (b_strict == true) {
                    return null;
                }
                else {
                    uuid_in_parts[i] = "0";
                }
            }

            // each part must be a hex number; mark invalid parts in red
            try{
                // Boxes that pass are set to black. The first failing box turns red and the loop
                // stops, so boxes after it keep their previous colour.
                Long.parseLong(uuid_in_parts[i], 16);
                checkUuidGroup(uuid_in_parts[i], i);
                text_in[i].setTextColor(Statics.COLOR_BLACK);
            }
            catch(Exception e){
                is_valid = false;
                text_in[i].setTextColor(Statics.COLOR_RED);
                break;
            }

            if(i < 4) {
                uuid_str = uuid_str + uuid_in_parts[i] + "-";
            }
            else {
                uuid_str = uuid_str + uuid_in_parts[i];
            }
        }

        if(is_valid) {
            retUuid = UUID.fromString(uuid_str);
        }

        return retUuid;
    }

    /**
     * The string must split into at least five parts, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setFullUuidEdit(HorizontalScrollView uuid_layout, String uuid_str) {

        EditText in_box[] = {(EditText)uuid_layout.findViewById(R.id.uuid_0),
                (EditText)uuid_layout.findViewById(R.id.uuid_1),
                (EditText)uuid_layout.findViewById(R.id.uuid_2),
                (EditText)uuid_layout.findViewById(R.id.uuid_3),
                (EditText)uuid_layout.findViewById(R.id.uuid_4)};

        String uuid_parts[] = uuid_str.split("-");

        for(int i=0; i<in_box.length; i++) {
            in_box[i].setText(uuid_parts[i]);
        }
    }

    /**
     * Only the hints change, so any text the user has typed stays and hides them.
     */
    public static void setFullUuidEditWithHint(View uuid_layout, String uuid_hint_str) {

        EditText in_box[] = {(EditText)uuid_layout.findViewById(R.id.uuid_0),
                (EditText)uuid_layout.findViewById(R.id.uuid_1),
                (EditText)uuid_layout.findViewById(R.id.uuid_2),
                (EditText)uuid_layout.findViewById(R.id.uuid_3),
                (EditText)uuid_layout.findViewById(R.id.uuid_4)};

        String uuid_hint_parts[] = uuid_hint_str.split("-");

        for(int i=0; i<in_box.length; i++) {
            in_box[i].setHint(uuid_hint_parts[i]);
        }
    }

    /**
     * Clearing the text first makes the new hints visible.
     */
    public static void clearFullUuidEditWithHint(View uuid_layout, String uuid_hint_str) {

        EditText in_box[] = {(EditText)uuid_layout.findViewById(R.id.uuid_0),
                (EditText)uuid_layout.findViewById(R.id.uuid_1),
                (EditText)uuid_layout.findViewById(R.id.uuid_2),
                (EditText)uuid_layout.findViewById(R.id.uuid_3),
                (EditText)uuid_layout.findViewById(R.id.uuid_4)};

        String uuid_hint_parts[] = uuid_hint_str.split("-");

        for(int i=0; i<in_box.length; i++) {
            in_box[i].setText("");
            in_box[i].setHint(uuid_hint_parts[i]);
        }
    }

    /**
     * The array order is the group order that getUuidFromEditArray and checkUuidGroup depend on.
     */
    public static EditText[] getFullUuidEditInLayout(View uid_layout) {

        EditText[] e_box = {(EditText)uid_layout.findViewById(R.id.uuid_0),
                            (EditText)uid_layout.findViewById(R.id.uuid_1),
                            (EditText)uid_layout.findViewById(R.id.uuid_2),
                            (EditText)uid_layout.findViewById(R.id.uuid_3),
                            (EditText)uid_layout.findViewById(R.id.uuid_4)};

        return e_box;
    }

    public static void setFullUuidEditTextColor(View uuid_layout, int t_color) {

        EditText ed_box[] = MyUuidFunc.getFullUuidEditInLayout(uuid_layout);

        setFullUuidEditTextColor(ed_box, t_color);
    }

    /**
     * Arrays of any length other than five are left as they are.
     */
    public static void setFullUuidEditTextColor(EditText ed_box[], int t_color) {

        if(ed_box.length == 5) {
            for (int i = 0; i < 5; i++) {
                ed_box[i].setTextColor(t_color);
            }
        }
    }

}
