package com.minodex.mkbvaktools.model;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.minodex.mkbvaktools.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for one news item built from a server JSON object. The source object is kept as-is so the
 * item can be serialized back unchanged.
 */
public class NewsItem {
	
	private JSONObject json;
	
	public int newsItemId;
	public String website;
	public String title;
	public String intro;
	public String text;
	public String created;
	
	/**
	 * Stays 0 when "portals" is null or missing. No map below has key 0, so the icon getters then
	 * return 0 and getPortalName returns null.
	 */
	public int portalId = 0;
	
	public static SparseIntArray portalDetailIcons;
	private static SparseIntArray portalListIcons;
	public static SparseArray<String> portalNames;
	
	/**
	 *  static initializer/constructor
	 */
	static
	{
		// detail view icons for portals
		portalDetailIcons = new SparseIntArray();
		// Keys 1 to 15 must match across all three maps. A portal id present in one map but not
		// the others yields a 0 icon or a null name.
		portalDetailIcons.put(1,  R.drawable.portal_1);
		portalDetailIcons.put(2,  R.drawable.portal_2);
		portalDetailIcons.put(3,  R.drawable.portal_3);
		portalDetailIcons.put(4,  R.drawable.portal_4);
		portalDetailIcons.put(5,  R.drawable.portal_5);
		portalDetailIcons.put(6,  R.drawable.portal_6);
		portalDetailIcons.put(7,  R.drawable.portal_7);
		portalDetailIcons.put(8,  R.drawable.portal_8);
		portalDetailIcons.put(9,  R.drawable.portal_9);
		portalDetailIcons.put(10, R.drawable.portal_10);
		portalDetailIcons.put(11, R.drawable.portal_11);
		portalDetailIcons.put(12, R.drawable.portal_12);
		portalDetailIcons.put(13, R.drawable.portal_13);
		portalDetailIcons.put(14, R.drawable.portal_14);
		portalDetailIcons.put(15, R.drawable.portal_15);

		// list icons for portals
		portalListIcons = new SparseIntArray();
		portalListIcons.put(1,  R.drawable.portal_list_1);
		portalListIcons.put(2,  R.drawable.portal_list_2);
		portalListIcons.put(3,  R.drawable.portal_list_3);
		portalListIcons.put(4,  R.drawable.portal_list_4);
		portalListIcons.put(5,  R.drawable.portal_list_5);
		portalListIcons.put(6,  R.drawable.portal_list_6);
		portalListIcons.put(7,  R.drawable.portal_list_7);
		portalListIcons.put(8,  R.drawable.portal_list_8);
		portalListIcons.put(9,  R.drawable.portal_list_9);
		portalListIcons.put(10, R.drawable.portal_list_10);
		portalListIcons.put(11, R.drawable.portal_list_11);
		portalListIcons.put(12, R.drawable.portal_list_12);
		portalListIcons.put(13, R.drawable.portal_list_13);
		portalListIcons.put(14, R.drawable.portal_list_14);
		portalListIcons.put(15, R.drawable.portal_list_15);
		
		// supplementary info: portal names
		portalNames = new SparseArray<String>();
		portalNames.put(1,  "MijnRendement");
		portalNames.put(2,  "BV Rendement");
		portalNames.put(3,  "FA Rendement");
		portalNames.put(4,  "HR Rendement");
		portalNames.put(5,  "Fiscaal Rendement");
		portalNames.put(6,  "Marketing Rendement");
		portalNames.put(7,  "Office Rendement");
		portalNames.put(8,  "MT Rendement");
		portalNames.put(9,  "Salaris Rendement");
		portalNames.put(10, "OR Rendement");
		portalNames.put(11, "Bestuur Rendement");
		portalNames.put(12, "PC Rendement");
		portalNames.put(13, "Arbo Rendement");
		portalNames.put(14, "OC Rendement");
		portalNames.put(15, "Rendement Premium");
	}
	
	
	/**
	 * News item constructor
	 * @param json NewsItem <code>JSONObject</code>
	 * @throws JSONException
	 */
	public NewsItem(JSONObject json) throws JSONException {
		
		this.json         = json;
		
		this.newsItemId   = json.getInt("id");
		this.website  = json.getString("website");
		this.title    = json.getString("title");
		this.intro    = json.getString("intro");
		this.text     = json.getString("text");
		this.created  = json.getString("created");
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// leaves portalId at 0.
		if (!json.isNull("portals")) {
			// portal id is the last path segment of the first portal's href
			JSONArray portals = json.getJSONArray("portals");
			// An empty portals array makes getJSONObject(0) throw JSONException. split drops
			// trailing empty parts, so a href ending "/7/" still ends in "7".
			String[] portalParts = portals.getJSONObject(0).getString("href").split("/");
			// A non-numeric last segment throws NumberFormatException, which is not a
			// JSONException and propagates out of the constructor.
			this.portalId = Integer.parseInt(portalParts[portalParts.length-1]);
		}
	}
    
	/**
	 * News item constructor
	 * @param newsItemString NewsItem <code>JSONObject</code> as <code>String</code>
	 * @throws JSONException
	 */
	public NewsItem(String newsItemString) throws JSONException {
		this(new JSONObject(newsItemString));
	}

	/**
	 * Get portal list icon
	 * @return int resource for portal icon in news list
	 */
	public int getListIconResourceId() {
		// SparseIntArray returns 0 for an unknown portalId, and 0 is not a valid drawable id.
		return portalListIcons.get(portalId);
	}
	
	/**
	 * Get portal Android drawable resource id
	 * @return int resource for portal icon in news item details
	 */
	public int getDetailIconResourceId() {
		return portalDetailIcons.get(portalId);
	}
	
	/**
	 * Get portal name
	 * @return String with portal name
	 */
	public String getPortalName() {
		return portalNames.get(portalId);
	}
	
	/**
	 * Get created date
	 * @return String with created date for screen displays
	 */
	@SuppressLint("SimpleDateFormat")
	public String getCreatedDateString() {
		// Stays "" if parsing fails. Only the first 10 characters are parsed, as yyyy-MM-dd; a
		// created value shorter than 10 throws StringIndexOutOfBoundsException.
		String dateString = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date dateObj;
		try {
			dateObj = df.parse(this.created.substring(0, 10));
			// The month is written out in the device's default locale, since the format was built
			// without an explicit locale.
			df.applyPattern("dd MMMM yyyy");
			dateString = df.format(dateObj);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}
	
	/**
	 * Get JSONObject representation
	 * @return <code>JSONObject</code>
	 */
	public JSONObject toJSONObject() {
		// Returns the same object held by this item, so changes to it also change getJSONString
		// output.
		return this.json;
	}
	
	/**
	 * Get <code>JSONObject</code> representation as <code>String</code>
	 * @return <code>JSONObject</code> as <code>String</code>
	 */
	public String getJSONString() {
		return this.json.toString();
	}
}
