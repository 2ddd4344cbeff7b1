/*
 * Holds the BLE advertising configuration in static fields, lets the user edit it in a full-screen
 * dialog, and turns it into the AdvertiseSettings and two AdvertiseData objects that other code
 * reads. buildAdvSettingsDialog fills its widgets from the committed statics. On Apply, the click
 * handler parses every enabled field into temporary "In" values and recomputes both payload
 * lengths against the 31-byte limit. Only if everything is valid does it copy those values into
 * the statics. It then rebuilds gAdvSettings, gAdvData and gResData, refreshes the text returned
 * by getAdvSettingsString, and posts messages to the handler given to setSvrHandler, so that
 * handler must be set before any Apply.
 */
package com.garmero.bletool;

import android.app.AlertDialog;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Every member is static, so the settings persist between dialog openings for as long as the class
 * stays loaded. Each call to buildAdvSettingsDialog replaces the widget references that the
 * listeners read.
 */
public class AdvSettings {
	private static final String TAG = "AdvSettings";

	// Advertising setting parameter const.
	private static Handler serverHandler = null;
	/**
	 * Shown in the dialog's name box and compared against the new input on Apply. Only a real
	 * change triggers the device-name message to the server handler.
	 */
	public static String devName = null;
	/**
	 * Null until the matching make method runs; rebuilt from the fields below after every
	 * successful Apply.
	 */
	public static AdvertiseSettings gAdvSettings = null;
	public static AdvertiseData gAdvData = null;
	public static AdvertiseData gResData = null;
	/**
	 * Spinner labels. Each index lines up with the same index of advModeInt, which is how a
	 * spinner position becomes a mode constant and back again.
	 */
	private static String[] advModes = { "BALANCED", "LOW LATENCY", "LOW POWER"};
	private static int[] advModeInt = {AdvertiseSettings.ADVERTISE_MODE_BALANCED,
										AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY,
										AdvertiseSettings.ADVERTISE_MODE_LOW_POWER};
	/**
	 * Spinner labels, index-aligned with advTxPwrInt in the same way as advModes and advModeInt.
	 */
	private static String[] advTxPwr = { "POWER_HIGH", "POWER_MEDIUM", "POWER_LOW", "POWER_ULTRA_LOW"};
	private static int[] advTxPwrInt = {AdvertiseSettings.ADVERTISE_TX_POWER_HIGH,
										AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, 
										AdvertiseSettings.ADVERTISE_TX_POWER_LOW, 
										AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW};
	/**
	 * 180000 ms, the upper clamp applied by getTimeoutValue.
	 */
	private static final int timeoutMax = 180*1000;
	private static final int timeoutMin = 1000;	// Min value except 0 is 1sec(1000ms).
	/**
	 * Default UUID strings that seed the ParcelUuid fields below at class load. Later edits
	 * replace the ParcelUuids, not these strings.
	 */
	public static String advServiceUuidStr = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String advServiceDataUuidStr = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String resServiceUuidStr = "0000fff3-0000-1000-8000-00805f9b34fb";
	public static String resServiceDataUuidStr = "0000fff4-0000-1000-8000-00805f9b34fb";
	private static int[] uuidStrPartsLength = {8, 4, 4, 4, 12};
	
	public static boolean updateDevName = false;
	public static int advMode = AdvertiseSettings.ADVERTISE_MODE_BALANCED;
	public static int advPwrLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
	public static int advTimeout = 0;	// Advertising timeout(ms), 0 to broadcast forever.
	public static boolean connectable = true;
	public static boolean bIncludeDevName = true;
	public static boolean bIncludeTxPwrLevel = true;
	public static boolean bAdvAddServiceUuid = false;
	public static ParcelUuid advServiceUuid = new ParcelUuid(UUID.fromString(advServiceUuidStr));
	public static boolean bAdvAddServiceData = false;
	public static String[] advServiceUuidParts = new String[5];
	public static ParcelUuid advServiceDataUuid = new ParcelUuid(UUID.fromString(advServiceDataUuidStr));
	/**
	 * Starts as a single zero byte, so an enabled data field never builds with an empty array.
	 * Apply keeps this rule by replacing empty input with new byte[1].
	 */
	public static byte[] advServiceDataBytes = new byte[1];
	/**
	 * Records whether the committed bytes came from the hex box or the char box, which decides the
	 * checked radio and the box the dialog refills.
	 */
	private static boolean bAdvServiceDataBytesHex = true;
	public static boolean bAdvAddManufData = false;
	/**
	 * Committed manufacturer ID; values from the dialog are kept within 0..0xFFFF by getManufId.
	 */
	public static int advManufId = 0x12AB;
	public static byte[] advManufDataBytes = new byte[1];
	private static boolean bAdvManufDataBytesHex = true;
	public static boolean bResAddServiceUuid = false;
	public static ParcelUuid resServiceUuid = new ParcelUuid(UUID.fromString(resServiceUuidStr));
	public static boolean bResAddServiceData = false;
	public static String[] resServiceUuidParts = new String[5];
	public static ParcelUuid resServiceDataUuid = new ParcelUuid(UUID.fromString(resServiceDataUuidStr));
	public static byte[] resServiceDataBytes = new byte[1];
	private static boolean bResServiceDataBytesHex = true;
	public static boolean bResAddManufData = false;
	public static int resManufId = 0x89DE;
	public static byte[] resManufDataBytes = new byte[1];
	private static boolean bResManufDataBytesHex = true;
	
	// Input data.
	private static String deviceNameIn;
	/**
	 * Parsed dialog input is held here between validation and commit, so a rejected Apply leaves
	 * the committed fields unchanged.
	 */
	private static UUID advAddSvcUuidIn, advAddSvcDataUuidIn, resAddSvcUuidIn, resAddSvcDataUuidIn;
	private static byte[] advAddSvcDataIn, advAddManufDataIn, resAddSvcDataIn, resAddManufDataIn;
	/**
	 * A value of -1 here means the ID text was rejected.
	 */
	private static int advAddManufIdIn, resAddManufIdIn;
	
	// String for display.
	private static String advSettingsString = null;

