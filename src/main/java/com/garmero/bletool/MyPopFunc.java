package com.garmero.bletool;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class MyPopFunc {
	public static String byteArrayToHexString(byte[] b) { return ""; }
	public static String byteArrayToHexValueString(byte[] b, int a, int c) { return ""; }
	public static String byteToBinaryString(int b) { return ""; }
	public static String byteToHexString(byte b) { return ""; }
	public static int convertDpToPixel(float dp) { return 0; }
	public static byte[] getByteArrayFromHexString(String s, boolean b) { return null; }
	public static String getDateStringForFile() { return ""; }
	public static String getHexStringFromInt(int v, int d) { return ""; }
	public static int getIndexFromArray(int[] a, int v) { return -1; }
	public static long getNumFromLEBytes(byte[] d, int o, int l, int x, long y, boolean s) { return 0; }
	public static String getRandomString(int n) { return ""; }
	public static String getTimeStampStringLong() { return ""; }
	public static String getTimeStampStringLong(long ms) { return ""; }
	public static byte[] reverseByteArray(byte[] d, int f, int l) { return d; }
}
