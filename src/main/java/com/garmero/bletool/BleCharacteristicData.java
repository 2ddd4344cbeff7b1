/*
 * Holds display and state data for one GATT characteristic and its descriptors as plain public
 * fields; a static helper copies each Android descriptor's UUID, value and permissions into a
 * CharDescData list.
 */
package com.garmero.bletool;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.UUID;

public class BleCharacteristicData {
	public UUID uuid;
	public String uuidString;
	public String nameString;

	public String sendString;
	public String sendByteString;
	public byte[] dFormat = new byte[2];
	
	public String recvString;
	public String recvByteString;
	
	public String propString;
	public int propInt;
	public int permission;
	
	public ArrayList<CharDescData> descArray; 
	
	public boolean	isChecked;
	
	public static class CharDescData {
		public UUID	uuid;
		public String	uuidString;
		public int		permission;
		public byte[]	valueBytes;
		public String	valueHexString;
		public String valueString;
		public boolean isChecked;
	}
	
	public static ArrayList<CharDescData> getDescDataArrayFromDescArray(
			ArrayList<BluetoothGattDescriptor> descs){
		ArrayList<CharDescData> d_array = new ArrayList<CharDescData>();
		// A null input yields an empty list rather than null, so callers can iterate the result
		// directly.
		if (descs != null) {
			for (BluetoothGattDescriptor dsc : descs) {
				CharDescData nd = new CharDescData();
				nd.uuidString = dsc.getUuid().toString();
				nd.valueBytes = dsc.getValue();
				if (nd.valueBytes != null) {
					nd.valueHexString = MyPopFunc.byteArrayToHexString(nd.valueBytes);
					// Decodes the raw bytes with the platform default charset; bytes that are not
					// valid text become replacement characters.
					nd.valueString = new String(nd.valueBytes);
				} else {
					nd.valueHexString = null;
					nd.valueString = null;
				}
				nd.permission = dsc.getPermissions();
				d_array.add(nd);
			}
		}
		
		return d_array;
	}
	
}
