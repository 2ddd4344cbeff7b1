package com.garmero.bletool;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the screens: hex and binary text, little-endian numbers, time stamps
 * and sizes.
 */
public class MyPopFunc {

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Upper-case hex, two digits a byte, no prefix and no separator. An empty or null array gives
	 * "", so getByteArrayFromHexString reads the text back to the same bytes.
	 */
	public static String byteArrayToHexString(byte[] b_array) {
		if(b_array == null) return "";
		StringBuilder stringBuilder = new StringBuilder(b_array.length * 2);
		for(byte bt : b_array) {
			stringBuilder.append(byteToHexString(bt));
		}
		return stringBuilder.toString();
	}

	/**
	 * The bytes from offset as one hex value with a "0x" prefix, the first byte most significant.
	 * A length of 0 takes every byte to the end of the array.
	 */
	public static String byteArrayToHexValueString(byte[] b_array, int offset, int length) {
		if(length <= 0) length = b_array.length - offset;
		StringBuilder stringBuilder = new StringBuilder("0x");
		for(int i = offset; i < offset + length; i++) {
			stringBuilder.append(byteToHexString(b_array[i]));
		}
		return stringBuilder.toString();
	}

	/**
	 * The low 8 bits as eight binary digits, bit 7 first. For example, 0x1A gives "00011010".
	 */
	public static String byteToBinaryString(int b_val) {
		StringBuilder stringBuilder = new StringBuilder(8);
		for(int i = 7; i >= 0; i--) {
			stringBuilder.append(((b_val >> i) & 0x01) == 0 ? '0' : '1');
		}
		return stringBuilder.toString();
	}

	public static String byteToHexString(byte b_val) {
		return "" + HEX_CHARS[(b_val >> 4) & 0x0F] + HEX_CHARS[b_val & 0x0F];
	}

	/**
	 * Uses the system display metrics, so no Context is needed.
	 */
	public static int convertDpToPixel(float dp) {
		return (int)(dp * Resources.getSystem().getDisplayMetrics().density + 0.5F);
	}

	/**
	 * Reads hex text, either case, two digits a byte. Any other character gives null, and ""
	 * gives an empty array. An odd digit count gives null unless b_pad_odd is set, in which case
	 * a leading zero is assumed, so short values like "1" (a CCC) or "F" (a 16-bit UUID) are
	 * taken as one byte.
	 */
	public static byte[] getByteArrayFromHexString(String hex_str, boolean b_pad_odd) {
		if(hex_str.length() % 2 != 0) {
			if(!b_pad_odd) return null;
			hex_str = "0" + hex_str;
		}
		byte[] r_bytes = new byte[hex_str.length() / 2];
		for(int i = 0; i < r_bytes.length; i++) {
			int hi = Character.digit(hex_str.charAt(i * 2), 16);
			int lo = Character.digit(hex_str.charAt(i * 2 + 1), 16);
			if(hi < 0 || lo < 0) return null;
			r_bytes[i] = (byte)((hi << 4) | lo);
		}
		return r_bytes;
	}

	/**
	 * Log file name stamp, for example "20240131_235959".
	 */
	public static String getDateStringForFile() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * Upper-case hex of value, zero-padded to digits, no prefix.
	 */
	public static String getHexStringFromInt(int value, int digits) {
		return String.format("%0" + digits + "X", value);
	}

	/**
	 * Index of the first element equal to value, or -1 when there is none.
	 */
	public static int getIndexFromArray(int[] i_array, int value) {
		for(int i = 0; i < i_array.length; i++) {
			if(i_array[i] == value) return i;
		}
		return -1;
	}

	/**
	 * The little-endian integer in length bytes (at most 8) from offset, sign-extended from its top
	 * bit when b_signed is set. Bytes past the end of data count as zero.
	 */
	public static long getNumFromLEBytes(byte[] data, int offset, int length, boolean b_signed) {
		long r_val = 0;
		for(int i = length - 1; i >= 0; i--) {
			r_val <<= 8;
			if(offset + i < data.length) r_val |= (data[offset + i] & 0xFF);
		}
		if(b_signed && length < 8) {
			int shift = 64 - length * 8;
			r_val = (r_val << shift) >> shift;
		}
		return r_val;
	}

	public static String getRandomString(int length) {
		Random random = new Random();
		StringBuilder stringBuilder = new StringBuilder(length);
		for(int i = 0; i < length; i++) {
			stringBuilder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return stringBuilder.toString();
	}

	public static String getTimeStampStringLong() {
		return getTimeStampStringLong(System.currentTimeMillis());
	}

	/**
	 * Log row time, for example "2024-01-31 23:59:59.123".
	 */
	public static String getTimeStampStringLong(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(ms));
	}

	/**
	 * length bytes from data at from, in reverse order. Bytes past the end of data count as zero,
	 * so a short last group still fills a whole value.
	 */
	public static byte[] reverseByteArray(byte[] data, int from, int length) {
		byte[] r_bytes = new byte[length];
		for(int i = 0; i < length; i++) {
			int src = from + length - 1 - i;
			if(src < data.length) r_bytes[i] = data[src];
		}
		return r_bytes;
	}
}
