/*
 * STAND-IN, not the app store's billing helper: it talks to no billing service and always answers
 * unpaid. Set-up succeeds, the inventory holds no purchase, a purchase flow ends in a failure
 * result and nothing is consumed. Only the members CoffeeActivity calls are here.
 */
package com.garmero.bletool.iabutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Each listener is called at once, on the caller's thread: CoffeeActivity calls from the UI
 * thread, and its listeners only touch views.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	public IabHelper(Context ctx, String base64PublicKey) {
		// No key is needed: nothing is verified.
	}
	
	public void enableDebugLogging(boolean enable) {
		// Nothing is logged.
	}
	
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}
	
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory());
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(false, "In-app billing is not available in this build."), null);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// No purchase screen is ever started, so no result is ours.
		return false;
	}
	
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(false, "Nothing to consume."));
	}
	
	public void dispose() {
		// Nothing is bound, so nothing is released.
	}
}
