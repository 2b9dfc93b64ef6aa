package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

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
	private String _asbolutePath;
	
	public DownloadImageAsyncTask(AdManager adManager, String campaignId, String absolutePath)
	{
		this._adManager = adManager;
		this._campaignId = campaignId;
		this._asbolutePath = absolutePath;
		if (Build.VERSION.SDK_INT > 9) {
			  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			  StrictMode.setThreadPolicy(policy);
		}		
	}
	
	@Override
	protected Object doInBackground(String... params) {
    	Object content = null;
        
        RBUtils.debugLog("doInBackground: "+this._campaignId);
        try {
            URL url = new URL(params[0]);
            content = url.getContent(); 
        } catch (Exception e) {
            RBUtils.debugLog(e.getMessage());
        } 
        return content;
	}
	
	@Override
	protected void onPostExecute(Object param) {

		super.onPostExecute(param);
    	if (param == null)
    	{
    		RBUtils.debugLog("DownloadImageAsyncTask:: Critical error in onPostExecute");
    	}
    	else
    	{
    		RBUtils.debugLog("onPostExecute: "+this._campaignId);
	        InputStream is = (InputStream) param;
	        File target = new File(_asbolutePath+"/"+this._campaignId);
	        if (!isInsideFolder(new File(_asbolutePath), target))
	        {
	        	RBUtils.debugLog("DownloadImageAsyncTask:: invalid campaign id: " + this._campaignId);
	        	return;
	        }
	        try{
	        	OutputStream output = new FileOutputStream(target);
	        	byte data[] = new byte[2014];
	        	
	        	int count = 0;
	        	while ((count = is.read(data)) != -1) {
	        		output.write(data, 0, count);
	            }
	        	output.close();
	        }
	        catch (Exception ex) {
	            RBUtils.debugLog(ex.getMessage());
	        }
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
