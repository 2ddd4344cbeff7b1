/*
 * Tests of the static helpers the screens use. MyDescriptors formats values by presentation format
 * and normalises CCC and CPF entries. MyUuidFunc converts 16-bit UUID text, MyGattAttributes gives
 * SIG names, and MyPopFunc with BleCharacteristicData handles hex text. Each helper is called
 * directly, and Robolectric provides BluetoothGattDescriptor.
 */
package com.garmero.bletool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	/**
	 * Casts each int to a byte, keeping only the low 8 bits so 0xFF is stored as -1, and passes a
	 * two-byte format field whose first byte is the format code.
	 */
	private static String fmt(byte code, int... data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++) b[i] = (byte) data[i];
		return MyDescriptors.getStringValueWithFormat(b, new byte[] { code, 0 });
	}

	/** Each format family read through MyDescriptors as the descriptor dialog shows it. */
	@Test
	public void formatsLittleEndianValues() {
		// Values are read little endian, one parenthesised entry per value: 34 12 is 0x1234 =
		// 4660, and FF FF read unsigned is 65535.
		assertEquals("(4660)(65535)", fmt(MyDescriptors.DESC_CPF_FORMAT_UINT16, 0x34, 0x12, 0xFF, 0xFF));
		assertEquals("(-2)", fmt(MyDescriptors.DESC_CPF_FORMAT_SINT16, 0xFE, 0xFF));
		// 00 00 80 is 0x800000, the sign bit of a 24-bit value, so it prints -8388608.
		assertEquals("(-8388608)", fmt(MyDescriptors.DESC_CPF_FORMAT_SINT24, 0x00, 0x00, 0x80));
		// An unsigned 32-bit all-ones value prints as 4294967295, which is beyond the int range.
		assertEquals("(4294967295)", fmt(MyDescriptors.DESC_CPF_FORMAT_UINT32, 0xFF, 0xFF, 0xFF, 0xFF));
		assertEquals("(-1)", fmt(MyDescriptors.DESC_CPF_FORMAT_SINT48, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		// Only the low two bytes are set: 02 01 is 0x0102 = 258.
		assertEquals("(258)", fmt(MyDescriptors.DESC_CPF_FORMAT_UINT64, 0x02, 0x01, 0, 0, 0, 0, 0, 0));
		assertEquals("(-2)", fmt(MyDescriptors.DESC_CPF_FORMAT_SINT64, 0xFE, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		// 0x3FC00000 is 1.5 as an IEEE float; floats print with five decimals.
		assertEquals("(1.50000)", fmt(MyDescriptors.DESC_CPF_FORMAT_FLOAT32, 0x00, 0x00, 0xC0, 0x3F));
		// 0xC000000000000000 is -2.0 as an IEEE double.
		assertEquals("(-2.00000)", fmt(MyDescriptors.DESC_CPF_FORMAT_FLOAT64, 0, 0, 0, 0, 0, 0, 0, 0xC0));
		// A 128-bit value prints as hex with the last byte first, so the byte order is reversed.
		assertEquals("(0x0F0E0D0C0B0A09080706050403020100)", fmt(MyDescriptors.DESC_CPF_FORMAT_UINT128,
				0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F));
	}

	/** 16-bit UUID text both ways, and the SIG name the server screen looks up for it. */
	@Test
	public void shortUuidConversionAndNames() {
		UUID battery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
		// The 16-bit text comes out upper case, while parsing accepts lower case.
		assertEquals("180F", MyUuidFunc.get16BitUuidString(battery));
		assertEquals(battery, MyUuidFunc.getUuidFrom16BitString("180f"));
		// one digit is one byte, the low 8 bits
		assertEquals(UUID.fromString("0000000f-0000-1000-8000-00805f9b34fb"), MyUuidFunc.getUuidFrom16BitString("F"));
		// A non-hex digit makes the parse return null.
		assertNull(MyUuidFunc.getUuidFrom16BitString("18G0"));

		assertEquals("Battery Service", MyGattAttributes.lookupService(battery.toString(), "Custom"));
		assertEquals("Battery Level", MyGattAttributes.lookupCharacteristic(
				MyUuidFunc.getUuidFrom16BitString("2A19").toString(), "Custom"));
		// A UUID with no known name returns the default passed in.
		assertEquals("Custom", MyGattAttributes.lookupService(
				MyUuidFunc.getUuidFrom16BitString("fff0").toString(), "Custom"));
	}

	/** A descriptor value prefilled as hex text and read back as the dialogs read their boxes. */
	@Test
	public void hexTextRoundTripsThroughDialogs() {
		byte[] value = { 0x00, (byte) 0xAB, 0x10, (byte) 0xFF };
		BluetoothGattDescriptor dsc = new BluetoothGattDescriptor(UUID.fromString(MyDescriptors.DES_CUD),
				BluetoothGattDescriptor.PERMISSION_READ);
		dsc.setValue(value);
		ArrayList<BluetoothGattDescriptor> descs = new ArrayList<>();
		descs.add(dsc);
		// The hex text here is built by BleCharacteristicData from the descriptor's value, as the
		// dialogs prefill it.
		String hex = BleCharacteristicData.getDescDataArrayFromDescArray(descs).get(0).valueHexString;
		assertEquals("00AB10FF", hex);
		// This even-length text parses back to the same bytes with either flag value and in either
		// letter case.
		assertArrayEquals(value, MyPopFunc.getByteArrayFromHexString(hex, false));
		assertArrayEquals(value, MyPopFunc.getByteArrayFromHexString(hex.toLowerCase(), true));
		// A null array gives hex text that parses to an empty array, not to null.
		assertArrayEquals(new byte[0], MyPopFunc.getByteArrayFromHexString(MyPopFunc.byteArrayToHexString(null), false));

		// data boxes need whole bytes; any non-hex text is refused
		assertNull(MyPopFunc.getByteArrayFromHexString("123", false));
		assertNull(MyPopFunc.getByteArrayFromHexString("Hello", true));
	}

	/** Short descriptor entries as ServiceSettings checks them: "1" enables notification. */
	@Test
	public void descriptorEntriesParseShortHex() {
		// The one-digit entry "1" becomes the single byte 01, which checkCCCValue widens to the
		// two-byte value 01 00.
		assertArrayEquals(new byte[] { 0x01, 0x00 },
				MyDescriptors.checkCCCValue(MyPopFunc.getByteArrayFromHexString("1", true)));
		// "0E" is used as the sint16 format code, so FD FF reads as -3.
		byte[] cpf = MyDescriptors.checkCPFValue(MyPopFunc.getByteArrayFromHexString("0E", true));
		assertEquals("(-3)", MyDescriptors.getStringValueWithFormat(new byte[] { (byte) 0xFD, (byte) 0xFF }, cpf));
	}
}
