/*
 * Reads the default locale's language and country codes at construction and writes them as JSON
 * for the message context.
 */
package com.valravik.android.payload;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's default locale when the payload is built.
 */
public class LocaleInfo {
	public String language;
	public String country;

	public LocaleInfo() {
		// The country may be an empty string when the default locale has no region, e.g. a locale
		// of just "en".
		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
	}

	public JSONObject toJson() {
		JSONObject topObject = new JSONObject();
		try {
			topObject.put("language", language);
			topObject.put("country", country);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topObject;
	}
}
