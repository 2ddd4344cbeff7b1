/*
 * STAND-IN for a purchase of the app store's billing helper: only its item and developer payload.
 * The stand-in IabHelper never makes one.
 */
package com.garmero.bletool.iabutil;

public class Purchase {
	String mSku;
	String mDeveloperPayload;
	
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}
	
	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
}
