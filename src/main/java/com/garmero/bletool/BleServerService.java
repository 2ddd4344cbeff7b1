package com.garmero.bletool;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Local GATT server bound by ServerActivity: it advertises, publishes the services checked in
 * ServiceSettings.serviceDataList and reports every event to the activity's handler with the
 * ServerActivity.SVR_HMSG_* codes.
 */
public class BleServerService extends Service {
	private final static String TAG = BleServerService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeAdvertiser mAdvertiser;
	private BluetoothGattServer mGattServer;
	private Handler svrHandler;
	
	/**
	 * The published services in slot order: position i here is position i of serviceDataList after
	 * ServerActivity rebuilds it with makeServiceDataWithServiceList.
	 */
	private ArrayList<BluetoothGattService> gattServices = new ArrayList<BluetoothGattService>();
	/**
	 * Index in gattServices of the service whose onServiceAdded is awaited. The server takes one
	 * service at a time, so the next one is added from that callback.
	 */
	private int addingServiceIdx;
	
	public boolean isAdvertising = false;
	
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID
			.fromString(MyDescriptors.DES_CCC);
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The activity is gone once it unbinds, so advertising stops and the server closes here.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		BleServerService getService() {
			return BleServerService.this;
		}
	}
	
	public void setSvrHandler(Handler hndl) {
		svrHandler = hndl;
	}
	
	private void sendMsgToSvrHandler(int what, int arg1, int arg2, Object obj) {
		if (svrHandler != null) {
			svrHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}
	
	private void sendMsgToLogHandler(String str) {
		ServerActivity.LogMsg l_msg = new ServerActivity.LogMsg();
		l_msg.l_tic = new Date().getTime();
		l_msg.msg_str = str;
		sendMsgToSvrHandler(ServerActivity.SVR_HMSG_UPDATE_LOG, 0, 0, l_msg);
	}
	
	/**
	 * Gets the adapter, fills the default service data and opens the GATT server with the checked
	 * services.
	 *
	 * @return 0 on success, -1 without a Bluetooth manager, -2 without an adapter, -3 when the GATT
	 *         server cannot be opened and -4 when the adapter cannot advertise (no peripheral mode).
	 */
	public int initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return -1;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return -2;
		}
		
		if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
			return -4;
		}
		
		mGattServer = mBluetoothManager.openGattServer(this, mGattServerCallback);
		if (mGattServer == null) {
			return -3;
		}
		
		ServiceSettings.setInitServiceData();
		updateServerServices();
		
		return 0;
	}
	
	public void close() {
		if (mAdvertiser != null) {
			mAdvertiser.stopAdvertising(mAdvCallback);
		}
		isAdvertising = false;
		if (mGattServer != null) {
			mGattServer.close();
			mGattServer = null;
		}
	}
	
	private final AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			isAdvertising = true;
			sendMsgToSvrHandler(ServerActivity.SVR_HMSG_ADV_START, 0, 0, null);
			sendMsgToLogHandler("Success : Start Advertising");
		}

		@Override
		public void onStartFailure(int errorCode) {
			isAdvertising = false;
			sendMsgToSvrHandler(ServerActivity.SVR_HMSG_ADV_STOP, 0, 0, null);
			sendMsgToLogHandler("Fail(" + errorCode + ") : Start Advertising");
		}
	};
	
	/**
	 * Starts advertising with AdvSettings; the result arrives in mAdvCallback.
	 */
	public void startBleAdvertising() {
		// The advertiser is fetched here, because the adapter may have been off at initialize.
		mAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
		if (mAdvertiser == null) {
			sendMsgToSvrHandler(ServerActivity.SVR_HMSG_ADV_STOP, 0, 0, null);
			sendMsgToLogHandler("Fail : Start Advertising\n : Bluetooth LE Advertiser not available");
			return;
		}
		if (AdvSettings.gAdvSettings == null) AdvSettings.makeAdvSettings();
		if (AdvSettings.gAdvData == null) AdvSettings.makeAdvData();
		if (AdvSettings.gResData == null) AdvSettings.makeResData();
		
		mAdvertiser.startAdvertising(AdvSettings.gAdvSettings, AdvSettings.gAdvData,
				AdvSettings.gResData, mAdvCallback);
	}
	
	public void stopBleAdvertising() {
		if (mAdvertiser != null) {
			mAdvertiser.stopAdvertising(mAdvCallback);
		}
		isAdvertising = false;
		sendMsgToSvrHandler(ServerActivity.SVR_HMSG_ADV_STOP, 0, 0, null);
		sendMsgToLogHandler("Stop Advertising");
	}
	
	public List<BluetoothGattService> getServices() {
		return gattServices;
	}
	
	/**
	 * Rebuilds the server's services from the checked entries of ServiceSettings.serviceDataList.
	 * SVR_HMSG_CHARA_WRITE_INIT follows once the server has taken the last of them.
	 */
	public void updateServerServices() {
		mGattServer.clearServices();
		gattServices.clear();
		
		for (BleServiceData s_data : ServiceSettings.serviceDataList) {
			if (!s_data.isChecked) continue;
			BluetoothGattService n_svc = new BluetoothGattService(UUID.fromString(s_data.uuidString),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (BleCharacteristicData c_data : s_data.charaArray) {
				if (!c_data.isChecked) continue;
				BluetoothGattCharacteristic n_chara = new BluetoothGattCharacteristic(
						UUID.fromString(c_data.uuidString), c_data.propInt, c_data.permission);
				// The screen shows the value as soon as the list arrives, so it must not be null.
				n_chara.setValue(new byte[0]);
				for (BleCharacteristicData.CharDescData d_data : c_data.descArray) {
					if (!d_data.isChecked) continue;
					BluetoothGattDescriptor n_desc = new BluetoothGattDescriptor(
							UUID.fromString(d_data.uuidString), d_data.permission);
					n_desc.setValue(d_data.valueBytes);
					n_chara.addDescriptor(n_desc);
				}
				n_svc.addCharacteristic(n_chara);
			}
			gattServices.add(n_svc);
		}
		sendMsgToSvrHandler(ServerActivity.SVR_HMSG_UPDATE_SERVICE_LIST, 0, 0, null);
		
		addingServiceIdx = 0;
		addNextService();
	}
	
	private void addNextService() {
		if (addingServiceIdx < gattServices.size()) {
			mGattServer.addService(gattServices.get(addingServiceIdx));
		} else {
			sendMsgToSvrHandler(ServerActivity.SVR_HMSG_CHARA_WRITE_INIT, 0, 0, null);
		}
	}
	
	/**
	 * Sets a local value. Exactly one of bytes and text is non-null: text is read by the
	 * characteristic's presentation format (the ranges of ServerActivity's write dialog), and hex
	 * for any other format. Subscribed clients are then notified, or indicated when the
	 * characteristic has indicate without notify.
	 */
	public void writeToCharacteristic(int s_pos, int c_pos, byte[] bytes, String text) {
		BluetoothGattCharacteristic chara = gattServices.get(s_pos).getCharacteristics().get(c_pos);
		BleCharacteristicData c_data = ServiceSettings.serviceDataList.get(s_pos).charaArray.get(c_pos);
		byte[] w_bytes = bytes;
		if (text != null) {
			w_bytes = MyDescriptors.getBytesWithFormat(text, c_data.dFormat[0]);
		}
		if (w_bytes == null) {
			sendMsgToLogHandler("Fail : Write Characteristic\n("
					+ chara.getUuid().toString() + ")\n : invalid value");
			return;
		}
		chara.setValue(w_bytes);
		c_data.sendByteString = MyPopFunc.byteArrayToHexString(w_bytes);
		c_data.sendString = MyDescriptors.getStringValueWithFormat(w_bytes, c_data.dFormat);
		sendMsgToSvrHandler(ServerActivity.SVR_HMSG_UPDATE_CHARA_WRITE, s_pos, c_pos, null);
		sendMsgToLogHandler("Write Characteristic\n("
				+ chara.getUuid().toString() + ")\nData : " + c_data.sendByteString);
		
		int props = chara.getProperties();
		if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
			return;
		}
		boolean b_indicate = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
		int n_idx = ServiceSettings.getNotiListIndex(chara.getUuid());
		if (n_idx >= 0) {
			for (BluetoothDevice dev : ServiceSettings.notiDevList.get(n_idx).dev_list) {
				mGattServer.notifyCharacteristicChanged(dev, chara, b_indicate);
				sendMsgToLogHandler((b_indicate ? "Indicate" : "Notify") + " to " + dev.getAddress()
						+ "\n(" + chara.getUuid().toString() + ")");
			}
		}
	}
	
	public void disconnectDevice(BluetoothDevice device) {
		mGattServer.cancelConnection(device);
	}
	
	private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (!ServiceSettings.connectedDevices.contains(device)) {
					ServiceSettings.connectedDevices.add(device);
				}
				sendMsgToSvrHandler(ServerActivity.SVR_HMSG_ADD_CON_DEVICE, 0, 0, device);
				sendMsgToLogHandler("Connected : " + device.getAddress());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				ServiceSettings.connectedDevices.remove(device);
				ServiceSettings.removeDeviceFromNotiList(device);
				sendMsgToSvrHandler(ServerActivity.SVR_HMSG_REM_CON_DEVICE, 0, 0, device);
				sendMsgToLogHandler("Disconnected : " + device.getAddress());
			}
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMsgToLogHandler("Success : Add Service\n(" + service.getUuid().toString() + ")");
			} else {
				sendMsgToLogHandler("Fail(" + status + ") : Add Service\n(" + service.getUuid().toString() + ")");
			}
			addingServiceIdx++;
			addNextService();
		}

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			// A long value is read in parts, each from the given offset.
			mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
					Arrays.copyOfRange(value, Math.min(offset, value.length), value.length));
			sendMsgToLogHandler("Read Request from " + device.getAddress() + "\n("
					+ characteristic.getUuid().toString() + ")\nData : " + MyPopFunc.byteArrayToHexString(value));
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
				BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
				int offset, byte[] value) {
			characteristic.setValue(value);
			BluetoothGattService svc = characteristic.getService();
			int s_pos = gattServices.indexOf(svc);
			int c_pos = svc.getCharacteristics().indexOf(characteristic);
			BleCharacteristicData c_data = ServiceSettings.serviceDataList.get(s_pos).charaArray.get(c_pos);
			c_data.recvByteString = MyPopFunc.byteArrayToHexString(value);
			c_data.recvString = MyDescriptors.getStringValueWithFormat(value, c_data.dFormat);
			sendMsgToSvrHandler(ServerActivity.SVR_HMSG_UPDATE_CHARA_RECV, s_pos, c_pos, value);
			if (responseNeeded) {
				mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			}
			sendMsgToLogHandler("Write Request from " + device.getAddress() + "\n("
					+ characteristic.getUuid().toString() + ")\nData : " + c_data.recvByteString);
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattDescriptor descriptor) {
			byte[] value = descriptor.getValue();
			mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			sendMsgToLogHandler("Read Descriptor Request from " + device.getAddress() + "\n("
					+ descriptor.getUuid().toString() + ")\nData : " + MyPopFunc.byteArrayToHexString(value));
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
				BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
				int offset, byte[] value) {
			descriptor.setValue(value);
			// A client configuration write subscribes the device (notify or indicate bit set) or
			// unsubscribes it.
			if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG_UUID)) {
				UUID c_uuid = descriptor.getCharacteristic().getUuid();
				int n_idx = ServiceSettings.getNotiListIndex(c_uuid);
				if ((value[0] & 0x03) != 0) {
					if (n_idx < 0) {
						ServiceSettings.NotiDevList n_list = new ServiceSettings.NotiDevList();
						n_list.c_uuid = c_uuid;
						ServiceSettings.notiDevList.add(n_list);
						n_idx = ServiceSettings.notiDevList.size() - 1;
					}
					if (!ServiceSettings.isExistInList(n_idx, device)) {
						ServiceSettings.notiDevList.get(n_idx).dev_list.add(device);
					}
				} else if (n_idx >= 0) {
					ServiceSettings.notiDevList.get(n_idx).dev_list.remove(device);
				}
			}
			if (responseNeeded) {
				mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			}
			sendMsgToLogHandler("Write Descriptor Request from " + device.getAddress() + "\n("
					+ descriptor.getUuid().toString() + ")\nData : " + MyPopFunc.byteArrayToHexString(value));
		}
	};
}
