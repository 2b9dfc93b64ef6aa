/*
 * Works with the platform's in-app billing service for "inapp" items. startSetup binds to the
 * service and checks v3 support, then purchases, inventory queries and consumption go through the
 * bound stub. Only one long-running operation may be active at a time: flagStartAsync throws if
 * another is marked, and the mark is cleared when that operation's result is handed over. A
 * purchase starts in launchPurchaseFlow and ends in handleActivityResult, which the activity must
 * call from onActivityResult; the saved request code and listener link the two. dispose unbinds
 * and resets the setup state.
 */
package it.galsatia.redbitsdk.iabhelperutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Small client for Google Play's in-app billing service (v3), "inapp" items only.
 * Results are always delivered to listeners on the main thread.
 */
public class IabHelper {
    /**
     * Codes returned by the billing service; only 0 counts as success in IabResult.isSuccess.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The helper's own codes are negative, so they never overlap the service's non-negative codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * The only item type used for support checks, purchases, queries and consumption.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Application context, taken in the constructor, so the service binding does not hold on to
     * the calling activity.
     */
    private Context mContext;
    /**
     * Base64 public key passed to Security.verifyPurchase for each purchase check.
     */
    private final String mPublicKey;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Null until setup connects, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Becomes true only after the service has connected and confirmed v3 support for inapp items.
     */
    private boolean mSetupDone = false;
    /**
     * Read and written only through synchronized methods; set when a purchase, inventory refresh
     * or consume starts.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Name of the marked operation, used only in the exception and debug messages.
     */
    private String mAsyncOperation = "";

