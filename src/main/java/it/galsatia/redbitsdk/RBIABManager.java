package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.galsatia.redbitsdk.iabhelperutils.IabHelper;
import it.galsatia.redbitsdk.iabhelperutils.IabResult;
import it.galsatia.redbitsdk.iabhelperutils.Inventory;
import it.galsatia.redbitsdk.iabhelperutils.Purchase;
import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility Class for In-App Billing
 *
 */
public class RBIABManager extends BroadcastReceiver implements IabHelper.OnConsumeFinishedListener,
                                IabHelper.OnIabPurchaseFinishedListener,
                                IabHelper.OnIabSetupFinishedListener,
                                IabHelper.QueryInventoryFinishedListener {
    /**
     * An interface representing an observer notified when the products list has been retrieved
     *
     */
    public interface OnProductsRetrievedListener {
        void onProductsRetrieved(boolean success, ArrayList<SkuDetails> products);
    }

    /** The singleton instance of the class */
    private static RBIABManager mInstance;
    /**
     * Get the default instance
     * @param context   the context startup the singleton object
     * @return          the singleton object
     */
    static RBIABManager getInstance(Activity context) {
        // Double-checked lazy creation. A manager disposed by onDestroy is replaced, so a relaunched
        // game gets one on its new Activity; otherwise later calls get the same instance.
        if (mInstance == null || mInstance.mHelper == null) {
            synchronized (RBIABManager.class) {
                if (mInstance == null || mInstance.mHelper == null) {
                    mInstance = new RBIABManager(context);
                }
            }
        }

        return mInstance;
    }
    // The request code used for the purchase flow
    static final int RC_REQUEST = 70001;
    private static final String HMAC_ALGORITHM = "HmacSHA1";

    // Public values for Broadcast Receiver
    public static final String productPurchased = "productPurchased";
    public static final String failedTransaction = "failedTransaction";

    // The context
    private Activity context;

    // Listener management
    private OnProductsRetrievedListener productsRetrievedlistener;

    // The helper object
    private IabHelper mHelper;

    // Products array
    private ArrayList<SkuDetails> products = new ArrayList<SkuDetails>();

    // Current inventory
    private Inventory currentInventory;

    private Map<String, Purchase> pendingTransaction = new HashMap<String, Purchase>();

    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    IabHelper.QueryInventoryFinishedListener restorePurchasesListener = new IabHelper.QueryInventoryFinishedListener() {
        // Restore results are reported only by broadcast, one productPurchased per owned, verified
        // non-consumable. The products list and currentInventory are left untouched.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            RBUtils.debugLog("IAB: restorePurchasesListener");
            // Fails unless at least one owned product is found
            boolean error = true;

            if (mHelper == null || !mHelper.isSetupDone()) {
                error = true;
            }
            else if (result.isFailure()) {
                RBUtils.debugLog("IAB: failed to query inventory: " + result);
                error = true;
            }
            else {
                RBUtils.debugLog("IAB: query inventory was successful");
                // does the user own any non-consumable product?
                for (int idx = 0; idx < RBAppConstants.kIABNCItemsIDs.length; idx++) {
                    // A purchase is only looked at for SKUs whose details came back. An owned SKU
                    // without details is not reported.
                    if (inventory.hasDetails(RBAppConstants.kIABNCItemsIDs[idx])) {
                        RBUtils.debugLog("IAB: product " + inventory.getSkuDetails(RBAppConstants.kIABNCItemsIDs[idx]).toString());
                        Purchase pu = inventory.getPurchase(RBAppConstants.kIABNCItemsIDs[idx]);
                        // A purchase whose payload does not match this device's computed payload
                        // is skipped, so purchases made on another device are not restored here.
                        if (pu != null && verifyDeveloperPayload(pu)) {
                            Intent intent = new Intent(productPurchased);

                            intent.putExtra("product_id", pu.getSku());
                            intent.putExtra("transaction_id", pu.getOrderId());

                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            error = false;
                        }
                    }

                }
            }

            if(error){
                Intent intent = new Intent(failedTransaction);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    };

    /**
     * Constructor
     * @param activity the activity used by the billing helper
     */
    private RBIABManager(Activity activity) {
        context = activity;
        // The key is decoded once here. onReceive decodes it again when it has to rebuild the
        // helper.
        String pk = RBUtils.XORDecode("", "IAB_KEY_PLACEHOLDER");

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(activity, pk);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false, "rbdebug");
    }

    /**
     * Used to start a purchase request for the product
     * @param product   the product requested
     */
    public void buyProduct(String product) {
        // launch the purchase UI flow.
        // We will be notified of completion via onIabPurchaseFinished
        RBUtils.debugLog("IAB: launching purchase flow for product " + product);
        // The payload is built before the guard below, so it is computed even when the purchase is
        // not launched.
        String payload = getDeveloperPayload(product);

        // When busy or not set up, this returns with no broadcast. Callers waiting for
        // productPurchased or failedTransaction get neither.
        if (mHelper == null || !mHelper.isSetupDone() || mHelper.ismAsyncInProgress()) {
            RBUtils.debugLog("IAB: async task in progress");
            return;
        }

        // The result arrives in onIabPurchaseFinished, but only if the Activity forwards
        // onActivityResult to handleActivityResult.
        mHelper.launchPurchaseFlow(context, product, RC_REQUEST, this, payload);
    }

    /**
     * Consumes every owned consumable in the last successful inventory. It does nothing before the
     * first successful inventory query.
     */
    public void checkConsumable() {
        if(currentInventory != null){
            RBUtils.debugLog("IAB: check for consumable products not consumed");

            for (int idx = 0; idx < RBAppConstants.kIABCItemsIDs.length; idx++) {
                Purchase pu = currentInventory.getPurchase(RBAppConstants.kIABCItemsIDs[idx]);
                if (pu != null && verifyDeveloperPayload(pu)) {
                    RBUtils.debugLog("IAB: not consumed product");

                    // Keyed by order id. A purchase already pending is kept as is, not replaced.
                    if(!pendingTransaction.containsKey(pu.getOrderId())){
                        pendingTransaction.put(pu.getOrderId(),pu);
                    }

                    // The purchase is fetched again from the inventory. Each consume reports back
                    // through onConsumeFinished.
                    mHelper.consumeAsync(currentInventory.getPurchase(RBAppConstants.kIABCItemsIDs[idx]), this);
                }
            }
        }
    }

    public void finishTransaction(String transactionID){
        RBUtils.debugLog("IAB: finish transaction: " + transactionID);
        // Entries leave pendingTransaction only through this call. An unknown id is ignored.
        if(pendingTransaction.containsKey(transactionID))
            pendingTransaction.remove(transactionID);
    }

    /**
     * Get the verification string for in app billing
     * @param product           the product requesting
     * @return                  the string
     */
    public String getDeveloperPayload(String product) {
        // This must stay identical to localDevPayload in verifyDeveloperPayload. Any change to the
        // SKU, Build.SERIAL or the suffix makes every existing purchase fail verification.
        String devPayload = product + Build.SERIAL + "GTOTBT";
        String hash = "";

        try {
            // Create secret key for hashing
            SecretKeySpec key = new SecretKeySpec(("IAB_KEY_PLACEHOLDER").getBytes("UTF-8"), HMAC_ALGORITHM);

            // Create raw hashing method
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(key);

            // Create the final hash
            byte[] rawHmac = mac.doFinal(devPayload.getBytes("UTF-8"));
            // HMAC-SHA1 gives 20 bytes, which Base64-encode to 28 characters.
            hash = new String(Base64.encodeBase64(rawHmac));
        }
        catch (Exception e) {
        }

        // If hashing throws, an empty payload is returned and sent with the purchase. That
        // purchase can then never match in verifyDeveloperPayload.
        return hash;
    }

    /**
     * Return the {@link SkuDetails} object (containing details about a product) for the given productID
     * @param productID     the product requested
     * @return              a {@link SkuDetails} object, or null if the productID is not present into current inventory
     */
    public SkuDetails getProduct(String productID) {
        // Only SKUs loaded by onQueryInventoryFinished are searched. Before that, this returns
        // null for every id.
        for(SkuDetails sku: products){
            if(sku.getSku().equals(productID))
                return sku;
        }

        return null;
    }

    /**
     * Used to handle the result returned from the helper
     * @param requestCode   the request code of the request
     * @param resultCode    the result code
     * @param data          the data returned from Google Play
     * @return              true or false
     */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
      // The helper is asked only after setup is done. Otherwise the result is reported as not
      // handled.
      if (mHelper != null && mHelper.isSetupDone() && mHelper.handleActivityResult(requestCode, resultCode, data)) {
          RBUtils.debugLog("IAB: onActivityResult handled by RBIABManager");
          return true;
      }
      else {
          return false;
      }
  }

    /**
     * Initialize the In-App billing support if we are connected to Google Play
     */
    public void init() {
        // Check internet connectivity before
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connecting also counts as connected, so setup may start before the link is usable.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

        if (!isConnected) {
            RBUtils.debugLog("IAB: not connected to internet, IAB setup delayed");

            // Unregister first in case the receiver is already registered
            try {
                // Unregistering first stops repeated init() calls from registering the receiver
                // twice. The exception only means it was not registered.
                context.unregisterReceiver(this);
            }
            catch(IllegalArgumentException ex) {}

            // Register for connectivity change
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        else {
            // startSetup may throw an IllegalStateException
            try {
                // start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                RBUtils.debugLog("IAB: starting setup");
                // Completion comes back in onIabSetupFinished, which goes on to query the
                // inventory.
                mHelper.startSetup(this);
            }
            catch (IllegalStateException e) {
                RBUtils.debugLog("IAB: exception in IAB setup: " + e.getMessage());
            }

        }
    }

    /**
     * Listener that's called when we finish a product consumption process
     */
    @Override
    public void onConsumeFinished(Purchase pu, IabResult result) {
        RBUtils.debugLog("IAB: consumption finished. Purchase: " + pu + ", result: " + result);

        // if we were disposed of in the meantime, quit.
        if (mHelper == null || !mHelper.isSetupDone()) return;

        if (result.isSuccess()) {
            RBUtils.debugLog("IAB: consumption successful. Provisioning.");

            // Track the IAP
            trackIAPEvent(pu, "IAP verificato", "IAP verificato", true);


            // Update the product purchased
            Intent intent = new Intent(productPurchased);

            intent.putExtra("product_id", pu.getSku());
            intent.putExtra("transaction_id", pu.getOrderId());

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
        else {
            RBUtils.debugLog("IAB: consumption failed");
            // The failure is reported twice: an alert for the user and failedTransaction for
            // listeners.
            RBUtils.displayAlert(context, "Error", "Unable to purchase requested product. Try again later.");

            // Tracking
            trackIAPEvent(pu, "Consume fallito", "Consume fallito", false);

            Intent intent = new Intent(failedTransaction);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        RBUtils.debugLog("IAB: end consumption flow.");
    }

    /**
     * Dispose the helper object
     */
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            // Clearing the field makes the null checks in every callback drop late results.
            mHelper = null;
        }
    }

    /**
     * Called when the user finished a purchase flow
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase pu) {
        RBUtils.debugLog("IAB: purchase finished: " + result + ", purchase: " + pu);

        // if we were disposed of in the meantime, quit.
        if (mHelper == null || !mHelper.isSetupDone()) return;

        if (result.isFailure()) {
            // Already-owned gets its own alert and is not tracked. It still broadcasts
            // failedTransaction.
            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                RBUtils.displayAlert(context, "Oops", "You already own this product!");
            }
            else {
                RBUtils.displayAlert(context, "Error", "Unable to purchase requested product. Try again later.");
                // Tracking
                if (pu != null)
                    trackIAPEvent(pu, "IAP fallito", result.getMessage(), false);
            }

            Intent intent = new Intent(failedTransaction);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;
        }

        // Verification runs only after the failure check, because a failed result may carry no
        // purchase.
        if (!verifyDeveloperPayload(pu)) {
            RBUtils.displayAlert(context, "Error", "Unable to purchase requested product. Try again later.");

            // Tracking
            trackIAPEvent(pu, "Payload invalido", "Payload Invalido", false);

            Intent intent = new Intent(failedTransaction);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            return;
        }

        RBUtils.debugLog("IAB: purchase successful");

        // The order is recorded before consuming, so it stays pending until finishTransaction,
        // whatever the consume outcome.
        if(!pendingTransaction.containsKey(pu.getOrderId())){
            pendingTransaction.put(pu.getOrderId(),pu);
        }

        // Consumables must be consumed before productPurchased is sent. Non-consumables are
        // granted at once.
        if (java.util.Arrays.asList(RBAppConstants.kIABCItemsIDs).contains(pu.getSku())) {
            mHelper.consumeAsync(pu, this);
        }
        else {

            // Tracking
            trackIAPEvent(pu, "IAP verificato", "IAP verificato", true);

            // Update the product purchased
            Intent intent = new Intent(productPurchased);

            intent.putExtra("product_id", pu.getSku());
            intent.putExtra("transaction_id", pu.getOrderId());

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Called when the initialization completed to query the inventory
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        RBUtils.debugLog("IAB: onIabSetupFinished");
        if (!result.isSuccess()) {
            // Problem setting up in-app billing...
            RBUtils.debugLog("Problem setting up IAB: " + result);
            return;
        }

        if(mHelper != null) {
            RBUtils.debugLog("IAB: setup successful. Querying inventory");
            // We have an active connection with Google play store so we retrieve the prices of the items
            if(!mHelper.ismAsyncInProgress()) {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.addAll(Arrays.asList(RBAppConstants.kIABCItemsIDs));
                skuList.addAll(Arrays.asList(RBAppConstants.kIABNCItemsIDs));

                // true asks for SKU details as well as purchases. Prices and titles come from
                // these details.
                mHelper.queryInventoryAsync(true, skuList, this);
            }
        }
    }

    /**
     * Called after querying the inventory, registered with the queryInventoryAsync method
     * This will also check whether non-consumable products are already bought and if so it will provision them.
     * We're also retrieving products price and description as well.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        RBUtils.debugLog("IAB: onQueryInventoryFinished");
        // Here only a helper or query failure counts as an error. An empty result still succeeds.
        boolean error = false;

        if (mHelper == null || !mHelper.isSetupDone()) {
            error = true;
        }
        else if (result.isFailure()) {
            // handle error
            RBUtils.debugLog("IAB: failed to query inventory: " + result);
            error = true;
        }
        else {
            RBUtils.debugLog("IAB: query inventory was successful");

            // Clean up the array
            products.clear();

            // Load the products price and description
            for (int idx = 0; idx < RBAppConstants.kIABCItemsIDs.length; idx++) {
                if (inventory.hasDetails(RBAppConstants.kIABCItemsIDs[idx])) {
                    RBUtils.debugLog("IAB: product " + inventory.getSkuDetails(RBAppConstants.kIABCItemsIDs[idx]).toString());
                    products.add(inventory.getSkuDetails(RBAppConstants.kIABCItemsIDs[idx]));
                }

            }

            // Do the same for non-consumable
            for (int idx = 0; idx < RBAppConstants.kIABNCItemsIDs.length; idx++) {
                if (inventory.hasDetails(RBAppConstants.kIABNCItemsIDs[idx])) {
                    RBUtils.debugLog("IAB: product " + inventory.getSkuDetails(RBAppConstants.kIABNCItemsIDs[idx]).toString());
                    products.add(inventory.getSkuDetails(RBAppConstants.kIABNCItemsIDs[idx]));


                    // Check whether the product has been already purchased
                    Purchase pu = inventory.getPurchase(RBAppConstants.kIABNCItemsIDs[idx]);
                    // Owned non-consumables are granted again on every successful query, so
                    // receivers must tolerate repeated productPurchased broadcasts.
                    if (pu != null && verifyDeveloperPayload(pu)) {
                        Intent intent = new Intent(productPurchased);

                        intent.putExtra("product_id", pu.getSku());
                        intent.putExtra("transaction_id", pu.getOrderId());

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
        }

        // The listener is cleared after one call, so each retrieveProducts request gets exactly
        // one answer.
        if (error) {
            if(productsRetrievedlistener != null) {
                productsRetrievedlistener.onProductsRetrieved(false, null);
                productsRetrievedlistener = null;
            }
        }
        else {
            // Save last inventory
            currentInventory = inventory;

            if(productsRetrievedlistener != null) {
                productsRetrievedlistener.onProductsRetrieved(true, products);
                productsRetrievedlistener = null;
            }
        }
    }

    /**
     * Broadcast Receiver to load the products whenever connection is back (when not available on startup)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        if (isConnected) {
            // Only acts while no products are loaded. Otherwise the receiver stays registered and
            // ignores the change.
            if (products.size() == 0) {
                // Check if we have to retrieve products again
                try {
                    this.context.unregisterReceiver(this);
                }
                catch(IllegalArgumentException ex) {}
                // With setup done, only the inventory is queried again. A busy helper means this
                // connectivity event is lost.
                if (mHelper != null && mHelper.isSetupDone()) {
                    if(!mHelper.ismAsyncInProgress()) {
                        ArrayList<String> skuList = new ArrayList<String>();
                        skuList.addAll(Arrays.asList(RBAppConstants.kIABCItemsIDs));
                        skuList.addAll(Arrays.asList(RBAppConstants.kIABNCItemsIDs));

                        mHelper.queryInventoryAsync(true, skuList, this);
                    }
                }
                else {
                    // A helper that is missing or never finished setup is replaced by a new one.
                    // Setup then flows into the inventory query.
                    mHelper = new IabHelper(this.context, RBUtils.XORDecode("", "IAB_KEY_PLACEHOLDER"));
                    mHelper.startSetup(this);
                }
            }
        }
    }

    /**
     * Use to start a restore purchase flow (not consumable only)
     */
    public void restoreProducts() {
        // launch the restore purchase UI flow
        RBUtils.debugLog("IAB: launching restore purchases flow ");

        // Like buyProduct, a busy or unready helper returns with no broadcast.
        if (mHelper == null || !mHelper.isSetupDone() || mHelper.ismAsyncInProgress()) {
            RBUtils.debugLog("IAB: async task in progress");
            return;
        }

        // Only non-consumables are restored. Consumables are handled through checkConsumable.
        List<String> skuList = Arrays.asList(RBAppConstants.kIABNCItemsIDs);
        mHelper.queryInventoryAsync(true, skuList, restorePurchasesListener);
    }

    /**
     * Retrieve the products list.
     * @param listener  an object implementing the {@link it.galsatia.redbitsdk.RBIABManager.OnProductsRetrievedListener}
     *                  interface. This will be called as soon as the products will be available
     */
    public void retrieveProducts(OnProductsRetrievedListener listener) {
        // The cached list is shared, not copied. A later query clears and refills the same list
        // object.
        if(products.size() > 0)
            // Products available no need to query the inventory again
            listener.onProductsRetrieved(true, products);
        else if(productsRetrievedlistener != null)
            listener.onProductsRetrieved(false, null);
        else {
            // Retrieve products again
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.addAll(Arrays.asList(RBAppConstants.kIABCItemsIDs));
            skuList.addAll(Arrays.asList(RBAppConstants.kIABNCItemsIDs));

            if(mHelper == null || !mHelper.isSetupDone() || mHelper.ismAsyncInProgress())
                listener.onProductsRetrieved(false, null);
            else {
                // Query the inventory using the new helper
                this.productsRetrievedlistener = listener;
                mHelper.queryInventoryAsync(true, skuList, this);
            }
        }
    }

    /**
     * Track a new IAP event
     * @param purchase      the purchase made
     * @param category      the category for the event
     * @param label         the label for the event
     * @param success       whether the event was successful or not
     */
    public void trackIAPEvent(Purchase purchase, String category, String label, boolean success) {
        // This requires the Application to be a RedBitApp.
        Tracker t = ((RedBitApp)context.getApplication()).getGlobalTracker();

        SkuDetails sku = getProduct(purchase.getSku());
        // Only successful events whose SKU is in products are sent. Failure events send nothing,
        // and category and label are used only for the item hit.
        if(sku != null && success) {
            t.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(purchase.getOrderId())
                    .setAffiliation("Google Play Store")
                    .setRevenue(sku.getPriceMicros())
                    .setTax(0)
                    .setShipping(0)
                    .setCurrencyCode(sku.getCurrencyCode())
                    .build());
            t.send(new HitBuilders.ItemBuilder()
                    .setTransactionId(purchase.getOrderId())
                    .setName(sku.getTitle())
                    .setSku(sku.getSku())
                    .setCategory(category)
                    .setPrice(sku.getPriceMicros())
                    .setQuantity(1)
                    .setCurrencyCode(sku.getCurrencyCode())
                    .build());
        }
    }

    /**
     * Verifies the developer payload of a purchase
     * @param purchase  the purchase to check
     * @return          true if the payload matches the locally computed one
     */
    boolean verifyDeveloperPayload(Purchase purchase) {
        String devPayload = purchase.getDeveloperPayload();
        // This must match getDeveloperPayload exactly. Build.SERIAL ties the payload to the device
        // that bought it.
        String localDevPayload = purchase.getSku() + Build.SERIAL + "GTOTBT";
        String hash;

        try {
            // Create secret key for hashing
            SecretKeySpec key = new SecretKeySpec(("IAB_KEY_PLACEHOLDER").getBytes("UTF-8"), HMAC_ALGORITHM);

            // Create raw hashing method
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(key);

            // Create the final hash
            byte[] rawHmac = mac.doFinal(localDevPayload.getBytes("UTF-8"));
            hash = new String(Base64.encodeBase64(rawHmac));
        }
        catch (Exception e) {
            RBUtils.debugLog("IAB: verify payload exception :" + e.getMessage());
            // Any hashing error rejects the purchase.
            return false;
        }

        if (hash.equals(devPayload)) {
            RBUtils.debugLog("IAB: payload OK - local: " + hash + " remote: " + devPayload);
            return true;
        }
        else {
            RBUtils.debugLog("IAB: payload KO - local: " + hash + " remote: " + devPayload);
            return false;
        }
    }
}
