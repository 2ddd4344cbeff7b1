package com.garmero.bletool;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Backs the BLE scan list, keeping one scan result per device address. Each row shows the device
 * name, address, RSSI and the raw advertising bytes as hex. Tapping the info area hands the device
 * to the ScanActivity that created the adapter, and tapping the byte area opens an AdvDataParser
 * dialog for the same bytes. addLeResult and clear do not refresh the list themselves, so the
 * caller notifies the view after changing it.
 */
public class LeDeviceListAdapter extends BaseAdapter {

	private static final String LTAG = "LAdapter";
	
	// Adapter for holding devices found through scanning.
	private ArrayList<BLEDeviceItem> mLeDevices;
	private LayoutInflater mInflator;
	private Context lContext;
	
	public LeDeviceListAdapter(Context context) {
		super();
		// The context is later cast to ScanActivity in the row click handler, so the adapter must
		// be created by that activity.
		lContext = context;
		mLeDevices = new ArrayList<BLEDeviceItem>();
		mInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public static class BLEDeviceItem {
		public BluetoothDevice mBLEDevice;
		public int rssi;
		public ScanRecord scanRecord;
	}
	
	/**
	 * Matches by MAC address. A device already listed only has its RSSI replaced and keeps its
	 * first scan record, while a new address is appended at the end, so existing rows keep their
	 * positions during a scan.
	 */
	public void addLeResult(BLEDeviceItem mDevice) {
		boolean isExist = false;
		String d_addr = mDevice.mBLEDevice.getAddress();
		String l_addr;
		
		for(int i=0; i<mLeDevices.size(); i++) {
			l_addr = mLeDevices.get(i).mBLEDevice.getAddress();
			if(d_addr.equals(l_addr)) {
				isExist = true;
				mLeDevices.get(i).rssi = mDevice.rssi; // rssi update
			}
		}
		if(!isExist) mLeDevices.add(mDevice);
	}
	
	public BluetoothDevice getDevice(int position) {
		return mLeDevices.get(position).mBLEDevice;
	}
	
	public void clear() {
		mLeDevices.clear();
	}
	
	@Override
	public int getCount() { return mLeDevices.size(); }

	@Override
	public Object getItem(int position) { return mLeDevices.get(position); }

	/**
	 * Positions double as ids, so an id refers to the same device only until clear empties the
	 * list.
	 */
	@Override
	public long getItemId(int position) { return position; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// General ListView optimization code.
		ViewHolder viewHolder;
		
		if(convertView == null) {
			convertView = mInflator.inflate(R.layout.listitem_scan, null);
			viewHolder = new ViewHolder();
			
			viewHolder.deviceName = (TextView)convertView.findViewById(R.id.ble_scan_device_name);
			viewHolder.deviceInfoLayout = (LinearLayout)convertView.findViewById(R.id.ble_scan_device_info_layout);
			viewHolder.deviceAddress = (TextView)convertView.findViewById(R.id.ble_scan_device_address);
			viewHolder.deviceRssi = (TextView)convertView.findViewById(R.id.ble_scan_device_rssi);
			
			viewHolder.advDataLayout = (LinearLayout)convertView.findViewById(R.id.adv_data_layout);
			viewHolder.deviceAdvBytes = (TextView)convertView.findViewById(R.id.adv_data_bytes);
			
			// scan response bytes are shown together with the adv bytes, so hide the separate views
			TextView dTitle = (TextView)convertView.findViewById(R.id.res_data_title);
			viewHolder.deviceResBytes = (TextView)convertView.findViewById(R.id.res_data_bytes);
			dTitle.setVisibility(View.GONE);
			viewHolder.deviceResBytes.setVisibility(View.GONE);
			
			convertView.setTag(viewHolder);
		} else viewHolder = (ViewHolder)convertView.getTag();
		
		// add our information here
		final BluetoothDevice device = mLeDevices.get(position).mBLEDevice;
		
		final String deviceName = device.getName();
		if(deviceName != null && deviceName.length() > 0) {
			viewHolder.deviceName.setText(deviceName);
		}
		else viewHolder.deviceName.setText(R.string.unknown_device);
		
		viewHolder.deviceAddress.setText(device.getAddress());
		viewHolder.deviceRssi.setText("dBm : " + mLeDevices.get(position).rssi);
		
		
		// 04. scanRecord의 raw byte[]를 사용.
		final byte[] allAdvBytes = mLeDevices.get(position).scanRecord.getBytes();
		// The raw record is split at 31 bytes into the advertising payload and the scan response.
		// When a record holds between 31 and 62 bytes, copyOfRange zero-fills the rest of the
		// second range, so the row shows trailing 00 bytes.
		byte[] advBytes = Arrays.copyOfRange(allAdvBytes, 0, 31);
		byte[] resBytes = Arrays.copyOfRange(allAdvBytes, 31, 62);
		
		viewHolder.deviceAdvBytes.setText(MyPopFunc.byteArrayToHexString(advBytes) + "\n" 
				+ MyPopFunc.byteArrayToHexString(resBytes));
		
		
		// add listener for dev info, advdata info
		viewHolder.deviceInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				((ScanActivity)lContext).connectToDevice(device); 
			}
		});
		
		viewHolder.advDataLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The advertising and scan response halves cut above, as the row shows them.
				AdvDataParser.buildDialog(lContext, deviceName, advBytes, resBytes).show();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		LinearLayout deviceInfoLayout, advDataLayout;
		TextView deviceName;
		TextView deviceAddress, deviceRssi;
		TextView deviceAdvBytes, deviceResBytes;
	}

}
