/*
 * An Android screen that drives a local GATT server and shows its state. onCreate binds
 * BleServerService and creates a main-thread Handler, which it hands to AdvSettings and, once
 * connected, to the service. Those components post SVR_HMSG_* messages, and
 * ServerActivityHandlerCallback turns each one into a view update. Views live in fixed slots: two
 * services, the first with four characteristic rows and the second with two.
 * ServiceSettings.serviceDataList is indexed by the same service and characteristic positions as
 * the service's getServices() list. Advertising can only start after the bound service's
 * initialize() returns 0, and an advertising-start message may arm a timed stop.
 */
package com.garmero.bletool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Position arguments named s_pos and c_pos throughout are a service index and a characteristic
 * index. They must stay within the slot arrays below: 0..1 for the service, 0..3 under service 0
 * and 0..1 under service 1.
 */
public class ServerActivity extends Activity {
	private final static String TAG = "BleServerAct";
	
	/**
	 * These are the msg.what codes that ServerActivityHandlerCallback switches on. The handler
	 * carrying them is given to both AdvSettings and BleServerService, so a new code needs a case
	 * there; otherwise handleMessage returns false for it.
	 */
	public static final int SVR_HMSG_ADV_START = 1001;
	public static final int SVR_HMSG_ADV_STOP  = 1002;
	public static final int SVR_HMSG_UPDATE_DEVICE_NAME = 1010;
	public static final int SVR_HMSG_UPDATE_VIEW_CONTENT = 1011;
	public static final int SVR_HMSG_UPDATE_SERVICE_LIST = 1021;
	public static final int SVR_HMSG_UPDATE_CHARA_RECV = 1031;
	public static final int SVR_HMSG_UPDATE_CHARA_WRITE = 1032;
	public static final int SVR_HMSG_CHARA_WRITE_INIT = 1033;
	public static final int SVR_HMSG_ADD_CON_DEVICE = 1041;
	public static final int SVR_HMSG_REM_CON_DEVICE = 1042;
	public static final int SVR_HMSG_UPDATE_LOG = 1091;
	public static final int SVR_HMSG_TOAST = 1092;
	
	ProgressBar advProgress;
	Button btnAdvertise;
	TextView warnNotSupport;
	ScrollView contentView;
	TextView btnAdvSettingShow;
	TextView advSettingsView;
	/**
	 * Mirrors whether advSettingsView is shown. It is only changed together with the label and
	 * visibility in hideAdvSettingsView and showAdvSettingsView, so the three never drift apart.
	 */
	boolean bShowAdvSettings = false;
	TextView serviceEnableText;
	
	TextView connectedDeviceListTitle;
	TextView connectedDeviceStateMsg;
	ScrollView connectedDeviceListScrollView;
	LinearLayout connectedDeviceListLayout;
	/**
	 * Holds one entry per connected device. Entries are unique by address, compared
	 * case-insensitively, and the list order matches the order the rows were added to
	 * connectedDeviceListLayout.
	 */
	ArrayList<DeviceListItemView> conDevViewArray = new ArrayList<DeviceListItemView>();
	
	LinearLayout serviceListLayout;
	/**
	 * The outer length of 2 is the number of service slots. updateServiceListView relies on it
	 * through max_svc_size.
	 */
	LinearLayout[] serviceListService = new LinearLayout[2];
	TextView[] serviceListServiceName = new TextView[2];
	TextView[] serviceListServiceUuid = new TextView[2];
	/**
	 * The inner arrays are allocated in onCreate, four rows for service 0 and two for service 1.
	 * Every [s][c] array below uses the same shape, so the same indexes address one characteristic
	 * row.
	 */
	RelativeLayout[][] serviceListChara = new RelativeLayout[2][];
	TextView[][] serviceListCharaName = new TextView[2][];
	TextView[][] serviceListCharaUuid = new TextView[2][];
	TextView[][] serviceListCharaProp = new TextView[2][];
	TextView[][] serviceListCharaDesc = new TextView[2][];
	LinearLayout[][] serviceListCharaRecvLayout = new LinearLayout[2][];
	LinearLayout[][] serviceListCharaWriteLayout = new LinearLayout[2][];
	TextView[][] serviceListCharaRecvValue = new TextView[2][];
	TextView[][] serviceListCharaRecvValueHex = new TextView[2][];
	TextView[][] serviceListCharaWriteValue = new TextView[2][];
	TextView[][] serviceListCharaWriteValueHex = new TextView[2][];
	TextView[][] serviceListCharaWriteBtn = new TextView[2][];
	
	/**
	 * This is null until onServiceConnected runs, and null again after a disconnect or onDestroy.
	 * Most callers check for null first.
	 */
	BleServerService mBleServerService;
	
	private BluetoothAdapter mBTAdapter;
	/**
	 * Becomes true only when initialize() returns 0. While false, the settings toggle stays hidden
	 * and the two settings menu items are disabled.
	 */
	private boolean bCanAdv = false;
	
	LinearLayout logLayout;
	ListView logList;
	LogListAdapter logAdapter;
	boolean mLogShown = false;
	
	/**
	 * Created in onCreate on the main thread, so it uses the main looper. Every message, including
	 * those posted from service callbacks, is therefore handled on the UI thread.
	 */
	Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		// Sets the slide-in animation for entering. The matching exit animation is applied in
		// finish().
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		
		// Registers this instance with Statics. onDestroy clears it again with null.
		Statics.setServerActivity(this);
		// Runs before the adapter name is copied into AdvSettings.devName further down.
		AdvSettings.init();
		
