package com.garmero.bletool;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class AdvDataParser {
	public static android.app.AlertDialog buildDialog(android.content.Context c, String n, byte[] a, byte[] r) { return new android.app.AlertDialog.Builder(c).create(); }
}
