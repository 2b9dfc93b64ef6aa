/*
 * Holds one campaign read from an element of the ad list JSON: its store link, picture URLs,
 * status and repeat limit. Campaigns sort by status. The managing code sets picFile once the
 * campaign's picture is on disk, and the field stays null until then.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Comparable<Ad> {
	
	public static final String CAMPAIGN_ID = "campaign_id";
	public static final String PROTOCOL = "protocol";
	public static final String STATUS = "status";
	public static final String ICON_URL = "icon_url";
	public static final String STORE_URL = "store_url";
	public static final String REPEAT = "repeat";
	public static final String IMAGE_URL_PORTRAIT = "image_url_portrait";
	public static final String IMAGE_URL_LANDSCAPE = "image_url_landscape";
	/*END JSON*/

	public File picFile = null; 
	
	private String _campaignId;
	private String _protocol;
	private int _status;
	private String _iconUrl;
	private String _storeUrl;
	/**
	 * Highest value the campaign's stored repeat counter may reach before the campaign counts as
	 * capped.
	 */
	private int _repeat;
	private String _imageUrlPortrait;
	private String _imageUrlLandscape;
	
	/**
	 * Every key is required. A missing key makes getString throw JSONException, and a non-numeric
	 * status or repeat makes parseInt throw NumberFormatException, so no partly filled Ad is
	 * built.
	 */
	public Ad(JSONObject jObj) throws JSONException
	{
		this._campaignId = jObj.getString(Ad.CAMPAIGN_ID);
		this._protocol = jObj.getString(Ad.PROTOCOL);
		this._status = Integer.parseInt(jObj.getString(Ad.STATUS));
		this._iconUrl = jObj.getString(Ad.ICON_URL);
		this._storeUrl = jObj.getString(Ad.STORE_URL);
		this._imageUrlPortrait = jObj.getString(Ad.IMAGE_URL_PORTRAIT); 
		this._imageUrlLandscape = jObj.getString(Ad.IMAGE_URL_LANDSCAPE);
		this._repeat = Integer.parseInt(jObj.getString(Ad.REPEAT));
	}

	public String get_campaignId() {
		return _campaignId;
	}
	public String get_protocol() {
		return _protocol;
	}
	public int get_status() {
		return _status;
	}	
	public String get_storeUrl() {
		return _storeUrl;
	}
	public int get_repeat() {
		return _repeat;
	}

	public String get_imageUrlPortrait() {
		return _imageUrlPortrait;
	}
	
	public String get_imageUrlLandscape() {
		return _imageUrlLandscape;
	}	

	/**
	 * Puts higher status first. For example, status 2 against 1 gives -1 and 1 against 2 gives 1.
	 * Equal statuses give 0, whatever the other fields hold.
	 */
	@Override
	public int compareTo(Ad another) {
		int toReturn = 0;
		if (this._status != another._status)
		{
			if (this._status > another._status)
			{
				toReturn = -1;
			}
			else if (this._status < another._status)
			{
				toReturn = 1;
			}
		}
		return toReturn;
	}

	
}
