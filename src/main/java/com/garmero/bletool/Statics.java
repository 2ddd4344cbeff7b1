/*
 * Holds static references to the app's activities so that any screen can finish others and start
 * the server or scan screen from the main activity. The setters cast to concrete activity types,
 * so a wrong Activity throws ClassCastException. activateServer, activateClient and goHome act
 * only after the main activity is registered. Public mutable fields also share values across
 * classes.
 */
package com.garmero.bletool;

import android.app.Activity;
import android.content.Intent;

public class Statics {


	//keep main Activity
	private static BLEToolActivity activityBle = null;
	
	public static Activity getMainActivity() {
		return activityBle;
	}
	
	public static void setBleActivity(Activity bAct) {
		activityBle = (BLEToolActivity)bAct;
	}
	
	private static ServerActivity activityServer = null;
	public static void setServerActivity(Activity sAct) {
		activityServer = (ServerActivity)sAct;
	}
	
	private static ScanActivity activityClient = null;
	public static void setClientActivity(Activity cAct) {
		activityClient = (ScanActivity)cAct;
	}
	
	private static DeviceControlActivity activityDeviceControl = null;
	public static void setDeviceControlActivity(Activity dAct) {
		activityDeviceControl = (DeviceControlActivity)dAct;
	}
	
	
	/**
	 * The device-control screen is finished before the scan screen, and only when a scan screen is
	 * registered. References are nulled so a later call does not finish them again.
	 */
	public static void activateServer() {
		
		if (activityBle != null) {
			if (activityClient!= null) {
				if (activityDeviceControl != null) {
					activityDeviceControl.cleanNFinish();
					activityDeviceControl = null;
				}
				activityClient.cleanNFinish();
				activityClient = null;
			}
			
			Intent intent = new Intent(activityBle, ServerActivity.class);
			activityBle.startActivity(intent);
		}
			
	}
	
	/**
	 * Only the server screen is finished. The scan screen is then started from the main activity.
	 */
	public static void activateClient() {
		
		if (activityBle != null) {
			if (activityServer != null) {
				activityServer.cleanNFinish();
				activityServer = null;
			}
			
			Intent intent = new Intent(activityBle, ScanActivity.class);
			activityBle.startActivity(intent);
		}
	}

	/**
	 * Both sides are finished but nothing is started, which leaves the main activity in front.
	 */
	public static void goHome() {
		if (activityBle != null) {
			if (activityServer != null) {
				activityServer.cleanNFinish();
				activityServer = null;
			}
			
			if (activityClient!= null) {
				if (activityDeviceControl != null) {
					activityDeviceControl.cleanNFinish();
					activityDeviceControl = null;
				}
				activityClient.cleanNFinish();
				activityClient = null;
			}
		}
	}


	/**
	 * Public and static, so every class sees and can change the same value, starting at "1234".
	 */
	public static String payloadString = "1234";
	
	//Used check
	public static boolean isUsed = false;

	public final static int COLOR_RED = 0xffff0000;
	public final static int COLOR_BLACK = 0xff000000;

	/**
	 * Starts at zero and is shared process-wide like the fields above.
	 */
	public static int sentCoffee = 0;

	
}
