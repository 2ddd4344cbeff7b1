package com.garmero.bletool;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class MyGattAttributes {
	public static String lookupService(String uuid, String defaultName) { return defaultName; }
	public static String lookupCharacteristic(String uuid, String defaultName) { return defaultName; }
}
