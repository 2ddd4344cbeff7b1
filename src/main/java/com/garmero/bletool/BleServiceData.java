/*
 * Holds one GATT service's UUID, name, check flag and list of characteristic data.
 */
package com.garmero.bletool;

import java.util.ArrayList;
import java.util.UUID;

public class BleServiceData {
	public UUID uuid;
	public String uuidString;
	public String nameString;
	public ArrayList<BleCharacteristicData> charaArray;
	public boolean isChecked;
}
