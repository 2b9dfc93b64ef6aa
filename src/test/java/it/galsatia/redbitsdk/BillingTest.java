/*
 * Exercises RBIABManager against a local billing service bound where the Play Store would be, by
 * sending the engine's billing messages and reading the answers recorded for native. go() seeds a
 * two-item catalog, starts the activity and waits for IabHelper's setup and start-up inventory
 * query to finish. Helpers read private manager fields by reflection and check the latest alert.
 * Purchases returned with signatures are expected to be refused and reported as failed
 * transactions.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import it.galsatia.redbitsdk.iabhelperutils.IabHelper;
import it.galsatia.redbitsdk.iabhelperutils.Purchase;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends Harness {
	/**
	 * C is the first entry of kIABCItemsIDs and N the first of kIABNCItemsIDs; the tests use them
	 * as the two catalog products.
	 */
	static final String C = RBAppConstants.kIABCItemsIDs[0], N = RBAppConstants.kIABNCItemsIDs[0];
	static final String ERR = "Unable to purchase requested product. Try again later.";

	/**
	 * Harness clears the singleton's mInstance after each test, so every test gets a fresh
	 * manager.
	 */
	RBIABManager iab() {
		return RBIABManager.getInstance(activity);
	}

	/**
	 * Reads a private field of the current manager by reflection. Any lookup or access failure
	 * becomes a RuntimeException, so the test fails at once.
	 */
	Object field(String name) {
		try {
			Field f = RBIABManager.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(iab());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts with the catalog in the store and waits for the start-up inventory query. */
	void go() {
		store.addProduct(C, "Coins", "0.99 EUR", 990000, "EUR");
		store.addProduct(N, "No ads", "1.99 EUR", 1990000, "EUR");
		start();
		// waitFor polls up to 250 times with 20 ms sleeps, about five seconds, and does not fail
		// on timeout; later assertions catch a setup that never finished.
		waitFor(() -> ((IabHelper) field("mHelper")).isSetupDone() && !((IabHelper) field("mHelper")).ismAsyncInProgress());
	}

	/**
	 * Sends a message, polls until native receives one named cb, then returns the latest such
	 * answer. If none arrives in time, answer returns null.
	 */
	JSONObject ask(String m, String json, String cb) throws Exception {
		send(m, json);
		waitFor(() -> toNative.stream().anyMatch(s -> s.startsWith(cb + " ")));
		return answer(cb);
	}

	void alert(String t, String m) {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t, shadowOf(a).getTitle().toString());
		assertEquals(m, shadowOf(a).getMessage().toString());
	}

	List<String> owned() {
		// Asks the billing service directly for owned inapp item IDs (API version 3), bypassing
		// the manager.
		return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void retrieveProductsAnswersTheCatalog() throws Exception {
		go();
		JSONObject r = ask("retrieveProducts", "{\"callback\":\"cb\"}", "cb");
		assertTrue(r.getBoolean("status"));
		assertEquals(2, r.getJSONArray("products").length());
		JSONObject p = r.getJSONArray("products").getJSONObject(0);
		assertEquals("Coins|" + C + "|0.99 EUR", p.getString("title") + "|" + p.getString("id") + "|" + p.getString("price"));
	}

	@Test
	public void billingUnavailableAnswersNoProducts() throws Exception {
		// Making the billing bind action unbindable makes setup fail, so retrieveProducts answers
		// status false.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		store.addProduct(C, "Coins", "0.99 EUR", 990000, "EUR");
		start();
		assertFalse(ask("retrieveProducts", "{\"callback\":\"cb\"}", "cb").getBoolean("status"));
	}

	@Test
	public void iapReadyConsumesNothingAndAnOwnedConsumableCannotBeBoughtAgain() throws Exception {
		store.addOwnedPurchase(C, "");
		go();
		send("IAPReady", "{}");
		assertNull(answer("productPurchasedCallback"));
		assertTrue(owned().contains(C));
		// the start-up query failed verification, so no catalog either
		assertFalse(ask("retrieveProducts", "{\"callback\":\"cb\"}", "cb").getBoolean("status"));
		send("buyProduct", "{\"callback\":\"cb\",\"product_id\":\"" + C + "\"}");
		alert("Oops", "You already own this product!");
		assertFalse(answer("failedTransactionCallback").getBoolean("status"));
	}

	@Test
	public void restoreRefusesASignedPurchaseAndNeedsTheNetwork() throws Exception {
		go();
		// The payload comes from the manager itself, so only the signature check can refuse this
		// restore.
		store.addOwnedPurchase(N, iab().getDeveloperPayload(N));
		assertTrue(ask("restoreProducts", "{\"callback\":\"cb\"}", "cb").getBoolean("status"));
		waitFor(() -> toNative.stream().anyMatch(s -> s.startsWith("failedTransactionCallback ")));
		assertNotNull(answer("failedTransactionCallback"));
		assertNull(answer("productPurchasedCallback"));
		// With no network, restoreProducts shows a warning and answers cb2 with status false and
		// the same error text.
		offline();
		send("restoreProducts", "{\"callback\":\"cb2\"}");
		alert("Warning", "Internet connection not available");
		JSONObject r = answer("cb2");
		assertFalse(r.getBoolean("status"));
		assertEquals("Internet connection not available", r.getString("error"));
	}

	@Test
	public void buyStartsThePurchaseFlowAndASignedResultIsRefused() throws Exception {
		go();
		send("buyProduct", "{\"callback\":\"cb\",\"product_id\":\"" + N + "\"}");
		IntentSenderRequest r = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(RBIABManager.RC_REQUEST, r.requestCode);
		// Feeds the purchase result back through onActivityResult with the manager's request code,
		// as the store's flow would.
		activity.onActivityResult(RBIABManager.RC_REQUEST, Activity.RESULT_OK, store.purchaseResult(N, iab().getDeveloperPayload(N)));
		settle();
		JSONObject f = answer("failedTransactionCallback");
		// Expects status false with an empty product_id.
		assertEquals("false|", f.getBoolean("status") + "|" + f.getString("product_id"));
		alert("Error", ERR);
		assertNull(answer("productPurchasedCallback"));
	}

	@Test
	public void buyAnswersUnlistedAndOffline() throws Exception {
		go();
		send("buyProduct", "{\"callback\":\"cb\",\"product_id\":\"x.other\"}");
		alert("Warning", "Product not available");
		assertEquals("Product not available", answer("cb").getString("error"));
		offline();
		send("buyProduct", "{\"callback\":\"cb2\",\"product_id\":\"" + N + "\"}");
		alert("Warning", "Internet connection not available");
		assertFalse(answer("cb2").getBoolean("status"));
		// Neither refusal starts a purchase flow, so no IntentSender request was recorded.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void finishTransactionDropsThePendingTransaction() throws Exception {
		go();
		Purchase p = new Purchase("inapp", store.addOwnedPurchase(N, ""), "");
		// This is the manager's own map, so the entry added here is the one finishTransaction must
		// remove.
		Map<String, Purchase> pending = (Map<String, Purchase>) field("pendingTransaction");
		pending.put(p.getOrderId(), p);
		send("finishTransaction", "{\"transaction_id\":\"" + p.getOrderId() + "\"}");
		assertTrue(pending.isEmpty());
	}

	@Test
	public void developerPayloadMatchesOnlyItsOwnProduct() throws Exception {
		go();
		// A payload made for N verifies only on a purchase of N; the same payload on a purchase of
		// C fails.
		assertTrue(iab().verifyDeveloperPayload(new Purchase("inapp", store.addOwnedPurchase(N, iab().getDeveloperPayload(N)), "")));
		assertFalse(iab().verifyDeveloperPayload(new Purchase("inapp", store.addOwnedPurchase(C, iab().getDeveloperPayload(N)), "")));
	}
}
