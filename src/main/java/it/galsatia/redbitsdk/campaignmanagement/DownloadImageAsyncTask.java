/*
 * Downloads one campaign picture on a background thread into a file named by the campaign id
 * inside a given folder. Back on the UI thread, it asks the AdManager to attach that file to its
 * ad. Nothing is attached when the id resolves outside the folder or the download fails.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Object> {

	private AdManager _adManager;
	private String _campaignId;
	private String _absolutePath;
	
	public DownloadImageAsyncTask(AdManager adManager, String campaignId, String absolutePath)
	{
		this._adManager = adManager;
		this._campaignId = campaignId;
		this._absolutePath = absolutePath;
	}
	
	/**
	 * Downloads the picture and writes it off the UI thread: the written file, or null when the
	 * download or the write failed (a partial file is deleted).
	 */
	@Override
	protected Object doInBackground(String... params) {
        RBUtils.debugLog("doInBackground: "+this._campaignId);
        File target = new File(_absolutePath+"/"+this._campaignId);
        // Same containment test as in the manager. A campaign id that resolves outside the folder
        // ends the task before any network use.
        if (!isInsideFolder(new File(_absolutePath), target))
        {
        	RBUtils.debugLog("DownloadImageAsyncTask:: invalid campaign id: " + this._campaignId);
        	return null;
        }
        // Both streams close automatically. Bytes are copied in chunks until read returns -1.
        try (InputStream is = (InputStream) new URL(params[0]).getContent();
        		OutputStream output = new FileOutputStream(target)) {
        	byte data[] = new byte[2014];
        	
        	int count = 0;
        	while ((count = is.read(data)) != -1) {
        		output.write(data, 0, count);
            }
        } catch (Exception e) {
            RBUtils.debugLog(e.getMessage());
            // Removes a partly written file so that a later parseJson does not find it and treat
            // it as a finished picture.
            target.delete();
            return null;
        } 
        return target;
	}
	
	@Override
	protected void onPostExecute(Object param) {

		super.onPostExecute(param);
    	// null means no file was written, so cacheAd is not called and the ad stays without a
    	// picture.
    	if (param == null)
    	{
    		RBUtils.debugLog("DownloadImageAsyncTask:: Critical error in onPostExecute");
    	}
    	else
    	{
    		RBUtils.debugLog("onPostExecute: "+this._campaignId);
	        RBUtils.debugLog("Ad "+ this._campaignId + " succesfully written.");
	        this._adManager.cacheAd(this._campaignId);
    	}
	}
	
	private static boolean isInsideFolder(File base, File file)
	{
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
}
