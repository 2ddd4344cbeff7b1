/*
 * Connects to one BLE device, shows its GATT services and characteristics, and reads, writes and
 * subscribes to them. onCreate builds the views and adapters, registers the broadcast receiver and
 * binds BluetoothLeService; onServiceConnected then hands the service this activity's handler and
 * context, initializes it and starts the connection. Connection and discovery results come back as
 * broadcasts, and discovery rebuilds three parallel lists whose indexes must stay aligned, because
 * a click's group and child position is used in two of them at once. Characteristic values are
 * stored when the service calls updateCharaDataInList, descriptor values are stored by the
 * receiver, and both refresh the list afterwards. Log lines posted by the service through mHandler
 * go into a log panel that the menu shows or hides.
 */
package com.garmero.bletool;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Screen that connects to one BLE device through the bound BluetoothLeService, lists its GATT
 * services and characteristics, and reads, writes and subscribes to them. ScanActivity starts it
 * with the extras DEVICE_NAME (may be null) and DEVICE_ADDRESS.
 */
public class DeviceControlActivity extends Activity {
	/**
	 * Package-private, so the starting screen can put its extras under the same keys.
	 */
	static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * Message code posted to mHandler by BluetoothLeService; obj carries a LogMsg.
	 */
	public static final int CNTR_HMSG_UPDATE_LOG = 9001;

	// keys of a service group in the list
	private static final String LIST_NAME = "NAME";
	private static final String LIST_UUID = "UUID";

	RelativeLayout contentView;
	TextView deviceAddrText;
	TextView connectionState;
	Button btnConnect;
	ExpandableListView gattServicesList;

	LinearLayout logLayout;
	ListView logList;
	LogListAdapter logAdapter;
	/**
	 * Read by onPrepareOptionsMenu to title the toggle item; it starts false to match the panel
	 * hidden in onCreate.
	 */
	boolean mLogShown = false;

	private String mDeviceName;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Set by ACTION_GATT_CONNECTED and cleared by ACTION_GATT_DISCONNECTED. The connect button
	 * disconnects while it is set and connects otherwise.
	 */
	private boolean mConnected = false;

	/**
	 * Built in onCreate around ControlActivityHandlerCallback and given to the service, so log
	 * messages posted from other threads run on the main thread; onDestroy drops any that are
	 * still queued.
	 */
	Handler mHandler;

