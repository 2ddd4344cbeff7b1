package com.garmero.bletool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.garmero.bletool.iabutil.IabHelper;
import com.garmero.bletool.iabutil.IabResult;
import com.garmero.bletool.iabutil.Inventory;
import com.garmero.bletool.iabutil.Purchase;

/**
 * Sells two consumable coffee items through in-app billing. The cup size is added to
 * Statics.sentCoffee only after a purchase has been consumed.
 */
public class CoffeeActivity extends Activity {

	static final String TAG = "IAB";
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	/**
	 * These are the amounts added to Statics.sentCoffee for each consumed purchase: a large cup
	 * adds 5 and a small cup adds 2.
	 */
	static final int CUP_SIZE_SMALL = 2;
	static final int CUP_SIZE_LARGE = 5;
	/**
	 * Purchase, inventory and consume callbacks all compare SKUs against these exact strings. A
	 * SKU that matches neither one is never consumed or credited.
	 */
	static final String SKU_SMALL_CUP = "garmero.bletool.small_cup";
	static final String SKU_LARGE_CUP = "garmero.bletool.large_cup";
	
	Button btnLargeCup, btnSmallCup;
	ProgressBar wait_coffee;
	IabHelper mHelper;
	String strPayload = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coffee);
		
		btnLargeCup = (Button)this.findViewById(R.id.iab_large_cup);
		btnSmallCup = (Button)this.findViewById(R.id.iab_small_cup);
		
		wait_coffee = (ProgressBar)this.findViewById(R.id.coffee_wait);
		
		// initially disable for setup
		enableButtons(false);
		
		// The buttons start disabled. They are enabled only through setWaitScreen(false), which
		// runs at the end of the inventory query or of a purchase or consume callback.
		btnLargeCup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onCoffeeButtonClicked(SKU_LARGE_CUP); }
		});
		
		btnSmallCup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onCoffeeButtonClicked(SKU_SMALL_CUP); }
		});
		
		
		// In App Billing Setting
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		
		// enable debug
		mHelper.enableDebugLogging(false);
		
		// Start the IAB setup process
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// If setup fails, the buttons stay disabled, so no purchase flow can start without
				// a set-up helper.
				if(!result.isSuccess()) {
					// Oh noes, there was a problem
					complain("Problem setting up in-app billing: " + result + "\n\n: Check your account.");
					enableButtons(false);
					return;
				}
				
				// Have we been disposed of in the meantime? If so,  quit
				if(mHelper == null) {
					complain("Problem setting up in-app billing");
					return;
				}
				
				// IAB is fully set up. Now, let's get an inventory of stuff we own
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// very impotant:
		if(mHelper != null) {
			// Every listener checks mHelper for null, so clearing it here makes callbacks that
			// arrive after destruction return without touching the views.
			mHelper.dispose();
			mHelper = null;
		}
	}

	
	/**
	 * The wait screen disables both buttons, so a second purchase cannot start while one is still
	 * pending.
	 */
	private void onCoffeeButtonClicked(String sku_id) {
		setWaitScreen(true);
		
		// create and store a payload if none is saved yet
		if(Statics.payloadString.length() < 10) {
			// A payload shorter than 10 characters, including an empty one, counts as missing. It
			// is replaced with a 12-character random string and stored under PAYLOAD, so later
			// sessions can verify the same purchases.
			Statics.payloadString = MyPopFunc.getRandomString(12);
			
			SharedPreferences spref = this.getSharedPreferences("bletooldata", 0);
			SharedPreferences.Editor spe = spref.edit();
			spe.putString("PAYLOAD", Statics.payloadString);
			// commit() writes synchronously, so the payload is stored before the purchase flow
			// starts.
			spe.commit();
		}
		// The payload given here comes back in Purchase.getDeveloperPayload() and is checked by
		// verifyDeveloperPayload.
		mHelper.launchPurchaseFlow(this, sku_id, RC_REQUEST, 
				mPurchaseFinishedListener, Statics.payloadString);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mHelper == null) return;
		
		// Results the helper does not handle are passed to the default handler.
		if(!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// IAB에서 처리 못한거?
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		// A purchase counts only if its payload equals Statics.payloadString. A purchase made with
		// any other payload is never consumed or credited.
		String payload = p.getDeveloperPayload();
		
		if(payload.equals(Statics.payloadString)) return true;
		else return false;
	}
	
	
	/** Listeners. */
	// Callback for when a purchase is finished.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit
			if(mHelper == null) return;
			
			if(result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			
			// consume
			if(!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}
			
			// No credit is added here; the consume listener adds it after consumption succeeds.
			if(purchase.getSku().equals(SKU_LARGE_CUP)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else if(purchase.getSku().equals(SKU_SMALL_CUP)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if(mHelper == null) return;
			
			// is it a failure?
			if(result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}
			
			// Large Cup
			Purchase itp = inventory.getPurchase(SKU_LARGE_CUP);
			// This consumes a verified purchase left over from an earlier session, so it gets
			// credited and can be bought again. At most one purchase is consumed per query, and
			// the large cup is checked first.
			if(itp != null && verifyDeveloperPayload(itp)) {
				mHelper.consumeAsync(inventory.getPurchase(SKU_LARGE_CUP), mConsumeFinishedListener);
				return;
			} else { // Small Cup
				itp = inventory.getPurchase(SKU_SMALL_CUP);
				if(itp != null && verifyDeveloperPayload(itp)) {
					mHelper.consumeAsync(inventory.getPurchase(SKU_SMALL_CUP), mConsumeFinishedListener);
					return;
				}
			}
			
			// This is reached only when there is nothing to consume. It also enables the buttons
			// for the first time after setup.
			setWaitScreen(false);
		}
	};
	
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// If we were dispoased of in the meantime, quit
			if(mHelper == null) return;
			
			// Credit is added only on a successful consume, and the new total is saved under
			// COFFEE_CNT right away.
			if(result.isSuccess()) {
				if(purchase.getSku().equals(SKU_LARGE_CUP)) Statics.sentCoffee += CUP_SIZE_LARGE;
				else if(purchase.getSku().equals(SKU_SMALL_CUP)) Statics.sentCoffee += CUP_SIZE_SMALL;
				saveCoffeeCount();
			} else {
				complain("Error while consuming: " + result);
			}
			// The wait screen is cleared on both success and failure.
			setWaitScreen(false);
		}
	};
	
	
	/** Utility func */
	// Enables or disables the 'please wait' screen.
	void setWaitScreen(boolean set) {
		// The buttons are always in the opposite state to the progress bar.
		wait_coffee.setVisibility(set ? View.VISIBLE : View.GONE);
		enableButtons(!set);
	}
	
	void enableButtons(boolean enb) {
		btnLargeCup.setEnabled(enb);
		btnSmallCup.setEnabled(enb);
	}
	
	private void saveCoffeeCount() {
		SharedPreferences spref = this.getSharedPreferences("bletooldata", 0);
		SharedPreferences.Editor spe = spref.edit();
		spe.putInt("COFFEE_CNT", Statics.sentCoffee);
		spe.commit();
	}

	void complain(String message) {
		alert("Error: " + message);
	}
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}
	
}
