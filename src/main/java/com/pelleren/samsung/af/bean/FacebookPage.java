/*
 * Holds a page's name and id, read from the lowercase "name" and "id" keys; the id is stored in
 * UserId.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class FacebookPage implements Serializable {
	public String Name;
    public String UserId;
	
	public FacebookPage() {}

	public FacebookPage(JSONObject json) {

		this.Name = JsonUtil.getString(json, "name");
		this.UserId = JsonUtil.getString(json, "id");

	}
}
