// Stand-in for the app store's in-app billing (no store can be had here): the purchases owned.
package com.moio.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** The owned purchase of that sku, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
