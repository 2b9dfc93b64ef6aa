/*
 * Stand-in for Google Play's in-app billing service (v3). The real service is a billing
 * service inside the Play Store and is not rebuilt here. This one keeps a catalog and the owned
 * purchases in memory (both empty until a caller adds to them) and answers unpaid: no money
 * moves and nothing leaves the process.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku -> SKU details JSON */
    private final Map<String, String> catalog = new LinkedHashMap<String, String>();
    /** sku -> purchase data JSON */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String title, String price, long priceMicros,
            String currencyCode) {
        JSONObject o = new JSONObject();
        try {
            o.put("productId", sku);
            o.put("type", "inapp");
            o.put("price", price);
            o.put("price_amount_micros", priceMicros);
            o.put("price_currency_code", currencyCode);
            o.put("title", title);
            o.put("description", title);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        catalog.put(sku, o.toString());
    }

    /** Records sku as owned and returns its purchase data JSON (fresh orderId and token). */
    public synchronized String addOwnedPurchase(String sku, String developerPayload) {
        JSONObject o = new JSONObject();
        try {
            o.put("orderId", "GPA.standin-" + UUID.randomUUID());
            o.put("packageName", context.getPackageName());
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", developerPayload == null ? "" : developerPayload);
            o.put("purchaseToken", "token-" + UUID.randomUUID());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String json = o.toString();
        owned.put(sku, json);
        return json;
    }

    /**
     * Records the purchase as owned and returns the Intent the purchase screen would hand back
     * to onActivityResult (with resultCode Activity.RESULT_OK).
     */
    public synchronized Intent purchaseResult(String sku, String developerPayload) {
        String json = addOwnedPurchase(sku, developerPayload);
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signatureFor(json));
    }

    /**
     * The stand-in holds no signing key. The "signature" is just the Base64 of the data: a plain
     * non-empty Base64 string that no RSA public key verifies.
     */
    private static String signatureFor(String data) {
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This answers 3 for every type other than inapp, so subscriptions count as unsupported
        // here, while Google Play also supports the subs type.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        Bundle b = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null
                : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            b.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return b;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                details.add(catalog.get(sku));
            }
        }
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle b = new Bundle();
        if (!catalog.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return b;
        }
        if (owned.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return b;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        b.putInt("RESPONSE_CODE", RESULT_OK);
        // Unlike Google Play, launching this BUY_INTENT records nothing. A sku becomes owned only
        // through addOwnedPurchase or purchaseResult.
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, flags));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> sigs = new ArrayList<String>();
        // The type and continuationToken are ignored, and every owned purchase comes back in one
        // page with no continuation token, while Google Play filters by type and splits long lists
        // into pages.
        for (Map.Entry<String, String> e : owned.entrySet()) {
            items.add(e.getKey());
            data.add(e.getValue());
            sigs.add(signatureFor(e.getValue()));
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName,
            String purchaseToken) {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            try {
                if (new JSONObject(e.getValue()).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(e.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException ignored) {
                // stored JSON is always valid
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