	// Dialog widgets.
	private static TextView warnText;
	private static TextView advDataLengthText, resDataLengthText;
	private static EditText deviceNameEdit;
	private static Spinner advModeSelect, advTxLevelSelect;
	private static EditText advTimeoutEdit;
	private static Switch advConnectableSwitch, advIncDeviceNameSwitch, advIncTxLevelSwitch;
	private static CheckBox advChkAddSvcUuid, advChkAddSvcData, advChkAddManufData;
	private static HorizontalScrollView advAddSvcUuidArea;
	private static EditText[] advAddSvcUuidEdit = new EditText[5];
	private static EditText advAddSvcDataUuidEdit, advAddManufIdEdit;
	private static RadioButton advRadioAddSvcDataHex, advRadioAddSvcDataChar, advRadioAddManufDataHex, advRadioAddManufDataChar;
	private static EditText advAddSvcDataHex, advAddSvcDataChar, advAddManufDataHex, advAddManufDataChar;
	private static LinearLayout advAddSvcDataArea, advAddManufDataArea;
	/**
	 * These track the mode of the pending bytes and are copied into the committed b...BytesHex
	 * fields only on a valid Apply.
	 */
	private static boolean bAdvAddSvcDataInHex = true, bAdvAddManufDataInHex = true;	// Radio button data in Hexadecimal or not.
	
	private static CheckBox resChkAddSvcUuid, resChkAddSvcData, resChkAddManufData;
	private static HorizontalScrollView resAddSvcUuidArea;
	private static EditText[] resAddSvcUuidEdit = new EditText[5];
	private static EditText resAddSvcDataUuidEdit, resAddManufIdEdit;
	private static RadioButton resRadioAddSvcDataHex, resRadioAddSvcDataChar, resRadioAddManufDataHex, resRadioAddManufDataChar;
	private static EditText resAddSvcDataHex, resAddSvcDataChar, resAddManufDataHex, resAddManufDataChar;
	private static LinearLayout resAddSvcDataArea, resAddManufDataArea;
	private static boolean bResAddSvcDataInHex = true, bResAddManufDataInHex = true;	// Radio button data in Hexadecimal or not.
	
	
	/**
	 * Initialize settings (currently does nothing).
	 */
	public static void init() {
	}

	/**
	 * Read the setting data from some other storage
	 * such as preferences or sqlite db ..etc.
	 */
	public static void setDataFromPref() {
	}

	/**
	 * Save current setting data to some other storage
	 * such as preferences or sqlite db ..etc.
	 */
	public static void saveDataToPref() {
	}

	/**
	 * Set server handler to send message to transmit thread.
	 * @param handler : Handler of server transmission thread.
	 */
	static public void setSvrHandler(Handler handler) {
		// Only stored here. Apply uses it to post SVR_HMSG_UPDATE_DEVICE_NAME and
		// SVR_HMSG_UPDATE_VIEW_CONTENT.
		serverHandler = handler;
	}

	/**
	 *  Make AdvertiseSettings instance from current setting.
	 */
	public static void makeAdvSettings() {
		// Reads the four committed values. When set from the dialog, advTimeout has already been
		// clamped by getTimeoutValue to 0 or to a value in 1000..180000.
		gAdvSettings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(advMode)
				.setTxPowerLevel(advPwrLevel)
				.setTimeout(advTimeout)
				.setConnectable(connectable)
				.build();
	}
	
	/**
	 * Make AdvertiseData instance from current setting.
	 */
	public static void makeAdvData() {
		AdvertiseData.Builder madvDataBuilder = new AdvertiseData.Builder();

		// Name and Tx power inclusion come straight from the committed flags. The three optional
		// fields are added only when their enable flag is set, so a disabled field keeps its
		// stored UUID and bytes but they are not advertised.
		madvDataBuilder.setIncludeDeviceName(bIncludeDevName)
						.setIncludeTxPowerLevel(bIncludeTxPwrLevel);
		if (bAdvAddServiceUuid) {
			madvDataBuilder.addServiceUuid(advServiceUuid);
		}
		if (bAdvAddServiceData) {
			madvDataBuilder.addServiceData(advServiceDataUuid, advServiceDataBytes);
		}
		if (bAdvAddManufData) {
			madvDataBuilder.addManufacturerData(advManufId, advManufDataBytes);
		}
		gAdvData = madvDataBuilder.build();
	}
	
	/**
	 * Make response(Scan Response) data from current setting.
	 */
	public static void makeResData() {
		AdvertiseData.Builder mResDataBuilder = new AdvertiseData.Builder();

		// The scan response never includes the device name or Tx power level. Only service UUID,
		// service data and manufacturer data can appear, which is why getResLength starts at zero.
		mResDataBuilder.setIncludeDeviceName(false)
						.setIncludeTxPowerLevel(false);
		if (bResAddServiceUuid) {
			mResDataBuilder.addServiceUuid(resServiceUuid);
		}
		if (bResAddServiceData) {
			mResDataBuilder.addServiceData(resServiceDataUuid, resServiceDataBytes);
		}
		if (bResAddManufData) {
			mResDataBuilder.addManufacturerData(resManufId, resManufDataBytes);
		}
		gResData = mResDataBuilder.build();
	}
	
	/**
	 * Build dialog and show for user to make(or update) advertising setting.
	 * @param context : could be "this(Activity)".
	 */
	public static void buildAdvSettingsDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, then made the dialog's content by builder.setView further
		// down.
		View dlg_view = mInflater.inflate(R.layout.adv_settings_dialog, null);

		
		// Hidden until an Apply fails; only the first error found is written to it.
		warnText = (TextView) dlg_view.findViewById(R.id.adv_setting_warn_text);
		warnText.setVisibility(View.GONE);
		
		deviceNameEdit = (EditText) dlg_view.findViewById(R.id.adv_device_name);
		deviceNameEdit.setText(devName);	// Device name.

		advModeSelect = (Spinner) dlg_view.findViewById(R.id.adv_mode);
		ArrayAdapter<String> mode_adapter = new ArrayAdapter<String>(context,
				R.layout.adv_spinner_item, advModes);
		mode_adapter.setDropDownViewResource(R.layout.adv_spinner_dropdown_item);
		advModeSelect.setAdapter(mode_adapter);	// Advertising mode.
		// Maps the committed constant back to a spinner position through the parallel array. A
		// result of 0 or below leaves the spinner on its first item, which is already the default
		// selection.
		int mode_i = MyPopFunc.getIndexFromArray(advModeInt, advMode);
		if (mode_i > 0) {	// Current advMode is found?
			advModeSelect.setSelection(mode_i);	// Select Advertising mode.
		}
		
