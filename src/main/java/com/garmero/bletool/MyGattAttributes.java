/*
 * Turns standard Bluetooth SIG UUID text into readable names for the service list. Two static
 * tables are filled once when the class loads, and lookupService and lookupCharacteristic each
 * return the table's name, or the caller's default when the text is absent. Keys must match
 * exactly, so upper-case UUID text such as "0000180A-..." misses and gets the default.
 */
package com.garmero.bletool;

import java.util.HashMap;

/**
 * Bluetooth SIG names of common standard services and characteristics, keyed by the lower-case
 * 128-bit UUID text that UUID.toString() gives.
 */
public class MyGattAttributes {

	/**
	 * Service names; only the static block below writes to this table or the next one.
	 */
	private static HashMap<String, String> mServices = new HashMap<>();
	/**
	 * Characteristic names, kept apart from services, so a characteristic UUID given to
	 * lookupService gets the default.
	 */
	private static HashMap<String, String> mCharacteristics = new HashMap<>();

	static {
		// Every key uses the same base UUID, with the 16-bit number in the first group; for
		// example 0x180F becomes "0000180f-0000-1000-8000-00805f9b34fb".
		mServices.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
		mServices.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
		mServices.put("00001802-0000-1000-8000-00805f9b34fb", "Immediate Alert");
		mServices.put("00001803-0000-1000-8000-00805f9b34fb", "Link Loss");
		mServices.put("00001804-0000-1000-8000-00805f9b34fb", "Tx Power");
		mServices.put("00001805-0000-1000-8000-00805f9b34fb", "Current Time Service");
		mServices.put("00001806-0000-1000-8000-00805f9b34fb", "Reference Time Update Service");
		mServices.put("00001807-0000-1000-8000-00805f9b34fb", "Next DST Change Service");
		mServices.put("00001808-0000-1000-8000-00805f9b34fb", "Glucose");
		mServices.put("00001809-0000-1000-8000-00805f9b34fb", "Health Thermometer");
		// Hex letters are lower case, the way UUID.toString writes them.
		mServices.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
		mServices.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate");
		mServices.put("0000180e-0000-1000-8000-00805f9b34fb", "Phone Alert Status Service");
		mServices.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
		mServices.put("00001810-0000-1000-8000-00805f9b34fb", "Blood Pressure");
		mServices.put("00001811-0000-1000-8000-00805f9b34fb", "Alert Notification Service");
		mServices.put("00001812-0000-1000-8000-00805f9b34fb", "Human Interface Device");
		mServices.put("00001813-0000-1000-8000-00805f9b34fb", "Scan Parameters");
		mServices.put("00001814-0000-1000-8000-00805f9b34fb", "Running Speed and Cadence");
		// 0x1815 and 0x1817 have no entry, so those services show the default name.
		mServices.put("00001816-0000-1000-8000-00805f9b34fb", "Cycling Speed and Cadence");
		mServices.put("00001818-0000-1000-8000-00805f9b34fb", "Cycling Power");
		mServices.put("00001819-0000-1000-8000-00805f9b34fb", "Location and Navigation");
		mServices.put("0000181a-0000-1000-8000-00805f9b34fb", "Environmental Sensing");
		mServices.put("0000181c-0000-1000-8000-00805f9b34fb", "User Data");
		mServices.put("0000181d-0000-1000-8000-00805f9b34fb", "Weight Scale");

		// Characteristic keys are built the same way; 0x2A19 becomes
		// "00002a19-0000-1000-8000-00805f9b34fb".
		mCharacteristics.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
		mCharacteristics.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
		mCharacteristics.put("00002a02-0000-1000-8000-00805f9b34fb", "Peripheral Privacy Flag");
		mCharacteristics.put("00002a03-0000-1000-8000-00805f9b34fb", "Reconnection Address");
		mCharacteristics.put("00002a04-0000-1000-8000-00805f9b34fb", "Peripheral Preferred Connection Parameters");
		mCharacteristics.put("00002a05-0000-1000-8000-00805f9b34fb", "Service Changed");
		mCharacteristics.put("00002a06-0000-1000-8000-00805f9b34fb", "Alert Level");
		mCharacteristics.put("00002a07-0000-1000-8000-00805f9b34fb", "Tx Power Level");
		mCharacteristics.put("00002a08-0000-1000-8000-00805f9b34fb", "Date Time");
		mCharacteristics.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
		mCharacteristics.put("00002a1c-0000-1000-8000-00805f9b34fb", "Temperature Measurement");
		mCharacteristics.put("00002a1d-0000-1000-8000-00805f9b34fb", "Temperature Type");
		mCharacteristics.put("00002a1e-0000-1000-8000-00805f9b34fb", "Intermediate Temperature");
		mCharacteristics.put("00002a23-0000-1000-8000-00805f9b34fb", "System ID");
		mCharacteristics.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String");
		mCharacteristics.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String");
		mCharacteristics.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
		mCharacteristics.put("00002a27-0000-1000-8000-00805f9b34fb", "Hardware Revision String");
		mCharacteristics.put("00002a28-0000-1000-8000-00805f9b34fb", "Software Revision String");
		mCharacteristics.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
		mCharacteristics.put("00002a2a-0000-1000-8000-00805f9b34fb", "IEEE 11073-20601 Regulatory Certification Data List");
		mCharacteristics.put("00002a2b-0000-1000-8000-00805f9b34fb", "Current Time");
		mCharacteristics.put("00002a35-0000-1000-8000-00805f9b34fb", "Blood Pressure Measurement");
		mCharacteristics.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
		mCharacteristics.put("00002a38-0000-1000-8000-00805f9b34fb", "Body Sensor Location");
		mCharacteristics.put("00002a39-0000-1000-8000-00805f9b34fb", "Heart Rate Control Point");
		mCharacteristics.put("00002a4d-0000-1000-8000-00805f9b34fb", "Report");
		mCharacteristics.put("00002a4e-0000-1000-8000-00805f9b34fb", "Protocol Mode");
		mCharacteristics.put("00002a50-0000-1000-8000-00805f9b34fb", "PnP ID");
		mCharacteristics.put("00002a53-0000-1000-8000-00805f9b34fb", "RSC Measurement");
		mCharacteristics.put("00002a5b-0000-1000-8000-00805f9b34fb", "CSC Measurement");
		mCharacteristics.put("00002a6d-0000-1000-8000-00805f9b34fb", "Pressure");
		mCharacteristics.put("00002a6e-0000-1000-8000-00805f9b34fb", "Temperature");
		mCharacteristics.put("00002a6f-0000-1000-8000-00805f9b34fb", "Humidity");
	}

	/**
	 * HashMap.get gives null for a missing key, and also for a null uuid, and either case returns
	 * defaultName.
	 */
	public static String lookupService(String uuid, String defaultName) {
		String name = mServices.get(uuid);
		return name == null ? defaultName : name;
	}

	/**
	 * Same lookup as lookupService, but in the characteristic table; a defaultName of null is
	 * returned as null.
	 */
	public static String lookupCharacteristic(String uuid, String defaultName) {
		String name = mCharacteristics.get(uuid);
		return name == null ? defaultName : name;
	}
}
