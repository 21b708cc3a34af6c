/*
 * Holds a location message's content, read from JSON by Gson. Gson fills the fields by their
 * names, so renaming one, including prewviewImgFileName as spelled, changes the JSON key it reads.
 */
package com.renvovan.rainbowchat.logic.chat_root.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Serializable;

/** The content of a location message (8), as JSON. */
public class LocationMeta implements Serializable {
	private String locationTitle;
	private String locationContent;
	private double longitude;
	private double latitude;
	private String prewviewImgFileName;

	/** Null when json is not a LocationMeta. */
	public static LocationMeta fromJSON(String json) {
		// Malformed JSON gives null, and keys missing from the JSON leave strings null and
		// coordinates 0.0.
		try {
			return new Gson().fromJson(json, LocationMeta.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public String getLocationTitle() {
		return locationTitle;
	}

	public String getLocationContent() {
		return locationContent;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getPrewviewImgFileName() {
		return prewviewImgFileName;
	}
}
