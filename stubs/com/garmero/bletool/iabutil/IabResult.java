/*
 * STAND-IN for the billing result of the app store's billing helper: a success flag and a
 * message, made by the stand-in IabHelper.
 */
package com.garmero.bletool.iabutil;

public class IabResult {
	boolean mSuccess;
	String mMessage;
	
	public IabResult(boolean success, String message) {
		mSuccess = success;
		mMessage = message;
	}
	
	public boolean isSuccess() { return mSuccess; }
	public boolean isFailure() { return !mSuccess; }
	
	// CoffeeActivity puts the result into its error messages.
	@Override
	public String toString() { return mMessage; }
}
