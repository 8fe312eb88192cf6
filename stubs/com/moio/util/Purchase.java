// Stand-in for the app store's in-app billing (no store can be had here): a purchase as the store reports it.
package com.moio.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mItemType;
	String mSku;
	String mDeveloperPayload;
	String mOriginalJson;

	/**
	 * The signature argument is ignored here, unlike the billing helper's Purchase, which keeps
	 * it.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