	/**
	 * The adapter keeps these lists by reference. Index [i][j] of the two characteristic lists is
	 * the same characteristic: the GATT object and the data shown for it.
	 */
	private ServiceExpandableListAdapter mServiceListAdapter;
	/**
	 * One map per service, holding LIST_NAME and LIST_UUID; its index is the group position.
	 */
	private ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
	/**
	 * Per service, the display data of each characteristic, in the same order as gattServiceData.
	 */
	private ArrayList<ArrayList<BleCharacteristicData>> gattCharacteristicData =
			new ArrayList<ArrayList<BleCharacteristicData>>();
	/**
	 * The GATT objects behind each row; the click handlers and updateCharaDataInList find
	 * characteristics here.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
			new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_control);
		// Entry animation; finish sets the matching exit animation.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		// Registered with Statics here and cleared in onDestroy.
		Statics.setDeviceControlActivity(this);

		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

		// The name extra may be null, so a fixed fallback title is used.
		getActionBar().setTitle(mDeviceName != null ? mDeviceName : getString(R.string.unknown_device));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		contentView = (RelativeLayout) findViewById(R.id.ble_device_control_content_layout);
		deviceAddrText = (TextView) contentView.findViewById(R.id.ble_device_control_device_addr);
		deviceAddrText.setText(mDeviceAddress);
		connectionState = (TextView) contentView.findViewById(R.id.ble_device_control_connection_state);
		btnConnect = (Button) contentView.findViewById(R.id.ble_device_control_btn_connect);
		gattServicesList = (ExpandableListView) contentView.findViewById(R.id.ble_device_control_gatt_services_list);

		logLayout = (LinearLayout) findViewById(R.id.ble_device_control_log_layout);
		logList = (ListView) logLayout.findViewById(R.id.ble_device_control_log_list);
		// Hidden at start, which matches mLogShown being false.
		logLayout.setVisibility(View.GONE);
		logAdapter = new LogListAdapter(this);
		logList.setAdapter(logAdapter);

		// Groups show the LIST_NAME and LIST_UUID values of each map, and children come from
		// gattCharacteristicData. Because the adapter holds these list objects,
		// displayGattServices clears and refills them instead of assigning new lists.
		mServiceListAdapter = new ServiceExpandableListAdapter(this, gattServiceData,
				new String[] { LIST_NAME, LIST_UUID }, gattCharacteristicData);
		gattServicesList.setAdapter(mServiceListAdapter);

		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click before onServiceConnected, or after onServiceDisconnected, finds no
				// service and is ignored.
				if (mBluetoothLeService == null) {
					return;
				}
				if (mConnected) {
					mBluetoothLeService.disconnect();
				} else {
					connectDevice();
				}
			}
		});

		mHandler = new Handler(new ControlActivityHandlerCallback());

		// Registered for the whole life of the screen, so no connection or data event is missed
		// while another screen or dialog is in front.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Binding only creates or attaches to the service; the connection attempt starts in
		// onServiceConnected.
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Closes any log file that is still open before this screen's log kind is set.
		FileLog.closeLogFile();
		FileLog.logKind = "Control";
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered first, so no broadcast updates views while the screen is
		// torn down.
		unregisterReceiver(mGattUpdateReceiver);
		// Unbinding closes the GATT connection (BluetoothLeService.onUnbind).
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
		Statics.setDeviceControlActivity(null);
		// Drops queued log messages so handleMessage cannot run after destruction.
		mHandler.removeCallbacksAndMessages(null);
		FileLog.closeLogFile();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so this exit animation replaces the default one; cleanNFinish
		// goes through here too.
		overridePendingTransition(0, R.anim.trans_right_out);
	}

	/**
	 * Public way to close the screen; it only calls finish.
	 */
	public void cleanNFinish() {
		finish();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast works because the service hands back its LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// The service casts its context to this activity when a read completes, so both are
			// handed over before anything can be read.
			mBluetoothLeService.setCntrHandler(mHandler);
			mBluetoothLeService.setContext(DeviceControlActivity.this);
			// initialize runs before connectDevice, which calls connect on the service.
			mBluetoothLeService.initialize();
			connectDevice();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// From here on the connect button does nothing until the service is bound again.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Only reports whether the service accepted the request; the real result arrives later as
	 * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. mBluetoothLeService must be set before
	 * this is called.
	 */
	private void connectDevice() {
		if (mBluetoothLeService.connect(mDeviceAddress)) {
			connectionState.setText(R.string.connecting);
		} else {
			connectionState.setText(R.string.connection_fail);
		}
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				mConnected = true;
				// the service starts discovering services as soon as it is connected
				connectionState.setText(R.string.connected_discovering);
				btnConnect.setText(R.string.btn_disconnect);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// A disconnect that comes before any connect ends a failed attempt.
				connectionState.setText(mConnected ? R.string.disconnected : R.string.connection_fail);
				// Cleared only after the text above is chosen, because that choice reads the old
				// value.
				mConnected = false;
				btnConnect.setText(R.string.btn_connect);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				connectionState.setText(R.string.connected);
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// the values were already stored by updateCharaDataInList
				mServiceListAdapter.notifyDataSetChanged();
			} else if (BluetoothLeService.ACTION_DESC_AVAILABLE.equals(action)) {
				// The parcel names the characteristic and descriptor UUIDs together with the bytes
				// read.
				updateDescDataInList((DescParcelable) intent.getParcelableExtra(BluetoothLeService.EXTRA_DESC));
				mServiceListAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Only the five actions added here reach onReceive; an action handled there but missing here
	 * would never arrive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_DESC_AVAILABLE);
		return intentFilter;
	}

