package com.garmero.bletool.iabutil;
/* SKELETON: compile-only placeholder, replaced by the real class. */
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult r); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult r, Purchase p); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult r, Inventory i); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase p, IabResult r); }
	public IabHelper(android.content.Context c, String k) { }
	public void startSetup(OnIabSetupFinishedListener l) { }
	public void queryInventoryAsync(QueryInventoryFinishedListener l) { }
	public void launchPurchaseFlow(android.app.Activity a, String s, int rc, OnIabPurchaseFinishedListener l, String p) { }
	public void enableDebugLogging(boolean b) { }
	public void dispose() { }
	public boolean handleActivityResult(int a, int b, android.content.Intent d) { return false; }
	public void consumeAsync(Purchase p, OnConsumeFinishedListener l) { }
}
