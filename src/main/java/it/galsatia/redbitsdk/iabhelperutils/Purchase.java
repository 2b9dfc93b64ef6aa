/*
 * Parses the billing service's purchase JSON once, in the constructor, and keeps the order id,
 * SKU, developer payload and token that callers read, plus the raw JSON used by toString.
 */
package it.galsatia.redbitsdk.iabhelperutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as reported by the billing service.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Throws JSONException if the text is not a JSON object. optString returns an empty string
        // for missing keys, so a purchase without productId gets an empty SKU.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        // The output holds the item type and the full original JSON, purchase token included.
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