	/**
	 * Rebuilds the service list from the discovered services, then asks for every descriptor's
	 * value. The values arrive later through ACTION_DESC_AVAILABLE.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null list leaves the current list and its contents as they were.
		if (gattServices == null) return;
		String unknownServiceString = getResources().getString(R.string.unknown_service);
		String unknownCharaString = getResources().getString(R.string.unknown_characteristic);

		// All three lists are cleared together so that group index i means the same service in
		// each of them.
		gattServiceData.clear();
		gattCharacteristicData.clear();
		mGattCharacteristics.clear();

		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			String svc_uuid = gattService.getUuid().toString();
			// UUIDs not in the table are shown with the unknown-service text.
			currentServiceData.put(LIST_NAME, MyGattAttributes.lookupService(svc_uuid, unknownServiceString));
			currentServiceData.put(LIST_UUID, svc_uuid);
			gattServiceData.add(currentServiceData);

			ArrayList<BleCharacteristicData> gattCharacteristicGroupData = new ArrayList<BleCharacteristicData>();
			ArrayList<BluetoothGattCharacteristic> charas =
					new ArrayList<BluetoothGattCharacteristic>(gattService.getCharacteristics());
			for (BluetoothGattCharacteristic gattCharacteristic : charas) {
				BleCharacteristicData c_data = new BleCharacteristicData();
				c_data.uuid = gattCharacteristic.getUuid();
				c_data.uuidString = c_data.uuid.toString();
				c_data.nameString = MyGattAttributes.lookupCharacteristic(c_data.uuidString, unknownCharaString);
				c_data.propInt = gattCharacteristic.getProperties();
				// Properties as eight binary digits; for example read (0x02), write (0x08) and
				// notify (0x10) sum to 0x1A and show as "00011010".
				c_data.propString = MyPopFunc.byteToBinaryString(c_data.propInt);
				c_data.permission = gattCharacteristic.getPermissions();
				ArrayList<BluetoothGattDescriptor> descs =
						(ArrayList<BluetoothGattDescriptor>) gattCharacteristic.getDescriptors();
				c_data.descArray = BleCharacteristicData.getDescDataArrayFromDescArray(descs);
				gattCharacteristicGroupData.add(c_data);

				for (BluetoothGattDescriptor desc : descs) {
					// One read request per descriptor; each result arrives through
					// ACTION_DESC_AVAILABLE and is stored by updateDescDataInList.
					mBluetoothLeService.readDescriptor(desc);
				}
			}
			gattCharacteristicData.add(gattCharacteristicGroupData);
			// Added in the same pass as gattCharacteristicData, which keeps index [i][j] pointing
			// at the same characteristic in both lists.
			mGattCharacteristics.add(charas);
		}
		// Refreshes the list at once; descriptor values are filled in as their reads complete.
		mServiceListAdapter.notifyDataSetChanged();
	}

	/**
	 * Called by BluetoothLeService on a binder thread when a characteristic value arrives, so it
	 * only stores the value; ACTION_DATA_AVAILABLE refreshes the list afterwards. Returns null if
	 * the characteristic is not in the list.
	 */
	public BleCharacteristicData updateCharaDataInList(BluetoothGattCharacteristic chara) {
		// Searches the groups in order and stops at the first one that holds chara; its index j is
		// then used in gattCharacteristicData, which relies on the two lists being built side by
		// side.
		for (int i = 0; i < mGattCharacteristics.size(); i++) {
			int j = mGattCharacteristics.get(i).indexOf(chara);
			if (j >= 0) {
				BleCharacteristicData c_data = gattCharacteristicData.get(i).get(j);
				// For example, the bytes 0x01 0xA2 are stored as "01A2".
				c_data.recvByteString = MyPopFunc.byteArrayToHexString(chara.getValue());
				c_data.recvString = getValueString(c_data, chara.getValue());
				return c_data;
			}
		}
		return null;
	}

