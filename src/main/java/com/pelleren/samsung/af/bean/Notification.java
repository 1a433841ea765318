/*
 * Holds one notification read from a JSON object under keys identical to the field names. The
 * no-argument constructor leaves every field null or false. Creation and update times stay as
 * strings, with no parsing into dates. is_unread is read as a boolean but is_hidden as a string,
 * so code testing these two flags must handle them differently.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Notification implements Serializable 
{
	public String notification_id;
	public String sender_id;
	public String recipient_id;
	public String created_time;
	public String updated_time;
	public String title_html;
	public String title_text;
	public String body_html;
	public String body_text;
	public String href;
	public String app_id;
	public boolean is_unread;
	public String is_hidden;
	public String object_id;
	public String object_type;
	public String icon_url;
	
	public Notification() {
	}
	
	/**
	 * Each field is set once by the JsonUtil getter for its type, and none is derived from
	 * another.
	 */
	public Notification(JSONObject jsonObject) {
		notification_id = JsonUtil.getString(jsonObject,"notification_id");
		sender_id = JsonUtil.getString(jsonObject,"sender_id");
		recipient_id = JsonUtil.getString(jsonObject,"recipient_id");
		created_time = JsonUtil.getString(jsonObject,"created_time");
		updated_time = JsonUtil.getString(jsonObject,"updated_time");
		title_html = JsonUtil.getString(jsonObject,"title_html");
		title_text = JsonUtil.getString(jsonObject,"title_text");
		body_html = JsonUtil.getString(jsonObject,"body_html");
		body_text = JsonUtil.getString(jsonObject,"body_text");
		href = JsonUtil.getString(jsonObject,"href");
		app_id = JsonUtil.getString(jsonObject,"app_id");
		is_unread = JsonUtil.getBoolean(jsonObject, "is_unread");
		is_hidden = JsonUtil.getString(jsonObject, "is_hidden");
		object_id = JsonUtil.getString(jsonObject, "object_id");
		object_type = JsonUtil.getString(jsonObject, "object_type");
		icon_url = JsonUtil.getString(jsonObject, "icon_url");
	}
}
