package com.minodex.mkbvaktools.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for one tool built from server JSON. The source object is kept for re-serialization.
 */
public class Vaktool {

	private JSONObject json;
	
	public int     vaktoolId;
	public String  title;
	public String  website;
	public String  listText;
	public String  intro;
	public boolean follow;
	public String  version;
	public String  type;
	public JSONObject file;

	public Vaktool(JSONObject json) throws JSONException {
		
		this.json       = json;
		
		this.vaktoolId  = json.getInt("id");
		this.title      = json.getString("title");
		this.website    = json.getString("website");
		this.listText   = json.getString("listtext");
		this.intro      = json.getString("intro");
		// True only for the exact string "on"; any other value, including "ON", is false.
		this.follow     = json.getString("follow").equals("on");
		this.version    = json.getString("version");
		this.type       = json.getString("type");
		// null when "file" is missing or JSON null, which the file getters treat as having no
		// file.
		this.file       = (json.isNull("file")) ? null : json.getJSONObject("file");
	}
    
	/**
	 * Vaktool constructor
	 * @param vaktoolString Vaktool <code>JSONObject</code> as <code>String</code>
	 * @throws JSONException
	 */
	public Vaktool(String vaktoolString) throws JSONException {
		this(new JSONObject(vaktoolString));
	}
	
	/**
	 * Get file name
	 * @return String with name of file
	 */
	public String getFileName() {
		// Returns "" when there is no file or the file has no title.
		String file_name = "";
		if (this.file != null) {
			try {
				file_name = this.file.getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
				file_name = "";
			}
		}
		return file_name;
	}
	
	/**
	 * Get URL to file in detail screen
	 * @return String with URL to file
	 */
	public String getFileUrl() {
		String file_ref = "";
		if (this.file != null) {
			try {
				file_ref = this.file.getString("href");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return file_ref;
	}
	
	/**
	 * Get string with file description for display
	 * @return String with file description
	 */
	public String getFileString() {
		// Display text such as "PDF - 1.2 MB" for href "x/report.pdf" and filesizeMb "1.2".
		// Without a file it stays "Geen bestand".
		String fileStr = "Geen bestand";
		if (this.file != null) {
			try {
				fileStr = this.file.getString("href");
				// The text after the last dot anywhere in href is taken. An href with no dot
				// yields the whole href, and one made only of dots yields an empty array.
				String[] fileParts = fileStr.split("\\.");
				if (fileParts.length > 0) {
					fileStr = fileParts[fileParts.length-1].toUpperCase(Locale.ENGLISH);
					// If filesizeMb is missing, the exception fires before the append, so only the
					// extension, e.g. "PDF", is returned.
					fileStr += " - " + this.file.getString("filesizeMb") + " MB";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fileStr;
	}
		
	/**
	 * Get file extension
	 * @return String with extension
	 */
	public String getFileExtension() {
		String file_ext = "";
		if (this.file != null) {
			try {
				file_ext = this.file.getString("href");
				String[] fileParts = file_ext.split("\\.");
				if (fileParts.length > 0) {
					// Locale.ENGLISH keeps case mapping fixed, so extensions compare the same
					// under any device locale.
					file_ext = fileParts[fileParts.length-1].toLowerCase(Locale.ENGLISH);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				file_ext = "";
			}
		}
		return file_ext;
	}
	
	/**
	 * Get JSONObject representation
	 * @return <code>JSONObject</code>
	 * @throws JSONException
	 */
	public JSONObject toJSONObject() throws JSONException {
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