	/**
	 * Stores a read or written descriptor value in its characteristic's descArray. A presentation
	 * format value also becomes the characteristic's dFormat.
	 */
	private void updateDescDataInList(DescParcelable desc) {
		// Matches the characteristic UUID first and the descriptor UUID second, both ignoring
		// case. It stops at the first descriptor that matches, so when two characteristics share a
		// UUID only the first one found is updated.
		for (ArrayList<BleCharacteristicData> c_group : gattCharacteristicData) {
			for (BleCharacteristicData c_data : c_group) {
				if (!c_data.uuidString.equalsIgnoreCase(desc.getCharaUuid())) continue;
				for (BleCharacteristicData.CharDescData d_data : c_data.descArray) {
					if (d_data.uuidString.equalsIgnoreCase(desc.getDescUuid())) {
						d_data.valueBytes = desc.getDescValues();
						if (d_data.valueBytes != null) {
							d_data.valueHexString = MyPopFunc.byteArrayToHexString(d_data.valueBytes);
							// Decoded with the platform default charset.
							d_data.valueString = new String(d_data.valueBytes);
							if (d_data.uuidString.equalsIgnoreCase(MyDescriptors.DES_CPF) && d_data.valueBytes.length >= 2) {
								// Keeps only the format and exponent bytes; a value beginning 04
								// 00 sets dFormat to {04, 00}.
								c_data.dFormat = Arrays.copyOf(d_data.valueBytes, 2);
							}
						} else {
							// A null value clears both texts so an older value is not left on
							// screen.
							d_data.valueHexString = null;
							d_data.valueString = null;
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * A value as text: by the characteristic's presentation format once one has been read,
	 * otherwise as plain text.
	 */
	private static String getValueString(BleCharacteristicData c_data, byte[] value) {
		// DESC_CPF_FORMAT_RFU in the first byte means no format; any other code is passed to
		// MyDescriptors with the exponent byte.
		if (c_data.dFormat[0] != MyDescriptors.DESC_CPF_FORMAT_RFU) {
			return MyDescriptors.getStringValueWithFormat(value, c_data.dFormat);
		}
		return new String(value);
	}

	public void onReadClick(int groupPosition, int childPosition) {
		// The adapter's group and child positions index straight into mGattCharacteristics.
		BluetoothGattCharacteristic chara = mGattCharacteristics.get(groupPosition).get(childPosition);
		mBluetoothLeService.readCharacteristic(chara);

		// NR : each click also switches notifications; isChecked marks those switched on.
		if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			BleCharacteristicData c_data = gattCharacteristicData.get(groupPosition).get(childPosition);
			// Each click flips the flag: the first click turns notification on, the second turns
			// it off, and the new state goes to the service.
			c_data.isChecked = !c_data.isChecked;
			mBluetoothLeService.setCharacteristicNotification(chara, c_data.isChecked);
		}
	}

	public void onWriteClick(int groupPosition, int childPosition) {
		final BluetoothGattCharacteristic chara = mGattCharacteristics.get(groupPosition).get(childPosition);
		final BleCharacteristicData c_data = gattCharacteristicData.get(groupPosition).get(childPosition);

		View dlg_view = getLayoutInflater().inflate(R.layout.write_dialog, null);
		TextView title_text = (TextView) dlg_view.findViewById(R.id.dialog_write_title);
		title_text.setText("Write Characteristic Value");
		final RadioButton radioStringIn = (RadioButton) dlg_view.findViewById(R.id.dialog_radio_string);
		final RadioButton radioHexIn = (RadioButton) dlg_view.findViewById(R.id.dialog_radio_hex);
		TextView string_hint = (TextView) dlg_view.findViewById(R.id.dialog_string_hint);
		// Hex is the default because the other input choice is hidden when the format is unknown.
		radioHexIn.setChecked(true);
		radioStringIn.setChecked(false);

		// The same format codes as ServerActivity's write dialog, and MyDescriptors.getBytesWithFormat.
		if (c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_SINT8 ||
				(c_data.dFormat[0] >= MyDescriptors.DESC_CPF_FORMAT_SINT16
				&& c_data.dFormat[0] <= MyDescriptors.DESC_CPF_FORMAT_SINT64)) {
			// Signed codes are SINT8, or SINT16 up to SINT64, which the range test takes as
			// consecutive codes.
			radioStringIn.setText("Signed Integer");
			string_hint.setText("ex)11 -9 123 -110");
		} else if (c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_UINT8 ||
				(c_data.dFormat[0] >= MyDescriptors.DESC_CPF_FORMAT_UINT16
				&& c_data.dFormat[0] <= MyDescriptors.DESC_CPF_FORMAT_UINT64)) {
			radioStringIn.setText("Unsigned Integer");
			string_hint.setText("ex)25 7 189");
		} else if (c_data.dFormat[0] >= MyDescriptors.DESC_CPF_FORMAT_FLOAT32
				&& c_data.dFormat[0] <= MyDescriptors.DESC_CPF_FORMAT_FLOAT) {
			radioStringIn.setText("Floating point number");
			string_hint.setText("ex)1.41 3.1E2 -2.3 -0.5E-3");
		} else if (c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_UTF8S ||
				c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_UTF16S) {
			radioStringIn.setText("Character String");
			string_hint.setText("ex)Hello");
		} else {
			// With no known format, hex is the only input left.
			radioStringIn.setVisibility(View.GONE);
			string_hint.setVisibility(View.GONE);
		}

		// Each button unchecks the other when it becomes checked, so only one input mode stays
		// selected.
		radioStringIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((RadioButton) v).isChecked()) {
					radioHexIn.setChecked(false);
				}
			}
		});
		radioHexIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((RadioButton) v).isChecked()) {
					radioStringIn.setChecked(false);
				}
			}
		});

		final EditText editInput = (EditText) dlg_view.findViewById(R.id.dialog_in_string);
		TextView btnWrite = (TextView) dlg_view.findViewById(R.id.dialog_btn_send);
		TextView btnCancel = (TextView) dlg_view.findViewById(R.id.dialog_btn_cancel);
		btnWrite.setText("Write");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dlg_view);
		final AlertDialog write_dialog = builder.create();
		// The button listeners below are set after show; clicks arrive later on the main thread,
		// so they are in place in time.
		write_dialog.show();

		btnWrite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String in_str = editInput.getText().toString();
				byte[] in_bytes;
				if (radioHexIn.isChecked()) {
					// No padding is allowed, so an odd digit count such as "123" gives null and
					// the toast below.
					in_bytes = MyPopFunc.getByteArrayFromHexString(in_str, false);
				} else {
					// Text is parsed by the characteristic's format code.
					in_bytes = MyDescriptors.getBytesWithFormat(in_str, c_data.dFormat[0]);
				}
				// The dialog stays open so the input can be corrected.
				if (in_bytes == null) {
					Toast.makeText(DeviceControlActivity.this, "Invalid input", Toast.LENGTH_SHORT).show();
					return;
				}
				// Values kept for display beside the row.
				c_data.sendByteString = MyPopFunc.byteArrayToHexString(in_bytes);
				c_data.sendString = getValueString(c_data, in_bytes);
				// The value is set on the characteristic before the write request, because
				// writeCharacteristic sends the characteristic's current value.
				chara.setValue(in_bytes);
				mBluetoothLeService.writeCharacteristic(chara);
				mServiceListAdapter.notifyDataSetChanged();
				// Closed only after a valid value was sent.
				write_dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				write_dialog.dismiss();
			}
		});
	}

	private void openHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dlg_view = mInflater.inflate(R.layout.help_dialog, null);
		((TextView) dlg_view.findViewById(R.id.help_title)).setText("[ Device Control Help ]");
		((TextView) dlg_view.findViewById(R.id.help_content)).setText(R.string.help_device_control);
		builder.setView(dlg_view);
		// The listener is empty; the dialog closes on the button press by itself.
		builder.setNeutralButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}

	/**
	 * Runs on the main thread through mHandler, so it may touch views.
	 */
	private class ControlActivityHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CNTR_HMSG_UPDATE_LOG:
				// obj must be a LogMsg for this message code.
				addLog(((LogMsg) msg.obj).l_tic, ((LogMsg) msg.obj).msg_str);
				break;
			default:
				// Other codes return false so the Handler passes them on to its own handleMessage.
				return false;
			}
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_device_control, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem logToggle = menu.findItem(R.id.menu_device_control_toggle_log);
		logToggle.setVisible(true);
		// The title names the action the next tap performs.
		logToggle.setTitle(mLogShown ? R.string.log_hide_menu : R.string.log_show_menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Statics.goHome();
			return true;
		case R.id.menu_device_control_toggle_log:
			mLogShown = !mLogShown;
			if (mLogShown) {
				logLayout.setVisibility(View.VISIBLE);
			} else {
				logLayout.setVisibility(View.GONE);
			}
			// Calls onPrepareOptionsMenu again so the toggle title matches the new state.
			invalidateOptionsMenu();
			return true;
		case R.id.menu_device_control_help:
			openHelpDialog();
			return true;
		default:
			break;
		}
		// Items not handled above go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Log entry passed from BluetoothLeService with CNTR_HMSG_UPDATE_LOG. l_tic is formatted as the
	 * entry's timestamp.
	 */
	public static class LogMsg {
		/**
		 * Milliseconds since the epoch, as getTimeStampStringLong expects.
		 */
		long l_tic;
		String msg_str;
	}

	public void addLog(long lTic, String logText) {
		// The list refreshes right after each added row.
		logAdapter.addLogItem(MyPopFunc.getTimeStampStringLong(lTic), logText);
		logAdapter.notifyDataSetChanged();
	}
}
