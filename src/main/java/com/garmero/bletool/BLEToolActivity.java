package com.garmero.bletool;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Main screen. It is kept in Statics as the main activity, from which the server and client
 * screens are started and closed, and its external files directory is where FileLog writes.
 */
public class BLEToolActivity extends Activity {

	static final int RC_LOCATION_PERMISSION = 1;
	
	Button btnServer, btnClient, btnCoffee;
	TextView usageText, warnText, coffeeThankText;
	TextView logLocationText, versionText;
	
	private BluetoothAdapter mBTAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bletool);
		
		Statics.setBleActivity(this);
		
		// PAYLOAD and COFFEE_CNT are written by CoffeeActivity.
		SharedPreferences spref = this.getSharedPreferences("bletooldata", 0);
		Statics.payloadString = spref.getString("PAYLOAD", "");
		Statics.sentCoffee = spref.getInt("COFFEE_CNT", 0);
		
		usageText = (TextView)findViewById(R.id.ble_main_usage_text);
		warnText = (TextView)findViewById(R.id.ble_main_warn_text);
		coffeeThankText = (TextView)findViewById(R.id.ble_main_btn_coffee_thank);
		logLocationText = (TextView)findViewById(R.id.ble_main_log_location);
		versionText = (TextView)findViewById(R.id.ble_main_version_text);
		
		btnServer = (Button)findViewById(R.id.ble_main_btn_server);
		btnServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Statics.activateServer();
			}
		});
		
		btnClient = (Button)findViewById(R.id.ble_main_btn_client);
		btnClient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Statics.activateClient();
			}
		});
		
		btnCoffee = (Button)findViewById(R.id.ble_main_btn_coffee);
		btnCoffee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BLEToolActivity.this, CoffeeActivity.class);
				startActivity(intent);
			}
		});
		
		// A null folder is shown as "null"; FileLog then writes nothing.
		logLocationText.setText(getString(R.string.log_pos) + getExternalFilesDir(null));
		
		try {
			versionText.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always found.
		}
		
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBTAdapter = bluetoothManager.getAdapter();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while visible, so the warning follows Bluetooth being switched on or off.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBTReceiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from CoffeeActivity, Statics.sentCoffee may have grown. Coming back from the
		// permission request, the warning is checked again.
		updateCoffeeViews();
		updateWarning();
	}
	
	@Override
	protected void onStop() {
		try {
			unregisterReceiver(mBTReceiver);
		} catch (IllegalArgumentException e) {
			// silently ignored.
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Statics.setBleActivity(null);
		super.onDestroy();
	}
	
	private void updateCoffeeViews() {
		if(Statics.sentCoffee > 0) {
			usageText.setText(R.string.meet_again_text);
			coffeeThankText.setVisibility(View.VISIBLE);
			btnCoffee.setText(R.string.send_more_coffee);
		} else {
			usageText.setText(R.string.first_meet_text);
			coffeeThankText.setVisibility(View.GONE);
			btnCoffee.setText(R.string.send_coffee);
		}
	}
	
	/**
	 * Shows a line for each thing missing: Bluetooth switched on and the location permission.
	 */
	private void updateWarning() {
		String warn = "";
		if(mBTAdapter == null || mBTAdapter.isEnabled() == false) {
			warn += getString(R.string.warn_ble_off);
		}
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if(warn.length() > 0) warn += "\n";
			warn += getString(R.string.warn_pos_permission);
		}
		warnText.setText(warn);
		warnText.setVisibility(warn.length() > 0 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem logFileItem = menu.findItem(R.id.menu_main_logfile);
		// The title follows FileLogOn. invalidateOptionsMenu() in the toggle case calls this again.
		logFileItem.setTitle(getString(R.string.save_log_file) + (FileLog.FileLogOn ? " : ON" : " : OFF"));
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case R.id.menu_main_set_permission:
			// The warning is checked again in onResume, once the request has been answered.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, RC_LOCATION_PERMISSION);
			break;
		case R.id.menu_main_logfile:
			FileLog.FileLogOn = !FileLog.FileLogOn;
			invalidateOptionsMenu();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				updateWarning();
			}
		}
	};
}
