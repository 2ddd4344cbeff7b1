/*
 * Scans for Bluetooth LE devices, lists what it finds, and keeps a log panel with a time stamp on
 * each entry that the user can show or hide. onResume gets the adapter, or asks to enable it. The
 * scan button stays disabled until a non-null LE scanner exists, whether it comes from
 * getBTAdapter or from the ACTION_STATE_CHANGED receiver registered in onStart. Pressing the
 * button calls scanLeDevice, which starts a scan using MyScanSettings and posts timeOutScan to end
 * it later. Each result reaches BluetoothLeCallback, which adds it to the device list adapter and
 * logs it, while updateScanButton keeps isScanning, the button text, the progress bar and the
 * subtitle in step.
 */
package com.garmero.bletool;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ScanActivity extends Activity {

	private final String TAG = "ScanAct";

    Button btnScan;
    TextView warnText;
	
    ListView deviceList;
    LinearLayout logLayout;
    
	ListView logList;
    LogListAdapter logAdapter;

	ProgressBar scanProgress;
	RelativeLayout contentView;

	/**
	 * Whether the log panel is visible. The menu toggle flips it, and onPrepareOptionsMenu reads
	 * it to pick the item's title, so it must start false to match the panel hidden in onCreate.
	 */
	boolean mLogShown = false;
    
    // Bluetooth Devices & Adapters
    boolean bluetoothEnabled = true;
    private BluetoothAdapter mBTAdapter;
    private BluetoothLeScanner mBLeScanner;
    /**
     * Created once per activity and passed to every startScan and stopScan call, because stopScan
     * only stops the scan that was started with that same callback object.
     */
    private BluetoothLeCallback mLeScanCallback = new BluetoothLeCallback();
    
    // Scan
    boolean isScanning = false;
    /**
     * Bound to the main looper because it is created in onCreate; it is used only to post and
     * remove timeOutScan.
     */
    private Handler mHandler;
    /**
     * Replaced in every onResume, so the device list starts empty each time the activity comes
     * back to the foreground.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;
    
    /**
     * Posted when a scan starts, and ends it after MyScanSettings.scanPeriod milliseconds. The
     * isScanning check makes it do nothing if the scan was already stopped another way, and any
     * stop through updateScanButton(false) also removes a pending copy.
     */
    Runnable timeOutScan = new Runnable() {
		public void run() {
			if(isScanning) {
				updateScanButton(false);
				mBLeScanner.stopScan(mLeScanCallback);
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

		// Slides the screen in from the left; finish plays the matching slide-out when the
		// activity closes.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		// Registers this activity with Statics; onDestroy clears it again with null.
		Statics.setClientActivity(this);
		
        mHandler = new Handler();
        
		getActionBar().setTitle("Gatt Client");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		contentView = (RelativeLayout)findViewById(R.id.ble_scan_content_layout);
		warnText = (TextView)findViewById(R.id.ble_scan_text_warning);
		// Hidden until checkLocationPermission finds that fine location is not granted.
		warnText.setVisibility(View.GONE);
		
		btnScan = (Button)contentView.findViewById(R.id.ble_scan_btn_scan);
		
		scanProgress = (ProgressBar)contentView.findViewById(R.id.ble_scan_progress);
		// Visible only while a scan runs, as set by updateScanButton.
		scanProgress.setVisibility(View.GONE);

		deviceList = (ListView)contentView.findViewById(R.id.ble_scan_device_list);
		
		logLayout = (LinearLayout)findViewById(R.id.ble_scan_log_layout);
		logList = (ListView)logLayout.findViewById(R.id.ble_scan_log_list);
		// The log panel sits outside contentView and starts hidden, matching mLogShown being
		// false.
		logLayout.setVisibility(View.GONE);
		
    	// Created once here, so log entries outlive onResume, unlike the device list adapter.
    	logAdapter = new LogListAdapter(this);
    	logList.setAdapter(logAdapter);

    	btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new scan clears earlier results, while stopping a scan leaves them on screen.
				if(isScanning == false) {
					mLeDeviceListAdapter.clear();
				}
				// Acts as a toggle: it starts a scan when idle and stops it when one is running.
				scanLeDevice(isScanning == false);
			}
		});
    	// Enabled only once a non-null LE scanner exists, either in getBTAdapter or in the
    	// Bluetooth-on broadcast.
    	btnScan.setEnabled(false);

    }
    
    @Override
    protected void onStart() {
    	super.onStart();
        // Registered in onStart and removed in onStop, so adapter state changes are tracked only
        // while the activity is visible.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBTReceiver, filter);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		FileLog.closeLogFile();
		FileLog.logKind = "Scan";

		// Checked again on every resume, so the warning disappears once permission has been
		// granted outside the app.
		checkLocationPermission();

		// The first resume goes through getBTAdapter. Later ones only ask to enable a disabled
		// adapter and leave the scanner and button to the STATE_ON broadcast.
		if( mBTAdapter == null ) {
			getBTAdapter();
		} else {
			if(mBTAdapter.isEnabled() == false) {
				bluetoothEnabled = false;
				// enable() returns before the radio is on; the outcome arrives later through the
				// ACTION_STATE_CHANGED receiver.
				mBTAdapter.enable();
			}
		}
		
		mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        deviceList.setAdapter(mLeDeviceListAdapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// A scan still running when the activity leaves the screen is stopped here, which also
		// cancels its pending timeout.
		if(isScanning) {
			updateScanButton(false);
			mBLeScanner.stopScan(mLeScanCallback);
		}

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that case is swallowed.
        try {
        unregisterReceiver(mBTReceiver);
        } catch (IllegalArgumentException e) {
            // silently ignored.
        }

		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Statics.setClientActivity(null);
		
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
		// Called right after super.finish() so that the slide-out to the right replaces the
		// default exit transition.
		overridePendingTransition(0, R.anim.trans_right_out);
    }
    
    public void cleanNFinish() {
    	finish();
    }
    
    /**
     * Both setStatus overloads write the action bar subtitle and do nothing when there is no
     * action bar.
     */
    private void setStatus(int resId) {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(resId);
        }
    }

    private void setStatus(CharSequence subTitle) {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }
    

	/**
	 * Gets the adapter through BluetoothManager. If Bluetooth is off, it asks to enable it and
	 * leaves getting the scanner to the STATE_ON broadcast. If Bluetooth is on, it gets the LE
	 * scanner now and enables the scan button when one is returned.
	 */
	private void getBTAdapter() {
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        mBTAdapter = bluetoothManager.getAdapter();
        if( mBTAdapter == null ) {
			// Only logged: mBTAdapter stays null, so the button stays disabled and the next
			// onResume calls this method again.
			addLog("[getBTAdapter] adapter is null");
		} else {
			if(mBTAdapter.isEnabled() == false) {
				bluetoothEnabled = false;
				mBTAdapter.enable();
			} else {
				bluetoothEnabled = true;
		        mBLeScanner = mBTAdapter.getBluetoothLeScanner();
		        if(mBLeScanner != null) btnScan.setEnabled(true);
			}
		}
	}


	/**
	 * Switches isScanning and the screen together. Callers pair a false call with stopScan
	 * themselves. Both paths log the moment of the switch. The stop path also removes timeOutScan,
	 * so a timeout left over from an old scan cannot cut short a newer one.
	 */
	private void updateScanButton(boolean f_scan) {
		long l_tic = new Date().getTime();
    	if(f_scan) {
    		btnScan.setText(R.string.scan_stop);
        	scanProgress.setVisibility(View.VISIBLE);
        	isScanning = true;
        	addLog(l_tic, "Start Scan");
    		setStatus("Scanning...");
    	} else {
    		mHandler.removeCallbacks(timeOutScan);
        	btnScan.setText(R.string.scan_start);
        	scanProgress.setVisibility(View.GONE);
        	isScanning = false;
        	addLog(l_tic, "Stop Scan");
    		// A null subtitle clears the "Scanning..." text.
    		setStatus((CharSequence)null);
    	}
	}
	
	/**
	 * With true, it updates the screen and isScanning first, then starts a scan using the filters
	 * and mode from MyScanSettings, and schedules timeOutScan. With false, it resets the screen
	 * and stops the scan with the same callback.
	 */
	private void scanLeDevice(final boolean enable) {
        if (enable) {
        	updateScanButton(true);
        	
        	ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        	
			String filter_list_addr[] = { "02:00:00:00:00:01", "02:00:00:00:00:02",
											"02:00:00:00:00:03", "02:00:00:00:00:04" };
        	String filter_list_name[] = { "BoT", "Samsung", "Alex Kim (Galaxy Tab S)",
        	                                "Alex Kim(Galaxy Note8)" };
        	int[] filter_list_manuf_id = { 0x75, 0xFFFE };
        	byte[][] filter_list_manuf_data = {{0x42, 0x04, 0x03, 0x40, 0x02, 0x17, 0x05},
        										{0x42, 0x04, 0x03, 0x40, 0x02, 0x17}};
        	String[] filter_list_uuid = { "0000FFF3-0000-1000-8000-00805F9B34FB",
        									"00002904-0001-1000-8000-00805F9B34FB", "00000000-0000-0000-0000-000000000000" };
        	byte[][] filter_list_uuid_data = {{0x12, (byte)0xAB}, {0x12}, {0x76, (byte)0xCD}};
        	
        	// filters for address
        	ScanFilter filter_address = 
        			new ScanFilter.Builder().setDeviceAddress(filter_list_addr[0]).build();
        	scanFilters.add(filter_address);
        	filter_address =  
        			new ScanFilter.Builder().setDeviceAddress(filter_list_addr[1]).build();
        	filter_address =  
        			new ScanFilter.Builder().setDeviceAddress(filter_list_addr[2]).build();
        	filter_address =  
        			new ScanFilter.Builder().setDeviceAddress(filter_list_addr[3]).build();
        	
        	// filters for name
        	ScanFilter filter_name = 
        			new ScanFilter.Builder().setDeviceName(filter_list_name[0]).build();
        	filter_name =  
        			new ScanFilter.Builder().setDeviceName(filter_list_name[1]).build();
        	filter_name =  
        			new ScanFilter.Builder().setDeviceName(filter_list_name[2]).build();
        	filter_name =  
        			new ScanFilter.Builder().setDeviceName(filter_list_name[3]).build();
        	
        	// filters for manufacturerData
        	ScanFilter filter_manufacturer = 
        			new ScanFilter.Builder().setManufacturerData(filter_list_manuf_id[0], filter_list_manuf_data[0]).build();
        	byte[] manuf_mask = new byte[filter_list_manuf_data[0].length];
        	Arrays.fill(manuf_mask, (byte)0xFF);
        	filter_manufacturer = 
        			new ScanFilter.Builder().setManufacturerData(filter_list_manuf_id[0],
        														filter_list_manuf_data[0], manuf_mask).build();
        	
        	// filters for service_uuid
        	ScanFilter filter_svc_uuid =  
        			new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(filter_list_uuid[0])).build();
        	filter_svc_uuid =  
        			new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(filter_list_uuid[1]),
        					ParcelUuid.fromString(filter_list_uuid[2])).build();
        	scanFilters.add(filter_svc_uuid);
        	
        	// filters for service_data
        	ScanFilter filter_svc_data =  
        			new ScanFilter.Builder().setServiceData(ParcelUuid.fromString(filter_list_uuid[0]), new byte[0]).build();
        	
        	byte[] svc_data_mask = new byte[filter_list_uuid_data[0].length];
        	svc_data_mask[0] = 0x00;
        	for(int i=1; i < svc_data_mask.length;i++) svc_data_mask[i] = (byte)0xFF;
        	filter_svc_data =  
        			new ScanFilter.Builder().setServiceData(ParcelUuid.fromString(filter_list_uuid[0]),
        					filter_list_uuid_data[0], svc_data_mask).build();

            // A report delay of 0 makes each result arrive at once through onScanResult rather
            // than in batches.
            ScanSettings settings = new ScanSettings.Builder()
            							.setScanMode(MyScanSettings.scanMode)
            							.setReportDelay(0L)
            							.build();

            // Filters, mode and period are read from MyScanSettings each time a scan starts, so
            // changes made there apply to the next scan.
            mBLeScanner.startScan(MyScanSettings.scanFilters, settings, mLeScanCallback);

        	// Stops scanning after the configured scan period.
        	mHandler.postDelayed(timeOutScan, MyScanSettings.scanPeriod);   	
        } else {
        	updateScanButton(false);
        	mBLeScanner.stopScan(mLeScanCallback);
        }
    }
    
    /**
     * Passes the device name and address as extras to DeviceControlActivity, stopping a running
     * scan first; a null device does nothing.
     */
    public void connectToDevice(BluetoothDevice arg_device) {
    	if(arg_device != null) {
    		Intent intent = new Intent(this, DeviceControlActivity.class);
    		intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME, arg_device.getName());
    		intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS, arg_device.getAddress());
    		if(isScanning) {
    			updateScanButton(false);
    			mBLeScanner.stopScan(mLeScanCallback);
    		}
    		startActivity(intent);
    	}
    }
    
	/**
	 * Only shows or hides the warning text; no permission is requested here.
	 */
	private void checkLocationPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			warnText.setVisibility(View.VISIBLE);
		}
		else {
			warnText.setVisibility(View.GONE);
		}
	}
	
    /**
     * Fills the help_dialog layout with a title and the scan help text, then shows it with one
     * confirm button. That button's listener is empty, so pressing it just closes the dialog.
     */
    private void openHelpDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dlg_view = inflater.inflate(R.layout.help_dialog, null);
		TextView dlg_title = (TextView)dlg_view.findViewById(R.id.help_title);
		dlg_title.setText("[ Device Scan Help ]");
		TextView dlg_content = (TextView)dlg_view.findViewById(R.id.help_content);
		dlg_content.setText(R.string.help_scan);
		builder.setView(dlg_view);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setNeutralButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   // User clicked OK button
           }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_scan, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The toggle is always shown, and its title follows mLogShown.
		MenuItem logToggle = menu.findItem(R.id.menu_scan_toggle_log);
		logToggle.setVisible(true);
		logToggle.setTitle(mLogShown ? R.string.log_hide_menu : R.string.log_show_menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			Statics.goHome();
			break;
		case R.id.menu_scan_toggle_log:
			mLogShown = !mLogShown;
			if( mLogShown ){
				logLayout.setVisibility(View.VISIBLE);
			} else {
				logLayout.setVisibility(View.GONE);
			}
			// Makes onPrepareOptionsMenu run again so the toggle's title matches the new state.
			invalidateOptionsMenu();
			break;
			
		case R.id.menu_scan_settings:
			// A running scan is stopped before the settings dialog opens; new settings take effect
			// on the next start.
			if(isScanning) {
    			updateScanButton(false);
    			mBLeScanner.stopScan(mLeScanCallback);
    		}
			MyScanSettings.buildScanSettingsDialog(this);
			break;
		case R.id.menu_scan_help:
			openHelpDialog();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}	
		return result;
	}

	/**
	 * Both overloads add an entry with a time stamp and refresh the log list. This one stamps the
	 * current time, and the long overload stamps a time the caller gives so the entry shows when
	 * the event happened.
	 */
	public void addLog(String logText) {
		logAdapter.addLogItem(MyPopFunc.getTimeStampStringLong(), logText);
		logAdapter.notifyDataSetChanged();
	}
	
	public void addLog(long lTic, String logText) {
		logAdapter.addLogItem(MyPopFunc.getTimeStampStringLong(lTic), logText);
		logAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns each result into a BLEDeviceItem holding the device, its RSSI and its scan record.
	 * Devices with a name are always added, and devices without one only when
	 * MyScanSettings.includeNoNameDevices is set. Every result is logged either way.
	 */
	public class BluetoothLeCallback extends ScanCallback {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			String log_str = "Scan Result : \n";
			LeDeviceListAdapter.BLEDeviceItem nDevice = new LeDeviceListAdapter.BLEDeviceItem();
			nDevice.mBLEDevice = result.getDevice();
			log_str += "Device Name : " + nDevice.mBLEDevice.getName() + "\n";
			log_str += "Device Address : " + nDevice.mBLEDevice.getAddress() + "\n";
			nDevice.rssi = result.getRssi();
			log_str += "Rssi : " + nDevice.rssi;
			
			if( (nDevice.mBLEDevice.getName() != null) || MyScanSettings.includeNoNameDevices ) {
            	final ScanRecord deviceRecord = result.getScanRecord();
            	nDevice.scanRecord = deviceRecord;
            	mLeDeviceListAdapter.addLeResult(nDevice);
            	// The list refresh is posted to the UI thread because the adapter feeds a
            	// ListView.
            	runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
            			mLeDeviceListAdapter.notifyDataSetChanged();
            		}
            	});
            	addLog(log_str);
			} else {
				addLog(log_str);
			}
		}

		/**
		 * Not called here, because scanLeDevice always sets the report delay to 0.
		 */
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
		}

		@Override
		public void onScanFailed(int errorCode) {
		}
    }
    
    /**
     * Keeps the scan button, the scanner and bluetoothEnabled in step with the adapter's on/off
     * state. The turning-on and turning-off states fall through with no action.
     */
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            	long l_tic = new Date().getTime();
                // When the extra is missing, ERROR is returned, which matches no case and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                	btnScan.setEnabled(false);
                	// Bluetooth going off ends a running scan. Only the screen and the timeout are
                	// reset, as stopScan would throw with the adapter off.
                	if(isScanning) updateScanButton(false);
    	    		bluetoothEnabled = false;
    	    		addLog(l_tic, "bluetooth off");
                    break;
                case BluetoothAdapter.STATE_ON:
            		// The scanner is fetched only once. The button is enabled whenever the scanner
            		// is non-null, so it comes back after Bluetooth goes off and on.
            		if(mBLeScanner == null) {
            	        mBLeScanner = mBTAdapter.getBluetoothLeScanner();
            		}
            		if(mBLeScanner != null) btnScan.setEnabled(true);
            		bluetoothEnabled = true;
            		addLog(l_tic, "bluetooth on");
                    break;
                }
            }
        }
    };

}
