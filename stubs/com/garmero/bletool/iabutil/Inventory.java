/*
 * STAND-IN for the owned-items inventory of the app store's billing helper: it holds no purchase.
 */
package com.garmero.bletool.iabutil;

public class Inventory {
	public Purchase getPurchase(String sku) { return null; }
}