		advTxLevelSelect = (Spinner) dlg_view.findViewById(R.id.adv_tx_pwr_level);
		ArrayAdapter<String> txPwr_adapter = new ArrayAdapter<String>(context,
				R.layout.adv_spinner_item, advTxPwr);
		txPwr_adapter.setDropDownViewResource(R.layout.adv_spinner_dropdown_item);
		advTxLevelSelect.setAdapter(txPwr_adapter);	// Transmission power level.
		int tx_level_i = MyPopFunc.getIndexFromArray(advTxPwrInt, advPwrLevel);
		if (tx_level_i > 0) {	// Current tx power level is found?
			advTxLevelSelect.setSelection(tx_level_i);	// Select transmission power level.
		}
		
		advTimeoutEdit = (EditText) dlg_view.findViewById(R.id.adv_timeout);
		// Shown in milliseconds; the raw text is only read back and clamped on a valid Apply.
		advTimeoutEdit.setText(Integer.toString(advTimeout));	// Advertising timeout(ms).
		
		advConnectableSwitch = (Switch) dlg_view.findViewById(R.id.adv_connectable);
		advConnectableSwitch.setChecked(connectable);	// Advertising connectable or not.
		
		advDataLengthText = (TextView) dlg_view.findViewById(R.id.adv_title_data_length);
		// Shows the length of the committed advertising payload. Apply recomputes this value from
		// the widgets and recolours the label.
		advDataLengthText.setText(Integer.toString(getAdvLength()));
		
		advIncDeviceNameSwitch = (Switch) dlg_view.findViewById(R.id.adv_include_device_name);
		advIncDeviceNameSwitch.setChecked(bIncludeDevName);
		
		advIncTxLevelSwitch = (Switch) dlg_view.findViewById(R.id.adv_include_pwr_level);
		advIncTxLevelSwitch.setChecked(bIncludeTxPwrLevel);
		
