/*
 * Holds a group's name, id and square picture URL, read from lowercase JSON keys; the "id" key is
 * stored in UserId.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class FacebookGroup implements Serializable {
	public String Name;
    public String UserId;
    public String pic_square;
	
	public FacebookGroup() {}

	public FacebookGroup(JSONObject json) {

		this.Name = JsonUtil.getString(json, "name");
		this.UserId = JsonUtil.getString(json, "id");
		this.pic_square = JsonUtil.getString(json, "pic_square");

	}
}
