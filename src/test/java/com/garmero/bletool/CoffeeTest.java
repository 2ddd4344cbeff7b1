/*
 * Robolectric tests of the coffee purchase screen, which is reached by clicking the coffee button
 * on the main screen and following the intent that click starts. One test runs the real IabHelper
 * and expects an error dialog with no coffee counted. The other installs PaidIabHelper as a
 * shadow, so purchase and consume both report success at once. It then checks that a large cup
 * adds five to Statics.sentCoffee and that a freshly built main screen reads that count back.
 * tearDown resets the Statics fields the screens share, so one test's count or activity reference
 * cannot reach the next.
 */
package com.garmero.bletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.garmero.bletool.iabutil.IabHelper;
import com.garmero.bletool.iabutil.IabResult;
import com.garmero.bletool.iabutil.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoffeeTest {

	/** Test-only: makes the billing stand-in answer paid, by shadowing its purchase and consume. */
	@Implements(value = IabHelper.class, isInAndroidSdk = false)
	public static class PaidIabHelper {
		/**
		 * Calls the listener synchronously with a successful result and a Purchase built from the
		 * requested sku and extra data, so the whole purchase path runs inside the button click.
		 */
		@Implementation
		protected void launchPurchaseFlow(Activity act, String sku, int requestCode,
				IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
			listener.onIabPurchaseFinished(new IabResult(true, "paid"), new Purchase(sku, extraData));
		}

		/**
		 * Reports the consume as successful straight away and hands the same purchase back to the
		 * listener.
		 */
		@Implementation
		protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
			listener.onConsumeFinished(purchase, new IabResult(true, "consumed"));
		}
	}

	/**
	 * Clears the static activity reference, sets the sent count back to zero and restores the
	 * payload string, since all three live in Statics and outlive each test.
	 */
	@After
	public void tearDown() {
		Statics.setBleActivity(null);
		Statics.sentCoffee = 0;
		Statics.payloadString = "1234";
	}

	/**
	 * Asserts that the coffee button started CoffeeActivity, then builds that activity from the
	 * very intent the main screen sent, so any extras it carries reach the purchase screen.
	 */
	private CoffeeActivity openCoffeeFromMainScreen() {
		BLEToolActivity main = Robolectric.buildActivity(BLEToolActivity.class).setup().get();
		main.findViewById(R.id.ble_main_btn_coffee).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CoffeeActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(CoffeeActivity.class, started).setup().get();
	}

	@Test
	public void unpaidPurchaseShowsErrorAndSendsNoCoffee() {
		CoffeeActivity coffee = openCoffeeFromMainScreen();
		Button large = (Button)coffee.findViewById(R.id.iab_large_cup);
		assertTrue(large.isEnabled());
		assertTrue(coffee.findViewById(R.id.iab_small_cup).isEnabled());

		// No shadow is configured in this test, so the click goes through IabHelper itself, and
		// the test expects its failure path: an error dialog and no change to the sent count.
		large.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Error: Error purchasing"));
		assertEquals(0, Statics.sentCoffee);
	}

	@Test
	@Config(shadows = PaidIabHelper.class, instrumentedPackages = "com.garmero.bletool.iabutil")
	public void paidLargeCupAddsFiveAndIsSaved() {
		CoffeeActivity coffee = openCoffeeFromMainScreen();
		coffee.findViewById(R.id.iab_large_cup).performClick();
		assertEquals(5, Statics.sentCoffee);

		// A later start of the main screen reads the saved count back and thanks for it.
		Statics.sentCoffee = 0;
		// Because the count was zeroed just before, the 5 asserted next can only come from what
		// this new main screen loads at startup.
		BLEToolActivity main = Robolectric.buildActivity(BLEToolActivity.class).setup().get();
		assertEquals(5, Statics.sentCoffee);
		assertEquals(main.getString(R.string.send_more_coffee),
				((Button)main.findViewById(R.id.ble_main_btn_coffee)).getText().toString());
	}
}