		advChkAddSvcUuid = (CheckBox) dlg_view.findViewById(R.id.adv_check_add_service_uuid);
		advAddSvcUuidArea = (HorizontalScrollView) dlg_view.findViewById(R.id.adv_add_service_uuid_area);
		advChkAddSvcUuid.setChecked(bAdvAddServiceUuid);
		if (bAdvAddServiceUuid) {
			advAddSvcUuidArea.setVisibility(View.VISIBLE);
		} else {
			advAddSvcUuidArea.setVisibility(View.GONE);
		}
		// The listener only shows or hides the input area; nothing is parsed until Apply.
		advChkAddSvcUuid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					advAddSvcUuidArea.setVisibility(View.VISIBLE);
				} else {
					advAddSvcUuidArea.setVisibility(View.GONE);
				}
			}
		});
		
		advAddSvcUuidEdit[0] = (EditText) dlg_view.findViewById(R.id.adv_service_uuid_0);
		advAddSvcUuidEdit[1] = (EditText) dlg_view.findViewById(R.id.adv_service_uuid_1);
		advAddSvcUuidEdit[2] = (EditText) dlg_view.findViewById(R.id.adv_service_uuid_2);
		advAddSvcUuidEdit[3] = (EditText) dlg_view.findViewById(R.id.adv_service_uuid_3);
		advAddSvcUuidEdit[4] = (EditText) dlg_view.findViewById(R.id.adv_service_uuid_4);
		// UUID.toString gives the canonical five dash-separated groups of 8, 4, 4, 4 and 12 hex
		// digits, one group per edit box.
		String[] adv_svc_uuid_parts = advServiceUuid.getUuid().toString().split("-");
		for (int i = 0; i < 5; i++) {
			advAddSvcUuidEdit[i].setText(adv_svc_uuid_parts[i]);	// Advertising Service UUID.
		}
		
		advChkAddSvcData = (CheckBox) dlg_view.findViewById(R.id.adv_check_add_service_data);
		advAddSvcDataArea = (LinearLayout) dlg_view.findViewById(R.id.adv_add_service_data_area);
		advChkAddSvcData.setChecked(bAdvAddServiceData);
		if (bAdvAddServiceData) {
			advAddSvcDataArea.setVisibility(View.VISIBLE);
		} else {
			advAddSvcDataArea.setVisibility(View.GONE);
		}
		advChkAddSvcData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					advAddSvcDataArea.setVisibility(View.VISIBLE);
				} else {
					advAddSvcDataArea.setVisibility(View.GONE);
				}
			}
		});
		
		advAddSvcDataUuidEdit = (EditText) dlg_view.findViewById(R.id.adv_service_data_uuid);
		// The service data UUID is edited in its short 16-bit form and parsed back by
		// getServiceDataUuid.
		advAddSvcDataUuidEdit.setText(MyUuidFunc.get16BitUuidString(advServiceDataUuid.getUuid()));	// Advertising Service Data UUID.
		
		advRadioAddSvcDataHex = (RadioButton) dlg_view.findViewById(R.id.adv_setting_radio_service_data_hex);
		advAddSvcDataHex = (EditText) dlg_view.findViewById(R.id.adv_service_data_hex);
		advRadioAddSvcDataChar = (RadioButton) dlg_view.findViewById(R.id.adv_setting_radio_service_data_char);
		advAddSvcDataChar = (EditText) dlg_view.findViewById(R.id.adv_service_data_char);
		// Exactly one radio starts checked, and only the edit box for that mode is filled from the
		// committed bytes.
		advRadioAddSvcDataHex.setChecked(bAdvServiceDataBytesHex);
		advRadioAddSvcDataChar.setChecked(!bAdvServiceDataBytesHex);
		if (bAdvServiceDataBytesHex) {
			advAddSvcDataHex.setText(MyPopFunc.byteArrayToHexString(advServiceDataBytes));	// Advertising Service Data.
		} else {
			// Char mode turns bytes into text with the platform default charset, the same charset
			// getBytes() uses on Apply, so ASCII text round-trips unchanged.
			advAddSvcDataChar.setText(new String(advServiceDataBytes));
		}
		// Checking one radio unchecks its partner and clears the partner's edit box. On Apply only
		// the selected box is read, and the other box holds nothing stale.
		advRadioAddSvcDataHex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					advRadioAddSvcDataChar.setChecked(false);
					advAddSvcDataChar.setText("");
				}
			}
		});
		advRadioAddSvcDataChar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					advRadioAddSvcDataHex.setChecked(false);
					advAddSvcDataHex.setText("");
				}
			}
		});
		
		advChkAddManufData = (CheckBox) dlg_view.findViewById(R.id.adv_check_add_manufact_data);
		advAddManufDataArea = (LinearLayout) dlg_view.findViewById(R.id.adv_add_manufact_data_area);
		advChkAddManufData.setChecked(bAdvAddManufData);
		if (bAdvAddManufData) {
			advAddManufDataArea.setVisibility(View.VISIBLE);
		} else {
			advAddManufDataArea.setVisibility(View.GONE);
		};
		advChkAddManufData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					advAddManufDataArea.setVisibility(View.VISIBLE);
				} else {
					advAddManufDataArea.setVisibility(View.GONE);
				}
			}
		});
		
		advAddManufIdEdit = (EditText) dlg_view.findViewById(R.id.adv_add_manufact_id);
		// Shown as four hex digits, the form that getManufId parses back with radix 16.
		advAddManufIdEdit.setText(MyPopFunc.getHexStringFromInt(advManufId, 4));	// Advertising Manufacturer ID.
		
		advRadioAddManufDataHex = (RadioButton) dlg_view.findViewById(R.id.adv_setting_radio_manufact_data_hex);
		advAddManufDataHex = (EditText) dlg_view.findViewById(R.id.adv_manufact_data_hex);
		advRadioAddManufDataChar = (RadioButton) dlg_view.findViewById(R.id.adv_setting_radio_manufact_data_char);
		advAddManufDataChar = (EditText) dlg_view.findViewById(R.id.adv_manufact_data_char);
		advRadioAddManufDataHex.setChecked(bAdvManufDataBytesHex);
		advRadioAddManufDataChar.setChecked(!bAdvManufDataBytesHex);
		if (bAdvManufDataBytesHex) {
			advAddManufDataHex.setText(MyPopFunc.byteArrayToHexString(advManufDataBytes));	// Advertising Manufacturer Data.
		} else {
			advAddManufDataChar.setText(new String(advManufDataBytes));
		}
		advRadioAddManufDataHex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					advRadioAddManufDataChar.setChecked(false);
					advAddManufDataChar.setText("");
				}
			}
		});
		advRadioAddManufDataChar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					advRadioAddManufDataHex.setChecked(false);
					advAddManufDataHex.setText("");
				}
			}
		});

		resDataLengthText = (TextView) dlg_view.findViewById(R.id.res_title_data_length);
		// The scan response length has no flags overhead, so it can be 0 when no response field is
		// enabled.
		resDataLengthText.setText(Integer.toString(getResLength()));
		
		resChkAddSvcUuid = (CheckBox) dlg_view.findViewById(R.id.res_check_add_service_uuid);
		resAddSvcUuidArea = (HorizontalScrollView) dlg_view.findViewById(R.id.res_add_service_uuid_area);
		resChkAddSvcUuid.setChecked(bResAddServiceUuid);
		if (bResAddServiceUuid) {
			resAddSvcUuidArea.setVisibility(View.VISIBLE);
		} else {
			resAddSvcUuidArea.setVisibility(View.GONE);
		}
		resChkAddSvcUuid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					resAddSvcUuidArea.setVisibility(View.VISIBLE);
				} else {
					resAddSvcUuidArea.setVisibility(View.GONE);
				}
			}
		});
		
		resAddSvcUuidEdit[0] = (EditText) dlg_view.findViewById(R.id.res_service_uuid_0);
		resAddSvcUuidEdit[1] = (EditText) dlg_view.findViewById(R.id.res_service_uuid_1);
		resAddSvcUuidEdit[2] = (EditText) dlg_view.findViewById(R.id.res_service_uuid_2);
		resAddSvcUuidEdit[3] = (EditText) dlg_view.findViewById(R.id.res_service_uuid_3);
		resAddSvcUuidEdit[4] = (EditText) dlg_view.findViewById(R.id.res_service_uuid_4);
		// Splits the committed response UUID the same way as the advertising UUID above.
		String[] res_svc_uuid_parts = resServiceUuid.getUuid().toString().split("-");
		for (int i = 0; i < 5; i++) {
			resAddSvcUuidEdit[i].setText(res_svc_uuid_parts[i]);	// Response Service UUID.
		}
		
		resChkAddSvcData = (CheckBox) dlg_view.findViewById(R.id.res_check_add_service_data);
		resAddSvcDataArea = (LinearLayout) dlg_view.findViewById(R.id.res_add_service_data_area);
		resChkAddSvcData.setChecked(bResAddServiceData);
		if (bResAddServiceData) {
			resAddSvcDataArea.setVisibility(View.VISIBLE);
		} else {
			resAddSvcDataArea.setVisibility(View.GONE);
		}
		resChkAddSvcData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					resAddSvcDataArea.setVisibility(View.VISIBLE);
				} else {
					resAddSvcDataArea.setVisibility(View.GONE);
				}
			}
		});
		
		resAddSvcDataUuidEdit = (EditText) dlg_view.findViewById(R.id.res_service_data_uuid);
		resAddSvcDataUuidEdit.setText(MyUuidFunc.get16BitUuidString(resServiceDataUuid.getUuid()));	// Response Service Data UUID.
		
		resRadioAddSvcDataHex = (RadioButton) dlg_view.findViewById(R.id.res_setting_radio_service_data_hex);
		resAddSvcDataHex = (EditText) dlg_view.findViewById(R.id.res_service_data_hex);
		resRadioAddSvcDataChar = (RadioButton) dlg_view.findViewById(R.id.res_setting_radio_service_data_char);
		resAddSvcDataChar = (EditText) dlg_view.findViewById(R.id.res_service_data_char);
		resRadioAddSvcDataHex.setChecked(bResServiceDataBytesHex);
		resRadioAddSvcDataChar.setChecked(!bResServiceDataBytesHex);
		if (bResServiceDataBytesHex) {
			resAddSvcDataHex.setText(MyPopFunc.byteArrayToHexString(resServiceDataBytes));	// Response Service Data.
		} else {
			resAddSvcDataChar.setText(new String(resServiceDataBytes));
		}
		resRadioAddSvcDataHex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					resRadioAddSvcDataChar.setChecked(false);
					resAddSvcDataChar.setText("");
				}
			}
		});
		resRadioAddSvcDataChar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					resRadioAddSvcDataHex.setChecked(false);
					resAddSvcDataHex.setText("");
				}
			}
		});

		resChkAddManufData = (CheckBox) dlg_view.findViewById(R.id.res_check_add_manufact_data);
		resAddManufDataArea = (LinearLayout) dlg_view.findViewById(R.id.res_add_manufact_data_area);
		resChkAddManufData.setChecked(bResAddManufData);
		if (bResAddManufData) {
			resAddManufDataArea.setVisibility(View.VISIBLE);
		} else {
			resAddManufDataArea.setVisibility(View.GONE);
		};
		resChkAddManufData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					resAddManufDataArea.setVisibility(View.VISIBLE);
				} else {
					resAddManufDataArea.setVisibility(View.GONE);
				}
			}
		});
		
		resAddManufIdEdit = (EditText) dlg_view.findViewById(R.id.res_add_manufact_id);
		resAddManufIdEdit.setText(MyPopFunc.getHexStringFromInt(resManufId, 4));	// Response Manufacturer ID.
		
		resRadioAddManufDataHex = (RadioButton) dlg_view.findViewById(R.id.res_setting_radio_manufact_data_hex);
		resAddManufDataHex = (EditText) dlg_view.findViewById(R.id.res_manufact_data_hex);
		resRadioAddManufDataChar = (RadioButton) dlg_view.findViewById(R.id.res_setting_radio_manufact_data_char);
		resAddManufDataChar = (EditText) dlg_view.findViewById(R.id.res_manufact_data_char);
		resRadioAddManufDataHex.setChecked(bResManufDataBytesHex);
		resRadioAddManufDataChar.setChecked(!bResManufDataBytesHex);
		if (bResManufDataBytesHex) {
			resAddManufDataHex.setText(MyPopFunc.byteArrayToHexString(resManufDataBytes));	// Response Manufacturer Data.
		} else {
			resAddManufDataChar.setText(new String(resManufDataBytes));
		}
		resRadioAddManufDataHex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					resRadioAddManufDataChar.setChecked(false);
					resAddManufDataChar.setText("");
				}
			}
		});
		resRadioAddManufDataChar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					resRadioAddManufDataHex.setChecked(false);
					resAddManufDataHex.setText("");
				}
			}
		});
	
		Button dlg_btn_ok = (Button) dlg_view.findViewById(R.id.adv_setting_apply);
		Button dlg_btn_cancel = (Button) dlg_view.findViewById(R.id.adv_setting_cancel);
		
		builder.setView(dlg_view);
		// Created before the button listeners are attached so that both listeners can capture it
		// and dismiss it.
		final AlertDialog adv_settings_dialog = builder.create();
		
		// Apply settings when ok button is clicked. 
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared by the first failing check. Later checks still run, which recolours
				// every bad field, but they do not overwrite the first warning.
				boolean valid_setting = true;
				
				deviceNameIn = deviceNameEdit.getText().toString();
				// Calculate advertised data length.
				int byte_count = 3;
				if (advIncDeviceNameSwitch.isChecked()) {
					byte_count += deviceNameIn.getBytes(StandardCharsets.UTF_8).length + 2;
				}
				if (advIncTxLevelSwitch.isChecked()) {
					byte_count += 3;
				}
				if (advChkAddSvcUuid.isChecked()) {
					// A null result means at least one group was rejected and is already coloured
					// red.
					advAddSvcUuidIn = getServiceUuid(advAddSvcUuidEdit);
					if (advAddSvcUuidIn == null) {
						warnText.setText(R.string.invalid_uuid_service);
						valid_setting = false;
					} else {
						// Two header bytes, plus 2 for a UUID that the helper reports as having a
						// 16-bit form, otherwise 16 for the full 128-bit value.
						byte_count += 2;
						if (MyUuidFunc.get16BitUuidString(advAddSvcUuidIn) != null) {
							byte_count += 2;	// 16 bit UUID.
						} else {
							byte_count += 16;	// 128 bit UUID.
						}
					}
				}
				if (advChkAddSvcData.isChecked()) {
					// The UUID is parsed before the data so that both inputs are checked in one
					// pass; if either is null, the whole field is rejected.
					advAddSvcDataUuidIn = getServiceDataUuid(advAddSvcDataUuidEdit);
					if (advRadioAddSvcDataHex.isChecked()) {
						String hex_str = advAddSvcDataHex.getText().toString();
						// A null result is treated as unparseable hex.
						advAddSvcDataIn = MyPopFunc.getByteArrayFromHexString(hex_str, false);
						bAdvAddSvcDataInHex = true;
					} else {
						String char_str = advAddSvcDataChar.getText().toString();
						advAddSvcDataIn = char_str.getBytes();
						bAdvAddSvcDataInHex = false;
					}
					if ((advAddSvcDataUuidIn == null) || (advAddSvcDataIn == null)) {
						if (valid_setting) {
							warnText.setText(R.string.invalid_uuid_svc_data);
						}
						valid_setting =  false;
					} else {
						// Empty input becomes one zero byte, flagged as hex so that the dialog
						// later shows it in the hex box rather than as an unprintable character.
						if (advAddSvcDataIn.length == 0) {
							advAddSvcDataIn = new byte[1];
							bAdvAddSvcDataInHex = true;
						}
						// Length, type and the 16-bit UUID add 4, so three data bytes cost 7.
						byte_count += advAddSvcDataIn.length + 4;
					}
				}
				if (advChkAddManufData.isChecked()) {
					advAddManufIdIn = getManufId(advAddManufIdEdit);
					if (advRadioAddManufDataHex.isChecked()) {
						String hex_str = advAddManufDataHex.getText().toString();
						advAddManufDataIn = MyPopFunc.getByteArrayFromHexString(hex_str, false);
						bAdvAddManufDataInHex = true;
					} else {
						String char_str = advAddManufDataChar.getText().toString();
						advAddManufDataIn = char_str.getBytes();
						bAdvAddManufDataInHex = false;
					}
					if ((advAddManufIdIn == -1) || (advAddManufDataIn == null)) {
						if (valid_setting) {
							warnText.setText(R.string.invalid_manf_id);
						}
						valid_setting =  false;
					} else {
						if (advAddManufDataIn.length == 0) {
							advAddManufDataIn = new byte[1];
							bAdvAddManufDataInHex = true;
						}
						// Rewrites the accepted ID in four-digit form even if a later check fails,
						// so the box shows the value that would be stored.
						advAddManufIdEdit.setText(MyPopFunc.getHexStringFromInt(advAddManufIdIn, 4));
						// Length, type and the 2-byte company ID add 4 to the data length.
						byte_count += advAddManufDataIn.length + 4;
					}
				}
				advDataLengthText.setText(Integer.toString(byte_count));
				// 31 bytes is the legacy advertising payload limit. For example, flags 3 + name
				// "BLE" 5 + Tx power 3 + four bytes of service data 8 = 19, which is within the
				// limit.
				if (byte_count > 31) {
					advDataLengthText.setTextColor(Statics.COLOR_RED);
					if (valid_setting) {
						warnText.setText(R.string.data_too_large);
					}
					valid_setting =  false;
				}else {
					advDataLengthText.setTextColor(Statics.COLOR_BLACK);
				}
				
				// The scan response has no flags structure, so its count restarts at 0. The same
				// per-field costs and the same 31-byte limit apply below.
				byte_count = 0;
				if (resChkAddSvcUuid.isChecked()) {
					resAddSvcUuidIn = getServiceUuid(resAddSvcUuidEdit);
					if (resAddSvcUuidIn == null) {
						if (valid_setting) {
						warnText.setText(R.string.invalid_uuid_service);
						}
						valid_setting = false;
					} else {
						byte_count += 2;
						if (MyUuidFunc.get16BitUuidString(resAddSvcUuidIn) != null) {
							byte_count += 2;	// 16 bit UUID.
						} else {
							byte_count += 16;	// 128 bit UUID.
						}
					}
				}
				if (resChkAddSvcData.isChecked()) {
					resAddSvcDataUuidIn = getServiceDataUuid(resAddSvcDataUuidEdit);
					if (resRadioAddSvcDataHex.isChecked()) {
						String hex_str = resAddSvcDataHex.getText().toString();
						resAddSvcDataIn = MyPopFunc.getByteArrayFromHexString(hex_str, false);
						bResAddSvcDataInHex = true;
					} else {
						String char_str = resAddSvcDataChar.getText().toString();
						resAddSvcDataIn = char_str.getBytes();
						bResAddSvcDataInHex = false;
					}
					if ((resAddSvcDataUuidIn == null) || (resAddSvcDataIn == null)) {
						if (valid_setting) {
							warnText.setText(R.string.invalid_uuid_svc_data);
						}
						valid_setting =  false;
					} else {
						if (resAddSvcDataIn.length == 0) {
							resAddSvcDataIn = new byte[1];
							bResAddSvcDataInHex = true;
						}
						byte_count += resAddSvcDataIn.length + 4;
					}
				}
				if (resChkAddManufData.isChecked()) {
					resAddManufIdIn = getManufId(resAddManufIdEdit);
					if (resRadioAddManufDataHex.isChecked()) {
						String hex_str = resAddManufDataHex.getText().toString();
						resAddManufDataIn = MyPopFunc.getByteArrayFromHexString(hex_str, false);
						bResAddManufDataInHex = true;
					} else {
						String char_str = resAddManufDataChar.getText().toString();
						resAddManufDataIn = char_str.getBytes();
						bResAddManufDataInHex = false;
					}
					if ((resAddManufIdIn == -1) || (resAddManufDataIn == null)) {
						if (valid_setting) {
							warnText.setText(R.string.invalid_manf_id);
						}
						valid_setting =  false;
					} else {
						if (resAddManufDataIn.length == 0) {
							resAddManufDataIn = new byte[1];
							bResAddManufDataInHex = true;
						}
						resAddManufIdEdit.setText(MyPopFunc.getHexStringFromInt(resAddManufIdIn, 4));
						byte_count += resAddManufDataIn.length + 4;
					}
				}
				resDataLengthText.setText(Integer.toString(byte_count));
				// The over-limit warning is written only if no earlier error already claimed
				// warnText.
				if (byte_count > 31) {
					resDataLengthText.setTextColor(Statics.COLOR_RED);
					if (valid_setting) {
						warnText.setText(R.string.data_too_large);
					}
					valid_setting =  false;
				}else {
					resDataLengthText.setTextColor(Statics.COLOR_BLACK);
				}
				
				// Committing happens only here. A rejected Apply changes nothing except widget
				// colours, the warning, the length labels and the reformatted manufacturer IDs.
				if (valid_setting) {
					// All input is valid.
					warnText.setVisibility(View.GONE);
					
					// Applying settings.
					if (!deviceNameIn.equals(devName)) {
						devName = deviceNameIn;
						// Sent only when the name actually changed, and always before
						// SVR_HMSG_UPDATE_VIEW_CONTENT below. setSvrHandler must have been called
						// before the dialog is applied.
						serverHandler.obtainMessage(ServerActivity.SVR_HMSG_UPDATE_DEVICE_NAME).sendToTarget();
					}		
					// Spinner positions index the parallel constant arrays.
					advMode = advModeInt[advModeSelect.getSelectedItemPosition()];
					advPwrLevel = advTxPwrInt[advTxLevelSelect.getSelectedItemPosition()];
					// Reads, clamps and writes back the timeout box; an unparseable entry keeps
					// the previous advTimeout.
					getTimeoutValue();	// Evaluate timeout value.
					connectable = advConnectableSwitch.isChecked();
					
					if (advIncDeviceNameSwitch.isChecked()) {
						bIncludeDevName = true;
					} else {
						bIncludeDevName = false;
					};
					if (advIncTxLevelSwitch.isChecked()) {
						bIncludeTxPwrLevel = true;
					} else {
						bIncludeTxPwrLevel = false;
					};
					if (advChkAddSvcUuid.isChecked()) {
						// advAddSvcUuidIn is non-null here, because a null value would have
						// cleared valid_setting.
						advServiceUuid = new ParcelUuid(advAddSvcUuidIn);
						bAdvAddServiceUuid = true;
					} else {
						bAdvAddServiceUuid = false;
					}
					if (advChkAddSvcData.isChecked()) {
						advServiceDataUuid = new ParcelUuid(advAddSvcDataUuidIn);
						// The parsed array is assigned as-is rather than copied at this point.
						advServiceDataBytes = advAddSvcDataIn;
						bAdvServiceDataBytesHex = bAdvAddSvcDataInHex;
						bAdvAddServiceData = true;
					} else {
						bAdvAddServiceData = false;
					}
					if (advChkAddManufData.isChecked()) {
						advManufId = advAddManufIdIn;
						advManufDataBytes = advAddManufDataIn;
						bAdvManufDataBytesHex = bAdvAddManufDataInHex;
						bAdvAddManufData = true;
					} else {
						bAdvAddManufData = false;
					}
					if (resChkAddSvcUuid.isChecked()) {
						resServiceUuid = new ParcelUuid(resAddSvcUuidIn);
						bResAddServiceUuid = true;
					} else {
						bResAddServiceUuid = false;
					}
					if (resChkAddSvcData.isChecked()) {
						resServiceDataUuid = new ParcelUuid(resAddSvcDataUuidIn);
						resServiceDataBytes = resAddSvcDataIn;
						bResServiceDataBytesHex = bResAddSvcDataInHex;
						bResAddServiceData = true;
					} else {
						bResAddServiceData = false;
					}
					if (resChkAddManufData.isChecked()) {
						resManufId = resAddManufIdIn;
						resManufDataBytes = resAddManufDataIn;
						bResManufDataBytesHex = bResAddManufDataInHex;
						bResAddManufData = true;
					} else {
						bResAddManufData = false;
					}
					// Set Advertising settings, data and response data.
					makeAdvSettings();
					// Runs only after every field is committed, because the builders read only the
					// statics.
					makeAdvData();
					makeResData();

					// Must follow the commit and rebuild so that the displayed text matches what
					// was built.
					makeAdvSettingsText();	// Make current advertising setting for display.

					// Notify the server thread that settings were updated.
					serverHandler.obtainMessage(ServerActivity.SVR_HMSG_UPDATE_VIEW_CONTENT).sendToTarget();

					// Dismiss dialog.
					adv_settings_dialog.dismiss();
				} else {
					// The dialog stays open so the user can correct the fields marked in red.
					warnText.setVisibility(View.VISIBLE);
				}
			}
		});
		// Cancel button is clicked.
		dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discards all edits; none of the committed statics were touched.
				adv_settings_dialog.dismiss();
			}
		});
		
		adv_settings_dialog.show();
		// Stretches the shown dialog's window to the full width and height of the screen.
		adv_settings_dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Get total length of advertising data bytes.
	 * @return Length of the data field.
	 */
	private static int getAdvLength() {
		// Uses the same formula as the Apply handler, but over the committed fields; it feeds the
		// label when the dialog opens, so change both places together.
		int ret_length = 3;
		
		if (bIncludeDevName) {
			// devName is read directly, so it must be non-null whenever bIncludeDevName is set.
			ret_length = ret_length + devName.getBytes(StandardCharsets.UTF_8).length + 2;
		}
		if (bIncludeTxPwrLevel) {
			ret_length += 3;
		}
		if (bAdvAddServiceUuid) {
			ret_length += 2;
			if (MyUuidFunc.get16BitUuidString(advServiceUuid.getUuid()) != null) {
				ret_length += 2;	// 16 bit UUID.
			} else {
				ret_length += 16;	// 128 bit UUID.
			}
		}
		if (bAdvAddServiceData) {
			ret_length += advServiceDataBytes.length + 4;
		}
		if (bAdvAddManufData) {
			ret_length += advManufDataBytes.length + 4;
		}
		
		return ret_length;
	}
	
	/**
	 * Get total length of response data bytes.
	 * @return Length of the data field.
	 */
	private static int getResLength() {
		// No flags structure in the scan response, so the count starts at 0.
		int ret_length = 0;
	
		if (bResAddServiceUuid) {
			ret_length += 2;
			if (MyUuidFunc.get16BitUuidString(resServiceUuid.getUuid()) != null) {
				ret_length += 2;	// 16 bit UUID.
			} else {
				ret_length += 16;	// 128 bit UUID.
			}
		}
		if (bResAddServiceData) {
			ret_length += resServiceDataBytes.length + 4;
		}
		if (bResAddManufData) {
			ret_length += resManufDataBytes.length + 4;
		}
		
		return ret_length;
	}
	
	/**
	 * Get Advertising timeout from user input.
	 */
	private static void getTimeoutValue() {
		String t_out_str = advTimeoutEdit.getText().toString();
		int t_out;
		
		try {
			t_out = Integer.parseInt(t_out_str);
			// For example, 500 becomes 1000, 200000 becomes 180000, and 0 stays 0 for no timeout.
			// A negative entry such as -5 also becomes 1000, because it is non-zero and below the
			// minimum.
			if (t_out > timeoutMax) {
				t_out = timeoutMax;
			} else if ((t_out != 0) && (t_out < timeoutMin)) {
				t_out = timeoutMin;
			}
			advTimeout = t_out;
		} catch (Exception e) {
			// Invalid string is input(Not changed).
		}
		// Always rewrites the box with the stored value, so the user sees the clamped or unchanged
		// number.
		advTimeoutEdit.setText(Integer.toString(advTimeout));
	}

	/**
	 * Return input Service UUID.
	 * @param text_in : EditText array of Service UUID.
	 * @return UUID instance. null if invalid UUID is set.
	 */
	private static UUID getServiceUuid(EditText[] text_in) {
		UUID retUuid = null;
		String[] uuid_in_parts = new String[5];;
		String uuid_str = "";
		boolean is_valid = true;
		
		// Any array that does not hold exactly five boxes yields null.
		if (text_in.length == 5) {
			for (int i = 0; i < 5; i++) {
				uuid_in_parts[i] = text_in[i].getText().toString();
				// An empty group becomes "0", which keeps five dash-separated groups in the joined
				// string.
				if (uuid_in_parts[i].length() == 0) {
					uuid_in_parts[i] = "0";
				}
				try {
					// Parsing as hex only validates the part and sets its colour. The text joined
					// into uuid_str is the raw input, not the parsed number, so it must also be
					// unsigned and no wider than its group.
					Long.parseLong(uuid_in_parts[i], 16);
					MyUuidFunc.checkUuidGroup(uuid_in_parts[i], i);
					text_in[i].setTextColor(Statics.COLOR_BLACK);
				} catch (Exception e) {
					is_valid = false;
					text_in[i].setTextColor(Statics.COLOR_RED);
				}
				if (i < 4) {
					uuid_str = uuid_str + uuid_in_parts[i] + "-";
				} else {
					uuid_str = uuid_str + uuid_in_parts[i];
				}
			}
			if (is_valid) {
				// Reached only when every group passed both checks.
				retUuid = UUID.fromString(uuid_str);
			}
		}
		return retUuid;
	}

	/**
	 * Return UUID of Service Data.
	 * @param text_in : EditText of service data UUID.
	 * @return UUID instance.
	 */
	private static UUID getServiceDataUuid(EditText text_in) {
		String uuid_str = text_in.getText().toString();
		
		// Null from the helper means the text is not accepted as a 16-bit UUID, and callers treat
		// null as invalid.
		UUID data_uuid = MyUuidFunc.getUuidFrom16BitString(uuid_str);
		
		if (data_uuid != null) {
			text_in.setTextColor(Statics.COLOR_BLACK);
		} else {
			text_in.setTextColor(Statics.COLOR_RED);
		}
		
		return data_uuid;
	}

	/**
	 * Return Manufacturer Id.
	 * @param manid_in : Edit text of Manufacturer Id.
	 * @return Integer of Manufacturer Id.
	 */
	private static int getManufId(EditText manid_in) {
		// -1 marks text that is not a 16-bit hex ID, and the callers compare against it.
		int ret_int = -1;
		String s = manid_in.getText().toString();
		
		try {
			// Radix-16 parsing accepts a sign, so the range check is what rejects negatives. For
			// example, "12AB" gives 4779 and passes, while "10000" gives 65536, which is over
			// 0xFFFF and becomes -1.
			ret_int = Integer.parseInt(s, 16);
			if (ret_int < 0 || ret_int > 0xFFFF) throw new NumberFormatException(s);
			manid_in.setTextColor(Statics.COLOR_BLACK);
		} catch (Exception e) {
			ret_int = -1;
			manid_in.setTextColor(Statics.COLOR_RED);
		}
		return ret_int;
	}

	/**
	 * Set Advertising settings string to show current setting for user.
	 */
	public static void makeAdvSettingsText() {
		int mode_i;
		
		// Rebuilt from scratch on each call. It stays null until the first call, and
		// getAdvSettingsString returns that null.
		advSettingsString = "";
		advSettingsString += "Device Name : " + devName;
		// A value missing from the array falls back to the first label.
		mode_i = MyPopFunc.getIndexFromArray(advModeInt, advMode);
		if (mode_i < 0) mode_i = 0;	// Update setting with default(failsafe).
		advSettingsString += "\nAdvertising Mode : " + advModes[mode_i];
		mode_i = MyPopFunc.getIndexFromArray(advTxPwrInt, advPwrLevel);
		if (mode_i < 0) mode_i = 0;	// Update setting with default(failsafe).
		advSettingsString += "\nTx Power Level : " + advTxPwr[mode_i];
		if (advTimeout == 0) {
			advSettingsString += "\nTimeout : " + "\u221e";	// Infinite.
		} else {
			advSettingsString += "\nTimeout : " + advTimeout + "(ms)";
		}
		advSettingsString += "\nConnectable : " + (connectable ? "Yes" : "No");
		advSettingsString += "\n";
		advSettingsString += "\n[Advertising Data]";
		advSettingsString += "\nInclude Device Name : " + (bIncludeDevName ? "Yes" : "No");
		advSettingsString += "\nInclude Tx Power Level : " + (bIncludeTxPwrLevel ? "Yes" : "No");
		if (bAdvAddServiceUuid) {
			advSettingsString += "\nService UUID : " + advServiceUuid.toString();
		}
		if (bAdvAddServiceData) {
			advSettingsString += "\nService Data UUID : " + MyUuidFunc.get16BitUuidString(advServiceDataUuid.getUuid());
			// Service data is printed as hex whether it was entered as hex or as text.
			advSettingsString += "\nService Data : " + MyPopFunc.byteArrayToHexString(advServiceDataBytes);
		}
		if (bAdvAddManufData) {
			advSettingsString += "\nManufacturer Id : " + MyPopFunc.getHexStringFromInt(advManufId, 4);
			advSettingsString += "\nManufacturer Data : " + MyPopFunc.byteArrayToHexString(advManufDataBytes);
		}
		
		// Collected separately so that the [Response Data] heading appears only when at least one
		// response field is enabled.
		String res_data_string = "";
		if (bResAddServiceUuid) {
			res_data_string += "\nService UUID : " + resServiceUuid.toString();
		}
		if (bResAddServiceData) {
			res_data_string += "\nService Data UUID : " + MyUuidFunc.get16BitUuidString(resServiceDataUuid.getUuid());
			res_data_string += "\nService Data : " + MyPopFunc.byteArrayToHexString(resServiceDataBytes);
		}
		if (bResAddManufData) {
			res_data_string += "\nManufacturer Id : " + MyPopFunc.getHexStringFromInt(resManufId, 4);
			res_data_string += "\nManufacturer Data : " + MyPopFunc.byteArrayToHexString(resManufDataBytes);
		}
		if (res_data_string.length() > 0) {
			advSettingsString += "\n";
			advSettingsString += "\n[Response Data]";
			advSettingsString += res_data_string;
		}
	}
	
	/**
	 * Return Advertising setting string to show current setting for user.
	 * @return Advertising setting string.
	 */
	public static String getAdvSettingsString() {
		// Returns the text from the last makeAdvSettingsText call, not a fresh rendering of the
		// current fields.
		return advSettingsString;
	}
}
