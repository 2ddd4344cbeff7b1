/*
 * Pairs a GATT characteristic with the layout that shows it.
 */
package com.garmero.bletool;

import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.LinearLayout;

public class ServiceChara {

	private LinearLayout charaLayout;
	BluetoothGattCharacteristic gattChara;

}