		getActionBar().setTitle("Gatt Server");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		btnAdvertise = (Button) findViewById(R.id.ble_server_btn_adv);
		advProgress = (ProgressBar) findViewById(R.id.ble_server_progress);
		advProgress.setVisibility(View.GONE);
		warnNotSupport = (TextView) findViewById(R.id.ble_server_warn_not_supported);
		contentView = (ScrollView) findViewById(R.id.ble_server_content_layout);
		btnAdvSettingShow = (TextView) findViewById(R.id.ble_server_btn_show_adv_settings);
		advSettingsView = (TextView) findViewById(R.id.ble_server_adv_settings_view);
		btnAdvSettingShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!bCanAdv) {
					// if BLE can not be supported, show nothing!
					hideAdvSettingsView();
				} else {
					toggleAdvSettingsView();
				}
			}
		});
		// The settings text starts hidden, whatever bShowAdvSettings held.
		hideAdvSettingsView();
		serviceEnableText = (TextView) findViewById(R.id.ble_server_service_list_enable);
		
		connectedDeviceListTitle = (TextView) findViewById(R.id.ble_server_connected_device_list_title);
		connectedDeviceStateMsg = (TextView) findViewById(R.id.ble_server_connected_device_list_state);
		connectedDeviceListScrollView = (ScrollView) findViewById(R.id.ble_server_connected_device_list_scroll);
		connectedDeviceListLayout = (LinearLayout) findViewById(R.id.ble_server_connected_device_list_layout);
		// The connected-device list starts collapsed. Tapping its title toggles it through
		// toggleDevListView.
		connectedDeviceListScrollView.setVisibility(View.GONE);
		connectedDeviceListTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDevListView();
			}
		});
		
		serviceListLayout = (LinearLayout) findViewById(R.id.ble_server_service_list_layout);
		serviceListService[0] = (LinearLayout) serviceListLayout.findViewById(R.id.ble_server_service_list_svc_01);
		serviceListService[1] = (LinearLayout) serviceListLayout.findViewById(R.id.ble_server_service_list_svc_02);
		serviceListServiceName[0] = (TextView) serviceListService[0].findViewById(R.id.group_service_name);
		serviceListServiceUuid[0] = (TextView) serviceListService[0].findViewById(R.id.group_service_uuid);
		serviceListServiceName[1] = (TextView) serviceListService[1].findViewById(R.id.group_service_name);
		serviceListServiceUuid[1] = (TextView) serviceListService[1].findViewById(R.id.group_service_uuid);
		// These sizes, four and two, must match the number of service_list_chara_NN ids looked up
		// below. They must also match max_chara_size in updateServiceListView.
		serviceListChara[0] = new RelativeLayout[4];
		serviceListChara[1] = new RelativeLayout[2];
		serviceListCharaName[0] = new TextView[4];
		serviceListCharaName[1] = new TextView[2];
		serviceListCharaUuid[0] = new TextView[4];
		serviceListCharaUuid[1] = new TextView[2];
		serviceListCharaProp[0] = new TextView[4];
		serviceListCharaProp[1] = new TextView[2];
		serviceListCharaDesc[0] = new TextView[4];
		serviceListCharaDesc[1] = new TextView[2];
		serviceListCharaRecvLayout[0] = new LinearLayout[4];
		serviceListCharaRecvLayout[1] = new LinearLayout[2];
		serviceListCharaWriteLayout[0] = new LinearLayout[4];
		serviceListCharaWriteLayout[1] = new LinearLayout[2];
		serviceListCharaRecvValueHex[0] = new TextView[4];
		serviceListCharaRecvValueHex[1] = new TextView[2];
		serviceListCharaRecvValue[0] = new TextView[4];
		serviceListCharaRecvValue[1] = new TextView[2];
		serviceListCharaWriteValueHex[0] = new TextView[4];
		serviceListCharaWriteValueHex[1] = new TextView[2];
		serviceListCharaWriteValue[0] = new TextView[4];
		serviceListCharaWriteValue[1] = new TextView[2];
		serviceListCharaWriteBtn[0] = new TextView[4];
		serviceListCharaWriteBtn[1] = new TextView[2];
		serviceListChara[0][0] = (RelativeLayout) serviceListService[0].findViewById(R.id.service_list_chara_01);
		serviceListChara[0][1] = (RelativeLayout) serviceListService[0].findViewById(R.id.service_list_chara_02);
		serviceListChara[0][2] = (RelativeLayout) serviceListService[0].findViewById(R.id.service_list_chara_03);
		serviceListChara[0][3] = (RelativeLayout) serviceListService[0].findViewById(R.id.service_list_chara_04);
		serviceListChara[1][0] = (RelativeLayout) serviceListService[1].findViewById(R.id.service_list_chara_01);
		serviceListChara[1][1] = (RelativeLayout) serviceListService[1].findViewById(R.id.service_list_chara_02);
		// A single pass fills both services. Index i fills service 0's rows while it is below 4
		// and service 1's rows while it is below 2.
		for (int i = 0; i < 5; i++) {
			// The final copy lets each write button's listener capture its own row index. It then
			// opens the dialog for exactly that service and characteristic pair.
			final int idx = i;
			if (i < 4) {
				serviceListCharaName[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_char_name);
				serviceListCharaUuid[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_char_uuid);
				serviceListCharaProp[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_char_properties);
				serviceListCharaDesc[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_desc_str);
				serviceListCharaRecvLayout[0][i] = (LinearLayout) serviceListChara[0][i].findViewById(R.id.child_char_read_layout);
				serviceListCharaWriteLayout[0][i] = (LinearLayout) serviceListChara[0][i].findViewById(R.id.child_char_write_layout);
				serviceListCharaRecvValueHex[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_char_read_hex);
				serviceListCharaRecvValue[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_char_read_str);
				serviceListCharaWriteValueHex[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_char_write_hex);
				serviceListCharaWriteValue[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_char_write_str);
				serviceListCharaWriteBtn[0][i] = (TextView) serviceListChara[0][i].findViewById(R.id.child_char_write_title);
				serviceListCharaWriteBtn[0][i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openWriteCharacteristicDialog(0, idx);
					}
				});
			}
			if (i < 2) {
				serviceListCharaName[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_char_name);
				serviceListCharaUuid[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_char_uuid);
				serviceListCharaProp[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_char_properties);
				serviceListCharaDesc[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_desc_str);
				serviceListCharaRecvLayout[1][i] = (LinearLayout) serviceListChara[1][i].findViewById(R.id.child_char_read_layout);
				serviceListCharaWriteLayout[1][i] = (LinearLayout) serviceListChara[1][i].findViewById(R.id.child_char_write_layout);
				serviceListCharaRecvValueHex[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_char_read_hex);
				serviceListCharaRecvValue[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_char_read_str);
				serviceListCharaWriteValueHex[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_char_write_hex);
				serviceListCharaWriteValue[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_char_write_str);
				serviceListCharaWriteBtn[1][i] = (TextView) serviceListChara[1][i].findViewById(R.id.child_char_write_title);
				serviceListCharaWriteBtn[1][i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openWriteCharacteristicDialog(1, idx);
					}
				});
			}
		}
		
		// The log panel stays hidden until the log menu item flips mLogShown.
		logLayout = (LinearLayout) findViewById(R.id.ble_server_log_layout);
		logList = (ListView) logLayout.findViewById(R.id.ble_server_log_list);
		logLayout.setVisibility(View.GONE);
		logAdapter = new LogListAdapter(this);
		logList.setAdapter(logAdapter);
		
        btnAdvertise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        toggleAdvertising();
			}
		});
        // The button stays disabled until onServiceConnected sees a successful initialize().
        btnAdvertise.setEnabled(false);
        
        // If the manager or the adapter is missing, showAlertAndFinish closes the activity once
        // the alert is dismissed. In that case mBTAdapter stays null.
        BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
        	mBTAdapter = btManager.getAdapter();
        	if (mBTAdapter != null) {
        		AdvSettings.devName = mBTAdapter.getName(); // default device name for BLE Advertisement...
        	} else {
        		showAlertAndFinish(getString(R.string.fail_bt_adapter));
        	}
        } else {
        	showAlertAndFinish(getString(R.string.fail_bt_manager));
        }
        
        Intent gattServiceIntent = new Intent(this, BleServerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later in
        // mServerServiceConnection, on the main thread after onCreate has returned, so mHandler
        // already exists by then.
        bindService(gattServiceIntent, mServerServiceConnection, Context.BIND_AUTO_CREATE);
        
        mHandler = new Handler(new ServerActivityHandlerCallback());
        // AdvSettings gets the same handler as the service, so its messages go through the same
        // callback.
        AdvSettings.setSvrHandler(mHandler);
        
        AdvSettings.makeAdvSettingsText();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start closes any open log file and sets the log kind to "Server" for later logging.
		FileLog.closeLogFile();
		FileLog.logKind = "Server";
		
		// Registered here and unregistered in onStop, so the receiver is active only while the
		// activity is visible.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBTReceiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    // No permission is requested here. Without fine location, the alert's dismissal finishes
	    // the activity, and the rest of this method still runs meanwhile.
	    if (!checkLocationPermission()) {
	    	showAlertAndFinish(getString(R.string.warn_pos_permission));
	    }
	    if (mBTAdapter != null) {
	    	if (!mBTAdapter.isEnabled()) {
	    		// enable() only requests turning the adapter on. The state change arrives through
	    		// ACTION_STATE_CHANGED.
	    		mBTAdapter.enable();
	    	}
	    }
		// Re-applies the settings text and the connectable-dependent visibility each time the
		// activity resumes.
		updateAdvSettingsViewContents();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The exception is swallowed so onStop cannot fail on that.
		try {
			unregisterReceiver(mBTReceiver);
		} catch (IllegalArgumentException e) {
			;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unbinding here matches the bind in onCreate. Clearing the handler's queue afterwards
		// also drops a pending advRunnable, so no timed stop fires after destruction.
		unbindService(mServerServiceConnection);
		mBleServerService = null;
		Statics.setServerActivity(null);
		mHandler.removeCallbacksAndMessages(null);
		FileLog.closeLogFile();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.trans_left_out);
	}
	
	public void cleanNFinish() {
		finish();
	}
	
	/**
	 * Returns true only when ACCESS_FINE_LOCATION is granted. Any other check result returns
	 * false.
	 */
	private boolean checkLocationPermission() {
	    int permissionCheck = ContextCompat.checkSelfPermission(this,
	            Manifest.permission.ACCESS_FINE_LOCATION);
	    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
	    	return true;
	    } else {
	    	return false;
	    }
	}
	
	private final ServiceConnection mServerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// BLE Server Service is connected so that we have the reference of BleServerService!
			mBleServerService = ((BleServerService.LocalBinder) service).getService();
			// The handler is handed over before initialize(), so the service already holds it when
			// initialization runs.
			mBleServerService.setSvrHandler(mHandler);
			int r_init = mBleServerService.initialize();
			// A non-zero result keeps advertising disabled and bCanAdv false. -4 shows the
			// not-supported warning, and any other value only shows a toast.
			if (r_init != 0) {
				serviceListLayout.setVisibility(View.GONE);
				// -4 : BLE peripheral feature is not supported
				if (r_init == -4) {
					warnNotSupport.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(ServerActivity.this, "Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show();
				}
			} else {
				btnAdvertise.setEnabled(true);
				serviceListLayout.setVisibility(View.VISIBLE);
				warnNotSupport.setVisibility(View.GONE);
				
				bCanAdv = true;
				// invalidateOptionsMenu makes onCreateOptionsMenu inflate the menu afresh. Items
				// that onPrepareOptionsMenu disabled while bCanAdv was false come back enabled.
				invalidateOptionsMenu(); // redraw options menu
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the reference is dropped. The button and bCanAdv keep their last state.
			mBleServerService = null;
		}
	};  
	
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields BluetoothAdapter.ERROR, which falls to the default case
				// and is ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					// turn Bluetooth back on
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The enable request runs 500 ms after the adapter reports STATE_OFF,
							// so Bluetooth is switched back on whenever it is turned off.
							mBTAdapter.enable();
						}
					}, 500);
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Chooses stop or start from the service's isAdvertising flag. It does nothing while the
	 * service is unbound.
	 */
	private void toggleAdvertising() {
		if (mBleServerService != null) {
			if (mBleServerService.isAdvertising) {
				stopAdvertising();
			} else {
				startAdvertising();
			}
		}
	}
	
	/**
	 * Posted with AdvSettings.advTimeout as the delay when advertising starts. When it fires, it
	 * stops advertising through the service.
	 */
	private Runnable advRunnable = new Runnable() {
		@Override
		public void run() {
			stopAdvertising();
		}
	};
	
	/**
	 * Both branches re-enable the button that startAdvertising disabled. The stop branch also
	 * cancels any pending timed stop, so a manual stop leaves no stale timer behind.
	 */
	public void updateAdvButton(boolean b_start) {
		if (b_start) {
			// advertise started!
			btnAdvertise.setEnabled(true);
			btnAdvertise.setText(R.string.adv_stop);
			advProgress.setVisibility(View.VISIBLE);
		} else {
			mHandler.removeCallbacks(advRunnable);
			// advertise stopped!
			btnAdvertise.setEnabled(true);
			btnAdvertise.setText(R.string.adv_start);
			advProgress.setVisibility(View.GONE);
		}
	}
	
	public void startAdvertising() {
		if (mBleServerService != null) {
			// The button stays disabled until an advertising start or stop message reaches
			// updateAdvButton. This blocks repeated start requests in the meantime.
			btnAdvertise.setEnabled(false);
			mBleServerService.startBleAdvertising();
		}
	}
	
	public void stopAdvertising() {
		if (mBleServerService != null) {
			// The button and progress bar change only when SVR_HMSG_ADV_STOP is handled, not here.
			mBleServerService.stopBleAdvertising();
		}
	}
	
	public void updateDeviceName() {
		// Change the GAP Device Name using BluetoothAdapter
		mBTAdapter.setName(AdvSettings.devName);
	}
	
	private void hideAdvSettingsView() {
		btnAdvSettingShow.setText(R.string.adv_show_settings);
		advSettingsView.setVisibility(View.GONE);
		bShowAdvSettings = false;
		
	}
	private void showAdvSettingsView() {
		btnAdvSettingShow.setText(R.string.adv_hide_settings);
		advSettingsView.setVisibility(View.VISIBLE);
		bShowAdvSettings = true;
		
	}
	private void toggleAdvSettingsView() {
		if (bShowAdvSettings) {
			hideAdvSettingsView();
		} else {
			showAdvSettingsView();
		}
	}
	/**
	 * When AdvSettings.connectable is false, the service and device content is hidden and
	 * serviceEnableText is shown instead. When it is true, the opposite applies.
	 */
	private void updateAdvSettingsViewContents() {
		advSettingsView.setText(AdvSettings.getAdvSettingsString());
		if (AdvSettings.connectable) {
			serviceEnableText.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		} else {
			serviceEnableText.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
	}
	
	private void toggleDevListView() {
		// Uses the view's own visibility as the state, so no separate flag is needed.
		if (connectedDeviceListScrollView.getVisibility() == View.VISIBLE) {
			connectedDeviceListScrollView.setVisibility(View.GONE);
		} else {
			connectedDeviceListScrollView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * s_pos and c_pos index ServiceSettings.serviceDataList and the service's characteristics
	 * alike. The format of that entry decides which input modes the dialog offers.
	 */
	private void openWriteCharacteristicDialog(final int s_pos, final int c_pos) {
		if (mBleServerService == null) {
			Toast.makeText(this, "Server is not Running", Toast.LENGTH_SHORT).show();
		} else {
			View dlg_view = getLayoutInflater().inflate(R.layout.write_dialog, null);
			TextView title_text = (TextView) dlg_view.findViewById(R.id.dialog_write_title);
			title_text.setText("Write Characteristic Value");
			final RadioButton radioStringIn = (RadioButton) dlg_view.findViewById(R.id.dialog_radio_string);
			final RadioButton radioHexIn = (RadioButton) dlg_view.findViewById(R.id.dialog_radio_hex);
			TextView string_hint = (TextView) dlg_view.findViewById(R.id.dialog_string_hint);
			// Hex input is the default. The two click listeners below uncheck the other button by
			// hand, keeping the choice exclusive.
			radioHexIn.setChecked(true);
			radioStringIn.setChecked(false);
			
			// check character format (GATT presentation format codes)
			BleCharacteristicData c_data = ServiceSettings.serviceDataList.
					get(s_pos).charaArray.get(c_pos);
			// Only the first byte of dFormat is read, as a GATT presentation format code. Every
			// other code, such as the 12-bit, 128-bit and 20601 formats, gets hex input only.
			// sendInitData uses the same ranges, so change both together.
			if (c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_SINT8 ||
					(c_data.dFormat[0] >= MyDescriptors.DESC_CPF_FORMAT_SINT16
					&& c_data.dFormat[0] <= MyDescriptors.DESC_CPF_FORMAT_SINT64)) {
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
				// With the string option hidden, hex stays checked and is the only input mode.
				radioStringIn.setVisibility(View.GONE);
				string_hint.setVisibility(View.GONE);
			}
			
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
			// The dialog is shown before its buttons get listeners. Both handlers close it through
			// the write_dialog reference.
			write_dialog.show();
				
			btnWrite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String in_str = editInput.getText().toString(); 
					// Exactly one of the byte and text arguments is non-null: bytes from parsed
					// hex, or the typed text unchanged.
					if (radioHexIn.isChecked()) { // hex sending!
						// check input as hex-string!
						byte[] in_bytes = MyPopFunc.getByteArrayFromHexString(in_str, false);
						mBleServerService.writeToCharacteristic(s_pos, c_pos, in_bytes, null);
					} else {
						mBleServerService.writeToCharacteristic(s_pos, c_pos, null, in_str);
					}
					// The dialog closes after the call, whatever the write did.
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
	}
	
	/**
	 * Fills the slots from serviceDataList rather than from live GATT objects, hiding unchecked
	 * services and characteristics. List positions index the slot arrays directly, so the list may
	 * hold at most two services, with at most four and two characteristics.
	 */
	private void makeServiceListView() {
		int svc_size = ServiceSettings.serviceDataList.size();
		BleServiceData svc_data;
		for (int i = 0; i < svc_size; i++) {
			svc_data = ServiceSettings.serviceDataList.get(i);
			if (svc_data.isChecked == true) {
				serviceListService[i].setVisibility(View.VISIBLE);
				serviceListServiceName[i].setText(
						MyGattAttributes.lookupService(svc_data.uuidString, getText(R.string.custom_service).toString()));
				serviceListServiceUuid[i].setText("("+svc_data.uuidString+")");
				RelativeLayout.LayoutParams l_params =
						(RelativeLayout.LayoutParams)serviceListServiceName[i].getLayoutParams();
				// Both the name and the UUID get a 10 dp left margin, converted to pixels for the
				// current display density.
				l_params.leftMargin = MyPopFunc.convertDpToPixel(10.0F);
				serviceListServiceName[i].setLayoutParams(l_params);
				RelativeLayout.LayoutParams l_params1 =
						(RelativeLayout.LayoutParams)serviceListServiceUuid[i].getLayoutParams();
				l_params1.leftMargin = MyPopFunc.convertDpToPixel(10.0F);
				serviceListServiceUuid[i].setLayoutParams(l_params1);
				
				int chara_size = svc_data.charaArray.size();
				for (int j = 0; j < chara_size; j++) {
					final BleCharacteristicData chara_data = svc_data.charaArray.get(j);
					if (chara_data.isChecked == true) {
						serviceListCharaName[i][j].setText(
								MyGattAttributes.lookupCharacteristic(chara_data.uuidString, getText(R.string.custom_chara).toString()));
						serviceListCharaUuid[i][j].setText("("+chara_data.uuidString+")");
						serviceListCharaProp[i][j].setText(
								"Property : "+chara_data.propString);
						serviceListCharaProp[i][j].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								PropertyParser.buildDialog(ServerActivity.this,
										(byte)chara_data.propInt, chara_data.propString).show();
							}
						});
						
						// Builds one text block listing each descriptor's UUID and hex value. For
						// the user-description descriptor, it also adds the stored text.
						String desc_str = "descriptor : ";
						if (chara_data.descArray == null || chara_data.descArray.size() <= 0) {
							desc_str += "null";
						} else {
							for (BleCharacteristicData.CharDescData d_data : chara_data.descArray) {
								desc_str +=("\n("+d_data.uuidString+")");
								desc_str +=("\n    : "+d_data.valueHexString);
								// The case-insensitive compare lets a UUID string match DES_CUD in
								// either letter case.
								if (d_data.uuidString.equalsIgnoreCase(MyDescriptors.DES_CUD)) {
									desc_str += "\n    : "+d_data.valueString;
								}
							}
						}
						serviceListCharaDesc[i][j].setText(desc_str);
						serviceListCharaDesc[i][j].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								MyDescriptors.buildDisplayDialog(ServerActivity.this, null,
										chara_data.descArray).show();
							}
						});
						serviceListChara[i][j].setVisibility(View.VISIBLE);
					} else {
						serviceListChara[i][j].setVisibility(View.GONE);
					}
				}
			} else {
				serviceListService[i].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Handles SVR_HMSG_CHARA_WRITE_INIT by giving each readable or broadcast characteristic a
	 * starting value. It walks the live services and reads format data from serviceDataList at the
	 * same positions, so the two lists must line up. updateServiceListView rebuilds the list from
	 * those services to keep them in step.
	 */
	private void sendInitData() {
		ArrayList<BluetoothGattService> svc_list =
				(ArrayList<BluetoothGattService>) mBleServerService.getServices();
		BluetoothGattService gatt_svc;
		ArrayList<BluetoothGattCharacteristic> svc_charas;
		BleCharacteristicData c_data;
		int chara_size, svc_size;
		svc_size = svc_list.size();
		for (int s_pos = 0; s_pos < svc_size; s_pos++) {
			gatt_svc = svc_list.get(s_pos);
			svc_charas = (ArrayList<BluetoothGattCharacteristic>) gatt_svc.getCharacteristics();
			chara_size = svc_charas.size();
			for (int c_pos = 0; c_pos < chara_size; c_pos++) {
				c_data = ServiceSettings.serviceDataList.
						get(s_pos).charaArray.get(c_pos);
				// Characteristics with neither READ nor BROADCAST are skipped, so write-only or
				// notify-only ones get no starting value.
				if ((c_data.propInt & BluetoothGattCharacteristic.PROPERTY_READ) != 0 ||
						(c_data.propInt & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
					String in_str;
					if (c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_SINT8 ||
							(c_data.dFormat[0] >= MyDescriptors.DESC_CPF_FORMAT_SINT16
							&& c_data.dFormat[0] <= MyDescriptors.DESC_CPF_FORMAT_SINT64)) {
						in_str = ServiceSettings.InitDataSint;
					} else if (c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_UINT8 ||
							(c_data.dFormat[0] >= MyDescriptors.DESC_CPF_FORMAT_UINT16
							&& c_data.dFormat[0] <= MyDescriptors.DESC_CPF_FORMAT_UINT64)) {
						in_str = ServiceSettings.InitDataUint;
					} else if (c_data.dFormat[0] >= MyDescriptors.DESC_CPF_FORMAT_FLOAT32
							&& c_data.dFormat[0] <= MyDescriptors.DESC_CPF_FORMAT_FLOAT) {
						in_str = ServiceSettings.InitDataFloat;
					} else if (c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_UTF8S ||
							c_data.dFormat[0] == MyDescriptors.DESC_CPF_FORMAT_UTF16S) {
						in_str = ServiceSettings.InitDataString;
					} else {
						// Any other format gets the text "00", passed through the same string
						// argument as the other cases.
						in_str = "00";
					}
					mBleServerService.writeToCharacteristic(s_pos, c_pos, null, in_str);
				}
			}
		}
	}
	
	/**
	 * Runs on SVR_HMSG_UPDATE_SERVICE_LIST and rebuilds serviceDataList from the live services
	 * before filling the slots. Services beyond two, or characteristics beyond a slot's row count,
	 * are not shown. Slots past the end of the lists are hidden.
	 */
	private void updateServiceListView() {
		if (mBleServerService != null) {
			ArrayList<BluetoothGattService> svc_list =
					(ArrayList<BluetoothGattService>) mBleServerService.getServices();
			
			// This must run before any code that reads serviceDataList by position. sendInitData
			// and the write dialog both do.
			ServiceSettings.makeServiceDataWithServiceList(svc_list);
			
			BluetoothGattService gatt_svc;
			ArrayList<BluetoothGattCharacteristic> svc_charas;
			ArrayList<BluetoothGattDescriptor> desc_list;
			int chara_size, desc_size, svc_size, max_svc_size, max_chara_size;
			svc_size = svc_list.size();
			max_svc_size = 2;
			for (int i = 0; i < max_svc_size; i++) {
				if (i >= svc_size) {
					serviceListService[i].setVisibility(View.GONE);
				} else {
					gatt_svc = svc_list.get(i);
					serviceListService[i].setVisibility(View.VISIBLE);
					serviceListServiceName[i].setText(
							MyGattAttributes.lookupService(gatt_svc.getUuid().toString(), getText(R.string.custom_service).toString()));
					serviceListServiceUuid[i].setText("("+gatt_svc.getUuid().toString()+")");
							
					svc_charas = (ArrayList<BluetoothGattCharacteristic>) gatt_svc.getCharacteristics();
					// With no characteristic list, this service's rows keep whatever they showed
					// before.
					if (svc_charas == null) {
						continue;
					}
					chara_size = svc_charas.size();
					// The row limits here must match the inner array sizes allocated in onCreate.
					if (i == 0) {
						max_chara_size = 4;
					} else {
						max_chara_size = 2;
					}
					for (int j = 0; j < max_chara_size; j++) {
						if (j >= chara_size) {
							serviceListChara[i][j].setVisibility(View.GONE);
						} else {
							serviceListChara[i][j].setVisibility(View.VISIBLE);
							final BluetoothGattCharacteristic chara = svc_charas.get(j);
							
							serviceListCharaName[i][j].setText(
									MyGattAttributes.lookupCharacteristic(chara.getUuid().toString(), getText(R.string.custom_chara).toString()));
							serviceListCharaUuid[i][j].setText("("+chara.getUuid().toString()+")");
							// Example: properties 0x1A, which is READ 0x02 plus WRITE 0x08 plus
							// NOTIFY 0x10. The checks below then show both the receive and the
							// write panels, and the write title reads "W/N".
							serviceListCharaProp[i][j].setText(
									"Property : "+MyPopFunc.byteToBinaryString(chara.getProperties()));
							serviceListCharaProp[i][j].setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									PropertyParser.buildDialog(ServerActivity.this,
											(byte)chara.getProperties(), null).show();
								}
							});
							
							// data received from clients arrives through the write properties
							if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
									(chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
									(chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0) {
								// Received text is cleared on every refresh, so values from before
								// the refresh are not shown.
								serviceListCharaRecvLayout[i][j].setVisibility(View.VISIBLE);
								serviceListCharaRecvValueHex[i][j].setText("");
								serviceListCharaRecvValue[i][j].setText("");
							} else {
								serviceListCharaRecvLayout[i][j].setVisibility(View.GONE);
							}
							if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0 ||
									(chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
								serviceListCharaWriteLayout[i][j].setVisibility(View.VISIBLE);
								serviceListCharaWriteValueHex[i][j].setText(
										MyPopFunc.byteArrayToHexString(chara.getValue()));
								// A characteristic not yet given a value shows empty text.
								serviceListCharaWriteValue[i][j].setText(chara.getValue() == null
										? "" : new String(chara.getValue()));
								// NOTIFY is tested first, so a characteristic that has both NOTIFY
								// and INDICATE is labelled "W/N".
								if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
									((TextView) serviceListCharaWriteLayout[i][j].findViewById(R.id.child_char_write_title)).setText("W/N");
								} else if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
									((TextView) serviceListCharaWriteLayout[i][j].findViewById(R.id.child_char_write_title)).setText("W/I");
								} else {
									((TextView) serviceListCharaWriteLayout[i][j].findViewById(R.id.child_char_write_title)).setText("W");
								}
							} else {
								serviceListCharaWriteLayout[i][j].setVisibility(View.GONE);
							}
							
							desc_list = (ArrayList<BluetoothGattDescriptor>) chara.getDescriptors();
							String desc_str = "descriptor : ";
							if (desc_list == null || desc_list.size() == 0) {
								desc_str += "null";
								serviceListCharaDesc[i][j].setText(desc_str);
								// continue moves straight to the next row, so this row gets no
								// descriptor click listener in this pass.
								continue;
							}
							desc_size = desc_list.size();
							BluetoothGattDescriptor d;
							for (int k = 0; k < desc_size; k++) {
								d = desc_list.get(k);
								desc_str +=("\n("+d.getUuid().toString()+")");
								// A descriptor without a value shows "null" and skips the UTF text
								// line, even when it is the user-description descriptor.
								if (d.getValue() == null) {
									desc_str += "\n    : null";
								} else {
									desc_str += "\n    : "+MyPopFunc.byteArrayToHexString(d.getValue());
									if (d.getUuid().toString().equalsIgnoreCase(MyDescriptors.DES_CUD)) {
										desc_str += "\n    : "+new String(d.getValue());
									}
								}
							}
							serviceListCharaDesc[i][j].setText(desc_str);
							serviceListCharaDesc[i][j].setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									MyDescriptors.buildDisplayDialog(ServerActivity.this,
											(ArrayList<BluetoothGattDescriptor>)chara.getDescriptors(), null).show();
								}
							});
						}
					}
				}
			}
		}
	}
	
	/**
	 * The displayed values come from recvString and recvByteString in serviceDataList at the given
	 * position, as stored there by other code.
	 */
	private void updateRecvData(int s_pos, int c_pos, byte[] b_in) {
		BleCharacteristicData c_data = ServiceSettings.serviceDataList.
				get(s_pos).charaArray.get(c_pos);
		serviceListCharaRecvValue[s_pos][c_pos].setText(c_data.recvString);
		serviceListCharaRecvValueHex[s_pos][c_pos].setText(c_data.recvByteString);
	}
	
	/**
	 * The displayed values come from sendString and sendByteString in serviceDataList at that
	 * position. It is called on SVR_HMSG_UPDATE_CHARA_WRITE.
	 */
	private void updateWriteData(int s_pos, int c_pos) {
		BleCharacteristicData c_data = ServiceSettings.serviceDataList.
				get(s_pos).charaArray.get(c_pos);
		serviceListCharaWriteValue[s_pos][c_pos].setText(c_data.sendString);
		serviceListCharaWriteValueHex[s_pos][c_pos].setText(c_data.sendByteString);
	}
	
	/**
	 * A second add for the same address, in any letter case, returns early. Repeated connect
	 * events therefore add no second row.
	 */
	private void addConDeviceToDevListView(BluetoothDevice n_dev) {
		if (conDevViewArray.size() != 0) {
			// if device is already exist, ignore this request!
			String n_dev_addr = n_dev.getAddress();
			for (DeviceListItemView dl_view : conDevViewArray) {
				if (n_dev_addr.equalsIgnoreCase(dl_view.connected_device.getAddress())) {
					return;
				}
			}
		}
		final DeviceListItemView n_item = new DeviceListItemView();
		n_item.connected_device = n_dev;
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		n_item.dev_item_layout  = (RelativeLayout)mLayoutInflater.inflate(R.layout.connected_device_list_item, null);
		n_item.device_addr = (TextView) n_item.dev_item_layout.findViewById(R.id.device_addr);
		n_item.device_addr.setText(n_item.connected_device.getAddress());
		n_item.btn_disconnect_device = (Button) n_item.dev_item_layout.findViewById(R.id.btn_disconnect);
		n_item.btn_disconnect_device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The disconnect request goes to the service. The row is removed only when a
				// removal message for that device is handled.
				mBleServerService.disconnectDevice(n_item.connected_device);
			}
		});
		conDevViewArray.add(n_item);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		connectedDeviceListLayout.addView(n_item.dev_item_layout, lParams);
		
		// The state text shows the number of tracked devices. For example, adding a second
		// distinct device sets it to "2".
		connectedDeviceStateMsg.setText(String.valueOf(conDevViewArray.size()));
	}
	
	/**
	 * Removes the first entry whose address matches, ignoring case, and then refreshes the count.
	 * An unknown address only rewrites the count with the same number.
	 */
	private void removeConDeviceFromDevListView(BluetoothDevice r_dev) {
		if (conDevViewArray.size() != 0) {
			// remove the device from the list!
			String r_dev_addr = r_dev.getAddress();
			for (DeviceListItemView dl_view : conDevViewArray) {
				if (r_dev_addr.equalsIgnoreCase(dl_view.connected_device.getAddress())) {
					// removeViewInLayout does not request a layout by itself. Hence the explicit
					// requestLayout call that follows.
					connectedDeviceListLayout.removeViewInLayout(dl_view.dev_item_layout);
					connectedDeviceListLayout.requestLayout();
					conDevViewArray.remove(dl_view);
					// Leaving the loop right after remove() keeps the for-each loop from
					// continuing over a modified list, which would throw
					// ConcurrentModificationException.
					break;
				}
			}
			connectedDeviceStateMsg.setText(String.valueOf(conDevViewArray.size()));
		} else {
			return;
		}
	}

	/**
	 * Holds one connected device together with its inflated row views. The address is used as the
	 * key for matching.
	 */
	private static class DeviceListItemView {
		BluetoothDevice connected_device;
		RelativeLayout dev_item_layout;
		TextView device_addr;
		Button btn_disconnect_device;
	}
	
	private void showAlertAndFinish(String a_msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(a_msg);
		builder.setPositiveButton("OK", null);
		// Any dismissal, whether from OK, back, or an outside tap, finishes the activity.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void openHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dlg_view = mInflater.inflate(R.layout.help_dialog, null);
		((TextView) dlg_view.findViewById(R.id.help_title)).setText("[ Server Help ]");
		((TextView) dlg_view.findViewById(R.id.help_content)).setText(R.string.help_server);
		builder.setView(dlg_view);
		// The empty handler still closes the dialog, because AlertDialog buttons dismiss by
		// default.
		builder.setNeutralButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}
	
	
    private class ServerActivityHandlerCallback implements android.os.Handler.Callback {
    	@Override
    	public boolean handleMessage(Message msg) {
    		switch(msg.what) {
    		// advTimeout is in milliseconds, for example 30000 stops advertising 30 s later. A stop
    		// from any source goes through updateAdvButton(false), which removes this pending
    		// advRunnable.
    		case SVR_HMSG_ADV_START:
    			updateAdvButton(true);
    			// timeout 0 means advertising without time limit
    			if (AdvSettings.advTimeout != 0) {
    				// stop advertising if timer is expired!
    				mHandler.postDelayed(advRunnable, AdvSettings.advTimeout);
    			}
    			break;
    		case SVR_HMSG_ADV_STOP:
    			updateAdvButton(false);
    			break;
    		case SVR_HMSG_UPDATE_DEVICE_NAME:
    			updateDeviceName(); // Device Name is changed!
    			break;
    		case SVR_HMSG_UPDATE_VIEW_CONTENT:
    			updateAdvSettingsViewContents();
    			break;
    		case SVR_HMSG_UPDATE_SERVICE_LIST:
    			updateServiceListView();
    			break;
    		case SVR_HMSG_UPDATE_CHARA_RECV:
    			// arg1 is the service position and arg2 is the characteristic position, the same
    			// indexes used for the slot arrays.
    			updateRecvData(msg.arg1, msg.arg2, (byte[]) msg.obj);
    			break;
    		case SVR_HMSG_UPDATE_CHARA_WRITE:
    			updateWriteData(msg.arg1, msg.arg2);
    			break;
    		case SVR_HMSG_CHARA_WRITE_INIT:
    			sendInitData();
    			break;
    		case SVR_HMSG_ADD_CON_DEVICE:
    			addConDeviceToDevListView((BluetoothDevice) msg.obj);
    			break;
    		case SVR_HMSG_REM_CON_DEVICE:
    			removeConDeviceFromDevListView((BluetoothDevice) msg.obj);
    			break;
    		case SVR_HMSG_UPDATE_LOG:
    			// The tick stored in the message becomes the log entry's timestamp, rather than
    			// the time of handling.
    			addLog(((LogMsg) msg.obj).l_tic, ((LogMsg) msg.obj).msg_str);
    			break;
    		case SVR_HMSG_TOAST:
    			Toast.makeText(ServerActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
    			break;
    		default:
    			return false;
    		}
    		return true;
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_server, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem logToggle = menu.findItem(R.id.menu_toggle_log);
		logToggle.setVisible(true);
		logToggle.setTitle(mLogShown ? R.string.log_hide_menu : R.string.log_show_menu);
		
		// This only disables items. A rebuilt menu restores them, which happens after successful
		// initialization through invalidateOptionsMenu.
		if (!bCanAdv) {
			menu.findItem(R.id.menu_server_set_advertising).setEnabled(false);
			menu.findItem(R.id.menu_server_set_service).setEnabled(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Statics.goHome();
			return true;
		case R.id.menu_toggle_log:
			mLogShown = !mLogShown;
			if (mLogShown) {
				logLayout.setVisibility(View.VISIBLE);
			} else { 
				logLayout.setVisibility(View.GONE);
			}
			invalidateOptionsMenu();
			return true;
		case R.id.menu_server_set_advertising:
			// Advertising stops before the settings dialog opens, so a new configuration is not
			// applied to an advertisement that is already running.
			stopAdvertising();
			AdvSettings.buildAdvSettingsDialog(ServerActivity.this);
			return true;
		case R.id.menu_server_set_service:
			ServiceSettings.buildServiceSettingsDialog(ServerActivity.this, mBleServerService);
			return true;
		case R.id.menu_server_help:
			openHelpDialog();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Carries a tick and a text through SVR_HMSG_UPDATE_LOG to addLog(long, String).
	 */
	public static class LogMsg {
		long l_tic;
		String msg_str;
	}
	/**
	 * This overload stamps the entry with the current time, while the other takes a given tick.
	 * Both call notifyDataSetChanged so the list redraws with the new row.
	 */
	public void addLog(String logText) {
		logAdapter.addLogItem(MyPopFunc.getTimeStampStringLong(), logText);
		logAdapter.notifyDataSetChanged();
	}
	public void addLog(long lTic, String logText) {
		logAdapter.addLogItem(MyPopFunc.getTimeStampStringLong(lTic), logText);
		logAdapter.notifyDataSetChanged();
	}
}
