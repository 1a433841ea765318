/*
 * A friend row for a list. One constructor takes the layout type from the caller. The JSON one
 * picks it from is_app_user. Neither sets rank, score or isInvited.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import org.json.JSONObject;

public class Friend {

	public int layout_type = 0;

	public String uid = "";
	public String name = "";
	public boolean is_app_user = false;
	public int rank = 0;
	public long score = 0;
	public boolean isInvited = false;

	public Friend(int layout_type, String uid, String name, boolean is_app_user)
	{
		this.layout_type = layout_type;

		this.uid = uid;
		this.name = name;
		this.is_app_user = is_app_user;
	}

	public Friend(JSONObject json) {

		this.uid = JsonUtil.getString(json, "uid");
		this.name = JsonUtil.getString(json, "name");
		this.is_app_user = JsonUtil.getBoolean(json, "is_app_user");

		// App users get layout 4 and everyone else gets 5, so a parsed friend never keeps the
		// default 0.
		if (is_app_user) this.layout_type = 4;
		else this.layout_type = 5;

	}

}
