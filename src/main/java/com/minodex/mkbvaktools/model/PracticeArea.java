/*
 * Holds one practice area read from a JSON object: its id, its title and the tool count taken from
 * the nested "tools" object.
 */
package com.minodex.mkbvaktools.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticeArea {
	
	public int    practiceAreaId;
	public String title;
	public int    numVaktools;

	public PracticeArea(JSONObject json) throws JSONException {
		this.practiceAreaId = json.getInt("id");
		this.title          = json.getString("title"); 
		// Throws JSONException if "tools" or its "numFound" entry is missing, so the whole area
		// fails to build.
		this.numVaktools    = json.getJSONObject("tools").getInt("numFound");
	}
	
}
