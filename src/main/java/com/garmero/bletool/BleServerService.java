package com.garmero.bletool;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class BleServerService extends android.app.Service {
	public class LocalBinder extends android.os.Binder { BleServerService getService() { return BleServerService.this; } }
	public boolean isAdvertising;
	public android.os.IBinder onBind(android.content.Intent i) { return new LocalBinder(); }
	public void setSvrHandler(android.os.Handler h) { }
	public int initialize() { return -1; }
	public void startBleAdvertising() { }
	public void stopBleAdvertising() { }
	public java.util.List<android.bluetooth.BluetoothGattService> getServices() { return new java.util.ArrayList<>(); }
	public void updateServerServices() { }
	public void writeToCharacteristic(int s, int c, byte[] b, String t) { }
	public void disconnectDevice(android.bluetooth.BluetoothDevice d) { }
}
