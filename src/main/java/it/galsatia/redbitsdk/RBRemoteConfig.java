package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esegue il remote config
 * Imposta i seguenti parametri:
 *
 * Chiave                                    Default      Descrizione
 * rb_interstitialDelay                       0.50         Delay per la prima visualizzazione di un interstitial
 * rb_interstitialFrequency                   5.0          Frequenza di visualizzaione (in numero di levelFinish()) degli interstitial
 * rb_lastRemoteConfigRequestDate             0            Data dell'ultima chiamata al RemoteConfig (serve per evitare piu' chiamate consecutive
 * rb_internalInterstitialTimeout             ?            Timeout che deve essere rispettato tra due interstitial diversi (in millisecondi)
 *
 */
public class RBRemoteConfig {

	private static RBRemoteConfig mInstance;
	private Context context;

	private RBRemoteConfig(Context context) {
		this.context = context;
	}

	/**
	 * Singleton pattern
	 */
	public static RBRemoteConfig getInstance(Context context) {

		// Only the context from the first call is kept, and later contexts are ignored.
		if (mInstance == null) {
			synchronized (RBRemoteConfig.class) {
				if (mInstance == null) {
					mInstance = new RBRemoteConfig(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Inizializza i parametri nel caso non ci siano ancora
	 */
	public void initDefaultsIfNeeded() {
		SharedPreferences prefs;
		// Cocos2d-x builds read and write the Cocos2dxPrefsFile store, and the other frameworks
		// use the default preferences. All three places here must choose the same file.
		if(RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER)
			prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		else
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		float rbInterstitialDelay = prefs.getFloat("rb_interstitialDelay", -1.0f);
		float rbInterstitialFrequency = prefs.getFloat("rb_interstitialFrequency", -1.0f);

		// -1 as the read default marks a missing key. A stored negative value is also replaced by
		// the default.
		if (rbInterstitialDelay < 0) {
			// 0.5 di default per il delay
			editor.putFloat("rb_interstitialDelay", 0.5f);
		}

		if (rbInterstitialFrequency < 0) {
			// 5 livelli di default per la frequenza
			editor.putFloat("rb_interstitialFrequency", 5.0f);
		}
		editor.commit();
	}

	/**
	 * Scarica le informazioni dal File Remote Config.json
	 * Dopo viene eseguito onPostExecute() della classe RemoteConfigTask
	 *
	 * NB: vengono aggiornati solo se e' passata almeno un'ora dalla precedente chiamata
	 */
	public void loadRemoteConfig() {
		new RemoteConfigTask().execute(context);
	}

	/**
	 * Gestisce il download del file remote config.json
	 */
	public static class RemoteConfigTask extends AsyncTask<Context, Void, JSONObject> {

		/**
		 * The interval is in seconds, to match unixTime.
		 */
		private final long kUpdateInterval = 60 * 60; // 1 ora

		private Context context;

		@Override
		protected JSONObject doInBackground(Context... contexts) {
			// The context is kept so that onPostExecute, which runs on the UI thread, can open the
			// same preferences.
			this.context = contexts[0];

			SharedPreferences prefs;
			if(RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER)
				prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			else
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			long lastConfigDate = prefs.getLong("rb_lastRemoteConfigRequestDate", 0);
			// Times are kept in seconds since the epoch, so the stored date and the one-hour
			// interval use the same unit.
			long unixTime = System.currentTimeMillis() / 1000L;

			// A request is skipped when no more than 3600 seconds have passed, and null then
			// reaches onPostExecute as a no-op. A stored date of 0 always lets the first request
			// through.
			if (unixTime - lastConfigDate <= kUpdateInterval) {
				return null;
			}

			JSONObject jObject = null;

			// Language
			String language = Locale.getDefault().getLanguage();

			// Country
			String country = Locale.getDefault().getISO3Country();

			// App version
			PackageInfo pInfo;
			String version = "";
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			// Screen Size
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics display = new DisplayMetrics();
			// The size is taken in pixels for the current orientation of the default display.
			wm.getDefaultDisplay().getMetrics(display);
			int width = display.widthPixels;
			int height = display.heightPixels;

			final String urlReqStr = "http://config.example/product/generic/remote_config.php?os=AND&c=GTOTBT&v=" + version
					+ "&l=" + language + "&sdk_ver=" + "1.1.3" + "&country=" + country + "&w=" + width + "&h=" + height
					+ "&os_ver=" + Build.VERSION.SDK_INT;
			RBUtils.debugLog("RemoteConfigTask: " + urlReqStr);

			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet(urlReqStr);

				// Eseguo la chiamata
				HttpResponse responseGet = client.execute(get);
				HttpEntity resEntityGet = responseGet.getEntity();
				InputStreamReader reader = new InputStreamReader(resEntityGet.getContent());
				BufferedReader rd = new BufferedReader(reader);
				String line = "";
				StringBuilder lines = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					lines.append(line);
				}
				String jsonString = lines.toString();
				RBUtils.debugLog("RemoteConfigTask: " + jsonString);
				// Any failure in download or parsing leaves jObject null, and that skips the
				// update.
				jObject = new JSONObject(jsonString);
			} catch (Exception e) {
			} finally {
				// Closes the response stream and releases the connection
				client.getConnectionManager().shutdown();
			}

			return jObject;
		}

		protected void onPostExecute(JSONObject response) {
			try {
				// Missing status, delay, frequency or timeout keys throw JSONException, and then
				// nothing is saved, including the request date.
				if (response != null && response.getString("status").equals("OK")) {
					// Legge il oggetto return dal File JSON Remote Config.json
					float interstitialDelay = (float) response.getDouble("interstitial_delay");
					float interstitialFrequency = (float) response.getDouble("interstitial_frequency");
					double requiredTimeoutBetweenInterstitials = response.getDouble("internal_interstitial_timeout");

					RBUtils.debugLog("RemoteConfigTask: " + interstitialDelay + " " + interstitialFrequency + " " + requiredTimeoutBetweenInterstitials);

					// Salva i Preference
					SharedPreferences prefs;
					if(RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER)
						prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
					else
						prefs = PreferenceManager.getDefaultSharedPreferences(context);

					SharedPreferences.Editor editor = prefs.edit();

					// Negative values from the server are ignored, so the stored value, either the
					// default or the last good one, stays in place.
					if (interstitialDelay >= 0)
						editor.putFloat("rb_interstitialDelay", interstitialDelay);
					if (interstitialFrequency >= 0)
						editor.putFloat("rb_interstitialFrequency", interstitialFrequency);

					// The server value is in seconds and is stored in milliseconds, e.g. 1.5
					// becomes 1500. The fraction beyond whole milliseconds is truncated.
					editor.putLong("rb_internalInterstitialTimeout", (long) (requiredTimeoutBetweenInterstitials * 1000));
					// The request date is written only after a response with status OK, so failed
					// or rejected downloads are retried on the next call without waiting an hour.
					editor.putLong("rb_lastRemoteConfigRequestDate", System.currentTimeMillis() / 1000L);
					editor.commit();
				}
			}catch (JSONException e) {
				RBUtils.debugLog("RBRemoteConfig::onPostExecute " + e.getMessage());
			}catch (Exception e) {
				RBUtils.debugLog("RBRemoteConfig::onPostExecute " + e.getMessage());
			}
		}
	}
}