    /**
     * Request code of the last launched purchase; handleActivityResult claims only results
     * carrying this code. It stays 0 until a purchase is launched.
     */
    private int mRequestCode;
    /**
     * Listener of the pending purchase that finishPurchase reports to; dispose sets it to null.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public synchronized boolean ismAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * The listener is called once with the outcome: either right away if binding fails, or later
     * from onServiceConnected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Converts the raw binder into the billing interface; a null result ends setup as
                // billing unavailable.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks whether API version 3 supports inapp items for this package; any
                    // nonzero code ends setup with that code.
                    int response = mService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only after every check passes; launchPurchaseFlow refuses to run while it is
                // false.
                mSetupDone = true;
                logDebug("In-app billing setup done.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the stub is dropped and mSetupDone stays true, so launchPurchaseFlow then
                // fails on the null stub and reports that the helper is not set up.
                mService = null;
            }
        };

        // setPackage makes this an explicit intent aimed at the store's billing service, which
        // bindService requires on newer platform versions.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // A false return means nothing could be bound; dropping the connection keeps dispose from
        // trying to unbind it.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only when a connection object exists.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        // With the listener cleared, a purchase result that arrives later reaches nobody.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        // Fails at once, before any operation is marked as started.
        if (!mSetupDone || mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "IAB helper is not set up."), null);
            return;
        }
        // Throws IllegalStateException if another operation is marked; each failure path below
        // clears the mark before reporting.
        flagStartAsync("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, developerPayload);
            // Reads RESPONSE_CODE from the buy-intent bundle. For example, ITEM_ALREADY_OWNED (7)
            // is passed to the listener unchanged.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // Pending intent that opens the store's purchase screen.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the screen starts so that handleActivityResult can match the result;
            // the operation stays marked until that result arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The outcome comes back through the activity's onActivityResult with this request
            // code; the empty fill-in intent and zero flags change nothing.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for results that do not belong to this helper, so the caller can pass them on.
     * A true return means the result was consumed and reported to the saved listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        // Any matching result ends the marked operation, even a failed one, before the listener
        // runs.
        flagEndAsync();

        if (data == null) {
            finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE counts as OK, as getResponseCode decides.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // RESULT_OK with response 0 takes this branch. RESULT_OK with, say, 7 reports 7;
        // RESULT_CANCELED reports -1005; any other result code reports -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                finishPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsing comes before the signature check, so the failure message below can name
                // the sku.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            } catch (JSONException e) {
                finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // On a signature failure the parsed purchase is still handed to the listener,
            // alongside the failing result.
            if (!Security.verifyPurchase(mPublicKey, purchaseData, signature)) {
                logDebug("Purchase signature verification FAILED for sku " + purchase.getSku());
                finishPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            finishPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // The purchase screen returned RESULT_OK, but the bundle carried an error code, which
            // is passed through.
            finishPurchase(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            finishPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries owned items, and SKU details if asked, away from the main thread; moreSkus names
     * extra SKUs to fetch details for. On failure, the inventory keeps whatever was added before
     * the query stopped.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Throws if another operation is marked; the mark is cleared on the main thread just
        // before the listener call.
        flagStartAsync("refresh inventory");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                // The blocking service calls run on this worker thread.
                final IabResult result = queryInventory(querySkuDetails, moreSkus, inv);
                handler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes one purchase by its purchase token on a worker thread, then reports the outcome
     * with the same purchase object.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                IabResult r;
                try {
                    // Only a service response of 0 counts as a successful consume; any other code
                    // is passed through with an error message.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
                            purchase.getToken());
                    r = response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                            : new IabResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    r = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult result = r;
                handler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /** Runs on a background thread: fills inv and returns the outcome. */
    private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inv) {
        try {
            // Reads the stub once, so every call in this query uses the same reference even if
            // mService changes meanwhile.
            IInAppBillingService service = mService;
            String packageName = mContext.getPackageName();
            boolean verificationFailed = false;
            String continueToken = null;
            // Owned purchases come in pages: each reply may carry INAPP_CONTINUATION_TOKEN, and
            // the loop asks again with it until the token is null or empty.
            do {
                Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP,
                        continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> sigList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Both lists are required; if either is missing, the whole refresh stops with
                // -1002.
                if (dataList == null || sigList == null) {
                    return new IabResult(IABHELPER_BAD_RESPONSE,
                            "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < dataList.size(); i++) {
                    String data = dataList.get(i);
                    // If the signature list is shorter, the later entries get a null signature,
                    // which then goes to verifyPurchase.
                    String sig = i < sigList.size() ? sigList.get(i) : null;
                    // Only verified purchases are added. A failing one is logged and the loop goes
                    // on, so one bad entry does not stop the rest from being read.
                    if (Security.verifyPurchase(mPublicKey, data, sig)) {
                        inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data, sig));
                    } else {
                        logDebug("Purchase signature verification FAILED: " + data);
                        verificationFailed = true;
                    }
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && continueToken.length() > 0);

            // Checked after all pages are read: any failed signature makes the result -1003, and
            // SKU details are then not queried.
            if (verificationFailed) {
                return new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Error refreshing inventory (purchase signature verification failed).");
            }

            if (querySkuDetails) {
                // Details are requested for the caller's extra SKUs plus every owned SKU, with no
                // duplicates. For example, moreSkus [a, b] with owned [b, c] queries [a, b, c].
                ArrayList<String> skus = new ArrayList<String>();
                if (moreSkus != null) {
                    skus.addAll(moreSkus);
                }
                for (String sku : inv.getOwnedSkus()) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
                // With no SKUs, no details call is made and the result is still success.
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(API_VERSION, packageName,
                            ITEM_TYPE_INAPP, query);
                    int response = getResponseCode(details);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                    }
                    ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                    if (list == null) {
                        return new IabResult(IABHELPER_BAD_RESPONSE,
                                "getSkuDetails() returned a bundle with neither an error nor a detail list.");
                    }
                    // Each DETAILS_LIST entry is one JSON object parsed into SkuDetails; a parse
                    // error ends in the JSONException branch below.
                    for (String json : list) {
                        inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
                    }
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE,
                    "Error parsing JSON response while refreshing inventory.");
        } catch (RuntimeException e) {
            // e.g. the service went away (mService null) while the query ran
            return new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Error while refreshing inventory: " + e);
        }
    }

    /**
     * Reports to the listener saved by launchPurchaseFlow; if none is saved, the result is
     * dropped.
     */
    private void finishPurchase(IabResult result, Purchase purchase) {
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(result, purchase);
        }
    }

    /** Reads RESPONSE_CODE (Integer or Long); a missing code means OK. */
    private int getResponseCode(Bundle b) {
        // A null bundle or a missing key both mean OK. An Integer or a Long is returned as an int,
        // so a Long 4 gives 4; a value of any other type gives -1002.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * The check and the set happen under one lock, so two threads cannot both start an operation.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the mark unconditionally, even when no operation was marked.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Stays silent unless enableDebugLogging has turned logging on.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
