/*
 * Reads an error response: is_error becomes true only when the text parses as a JSON object
 * holding an "error" object. Any JSONException, including one from invalid text, leaves is_error
 * false and message and type empty.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FBError {
	public boolean is_error = false;
	public String message = "";
	public String type = "";
	/**
	 * Stays 0 when parsing fails.
	 */
	public int code;
	
	public FBError() {}

	public FBError(String json_str)
	{
		try {
			JSONObject json_errors = new JSONObject(json_str);
			JSONObject json_error = json_errors.getJSONObject("error");
			
			this.message = JsonUtil.getString(json_error, "message");
			this.type = JsonUtil.getString(json_error, "type");
			this.code = JsonUtil.getInt(json_error, "code");
			
			this.is_error = true;

		} catch (JSONException e) // not FB Error
		{
			this.is_error = false;
		}
	}
}
