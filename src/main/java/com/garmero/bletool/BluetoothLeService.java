package com.garmero.bletool;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private Handler cntrHandler;
	private Context lContext;
	
	/**
	 * GATT operations are queued here so that only one is in flight at a time. The head item stays
	 * in the list while it runs and is removed by its completion callback, or at once when the
	 * stack refuses to start it; close() empties the list. Every access holds the lock on this list.
	 */
	private ArrayList<RequestItem> reqOpArray = new ArrayList<RequestItem>();
	// inner class RequestItem
	private class RequestItem{
		public static final int REQ_READ_CHAR = 1;
		public static final int REQ_WRITE_CHAR = 2;
		public static final int REQ_READ_DESC = 3;
		public static final int REQ_WRITE_DESC = 4;
		
		/**
		 * valueByte is copied from the value when the item is queued. The characteristic or
		 * descriptor object is shared and later setValue calls overwrite it, so performNextReq
		 * restores this copy just before writing.
		 */
		int	operationType;
		BluetoothGattCharacteristic chara;
		BluetoothGattDescriptor desc;
		byte[] valueByte;
	}

	// disconnected : 0 ->
	// connecting : 1 ->
	// connected : 2
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	/**
	 * Set to connecting in connect() and updated only by onConnectionStateChange.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	// Intent name
	public final static String ACTION_GATT_CONNECTED = "com.garmero.bletool.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.garmero.bletool.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.garmero.bletool.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.garmero.bletool.ACTION_DATA_AVAILABLE";
	public final static String ACTION_DESC_AVAILABLE = "com.garmero.bletool.ACTION_DESC_AVAILABLE";

	// Intent.putExtra name
    public final static String EXTRA_DATA = "com.garmero.bletool.EXTRA_DATA";
	
	public final static String EXTRA_DATA_PUUID = "com.garmero.bletool.EXTRA_DATA_PUUID";
	public final static String EXTRA_DESC = "com.garmero.bletool.EXTRA_DESC";
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called
		// such that resources are cleaned up properly. In this particular
		// example, close() is
		// invoked when the UI is disconnected from the Service.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	// Implements callback methods for GATT events that the app cares about.
	// For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(intentAction);
				// Attempts to discover services after successful connection.
				gatt.discoverServices();
				
				// Logged after discovery is started. The result arrives in onServicesDiscovered.
				sendMsgToLogHandler("Connected to " + gatt.getDevice().getAddress() + "\n"
					+ "now discovering service.");
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				mConnectionState = STATE_DISCONNECTED;
				broadcastUpdate(intentAction);
				// The GATT handle is closed and nulled on every disconnect. After that, reads and
				// writes return early until connect() is called again.
				close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				sendMsgToLogHandler("Success : Discovering Service");
			} else {
				sendMsgToLogHandler("Fail : Discovering Service");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The cast requires setContext to have been given a DeviceControlActivity before
				// any read completes.
				BleCharacteristicData c_data = ((DeviceControlActivity)lContext).updateCharaDataInList(characteristic);
				
				sendMsgToLogHandler("Characteristic Read\n"
						+ "Cuuid(" + characteristic.getUuid().toString() + ")\n "
						+  characteristic.getValue().length
						+ " byte(s)\nData : " + c_data.recvByteString
						+ "\nValue : " + c_data.recvString);
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			} else {
				sendMsgToLogHandler("Fail(" + status + ") : Read Characteristic\n("
						+ characteristic.getUuid().toString() + ")\nProperties : "
						+ MyPopFunc.byteToBinaryString(characteristic.getProperties()));
			}
			
			// The head is removed whatever the status, so a failed operation never stalls the
			// queue. Then the next queued operation starts.
			synchronized (reqOpArray) {
				if (reqOpArray.size() > 0) {
					reqOpArray.remove(0);
				}
				performNextReq();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			String log_str = "CharacteristicChanged\n"
					+ "Cuuid(" + characteristic.getUuid().toString() + ")\n"
					+ "Properties : "
					+ MyPopFunc.byteToBinaryString(characteristic.getProperties());

			// Notify is tested before indicate, so a characteristic with both flags is logged and
			// broadcast as a notification.
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				BleCharacteristicData c_data = ((DeviceControlActivity)lContext).updateCharaDataInList(characteristic);
				
				log_str += "\n"
						+ " : Notify\n "
						+ characteristic.getValue().length + " byte(s)"
						+ "\nData : " + c_data.recvByteString
						+ "\nValue : " + c_data.recvString;
			} else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
				((DeviceControlActivity)lContext).updateCharaDataInList(characteristic);
				log_str += "\n : Indicate\nData : " + MyPopFunc.byteArrayToHexString(characteristic.getValue());
			}
			
			sendMsgToLogHandler(log_str);
			// Notified and indicated values are both stored above, and broadcast here.
			if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
					| BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMsgToLogHandler("Success : Write Characteristic\n("
						+ characteristic.getUuid().toString() + ")");					
			} else {
				sendMsgToLogHandler("Fail(" + status + ") : Write Characteristic\n("
						+ characteristic.getUuid().toString() + ")\nProperties : "
						+ MyPopFunc.byteToBinaryString(characteristic.getProperties()));
			}
			
			synchronized (reqOpArray) {
				if (reqOpArray.size() > 0) {
					reqOpArray.remove(0);
				}
				performNextReq();
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// As with writes, only a successful read is broadcast. The head is removed either way.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(descriptor);
				
				sendMsgToLogHandler("Read Descriptor\n"
						+ "Cuuid(" + descriptor.getCharacteristic().getUuid().toString() + ")\n"
						+ "Duuid(" + descriptor.getUuid().toString() + ")\n"
						+ ": " + MyPopFunc.byteArrayToHexString(descriptor.getValue()));
			}
			
			synchronized (reqOpArray) {
				if (reqOpArray.size() > 0) {
					reqOpArray.remove(0);
				}
				performNextReq();
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(descriptor);
				
				sendMsgToLogHandler("Write Descriptor\n"
						+ "Cuuid(" + descriptor.getCharacteristic().getUuid().toString() + ")\n"
						+ "Duuid(" + descriptor.getUuid().toString() + ")\n"
						+ ": " + MyPopFunc.byteArrayToHexString(descriptor.getValue()));
			}
			
			// As with reads, the head is removed even when the write failed.
			synchronized (reqOpArray) {
				if (reqOpArray.size() > 0) {
					reqOpArray.remove(0);
				}
				performNextReq();
			}
		}
	};
	
	public void setCntrHandler(Handler hndl){
		cntrHandler = hndl;
	}
	
	public void setContext(Context context){
		lContext = context;
	}
	
	private void sendMsgToLogHandler(String str){
		if (cntrHandler != null){
			DeviceControlActivity.LogMsg l_msg = new DeviceControlActivity.LogMsg();
			l_msg.l_tic = new Date().getTime();
			l_msg.msg_str = str;
			cntrHandler.obtainMessage(DeviceControlActivity.CNTR_HMSG_UPDATE_LOG, l_msg).sendToTarget();
		}
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final BluetoothGattDescriptor descriptor) {
		final DescParcelable desc_parcelable = new DescParcelable();
		desc_parcelable.setCharaUuid(descriptor.getCharacteristic().getUuid().toString());
		desc_parcelable.setDescUuid(descriptor.getUuid().toString());
		// The descriptor value travels inside the parcelable.
		desc_parcelable.setDescValues(descriptor.getValue());
		
		final Intent intent = new Intent(ACTION_DESC_AVAILABLE);
		intent.putExtra(EXTRA_DESC, desc_parcelable);
		
		sendBroadcast(intent);
	}
	
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		
		// Only the characteristic UUID is put in the intent, not its value.
		intent.putExtra(EXTRA_DATA_PUUID, new ParcelUuid(characteristic.getUuid()));
		sendBroadcast(intent);
	}
	
	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			// The manager is fetched once and reused. The adapter is fetched again on every call.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address
	 *            The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result
	 *         is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		
		if (device == null) {
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// third
		// parameter to false. An earlier GATT client is closed first so its resources are freed.
		close();
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// The address is stored right after connectGatt returns. The connection result arrives
		// later in onConnectionStateChange.
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are
	 * released properly.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Nulled so that read, write and notification calls see no connection and return
			// early.
			mBluetoothGatt = null;
		}
		// Operations still queued, and one waiting for its answer, ended with the connection.
		synchronized (reqOpArray) {
			reqOpArray.clear();
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattDescriptor}. The read
	 * result is reported
	 * asynchronously through the
	 * {@code BluetoothGattCallback#onDescriptorRead(BluetoothGatt, BluetoothGattDescriptor, int)}
	 * callback.
	 *
	 * @param desc The descriptor to read from.
	 */
	public void readDescriptor(BluetoothGattDescriptor desc){
		// Returns silently when not connected, as readCharacteristic does.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		addToReqOpArray(RequestItem.REQ_READ_DESC, null, desc);
	}
	
	/**
	 * Writes the value to a given descriptor. This is a asynchronous operation. The success or
	 * failure of the write operation is reported in the callback BluetoothGattCallback.
	 */
	public void writeDescriptor(BluetoothGattDescriptor desc){
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		addToReqOpArray(RequestItem.REQ_WRITE_DESC, null, desc);
	}
	
	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported
	 * asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Returns silently when not connected, and nothing is logged.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		
		addToReqOpArray(RequestItem.REQ_READ_CHAR, characteristic, null);
	}

	/**
	 * Writes the value to a given characteristic. This is a asynchronous
	 * operation. The success or
	 * failure of the write operation is reported in the callback
	 * BluetoothGattCallback.
	 *
	 * @param characteristic
	 *            Characteristic to be written on the BLE device.
	 */

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {

		// Values longer than 20 bytes are split into 20-byte chunks, and each chunk is queued as
		// its own write. For example, 45 bytes give the ranges [0,20), [20,40) and [40,45), which
		// is three writes in that order. Values of 20 bytes or less are queued as one write.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			String str = "Fail : Characteristic Write \n : BluetoothAdapter not initialized";
			sendMsgToLogHandler(str);
			return;
		}
		
		// 20 바이트씩 자른다...
		if (characteristic.getValue().length > 20) {
			byte[] b_data = characteristic.getValue();
			int last_to = b_data.length;
			int bi_from = 0;
			int bi_to = 20;
			
			while (bi_from < last_to) {
				byte[] sv_data = Arrays.copyOfRange(b_data, bi_from, bi_to);
				// If setValue refuses a chunk, chunks queued before it are still written. The rest
				// of the value is dropped.
				boolean br = characteristic.setValue(sv_data);
				if (!br){
					String str = "Fail : Characteristic Write(exceed).";
					sendMsgToLogHandler(str);
					return;
				}
				// The chunk is snapshotted while it is queued, so the next setValue in this loop
				// does not alter it.
				addToReqOpArray(RequestItem.REQ_WRITE_CHAR, characteristic, null);

				bi_from += 20;
				bi_to += 20;
				// The end is clamped so the last chunk may be shorter than 20 bytes.
				if (bi_to > last_to)
					bi_to = last_to;
			}
		} else {
			addToReqOpArray(RequestItem.REQ_WRITE_CHAR, characteristic, null);
		}
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			String str = "Fail : Set Characteristic Notification \n : BluetoothAdapter not initialized";
			sendMsgToLogHandler(str);
			return;
		}
		// This only enables local delivery of changes. The remote side starts sending only after
		// the client characteristic configuration descriptor is written below.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		
		// setCharacteristicNotification() 의 동작에 CCCD 설정 변경이 추가되어야 함.
		final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID
				.fromString(MyDescriptors.DES_CCC);
		
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
		// If the characteristic has no such descriptor, only the local setting changes.
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			// The descriptor write goes through the queue, so it runs after any operation already
			// pending.
			writeDescriptor(descriptor);
		}
	}
	
	public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			String str = "Fail : Set Characteristic Indication \n : BluetoothAdapter not initialized";
			sendMsgToLogHandler(str);
			return;
		}
		// Local delivery, then the client characteristic configuration descriptor, as for
		// notifications.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID.fromString(MyDescriptors.DES_CCC));
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			writeDescriptor(descriptor);
		}
	}
	
	/**
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null while there is no open GATT connection.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	private void addToReqOpArray(int opType, BluetoothGattCharacteristic op_chara, BluetoothGattDescriptor op_desc){
		RequestItem newReqItem = new RequestItem();
		newReqItem.operationType = opType;
		newReqItem.chara = op_chara;
		newReqItem.desc = op_desc;
		// A value is captured only for write operations. Read items leave valueByte null.
		if (opType == RequestItem.REQ_WRITE_DESC){
			newReqItem.valueByte = op_desc.getValue();
		} else if (opType == RequestItem.REQ_WRITE_CHAR){
			newReqItem.valueByte = op_chara.getValue();
		}
		
		synchronized (reqOpArray) {
			reqOpArray.add(newReqItem);
			// A size of one means the queue was empty and nothing was in flight, so the operation
			// starts now. Otherwise the pending operation's completion callback starts it.
			if (reqOpArray.size() == 1){
				performNextReq();
			}
		}
	}
	
	/**
	 * The caller must hold the lock on reqOpArray. An empty queue does nothing.
	 */
	private void performNextReq(){
		if (reqOpArray.size() > 0){
			// 맨 처음 놈을 가져온다. (완료 콜백에서 제거됨)
			RequestItem nextReq = reqOpArray.get(0);
			// false when the stack refuses to start the operation; no callback will come for it.
			boolean started = true;
			switch(nextReq.operationType){
			case RequestItem.REQ_READ_CHAR:
				started = mBluetoothGatt.readCharacteristic(nextReq.chara);
				break;
			case RequestItem.REQ_WRITE_CHAR:
				nextReq.chara.setValue(nextReq.valueByte);
				started = mBluetoothGatt.writeCharacteristic(nextReq.chara);
				break;
			case RequestItem.REQ_READ_DESC:
				started = mBluetoothGatt.readDescriptor(nextReq.desc);
				break;
			case RequestItem.REQ_WRITE_DESC:
				nextReq.desc.setValue(nextReq.valueByte);
				started = mBluetoothGatt.writeDescriptor(nextReq.desc);
				break;
			// An unknown operation type is dropped and the next item is tried at once, because no
			// callback would ever remove it.
			default:
				reqOpArray.remove(0);
				performNextReq();
				break;
			}
			// A refused operation is dropped like an unknown one, and the next is tried.
			if (!started) {
				reqOpArray.remove(0);
				performNextReq();
			}
		}
	} 
}
