/*
 * Fetches the campaign list with one HTTP GET on a background thread, then passes the body, or
 * null, to AdManager.parseJson on the UI thread. A body is kept only for status 200; any other
 * status or any exception leaves it null. The client's connections are shut down in every case.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the campaign list off the UI thread and hands it to the AdManager (null on failure).
 */
public class ServerRequestAsyncTask extends AsyncTask<String, Void, String> {

	private AdManager _adManager;

	public ServerRequestAsyncTask(AdManager adManager)
	{
		this._adManager = adManager;
	}

	@Override
	protected String doInBackground(String... params) {
		String content = null;
		// Only params[0], the URL, is used.
		RBUtils.debugLog("ServerRequestAsyncTask: " + params[0]);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(params[0]));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				content = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			RBUtils.debugLog("ServerRequestAsyncTask: " + e.getMessage());
		} finally {
			// Runs after both success and failure, so each task releases its client's connections.
			client.getConnectionManager().shutdown();
		}
		return content;
	}

	@Override
	protected void onPostExecute(String json) {
		// Runs on the UI thread and passes true with every outcome, including a null body.
		this._adManager.parseJson(json, true);
	}
}
