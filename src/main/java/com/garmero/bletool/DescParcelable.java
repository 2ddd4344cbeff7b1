/*
 * Carries one BLE descriptor (its characteristic UUID string, descriptor UUID string and value
 * bytes) across a Parcel. writeToParcel and readFromParcel must keep the same field order. The
 * length written before the array lets the reader allocate the buffer that readByteArray fills.
 */
package com.garmero.bletool;

import android.os.Parcel;
import android.os.Parcelable;

public class DescParcelable implements Parcelable
{
	public static final String TAG = "Prcelable";
	
	private String charaUuidStr;
	private String descUuidStr;
	private int descValLength;
	private byte[] descVal;
	
	public DescParcelable() {
		// Empty
	}
	
	public void setCharaUuid(String cuuid) { charaUuidStr = cuuid; }
	public String getCharaUuid() { return charaUuidStr; }
	
	public void setDescUuid(String duuid) { descUuidStr = duuid; }
	public String getDescUuid() { return descUuidStr; }
	
	/**
	 * The length is stored next to the array so readFromParcel can size its buffer. A null input
	 * sets the length to 0 and drops any earlier array.
	 */
	public void setDescValues(byte[] valArray) {
		if(valArray != null) {
			descValLength = valArray.length;
			descVal = valArray;
		} else {
			descValLength = 0;
			descVal = null;
		}
	}
	public byte[] getDescValues() { return descVal; }
	
	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 4-1. charaUuidStr 			: String
		// 4-2. descUuidStr				: String
		// 4-3. descValues				: byte[]
		
		dest.writeString(charaUuidStr);
		dest.writeString(descUuidStr);
		dest.writeInt(descValLength);
		dest.writeByteArray(descVal);
	}

	public void readFromParcel(Parcel in) {
		charaUuidStr = in.readString();
		descUuidStr = in.readString();
		descValLength = in.readInt();
		// A length of 0 reads no array, so an empty value written here comes back as null rather
		// than as an empty array.
		if(descValLength > 0) {
			descVal = new byte[descValLength];
			in.readByteArray(descVal);
		} else descVal = null;
	}
	
	/**
	 * Android unparcels this type through this public static field, which must be named CREATOR.
	 * Each call builds a fresh object through the Parcel constructor below.
	 */
	public static final Parcelable.Creator<DescParcelable> CREATOR = new Parcelable.Creator<DescParcelable>() {

		@Override
		public DescParcelable createFromParcel(Parcel in) {
			return new DescParcelable(in);
		}

		@Override
		public DescParcelable[] newArray(int size) {
			return new DescParcelable[size];
		}
	};

	public DescParcelable(Parcel in) {
		readFromParcel(in);
	}

}
