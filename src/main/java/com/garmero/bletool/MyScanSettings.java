/*
 * Runs a full-screen scan settings dialog that edits a scan period, a scan mode, an
 * include-unnamed flag and five lists of filter items (device name, address, service UUID, service
 * data, manufacturer data), and turns the enabled items into the public scanFilters list. All
 * state is static: the item lists keep their entries between openings, while each opening rebuilds
 * their row views through the displayList methods and the dismiss listener drops them again. Every
 * filter kind follows one path: an add or edit sub-dialog calls addNew..., update...Text or
 * remove..., and make...View inflates a row whose check box and edit button write back into that
 * item. buildScanSettingsDialog must run before any sub-dialog, because it sets the context and
 * row containers those methods use. Apply validates the period, stores the mode and flag, rebuilds
 * scanFilters with duplicates skipped, and then dismisses.
 */
package com.garmero.bletool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class MyScanSettings {

    private final static String TAG = "MyScanSettings";

    /**
     * Context from the latest buildScanSettingsDialog call. Every sub-dialog and row inflation
     * reads it, so it must be set before any of those methods runs.
     */
    private static Context lContext;

    /**
     * Warning label in the main dialog. checkInputValues hides it at the start of each Apply and
     * nothing in this class shows it again.
     */
    private static TextView warnText;
    private static ScrollView vScrollView = null;
    private static EditText scanPeriodEdit = null;

    /**
     * Parallel to scanModeInt: spinner position i shows scanModeStr[i] and stores scanModeInt[i].
     * For example, position 1 shows "BALANCED" and yields SCAN_MODE_BALANCED, so both arrays must
     * keep the same order and length.
     */
    private final static String[] scanModeStr = { "LOW POWER", "BALANCED", "LOW LATENCY" };
    private final static int[] scanModeInt = { ScanSettings.SCAN_MODE_LOW_POWER,
                                               ScanSettings.SCAN_MODE_BALANCED,
                                               ScanSettings.SCAN_MODE_LOW_LATENCY };

    private static Spinner scanModeSelect = null;

    private static CheckBox unnamedCheck = null;

    /**
     * Each container holds one inflated row per placed item of its list. The dismiss listener
     * empties them all, and the next opening refills them.
     */
    private static LinearLayout containerFilterName     = null;
    private static LinearLayout containerFilterAddr     = null;
    private static LinearLayout containerFilterSvcUuid  = null;
    private static LinearLayout containerFilterSvcData  = null;
    private static LinearLayout containerFilterManufData= null;

    /**
     * Add buttons. Each one opens its kind's sub-dialog with a null item, which selects add mode
     * rather than edit mode.
     */
    private static ImageView btnAddName      = null;
    private static ImageView btnAddAddr      = null;
    private static ImageView btnAddSvcUuid   = null;
    private static ImageView btnAddSvcData   = null;
    private static ImageView btnAddManufData = null;

    /**
     * The period limits are used only by checkScanPeriodInput, which clamps the typed value into
     * the range SCAN_PERIOD_MIN to SCAN_PERIOD_MAX.
     */
    private static final long SCAN_PERIOD_DEFAULT = 10000L;
    private static final long SCAN_PERIOD_MIN = 1000L;
    /**
     * 1000L*60*3 evaluates to 180000 in long arithmetic and is the upper clamp.
     */
    private static final long SCAN_PERIOD_MAX = (1000L*60*3);

    /**
     * These three public results change only on an Apply whose period parses. Cancel or a failed
     * parse leaves the previous values in place.
     */
    public static int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    public static long scanPeriod = SCAN_PERIOD_DEFAULT;
    public static boolean includeNoNameDevices = false;

    /**
     * Filter item lists that survive between dialog openings. For each placed item, its idx equals
     * its position in its list; addNew... and remove... keep that true, and removal depends on it.
     */
    private static ArrayList<FilterItemName> fListName = new ArrayList<>();
    private static ArrayList<FilterItemAddr> fListAddr = new ArrayList<>();

    private static ArrayList<FilterItemSvcUuid> fListSvcUuid = new ArrayList<>();
    private static ArrayList<FilterItemSvcData> fListSvcData = new ArrayList<>();
    private static ArrayList<FilterItemManufData> fListManufData = new ArrayList<>();

    /**
     * Output of updateFilterList. It is cleared and rebuilt on every successful Apply and left
     * untouched when the dialog is cancelled.
     */
    public static ArrayList<ScanFilter> scanFilters = new ArrayList<>();

    /**
     * Builds the main dialog, binds its widgets to the stored settings, wires the add, Apply and
     * Cancel buttons and the dismiss teardown, shows it full screen, and then inflates one row for
     * each stored filter item.
     */
    public static void buildScanSettingsDialog(Context context) {
        // Saved for the sub-dialogs and row builders, which have no context parameter of their
        // own.
        lContext = context;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater layoutInflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because builder.setView attaches it to the dialog.
        View dlg_view = layoutInflater.inflate(R.layout.scan_settings_dialog, null);

        warnText = dlg_view.findViewById(R.id.scan_settings_warn_text);
        warnText.setVisibility(View.GONE);

        TextView btnApply = dlg_view.findViewById(R.id.scan_settings_apply);
        TextView btnCancel = dlg_view.findViewById(R.id.scan_settings_cancel);

        vScrollView = dlg_view.findViewById(R.id.scan_settings_vscroll);

        scanPeriodEdit = dlg_view.findViewById(R.id.scan_period);
        // Prefilled with the last accepted period, so reopening shows the clamped value from the
        // previous Apply.
        scanPeriodEdit.setText(Long.toString(scanPeriod));

        scanModeSelect = dlg_view.findViewById(R.id.scan_mode);
        ArrayAdapter<String> mode_adapter = new ArrayAdapter<>(
                                                context, R.layout.adv_spinner_item, scanModeStr);
        mode_adapter.setDropDownViewResource(R.layout.adv_spinner_dropdown_item);
        scanModeSelect.setAdapter(mode_adapter);

        // The stored mode is looked up in scanModeInt to find its spinner position. A result above
        // zero selects that entry. Any other result leaves the spinner on its initial first entry,
        // which is also what index 0 means.
        int mode_i = MyPopFunc.getIndexFromArray(scanModeInt, scanMode);
        if(mode_i > 0) {
            scanModeSelect.setSelection(mode_i);
        }

        unnamedCheck = dlg_view.findViewById(R.id.scan_filter_unnamed_check);
        // Shows the stored flag. The flag itself is written back only by checkInputValues on
        // Apply.
        unnamedCheck.setChecked(includeNoNameDevices);

        containerFilterName = dlg_view.findViewById(R.id.scan_filter_device_name_list_container);
        btnAddName = dlg_view.findViewById(R.id.scan_filter_add_name_btn);
        // A null argument puts the name sub-dialog into add mode. The address, service UUID,
        // service data and manufacturer data buttons below follow the same pattern.
        btnAddName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogAddFilterItemName(null);
            }
        });

        containerFilterAddr = dlg_view.findViewById(R.id.scan_filter_device_addr_list_container);
        btnAddAddr = dlg_view.findViewById(R.id.scan_filter_add_addr_btn);
        btnAddAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogAddFilterItemAddr(null);
            }
        });

        containerFilterSvcUuid = dlg_view.findViewById(R.id.scan_filter_svc_uuid_list_container);
        btnAddSvcUuid = dlg_view.findViewById(R.id.scan_filter_add_svc_uuid_btn);
        btnAddSvcUuid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogAddFilterItemSvcUuid(null);
            }
        });

        containerFilterSvcData = dlg_view.findViewById(R.id.scan_filter_svc_data_list_container);
        btnAddSvcData = dlg_view.findViewById(R.id.scan_filter_add_svc_data_btn);
        btnAddSvcData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogAddFilterItemSvcData(null);
            }
        });

        containerFilterManufData = dlg_view.findViewById(R.id.scan_filter_manuf_data_list_container);
        btnAddManufData = dlg_view.findViewById(R.id.scan_filter_add_manuf_data_btn);
        btnAddManufData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogAddFilterItemManufData(null);
            }
        });

        builder.setView(dlg_view);
        // The dialog is created before the Apply and Cancel listeners are attached, because both
        // listeners capture it in order to dismiss it.
        final AlertDialog scan_settings_dialog = builder.create();

        // Apply runs in a fixed order: validate and store the scalar settings, rebuild
        // scanFilters, then dismiss. A period that does not parse stops the sequence and keeps the
        // dialog open with the red text.
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( checkInputValues() ) {
                    updateFilterList();
                    scan_settings_dialog.dismiss();
                }
            }
        });
        // Cancel only dismisses. Items added, edited, deleted or toggled through the rows have
        // already changed the static lists and stay changed; only the scalar settings and
        // scanFilters keep their earlier values.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan_settings_dialog.dismiss();
            }
        });
        // Runs on every dismissal path, including Apply, Cancel and back. It empties each row
        // container and clears each item's row references so the next opening can inflate fresh
        // rows.
        scan_settings_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                containerFilterName.removeAllViews();
                // The loop walks backward so that removing entry i does not shift the entries
                // still to be visited. A forward loop would skip the element that slides into
                // index i.
                for(int i = fListName.size() - 1; i >= 0; i--) {
                    fListName.get(i).removeViews();
                    // Items whose idx is still -1 were never placed and have no row, so they are
                    // discarded here. Items with an idx are kept for the next opening.
                    if(fListName.get(i).idx == -1) {
                        fListName.remove(i);
                    }
                }
                containerFilterAddr.removeAllViews();
                for(int i = fListAddr.size() - 1; i >= 0; i--) {
                    fListAddr.get(i).removeViews();
                    if(fListAddr.get(i).idx == -1) {
                        fListAddr.remove(i);
                    }
                }
                containerFilterSvcUuid.removeAllViews();
                for(int i = fListSvcUuid.size() - 1; i >= 0; i--) {
                    fListSvcUuid.get(i).removeViews();
                    if(fListSvcUuid.get(i).idx == -1) {
                        fListSvcUuid.remove(i);
                    }
                }
                containerFilterSvcData.removeAllViews();
                for(int i = fListSvcData.size() - 1; i >= 0; i--) {
                    fListSvcData.get(i).removeViews();
                    if(fListSvcData.get(i).idx == -1) {
                        fListSvcData.remove(i);
                    }
                }
                containerFilterManufData.removeAllViews();
                for(int i = fListManufData.size() - 1; i >= 0; i--) {
                    fListManufData.get(i).removeViews();
                    if(fListManufData.get(i).idx == -1) {
                        fListManufData.remove(i);
                    }
                }
            }
        });

        // The layout is set after show(). The size is applied to the window that show() has set
        // up, and here it makes the dialog fill the screen in both directions.
        scan_settings_dialog.show();

        Window window = scan_settings_dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Rows are built after the dialog is shown. For each list, only items with an idx get a
        // row, and they are added in list order, so the visual order matches the idx values.
        displayListName();
        displayListAddr();
        displayListSvcUuid();
        displayListSvcData();
        displayListManufData();
    }

    /**
     * Converts the enabled, placed items of all five lists into ScanFilter objects in a fixed
     * order: names, addresses, service UUIDs, service data, manufacturer data. Within a list, an
     * item is skipped when an earlier enabled item has an equal value.
     */
    private static void updateFilterList() {
        String d_name, d_addr;
        boolean already_added;
        ScanFilter filter_name, filter_addr,
                    filter_svc_uuid, filter_svc_data, filter_manuf_data;

        // The list is cleared first so that repeated Applies do not pile up filters from earlier
        // runs.
        scanFilters.clear();

        for(int i = 0; i < fListName.size(); i++) {
            // An item counts only if its box is ticked and it has a list position. Unticked items
            // stay in the list but produce no filter.
            if( fListName.get(i).useThis &&  fListName.get(i).idx != -1 ) {
                d_name = fListName.get(i).deviceName;
                already_added = false;
                // The inner loop checks only earlier enabled items, so the first occurrence wins.
                // For example, with enabled names "A", "B", "A", filters are built for "A" and "B"
                // only. A disabled earlier "A" does not suppress a later enabled one.
                for(int j = 0; j < i; j++) {
                    if( fListName.get(j).useThis && fListName.get(j).idx != -1 ) {
                        if( d_name.equals(fListName.get(j).deviceName) ) {
                            already_added = true;
                            break;
                        }
                    }
                }
                if(!already_added) {
                    // If the builder throws, that one item is skipped silently and the remaining
                    // items are still processed.
                    try {
                        filter_name = new ScanFilter.Builder().setDeviceName(d_name).build();
                        scanFilters.add(filter_name);
                    } catch (Exception e) {
                        // Do nothing.
                    }
                }
            }
        }
        // Addresses are stored in upper case by checkValidAddr. For example, "aa:bb:cc:dd:ee:ff"
        // and "AA:BB:CC:DD:EE:FF" are stored the same way, so the string comparison below treats
        // them as duplicates.
        for(int i = 0; i < fListAddr.size(); i++) {
            if( fListAddr.get(i).useThis &&  fListAddr.get(i).idx != -1 ) {
                d_addr = fListAddr.get(i).deviceAddr;
                already_added = false;
                for(int j = 0; j < i; j++) {
                    if( fListAddr.get(j).useThis && fListAddr.get(j).idx != -1 ) {
                        if( d_addr.equals(fListAddr.get(j).deviceAddr) ) {
                            already_added = true;
                            break;
                        }
                    }
                }
                if(!already_added) {
                    try {
                        filter_addr = new ScanFilter.Builder().setDeviceAddress(d_addr).build();
                        scanFilters.add(filter_addr);
                    } catch (Exception e) {
                        // Do nothing.
                    }
                }
            }
        }
        for(int i = 0; i < fListSvcUuid.size(); i++) {
            if( fListSvcUuid.get(i).useThis &&  fListSvcUuid.get(i).idx != -1 ) {
                FilterItemSvcUuid tSvcUuid = fListSvcUuid.get(i);
                already_added = false;
                FilterItemSvcUuid tjSvcUuid;
                for(int j = 0; j < i; j++) {
                    tjSvcUuid = fListSvcUuid.get(j);
                    if( tjSvcUuid.useThis && tjSvcUuid.idx != -1 ) {
                        // Duplicates are judged by the ParcelUuid comparison of the service UUID
                        // alone, which compares the wrapped UUIDs. A second item with the same
                        // service UUID but a different mask is therefore skipped.
                        if( tSvcUuid.sUuid.equals(tjSvcUuid.sUuid) ) {
                            already_added = true;
                            break;
                        }
                    }
                }
                if(!already_added) {
                    try {
                        // mUuid may be null, in which case the filter has no UUID mask.
                        filter_svc_uuid = new ScanFilter.Builder().setServiceUuid(tSvcUuid.sUuid, tSvcUuid.mUuid).build();
                        scanFilters.add(filter_svc_uuid);
                    } catch (Exception e) {
                        // Do nothing.
                    }
                }
            }
        }
        for(int i = 0; i < fListSvcData.size(); i++) {
            if( fListSvcData.get(i).useThis &&  fListSvcData.get(i).idx != -1 ) {
                FilterItemSvcData tSvcData = fListSvcData.get(i);
                already_added = false;
                FilterItemSvcData tjSvcData;
                for(int j = 0; j < i; j++) {
                    tjSvcData = fListSvcData.get(j);
                    if( tjSvcData.useThis && tjSvcData.idx != -1 ) {
                        // This calls the FilterItemSvcData.equals overload defined below, because
                        // both variables have that static type. It compares the UUID and both byte
                        // arrays by content.
                        if( tSvcData.equals(tjSvcData)) {
                            already_added = true;
                            break;
                        }
                    }
                }
                if(!already_added) {
                    try {
                        // A non-empty mask selects the three-argument form. An empty or null mask
                        // uses the unmasked form. If the builder rejects a mask whose length
                        // differs from the data, the catch below drops only this item.
                        if( (tSvcData.mData != null) && (tSvcData.mData.length != 0) ) {
                            filter_svc_data = new ScanFilter.Builder()
                                    .setServiceData(tSvcData.sdUuid, tSvcData.sData, tSvcData.mData)
                                    .build();
                        } else {
                            filter_svc_data = new ScanFilter.Builder()
                                    .setServiceData(tSvcData.sdUuid, tSvcData.sData)
                                    .build();
                        }
                        scanFilters.add(filter_svc_data);
                    } catch (Exception e) {
                        // Do nothing.
                    }
                }
            }
        }
        for(int i = 0; i < fListManufData.size(); i++) {
            if( fListManufData.get(i).useThis &&  fListManufData.get(i).idx != -1 ) {
                FilterItemManufData tManufData = fListManufData.get(i);
                already_added = false;
                FilterItemManufData tjManufData;
                for(int j = 0; j < i; j++) {
                    tjManufData = fListManufData.get(j);
                    if( tjManufData.useThis && tjManufData.idx != -1 ) {
                        // This uses the FilterItemManufData.equals overload, which compares the ID
                        // and both arrays by content.
                        if( tManufData.equals(tjManufData)) {
                            already_added = true;
                            break;
                        }
                    }
                }
                if(!already_added) {
                    try {
                        // The mask choice mirrors the service data case: a non-empty mask gets the
                        // masked builder call, otherwise only the ID and data are set.
                        if( (tManufData.manufDataMask != null) &&
                                (tManufData.manufDataMask.length != 0) ) {
                            filter_manuf_data = new ScanFilter.Builder()
                                    .setManufacturerData(tManufData.manufId,
                                                            tManufData.manufData,
                                                            tManufData.manufDataMask).build();
                        } else {
                            filter_manuf_data = new ScanFilter.Builder()
                                    .setManufacturerData(tManufData.manufId,
                                                            tManufData.manufData).build();
                        }
                        scanFilters.add(filter_manuf_data);
                    } catch (Exception e) {
                        // Do nothing.
                    }
                }
            }
        }
    }

    /**
     * Returns false only when the period text does not parse. In that case scanMode and
     * includeNoNameDevices keep their old values. When the period parses, both are copied from the
     * widgets.
     */
    private static boolean checkInputValues() {
        boolean ret_val = true;
        warnText.setVisibility(View.GONE);

        if( !checkScanPeriodInput() ) {
            ret_val = false;
        } else {
            // The spinner position is used directly as an index into scanModeInt, which relies on
            // the adapter having been built from the parallel scanModeStr array.
            scanMode = scanModeInt[scanModeSelect.getSelectedItemPosition()];
            if( unnamedCheck.isChecked() ) {
                includeNoNameDevices = true;
            }
            else {
                includeNoNameDevices = false;
            }
        }

        return ret_val;
    }

    /**
     * Parses the period field and clamps the value into the allowed range. It stores and
     * redisplays the clamped value, or turns the text red and returns false when parsing throws.
     */
    private static boolean checkScanPeriodInput() {
        boolean b_ret = true;
        // The colour is reset first, so an earlier red mark clears once the text parses.
        scanPeriodEdit.setTextColor(Color.BLACK);
        String s = scanPeriodEdit.getText().toString();
        try {
            // Long.parseLong throws for empty text, letters or values beyond the long range, and
            // each of these takes the red-text path. A leading minus sign parses and is then
            // clamped up.
            long t_out = Long.parseLong(s);

            // Worked examples: "500" becomes 1000, "200000" becomes 180000, and "15000" stays
            // 15000.
            if (t_out > SCAN_PERIOD_MAX) {
                t_out = SCAN_PERIOD_MAX;
            } else if (t_out < SCAN_PERIOD_MIN) {
                t_out = SCAN_PERIOD_MIN;
            }

            scanPeriod = t_out;

            // The field is rewritten, so the user sees the clamped number rather than what was
            // typed.
            scanPeriodEdit.setText(Long.toString(scanPeriod));
        } catch (Exception e) {
            scanPeriodEdit.setTextColor(Color.RED);
            b_ret = false;
        }
        return b_ret;
    }

    /**
     * Rebuilds one row per placed name item. Items with idx -1 get no row.
     */
    private static void displayListName() {
        for(int i = 0; i < fListName.size(); i++) {
            if(fListName.get(i).idx != -1) {
                makeFilterItemNameView( fListName.get(i) );
            }
        }
    }

    /**
     * Appends a new enabled name item and builds its row. Callers pass only non-empty text.
     */
    private static void addNewFilterItemName(String d_name) {
        if(d_name != null) {
            FilterItemName n_item = new FilterItemName();
            n_item.deviceName = d_name;
            n_item.useThis = true;

            fListName.add(n_item);
            // The class does not override equals, so indexOf finds this exact instance. After the
            // add, that is the last index: with 3 items already present it returns 3, which
            // becomes idx.
            int idx_n = fListName.indexOf(n_item);
            if(idx_n != -1) {
                n_item.idx = idx_n;
                makeFilterItemNameView( n_item );
            }
        }
    }

    /**
     * Removes the row and the item, then renumbers the rest. For example, with items at idx 0, 1
     * and 2, removing idx 1 deletes list entry 1 and the former idx 2 becomes 1, keeping idx equal
     * to list position.
     */
    private static void removeFilterItemName(FilterItemName fItemName) {
        int idx_n = fItemName.idx;

        containerFilterName.removeView(fItemName.itemNameView);
        containerFilterName.requestLayout();

        // The row references are cleared before the list removal. removal by position uses idx, so
        // the item's idx must still match its list slot at this point.
        fItemName.removeViews();
        fListName.remove(idx_n);

        FilterItemName t_item;
        for(int i = 0; i < fListName.size(); i++) {
            t_item = fListName.get(i);
            if(t_item.idx > idx_n) {
                t_item.idx--;
            }
        }
    }

    /**
     * One device name entry. useThis mirrors its row check box. idx is the list position, or -1
     * until the item is placed. The two view fields point at its current row and are null while no
     * row exists.
     */
    static class FilterItemName {
        String deviceName;
        boolean useThis;
        int idx;
        TextView dNameView;
        RelativeLayout itemNameView;

        FilterItemName(){
            useThis = false;
            idx = -1;
        }

        /**
         * Drops the row references when the row is discarded. makeFilterItemNameView sets them
         * again on the next opening.
         */
        public void removeViews() {
            dNameView = null;
            itemNameView = null;
        }

        @SuppressLint("SetTextI18n")
        public void updateNameText(String uName) {
            // dNameView must be non-null here, which holds while the edit dialog is open because
            // that dialog is reached only through a visible row.
            deviceName = uName;
            dNameView.setText(deviceName);
        }
    }

    /**
     * Inflates one name row, records it in the item, fills the text and check box, and appends it
     * to the name container. The address, service UUID, service data and manufacturer data
     * builders below follow the same steps.
     */
    private static void makeFilterItemNameView(final FilterItemName fItemName) {
        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        RelativeLayout item_view = (RelativeLayout) layoutInflater
                                            .inflate(R.layout.scan_filter_item_name, null);

        fItemName.itemNameView = item_view;

        CheckBox check_box = item_view.findViewById(R.id.scan_filter_item_check);
        ImageView btn_edit = item_view.findViewById(R.id.scan_filter_item_btn_edit);

        TextView dev_name = item_view.findViewById(R.id.scan_filter_item_name_text);
        fItemName.dNameView = dev_name;
        dev_name.setText(fItemName.deviceName);

        // The box is set before its listener is attached, so this initial state does not trigger
        // the listener.
        if(fItemName.useThis) {
            check_box.setChecked(true);
        } else {
            check_box.setChecked(false);
        }
        // Ticking or unticking writes straight into the item, so the change persists even if the
        // main dialog is later cancelled.
        check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    fItemName.useThis = true;
                } else {
                    fItemName.useThis = false;
                }
            }
        });
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogAddFilterItemName(fItemName);
            }
        });

        containerFilterName.addView(item_view);
    }

    /**
     * With a null item the buttons act as Apply and Cancel and add a new item. With an item they
     * act as Edit and Delete on that item.
     */
    private static void openDialogAddFilterItemName(final FilterItemName fItemName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(lContext);

        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dlg_view = layoutInflater.inflate(R.layout.scan_filter_add_dialog_name, null);
        builder.setView(dlg_view);
        final AlertDialog filter_add_dialog_name = builder.create();
        TextView btnApply = dlg_view.findViewById(R.id.scan_setting_apply_edit);
        TextView btnCancel = dlg_view.findViewById(R.id.scan_setting_cancel_delete);
        final EditText devNameIn
                = dlg_view.findViewById(R.id.scan_settings_add_name_dialog_text_in);
        if( fItemName == null ) {
            btnApply.setText(R.string.btn_apply);
            btnCancel.setText(R.string.btn_cancel);
            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String n_name = devNameIn.getText().toString();
                    // Empty text keeps the add dialog open and adds nothing.
                    if( (n_name != null) && (n_name.length() > 0) ) {
                        addNewFilterItemName(n_name);
                        filter_add_dialog_name.dismiss();
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter_add_dialog_name.dismiss();
                }
            });
        } else {
            devNameIn.setText(fItemName.deviceName);
            btnApply.setText(R.string.btn_edit);
            btnCancel.setText(R.string.btn_delete);
            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String n_name = devNameIn.getText().toString();
                    // In edit mode, empty text leaves the stored name unchanged, yet the dialog
                    // still closes.
                    if( (n_name != null) && (n_name.length() > 0) ) {
                        fItemName.updateNameText(n_name);
                    }
                    filter_add_dialog_name.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete removes the item and its row immediately, independent of the main
                    // dialog's Apply.
                    removeFilterItemName( fItemName );
                    filter_add_dialog_name.dismiss();
                }
            });
        }

        filter_add_dialog_name.show();
    }

    /**
     * Rebuilds one row per placed address item.
     */
    private static void displayListAddr() {
        for(int i = 0; i < fListAddr.size(); i++) {
            if(fListAddr.get(i).idx != -1) {
                makeFilterItemAddrView( fListAddr.get(i) );
            }
        }
    }

    /**
     * Callers pass an address already upper-cased and validated by checkValidAddr. indexOf again
     * finds this instance at the last position.
     */
    private static void addNewFilterItemAddr(String d_addr) {
        if(d_addr != null) {
            FilterItemAddr n_item = new FilterItemAddr();
            n_item.deviceAddr = d_addr;
            n_item.useThis = true;

            fListAddr.add(n_item);
            int idx_n = fListAddr.indexOf(n_item);
            if(idx_n != -1) {
                n_item.idx = idx_n;
                makeFilterItemAddrView( n_item );
            }
        }
    }

    /**
     * Same removal and renumbering as for names, applied to the address list.
     */
    private static void removeFilterItemAddr(FilterItemAddr fItemAddr) {
        int idx_n = fItemAddr.idx;

        containerFilterAddr.removeView(fItemAddr.itemAddrView);
        containerFilterAddr.requestLayout();

        fItemAddr.removeViews();
        fListAddr.remove(idx_n);

        FilterItemAddr t_item;
        for(int i = 0; i < fListAddr.size(); i++) {
            t_item = fListAddr.get(i);
            if(t_item.idx > idx_n) {
                t_item.idx--;
            }
        }
    }

    /**
     * Address entry with the same idx, useThis and row-reference rules as FilterItemName.
     */
    static class FilterItemAddr {
        String deviceAddr;
        boolean useThis;
        int idx;
        TextView dAddrView;
        RelativeLayout itemAddrView;

        FilterItemAddr(){
            useThis = false;
            idx = -1;
        }

        public void removeViews() {
            dAddrView = null;
            itemAddrView = null;
        }

        /**
         * On an invalid address it returns false and leaves both the stored and the shown address
         * unchanged. On success it stores the upper-cased form.
         */
        public boolean updateAddrText(String uAddr) {
            boolean b_out;
            String u_addr = checkValidAddr(uAddr);
            if(u_addr == null) {
                b_out = false;
            } else {
                deviceAddr = u_addr;
                dAddrView.setText(deviceAddr);
                b_out = true;
            }
            return b_out;
        }

        // Validates a device-address string. If it matches, returns the uppercase address,
        // otherwise returns null.
        public static String checkValidAddr(String c_addr) {
            // Upper-casing comes first because checkBluetoothAddress accepts only upper-case hex
            // digits in colon-separated form. "aa:bb:cc:dd:ee:ff" passes as "AA:BB:CC:DD:EE:FF",
            // while "AABBCCDDEEFF" without colons returns null.
            String u_addr = c_addr.toUpperCase(Locale.ROOT);
            if(!BluetoothAdapter.checkBluetoothAddress(u_addr)) {
                u_addr = null;
            }
            return u_addr;
        }
    }

    private static void makeFilterItemAddrView(final FilterItemAddr fItemAddr) {
        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        RelativeLayout item_view = (RelativeLayout) layoutInflater
                                        .inflate(R.layout.scan_filter_item_addr, null);

        fItemAddr.itemAddrView = item_view;

        CheckBox check_box = item_view.findViewById(R.id.scan_filter_item_check);
        ImageView btn_edit = item_view.findViewById(R.id.scan_filter_item_btn_edit);

        TextView dev_addr = item_view.findViewById(R.id.scan_filter_item_addr_text);
        fItemAddr.dAddrView = dev_addr;
        dev_addr.setText(fItemAddr.deviceAddr);

        if(fItemAddr.useThis) {
            check_box.setChecked(true);
        } else {
            check_box.setChecked(false);
        }
        check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    fItemAddr.useThis = true;
                } else {
                    fItemAddr.useThis = false;
                }
            }
        });
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogAddFilterItemAddr(fItemAddr);
            }
        });

        containerFilterAddr.addView(item_view);
    }

    private static void openDialogAddFilterItemAddr(final FilterItemAddr fItemAddr) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(lContext);

        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dlg_view = layoutInflater.inflate(R.layout.scan_filter_add_dialog_addr, null);
        builder.setView(dlg_view);
        final AlertDialog filter_add_dialog_addr = builder.create();
        TextView btnApply = dlg_view.findViewById(R.id.scan_setting_apply_edit);
        TextView btnCancel = dlg_view.findViewById(R.id.scan_setting_cancel_delete);
        final EditText devAddrIn
                = dlg_view.findViewById(R.id.scan_settings_add_addr_dialog_text_in);

        // Black is set at open so the field starts unmarked. Each Apply press resets it again
        // before checking.
        devAddrIn.setTextColor(Color.BLACK);

        if( fItemAddr == null ) {
            btnApply.setText(R.string.btn_apply);
            btnCancel.setText(R.string.btn_cancel);
            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    devAddrIn.setTextColor(Color.BLACK);
                    String n_addr = devAddrIn.getText().toString();
                    // Empty text does nothing and keeps the dialog open. Text that fails
                    // validation turns red and also keeps it open.
                    if( (n_addr != null) && (n_addr.length() > 0) ) {
                        String u_addr = FilterItemAddr.checkValidAddr(n_addr);
                        if(u_addr != null) {
                            addNewFilterItemAddr(u_addr);
                            filter_add_dialog_addr.dismiss();
                        } else {
                            devAddrIn.setTextColor(Color.RED);
                        }
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter_add_dialog_addr.dismiss();
                }
            });
        } else {
            devAddrIn.setText(fItemAddr.deviceAddr);
            btnApply.setText(R.string.btn_edit);
            btnCancel.setText(R.string.btn_delete);
            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    devAddrIn.setTextColor(Color.BLACK);
                    String n_addr = devAddrIn.getText().toString();
                    if( (n_addr != null) && (n_addr.length() > 0) ) {
                        // Edit mode validates through updateAddrText. The dialog closes only when
                        // the new address was accepted.
                        if( fItemAddr.updateAddrText(n_addr) ) {
                            filter_add_dialog_addr.dismiss();
                        } else {
                            devAddrIn.setTextColor(Color.RED);
                        }
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete removes the address item and its row at once.
                    removeFilterItemAddr( fItemAddr );
                    filter_add_dialog_addr.dismiss();
                }
            });
        }

        filter_add_dialog_addr.show();
    }

    /**
     * Rebuilds one row per placed service UUID item.
     */
    private static void displayListSvcUuid() {
        for(int i = 0; i < fListSvcUuid.size(); i++) {
            if(fListSvcUuid.get(i).idx != -1) {
                makeFilterItemSvcUuidView( fListSvcUuid.get(i) );
            }
        }
    }

    /**
     * Takes UUID strings and parses them back into ParcelUuid. A service string that fails to
     * parse adds nothing. A mask string that is null or fails to parse gives an item without a
     * mask.
     */
    private static void addNewFilterItemSvcUuid(String s_uuid, String m_uuid) {
        if(s_uuid != null) {
            ParcelUuid ps_uuid = null;
            try {
                ps_uuid = ParcelUuid.fromString(s_uuid);
            }
            catch (Exception ignore) {}

            if(ps_uuid != null) {
                ParcelUuid pm_uuid = null;
                if(m_uuid != null) {
                    try {
                        pm_uuid = ParcelUuid.fromString(m_uuid);
                    }
                    catch (Exception ignore) {}
                }

                FilterItemSvcUuid n_item = new FilterItemSvcUuid();

                n_item.sUuid = ps_uuid;
                n_item.mUuid = pm_uuid;
                n_item.useThis = true;

                fListSvcUuid.add(n_item);
                int idx_n = fListSvcUuid.indexOf(n_item);
                if(idx_n != -1) {
                    n_item.idx = idx_n;
                    makeFilterItemSvcUuidView( n_item );
                }
            }
        }
    }

    /**
     * Same removal and renumbering as for names, applied to the service UUID list.
     */
    private static void removeFilterItemSvcUuid(FilterItemSvcUuid fItemSvcUuid) {
        int idx_n = fItemSvcUuid.idx;

        containerFilterSvcUuid.removeView(fItemSvcUuid.itemSvcUuidView);
        containerFilterSvcUuid.requestLayout();

        fItemSvcUuid.removeViews();
        fListSvcUuid.remove(idx_n);

        FilterItemSvcUuid t_item;
        for(int i = 0; i < fListSvcUuid.size(); i++) {
            t_item = fListSvcUuid.get(i);
            if (t_item.idx > idx_n) {
                t_item.idx--;
            }
        }
    }

    /**
     * Service UUID entry with an optional mask. mUuid null means no mask.
     */
    static class FilterItemSvcUuid {
        ParcelUuid sUuid;
        ParcelUuid mUuid;
        boolean useThis;
        int idx;
        TextView textSvcUuidView;
        RelativeLayout itemSvcUuidView;

        FilterItemSvcUuid() {
            useThis = false;
            idx = -1;
        }

        public void removeViews() {
            textSvcUuidView = null;
            itemSvcUuidView = null;
        }

        /**
         * Stores the UUID and mask, then writes "Service UUID : ..." and, when a mask exists, a
         * second "UUID(mask) : ..." line. It always returns true and needs textSvcUuidView to be
         * set.
         */
        public boolean updateUuidText(ParcelUuid svc_uuid, ParcelUuid uuid_mask) {
            boolean b_out;

            sUuid = svc_uuid;
            mUuid = uuid_mask;

            String t_str = "Service UUID : " + sUuid.toString();

            if(mUuid != null) {
                t_str = t_str + "\nUUID(mask) : " + mUuid.toString();
            }

            textSvcUuidView.setText(t_str);

            b_out = true;

            return b_out;
        }
    }

    private static void makeFilterItemSvcUuidView(final FilterItemSvcUuid fItemSvcUuid) {
        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        RelativeLayout item_view = (RelativeLayout) layoutInflater
                                        .inflate(R.layout.scan_filter_item_svc_uuid, null);

        fItemSvcUuid.itemSvcUuidView = item_view;

        CheckBox check_box = item_view.findViewById(R.id.scan_filter_item_check);
        ImageView btn_edit = item_view.findViewById(R.id.scan_filter_item_btn_edit);

        TextView text_uuid = item_view.findViewById(R.id.scan_filter_item_uuid_text);
        fItemSvcUuid.textSvcUuidView = text_uuid;

        // The text view is assigned just above this call because updateUuidText writes into it.
        // Here the call only renders the item's own values.
        fItemSvcUuid.updateUuidText(fItemSvcUuid.sUuid, fItemSvcUuid.mUuid);

        if(fItemSvcUuid.useThis) {
            check_box.setChecked(true);
        } else {
            check_box.setChecked(false);
        }
        check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    fItemSvcUuid.useThis = true;
                } else {
                    fItemSvcUuid.useThis = false;
                }
            }
        });
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogAddFilterItemSvcUuid(fItemSvcUuid);
            }
        });

        containerFilterSvcUuid.addView(item_view);
    }

    /**
     * Two full UUID editors feed the dialog. In add mode the UUID field starts from
     * MyUuidFunc.STANDARD_UUID_STR and the mask field starts empty with a hint. In edit mode both
     * are prefilled from the item, or the mask shows the hint when the item has none.
     */
    private static void openDialogAddFilterItemSvcUuid(final FilterItemSvcUuid fItemSvcUuid) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(lContext);

        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dlg_view = layoutInflater.inflate(R.layout.scan_filter_add_dialog_svc_uuid, null);
        builder.setView(dlg_view);
        final AlertDialog filter_add_dialog_svc_uuid = builder.create();
        TextView btnApply = dlg_view.findViewById(R.id.scan_setting_apply_edit);
        TextView btnCancel = dlg_view.findViewById(R.id.scan_setting_cancel_delete);
        final HorizontalScrollView uuidIn = dlg_view.findViewById(R.id.svc_uuid);
        final HorizontalScrollView uuidMaskIn = dlg_view.findViewById(R.id.svc_uuid_mask);

        MyUuidFunc.setFullUuidEditTextColor(uuidIn, Color.BLACK);
        MyUuidFunc.setFullUuidEditTextColor(uuidMaskIn, Color.BLACK);

        if( fItemSvcUuid == null ) {
            btnApply.setText(R.string.btn_apply);
            btnCancel.setText(R.string.btn_cancel);

            MyUuidFunc.setFullUuidEdit(uuidIn, MyUuidFunc.STANDARD_UUID_STR);
            MyUuidFunc.clearFullUuidEditWithHint(
                    uuidMaskIn, MyUuidFunc.ALL_F_UUID_STR);

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyUuidFunc.setFullUuidEditTextColor(uuidIn, Color.BLACK);
                    MyUuidFunc.setFullUuidEditTextColor(uuidMaskIn, Color.BLACK);
                    // A null service UUID keeps the dialog open. A null mask result just means no
                    // mask. The UUIDs go through their string form into addNewFilterItemSvcUuid.
                    UUID s_uuid = MyUuidFunc.getUuidFromEditLayout(uuidIn,true);
                    UUID m_uuid = MyUuidFunc.getUuidFromEditLayout(uuidMaskIn, true);
                    if( s_uuid != null ) {
                        String s_uuid_str = s_uuid.toString();
                        String m_uuid_str = null;
                        if(m_uuid != null) {
                            m_uuid_str = m_uuid.toString();
                        }
                        addNewFilterItemSvcUuid(s_uuid_str, m_uuid_str);
                        filter_add_dialog_svc_uuid.dismiss();
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter_add_dialog_svc_uuid.dismiss();
                }
            });
        } else {
            btnApply.setText(R.string.btn_edit);
            btnCancel.setText(R.string.btn_delete);

            MyUuidFunc.setFullUuidEdit(uuidIn, fItemSvcUuid.sUuid.toString());
            if(fItemSvcUuid.mUuid != null) {
                MyUuidFunc.setFullUuidEdit(uuidMaskIn, fItemSvcUuid.mUuid.toString());
            } else {
                MyUuidFunc.clearFullUuidEditWithHint(
                        uuidMaskIn, MyUuidFunc.ALL_F_UUID_STR);
            }

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyUuidFunc.setFullUuidEditTextColor(uuidIn, Color.BLACK);
                    MyUuidFunc.setFullUuidEditTextColor(uuidMaskIn, Color.BLACK);
                    // Edit mode wraps the UUIDs directly in ParcelUuid instead of going through
                    // strings, and closes only when the service UUID is non-null.
                    UUID s_uuid = MyUuidFunc.getUuidFromEditLayout(uuidIn,true);
                    UUID m_uuid = MyUuidFunc.getUuidFromEditLayout(uuidMaskIn, true);
                    if( s_uuid != null ) {
                        if (m_uuid != null) {
                            fItemSvcUuid.updateUuidText(
                                    new ParcelUuid(s_uuid),
                                    new ParcelUuid(m_uuid));
                        } else {
                            fItemSvcUuid.updateUuidText(
                                    new ParcelUuid(s_uuid),
                                    null);
                        }
                        filter_add_dialog_svc_uuid.dismiss();
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete removes the service UUID item and its row at once.
                    removeFilterItemSvcUuid( fItemSvcUuid );
                    filter_add_dialog_svc_uuid.dismiss();
                }
            });
        }

        filter_add_dialog_svc_uuid.show();
    }

    /**
     * Rebuilds one row per placed service data item.
     */
    private static void displayListSvcData() {
        for(int i = 0; i < fListSvcData.size(); i++) {
            if(fListSvcData.get(i).idx != -1) {
                makeFilterItemSvcDataView( fListSvcData.get(i) );
            }
        }
    }

    /**
     * Parses the UUID string and drops the whole item if that fails. The data and mask arrays are
     * stored as given and then made non-null.
     */
    private static void addNewFilterItemSvcData(String s_uuid, byte[] s_data, byte[] m_data) {
        if(s_uuid != null) {
            ParcelUuid ps_uuid = null;
            try {
                ps_uuid = ParcelUuid.fromString(s_uuid);
            }
            catch (Exception ignore) {}

            if(ps_uuid != null) {
                FilterItemSvcData n_item = new FilterItemSvcData();

                n_item.sdUuid = ps_uuid;
                n_item.sData = s_data;
                n_item.mData = m_data;
                // Null arrays become empty arrays here, so the text rendering and the edit
                // dialog's hex prefill receive arrays rather than null.
                n_item.makeDataNotNull();

                n_item.useThis = true;

                fListSvcData.add(n_item);
                int idx_n = fListSvcData.indexOf(n_item);
                if(idx_n != -1) {
                    n_item.idx = idx_n;
                    makeFilterItemSvcDataView( n_item );
                }
            }
        }
    }

    /**
     * Same removal and renumbering as for names, applied to the service data list.
     */
    private static void removeFilterItemSvcData(FilterItemSvcData fItemSvcData) {
        int idx_n = fItemSvcData.idx;

        containerFilterSvcData.removeView(fItemSvcData.itemSvcDataView);
        containerFilterSvcData.requestLayout();

        fItemSvcData.removeViews();
        fListSvcData.remove(idx_n);

        FilterItemSvcData t_item;
        for(int i = 0; i < fListSvcData.size(); i++) {
            t_item = fListSvcData.get(i);
            if (t_item.idx > idx_n) {
                t_item.idx--;
            }
        }
    }

    /**
     * Service data entry: the UUID plus data and mask bytes. An empty mask means updateFilterList
     * uses the unmasked builder call.
     */
    static class FilterItemSvcData {
        ParcelUuid sdUuid;
        byte[] sData;
        byte[] mData;
        boolean useThis;
        int idx;
        TextView textSvcDataView;
        RelativeLayout itemSvcDataView;

        FilterItemSvcData() {
            useThis = false;
            idx = -1;
        }

        public void removeViews() {
            textSvcDataView = null;
            itemSvcDataView = null;
        }

        public void makeDataNotNull() {
            if(sData == null) {
                sData = new byte[0];
            }
            if(mData == null) {
                mData = new byte[0];
            }
        }

        /**
         * Stores the new values as passed, without replacing nulls. It renders the UUID line, the
         * data line (left blank for empty data) and a mask line only when the mask is non-empty,
         * and always returns true.
         */
        public boolean updateSvcDataText(ParcelUuid sd_uuid, byte[] s_data, byte[] m_data) {
            boolean b_out;

            sdUuid = sd_uuid;
            sData = s_data;
            mData = m_data;

            String t_str = "Service Data UUID : " + sdUuid.toString();
            t_str = t_str + "\nService Data : ";
            if( (sData != null) && (sData.length != 0) ) {
                t_str = t_str + MyPopFunc.byteArrayToHexString(sData);
            }

            if( (mData != null) && (mData.length != 0) ) {
                t_str = t_str + "\nMask Data : " + MyPopFunc.byteArrayToHexString(mData);
            }

            textSvcDataView.setText(t_str);

            b_out = true;

            return b_out;
        }

        /**
         * An overload rather than an override of Object.equals, so list lookups such as indexOf
         * still use identity. Only direct calls with this static type reach it. Arrays.equals
         * treats two nulls as equal and null versus empty as unequal.
         */
        public boolean equals(FilterItemSvcData obj) {
            return ( sdUuid.equals(obj.sdUuid)
                        && (Arrays.equals(sData, obj.sData))
                        && (Arrays.equals(mData, obj.mData)) );
        }
    }

    private static void makeFilterItemSvcDataView(final FilterItemSvcData fItemSvcData) {
        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        RelativeLayout item_view = (RelativeLayout) layoutInflater
                                        .inflate(R.layout.scan_filter_item_svc_data, null);

        fItemSvcData.itemSvcDataView = item_view;

        CheckBox check_box = item_view.findViewById(R.id.scan_filter_item_check);
        ImageView btn_edit = item_view.findViewById(R.id.scan_filter_item_btn_edit);

        TextView text_data = item_view.findViewById(R.id.scan_filter_item_data_text);
        fItemSvcData.textSvcDataView = text_data;

        // The item's stored values are re-rendered after the text view is attached.
        fItemSvcData.updateSvcDataText( fItemSvcData.sdUuid,
                                        fItemSvcData.sData,
                                        fItemSvcData.mData );

        if(fItemSvcData.useThis) {
            check_box.setChecked(true);
        } else {
            check_box.setChecked(false);
        }
        check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    fItemSvcData.useThis = true;
                } else {
                    fItemSvcData.useThis = false;
                }
            }
        });
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogAddFilterItemSvcData(fItemSvcData);
            }
        });

        containerFilterSvcData.addView(item_view);
    }

    /**
     * Service data dialog. Only the UUID field is validated and coloured. The two hex fields are
     * converted by MyPopFunc.getByteArrayFromHexString and their results are passed on unchecked.
     */
    private static void openDialogAddFilterItemSvcData(final FilterItemSvcData fItemSvcData) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(lContext);

        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dlg_view = layoutInflater.inflate(R.layout.scan_filter_add_dialog_svc_data, null);
        builder.setView(dlg_view);
        final AlertDialog filter_add_dialog_svc_data = builder.create();
        TextView btnApply = dlg_view.findViewById(R.id.scan_setting_apply_edit);
        TextView btnCancel = dlg_view.findViewById(R.id.scan_setting_cancel_delete);

        final HorizontalScrollView uuidIn = dlg_view.findViewById(R.id.svc_data_uuid);

        final EditText sDataIn = dlg_view.findViewById(R.id.svc_data_text_in);
        final EditText mDataIn = dlg_view.findViewById(R.id.svc_data_mask_text_in);

        MyUuidFunc.setFullUuidEditTextColor(uuidIn, Color.BLACK);

        if( fItemSvcData == null ) {
            btnApply.setText(R.string.btn_apply);
            btnCancel.setText(R.string.btn_cancel);

            MyUuidFunc.setFullUuidEdit(uuidIn, MyUuidFunc.STANDARD_UUID_STR);

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyUuidFunc.setFullUuidEditTextColor(uuidIn, Color.BLACK);
                    UUID s_uuid = MyUuidFunc.getUuidFromEditLayout(uuidIn,true);
                    // A null UUID keeps the dialog open. Otherwise the item is added with whatever
                    // byte arrays the conversion returned.
                    if( s_uuid != null ) {
                        String s_uuid_str = s_uuid.toString();
                        byte[] s_data = MyPopFunc.getByteArrayFromHexString(sDataIn.getText().toString(),
                                false);
                        byte[] m_data = MyPopFunc.getByteArrayFromHexString(mDataIn.getText().toString(),
                                false);
                        addNewFilterItemSvcData(s_uuid_str, s_data, m_data);
                        filter_add_dialog_svc_data.dismiss();
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter_add_dialog_svc_data.dismiss();
                }
            });
        } else {
            btnApply.setText(R.string.btn_edit);
            btnCancel.setText(R.string.btn_delete);

            MyUuidFunc.setFullUuidEdit(uuidIn, fItemSvcData.sdUuid.toString());
            // Edit mode prefills the hex fields from the stored arrays, which are non-null for
            // items created through addNewFilterItemSvcData.
            sDataIn.setText(MyPopFunc.byteArrayToHexString(fItemSvcData.sData));
            mDataIn.setText(MyPopFunc.byteArrayToHexString(fItemSvcData.mData));

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyUuidFunc.setFullUuidEditTextColor(uuidIn, Color.BLACK);
                    UUID s_uuid = MyUuidFunc.getUuidFromEditLayout(uuidIn,true);
                    if( s_uuid != null ) {
                        ParcelUuid ps_uuid = new ParcelUuid(s_uuid);
                        byte[] s_data = MyPopFunc.getByteArrayFromHexString(sDataIn.getText().toString(),
                                false);
                        byte[] m_data = MyPopFunc.getByteArrayFromHexString(mDataIn.getText().toString(),
                                false);
                        // This replaces the UUID and both arrays in one call and refreshes the row
                        // text.
                        fItemSvcData.updateSvcDataText(ps_uuid, s_data, m_data);
                        filter_add_dialog_svc_data.dismiss();
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete removes the service data item and its row at once.
                    removeFilterItemSvcData( fItemSvcData );
                    filter_add_dialog_svc_data.dismiss();
                }
            });
        }

        filter_add_dialog_svc_data.show();
    }

    /**
     * Rebuilds one row per placed manufacturer data item.
     */
    private static void displayListManufData() {
        for(int i = 0; i < fListManufData.size(); i++) {
            if(fListManufData.get(i).idx != -1) {
                makeFilterItemManufDataView( fListManufData.get(i) );
            }
        }
    }

    /**
     * Rejects negative IDs and keeps only the low 16 bits of the rest. Both arrays are made
     * non-null, as for service data.
     */
    private static void addNewFilterItemManufData(int manf_id, byte[] f_data, byte[] m_data) {
        if(manf_id >= 0) {
            FilterItemManufData n_item = new FilterItemManufData();

            // Example: 0x12345 is stored as 0x2345. The dialog has already masked the ID, so this
            // is a second guard for other callers.
            n_item.manufId = (manf_id & 0xFFFF);
            n_item.manufData = f_data;
            n_item.manufDataMask = m_data;
            n_item.makeDataNotNull();

            n_item.useThis = true;

            fListManufData.add(n_item);
            int idx_n = fListManufData.indexOf(n_item);
            if(idx_n != -1) {
                n_item.idx = idx_n;
                makeFilterItemManufDataView( n_item );
            }
        }
    }

    /**
     * Same removal and renumbering as for names, applied to the manufacturer data list.
     */
    private static void removeFilterItemManufData(FilterItemManufData fItemManufData) {
        int idx_n = fItemManufData.idx;

        containerFilterManufData.removeView(fItemManufData.itemManufDataView);
        containerFilterManufData.requestLayout();

        fItemManufData.removeViews();
        fListManufData.remove(idx_n);

        FilterItemManufData t_item;
        for(int i = 0; i < fListManufData.size(); i++) {
            t_item = fListManufData.get(i);
            if (t_item.idx > idx_n) {
                t_item.idx--;
            }
        }
    }

    /**
     * Manufacturer entry. manufId starts at -1 until set and is otherwise kept within 0 to 0xFFFF.
     */
    static class FilterItemManufData {
        int manufId;
        byte[] manufData;
        byte[] manufDataMask;
        boolean useThis;
        int idx;
        TextView textManufDataView;
        RelativeLayout itemManufDataView;

        FilterItemManufData() {
            manufId = -1;
            useThis = false;
            idx = -1;
        }

        public void removeViews() {
            textManufDataView = null;
            itemManufDataView = null;
        }

        public void makeDataNotNull() {
            if(manufData == null) {
                manufData = new byte[0];
            }
            if(manufDataMask == null) {
                manufDataMask = new byte[0];
            }
        }

        /**
         * A negative ID returns false and changes nothing. Otherwise it stores the 16-bit ID and
         * both arrays, then renders an ID line, a data line and a mask line only when the mask is
         * non-empty.
         */
        @SuppressLint("DefaultLocale")
        public boolean updateManufDataText(int m_id, byte[] f_data, byte[] m_data) {
            boolean b_out;
            if(m_id < 0) {
                b_out = false;
            } else {
                manufId = (m_id & 0xFFFF);
                manufData = f_data;
                manufDataMask = m_data;

                String t_str
                        = "Manufacturer ID : " + "0x"
                            + MyPopFunc.getHexStringFromInt(manufId, 4);

                t_str = t_str + "\nManufacturer Data : ";
                if( (manufData != null) && (manufData.length != 0) ) {
                    t_str = t_str + MyPopFunc.byteArrayToHexString(manufData);
                }

                if( (manufDataMask != null) && (manufDataMask.length != 0) ) {
                    t_str = t_str + "\nMask Data : " + MyPopFunc.byteArrayToHexString(manufDataMask);
                }

                textManufDataView.setText(t_str);

                b_out = true;
            }
            return b_out;
        }

        /**
         * Overload compared directly in updateFilterList. Two items match when the ID and both
         * arrays are equal by content.
         */
        public boolean equals(FilterItemManufData obj) {
            return ( (manufId == obj.manufId)
                        && (Arrays.equals(manufData, obj.manufData))
                        && (Arrays.equals(manufDataMask, obj.manufDataMask)) );
        }
    }

    private static void makeFilterItemManufDataView(final FilterItemManufData fItemManufData) {
        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        RelativeLayout item_view = (RelativeLayout) layoutInflater
                                            .inflate(R.layout.scan_filter_item_manuf_data, null);

        fItemManufData.itemManufDataView = item_view;

        CheckBox check_box = item_view.findViewById(R.id.scan_filter_item_check);
        ImageView btn_edit = item_view.findViewById(R.id.scan_filter_item_btn_edit);

        TextView text_data = item_view.findViewById(R.id.scan_filter_item_data_text);
        fItemManufData.textManufDataView = text_data;

        fItemManufData.updateManufDataText( fItemManufData.manufId,
                                            fItemManufData.manufData,
                                            fItemManufData.manufDataMask );

        if(fItemManufData.useThis) {
            check_box.setChecked(true);
        } else {
            check_box.setChecked(false);
        }
        check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    fItemManufData.useThis = true;
                } else {
                    fItemManufData.useThis = false;
                }
            }
        });
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogAddFilterItemManufData(fItemManufData);
            }
        });

        containerFilterManufData.addView(item_view);
    }

    /**
     * Manufacturer data dialog. The ID field is parsed as hexadecimal and coloured red when
     * parsing throws. The two data fields are converted without validation.
     */
    private static void openDialogAddFilterItemManufData(final FilterItemManufData fItemManufData) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(lContext);

        LayoutInflater layoutInflater
                = (LayoutInflater)lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dlg_view = layoutInflater.inflate(R.layout.scan_filter_add_dialog_manuf_data, null);
        builder.setView(dlg_view);
        final AlertDialog filter_add_dialog_manuf_data = builder.create();
        TextView btnApply = dlg_view.findViewById(R.id.scan_setting_apply_edit);
        TextView btnCancel = dlg_view.findViewById(R.id.scan_setting_cancel_delete);

        final EditText mId = dlg_view.findViewById(R.id.manuf_id_text_in);

        final EditText sDataIn = dlg_view.findViewById(R.id.manuf_data_text_in);
        final EditText mDataIn = dlg_view.findViewById(R.id.manuf_data_mask_text_in);

        mId.setTextColor(Color.BLACK);

        if( fItemManufData == null ) {
            btnApply.setText(R.string.btn_apply);
            btnCancel.setText(R.string.btn_cancel);

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // m_id starts at -1, so a parse failure falls through the check below, adds
                    // nothing and keeps the dialog open.
                    int m_id = -1;
                    mId.setTextColor(Color.BLACK);
                    try {
                        // Radix 16: "4C" gives 76 and "ffff" gives 65535. Empty or non-hex text
                        // throws and marks the field red. A leading minus parses to a negative
                        // value, which is rejected below without the red mark.
                        m_id = Integer.parseInt(mId.getText().toString(), 16);
                    }
                    catch (Exception ignore) {
                        mId.setTextColor(Color.RED);
                    }
                    if(m_id >= 0) {
                        // Only the low 16 bits are kept, so "1FFFF" gives 0xFFFF and "12345" gives
                        // 0x2345.
                        m_id = (m_id & 0xFFFF);
                        byte[] s_data = MyPopFunc.getByteArrayFromHexString(sDataIn.getText().toString(),
                                false);
                        byte[] m_data = MyPopFunc.getByteArrayFromHexString(mDataIn.getText().toString(),
                                false);
                        addNewFilterItemManufData(m_id, s_data, m_data);
                        filter_add_dialog_manuf_data.dismiss();
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter_add_dialog_manuf_data.dismiss();
                }
            });
        } else {
            btnApply.setText(R.string.btn_edit);
            btnCancel.setText(R.string.btn_delete);

            // The ID is shown as four upper-case hex digits: 76 becomes "004C", which parses back
            // to the same value on Edit.
            mId.setText(String.format("%04X", fItemManufData.manufId));
            sDataIn.setText(MyPopFunc.byteArrayToHexString(fItemManufData.manufData));
            mDataIn.setText(MyPopFunc.byteArrayToHexString(fItemManufData.manufDataMask));

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int m_id = -1;
                    mId.setTextColor(Color.BLACK);
                    try {
                        m_id = Integer.parseInt(mId.getText().toString(), 16);
                    }
                    catch (Exception ignore) {
                        mId.setTextColor(Color.RED);
                    }
                    // Edit mode uses the same parse, rejection and masking as add mode, then
                    // rewrites the item and its row text in place.
                    if(m_id >= 0) {
                        m_id = (m_id & 0xFFFF);
                        byte[] s_data = MyPopFunc.getByteArrayFromHexString(sDataIn.getText().toString(),
                                false);
                        byte[] m_data = MyPopFunc.getByteArrayFromHexString(mDataIn.getText().toString(),
                                false);
                        fItemManufData.updateManufDataText(m_id, s_data, m_data);
                        filter_add_dialog_manuf_data.dismiss();
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete removes the manufacturer item and its row at once.
                    removeFilterItemManufData( fItemManufData );
                    filter_add_dialog_manuf_data.dismiss();
                }
            });
        }

        filter_add_dialog_manuf_data.show();
    }

}
