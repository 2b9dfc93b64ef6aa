package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.PlayStoreStandIn;
import com.easyndk.classes.AndroidNDKHelper;
import com.parse.Parse;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.galsatia.redbitsdk.admob.RBAdMobManager;

/**
 * Plays the device and the engine's native side around RedBitCocosActivity: the Play billing
 * stand-in bound as the Play Store, the vendor's servers on this machine (ports 80 and 443, the
 * hosts file points their names here), and every message that comes back to native recorded.
 */
@RunWith(Harness.Runner.class)
public abstract class Harness {
	/** Bodies the servers answer, by path; anything else is a 404. */
	static final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	/** Every request the servers got, as path?query. */
	static final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The paths of the requests that came over TLS. */
	static final List<String> secure = new CopyOnWriteArrayList<String>();
	/**
	 * The servers bind fixed ports once per JVM, and later tests reuse them with cleared state.
	 */
	private static boolean serving;

	protected final List<String> toNative = new CopyOnWriteArrayList<String>();
	protected PlayStoreStandIn store;
	protected ActivityController<RedBitCocosActivity> controller;
	protected RedBitCocosActivity activity;

	/** Robolectric, with the app's HttpClient 4.5 library kept whole: Android's few legacy org.apache.http classes stay out of its way. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	static synchronized void serve() throws Exception {
		if (serving)
			return;
		// Where the hosts setting points the vendor's names
		InetAddress here = InetAddress.getByName("cloud.vendor.example");
		// Binding ports 80 and 443 a second time would fail, which is why the serving flag returns
		// early.
		HttpServer http = HttpServer.create(new InetSocketAddress(here, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(here, 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The JVM's trust store also serves as the server's key store, so clients that use it
		// trust the server's certificate.
		ks.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				// Each request is recorded before the answer is chosen, so a request that gets a
				// 404 is still logged.
				requests.add(exchange.getRequestURI().toString());
				if (exchange instanceof HttpsExchange)
					secure.add(path);
				String body = bodies.get(path);
				// ISO-8859-1 turns each char back into one byte, matching how the tests store
				// binary bodies.
				byte[] bytes = body == null ? new byte[0] : body.getBytes("ISO-8859-1");
				exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
				// A length of -1 sends no body for a 404; a 200 sends the exact length.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			server.start();
		}
		serving = true;
	}

	@Before
	public void setUpHarness() throws Exception {
		serve();
		// This static state outlives each test, so it is reset before every test.
		bodies.clear();
		requests.clear();
		secure.clear();
		// AsyncTasks run their background part at once, so each message settles when the looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Records every call to native as "method json"; answer() later splits on the first space.
		AndroidNDKHelper.setNativeSide((method, params) -> toNative.add(method + " " + params));
		store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	@After
	public void tearDownHarness() throws Exception {
		AndroidNDKHelper.setNativeSide(null);
		// Clears the singletons so the next test builds fresh ones bound to its own activity.
		for (Class<?> c : new Class<?>[] { RedBitFWProxy.class, RBIABManager.class, RBAdMobManager.class, RBPushManager.class,
				RBRemoteConfig.class, RBCustomAlertView.class, RBUnityAdsManager.class, RBActivityManager.class, LocalBroadcastManager.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Parse's command cache never got its connectivity notifier (the permission is not granted here)
		java.lang.reflect.Field queue = Parse.class.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		queue.set(null, null);
		// Parse keeps static state, and destroy lets the next test initialise it again.
		Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
	}

	/** Starts the game's activity as a device would: create, start, resume. */
	protected RedBitCocosActivity start() {
		controller = Robolectric.buildActivity(RedBitCocosActivity.class).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	/** A message from native, delivered as the engine does. */
	protected void send(String method, String json) throws Exception {
		AndroidNDKHelper.receiveCppMessage(method, new JSONObject(json));
		settle();
	}

	/** Runs the main looper until the billing thread and posted work are done. */
	protected void settle() {
		// Five idle passes 20 ms apart, about 100 ms, give the billing thread time to post its
		// results; slower work needs waitFor.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	protected void waitFor(BooleanSupplier condition) {
		// Gives up after 250 tries, about 5 s, without failing; the caller's assertions then
		// report the problem.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** The device loses its network. */
	protected void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The last message sent back to native under that name, or null. */
	protected JSONObject answer(String method) throws Exception {
		// Searches from the newest message, so a repeated callback yields its latest answer;
		// method.length() + 1 skips the name and the space.
		for (int i = toNative.size() - 1; i >= 0; i--)
			if (toNative.get(i).startsWith(method + " "))
				return new JSONObject(toNative.get(i).substring(method.length() + 1));
		return null;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
