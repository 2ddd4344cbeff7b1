package com.garmero.bletool;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class DeviceControlActivity extends android.app.Activity {
	public static class LogMsg { long l_tic; String msg_str; }
	public void cleanNFinish() { finish(); }
	public BleCharacteristicData updateCharaDataInList(android.bluetooth.BluetoothGattCharacteristic c) { return null; }
	public void onReadClick(int g, int c) { }
	public void onWriteClick(int g, int c) { }
}
