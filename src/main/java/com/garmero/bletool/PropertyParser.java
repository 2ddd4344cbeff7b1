/*
 * Shows a one-byte property mask as a dialog with one row for each of its eight bits. buildDialog
 * inflates property_dialog, passes it to setViewContents together with the byte and a label, and
 * adds a confirm button. setViewContents tests each bit against its mask and sets that row's digit
 * and background. The PROPERTY_ constants are the single-bit masks, from 0x01 up to 0x80.
 */
package com.garmero.bletool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PropertyParser {

    public static final byte PROPERTY_BROADCAST = 0x01;
    public static final byte PROPERTY_READ = 0x02;
    public static final byte PROPERTY_WRITE_NO_RES = 0x04;
    public static final byte PROPERTY_WRITE = 0x08;
    public static final byte PROPERTY_NOTIFY = 0x10;
    public static final byte PROPERTY_INDICATE = 0x20;
    public static final byte PROPERTY_SIGNED_WRITE = 0x40;
    /**
     * 0x80 does not fit in a signed byte, so the cast stores -128.
     */
    public static final byte PROPERTY_EXT_PROP = (byte)0x80;

    private Context lContext;
    private LayoutInflater lInflator;

    /**
     * Keeps the context and gets its layout inflater service; the static methods take their own
     * context instead.
     */
    public PropertyParser(Context context) {

        lContext = context;
        lInflator = (LayoutInflater) lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * When p_str is null, the label shown is the binary text of bd.
     */
    public static AlertDialog buildDialog(Context context, byte bd, String p_str) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dlg_view = lInflater.inflate(R.layout.property_dialog, null);

        if(p_str == null) {
            p_str = MyPopFunc.byteToBinaryString(bd);
        }

        setViewContents(dlg_view, bd, p_str);

        builder.setView(dlg_view);

        // The listener is empty because an AlertDialog button closes the dialog by itself.
        builder.setNeutralButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    /**
     * Inflates with no parent, so the view is returned without being attached.
     */
    private static View getViewWithInflater(LayoutInflater arg_inflater, int rid) {

        View d_view = arg_inflater.inflate(rid, null);

        return d_view;
    }

    /**
     * bd is promoted to int with sign extension, e.g. (byte)0x82 becomes 0xFFFFFF82. ANDing with a
     * positive mask still leaves only that bit, so "> 0" shows whether the bit is set.
     */
    private static void setViewContents(View a_view, byte bd, String p_str) {

        TextView pStr = (TextView)a_view.findViewById(R.id.property_dialog_prop_string);

        LinearLayout layout80 = (LinearLayout) a_view.findViewById(R.id.property_dialog_bit80_layout);
        LinearLayout layout40 = (LinearLayout) a_view.findViewById(R.id.property_dialog_bit40_layout);
        LinearLayout layout20 = (LinearLayout) a_view.findViewById(R.id.property_dialog_bit20_layout);
        LinearLayout layout10 = (LinearLayout) a_view.findViewById(R.id.property_dialog_bit10_layout);
        LinearLayout layout08 = (LinearLayout) a_view.findViewById(R.id.property_dialog_bit08_layout);
        LinearLayout layout04 = (LinearLayout) a_view.findViewById(R.id.property_dialog_bit04_layout);
        LinearLayout layout02 = (LinearLayout) a_view.findViewById(R.id.property_dialog_bit02_layout);
        LinearLayout layout01 = (LinearLayout) a_view.findViewById(R.id.property_dialog_bit01_layout);

        TextView bit80 = (TextView) a_view.findViewById(R.id.property_dialog_bit80_bit);
        TextView bit40 = (TextView) a_view.findViewById(R.id.property_dialog_bit40_bit);
        TextView bit20 = (TextView) a_view.findViewById(R.id.property_dialog_bit20_bit);
        TextView bit10 = (TextView) a_view.findViewById(R.id.property_dialog_bit10_bit);
        TextView bit08 = (TextView) a_view.findViewById(R.id.property_dialog_bit08_bit);
        TextView bit04 = (TextView) a_view.findViewById(R.id.property_dialog_bit04_bit);
        TextView bit02 = (TextView) a_view.findViewById(R.id.property_dialog_bit02_bit);
        TextView bit01 = (TextView) a_view.findViewById(R.id.property_dialog_bit01_bit);

        // The label is wrapped in brackets, for example "[ 00010010 ]" for a label given in that
        // form.
        pStr.setText("[ " + p_str + " ]");

        // set bits are shown on white, clear bits on light grey
        if((bd & 0x80) > 0) {
            bit80.setText("1");
            layout80.setBackgroundColor(0xFFFFFFFF);
        }
        else {
            bit80.setText("0");
            layout80.setBackgroundColor(0xFFE0E0E0);
        }

        // The remaining masks are positive bytes, so they widen without sign bits and this test
        // works for them.
        if((bd & PROPERTY_SIGNED_WRITE) > 0) {
            bit40.setText("1");
            layout40.setBackgroundColor(0xFFFFFFFF);
        }
        else {
            bit40.setText("0");
            layout40.setBackgroundColor(0xFFE0E0E0);
        }

        if((bd & PROPERTY_INDICATE) > 0) {
            bit20.setText("1");
            layout20.setBackgroundColor(0xFFFFFFFF);
        }
        else {
            bit20.setText("0");
            layout20.setBackgroundColor(0xFFE0E0E0);
        }

        if((bd & PROPERTY_NOTIFY) > 0) {
            bit10.setText("1");
            layout10.setBackgroundColor(0xFFFFFFFF);
        }
        else {
            bit10.setText("0");
            layout10.setBackgroundColor(0xFFE0E0E0);
        }

        if((bd & PROPERTY_WRITE) > 0) {
            bit08.setText("1");
            layout08.setBackgroundColor(0xFFFFFFFF);
        }
        else {
            bit08.setText("0");
            layout08.setBackgroundColor(0xFFE0E0E0);
        }

        if((bd & PROPERTY_WRITE_NO_RES) > 0) {
            bit04.setText("1");
            layout04.setBackgroundColor(0xFFFFFFFF);
        }
        else {
            bit04.setText("0");
            layout04.setBackgroundColor(0xFFE0E0E0);
        }

        if((bd & PROPERTY_READ) > 0) {
            bit02.setText("1");
            layout02.setBackgroundColor(0xFFFFFFFF);
        }
        else {
            bit02.setText("0");
            layout02.setBackgroundColor(0xFFE0E0E0);
        }

        // Bit 0x01 is the last row; the eight rows do not depend on each other, so their order
        // only affects readability.
        if((bd & PROPERTY_BROADCAST) > 0) {
            bit01.setText("1");
            layout01.setBackgroundColor(0xFFFFFFFF);
        }
        else {
            bit01.setText("0");
            layout01.setBackgroundColor(0xFFE0E0E0);
        }

    }

}
