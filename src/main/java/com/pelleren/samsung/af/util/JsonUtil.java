/*
 * Reads typed values from a JSONObject without throwing. Each getter returns a default (empty
 * string, 0 or false) when the key is missing, holds an empty string or the text "null", or cannot
 * be converted.
 */
package com.pelleren.samsung.af.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil  {

	public static String getString(JSONObject objectJSON,String key) {
		String strReturn = "";
		try {
			strReturn = (objectJSON.getString(key).equals("") || objectJSON.getString(key).equals("null"))? "" : objectJSON.getString(key);
		} catch (JSONException e) {
		}
		return strReturn;
	}
	public static int getInt(JSONObject objectJSON,String key) {
		int intReturn = 0;
		try {
			// The value is first read as a string, so an empty or "null" entry gives 0 before
			// getInt tries to parse it. A non-numeric value makes getInt throw, and the catch
			// keeps 0.
			intReturn = (objectJSON.getString(key).equals("") || objectJSON.getString(key).equals("null"))? 0 : objectJSON.getInt(key);
		} catch (JSONException e) {
		}
		return intReturn;
	}
	public static long getLong(JSONObject objectJSON,String key) {
		long lngReturn = 0;
		try {
			lngReturn = (objectJSON.getString(key).equals("") || objectJSON.getString(key).equals("null"))? 0 : objectJSON.getLong(key);
		} catch (JSONException e) {
		}
		return lngReturn;
	}
	public static Boolean getBoolean(JSONObject objectJSON,String key) {
		Boolean blnReturn = false;
		try {
			
			if (objectJSON.getString(key).equals("") || objectJSON.getString(key).equals("null")) {
				blnReturn = false;
			} else {
				String strTmp = objectJSON.getString(key);
				// Matching ignores case and accepts only "true" or "1", so "TRUE" gives true while
				// "yes" or "0" give false.
				blnReturn = ((strTmp.toLowerCase().equals("true")) || (strTmp.toLowerCase().equals("1")))? true:false;
			}
			
		} catch (JSONException e) {
		}
		return blnReturn;
	}
	public static double getDouble(JSONObject objectJSON,String key) {
		double dblReturn = 0;
		try {
			dblReturn = (objectJSON.getString(key).equals("") || objectJSON.getString(key).equals("null"))? 0 : objectJSON.getDouble(key);
		} catch (JSONException e) {
		}
		return dblReturn;
	}
	
}
