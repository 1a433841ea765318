/*
 * Holds one notification record read from JSON, each field copied from the key of the same name.
 * is_unread is read as a boolean, while is_hidden is kept as a string, so code that tests whether
 * an item is hidden must compare text rather than a flag.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class FacebookNotification implements Serializable {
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
	/**
	 * The only field read through JsonUtil.getBoolean; the rest, is_hidden included, go through
	 * getString.
	 */
	public boolean is_unread;
	public String is_hidden;
	public String object_id;
	public String object_type;
	public String icon_url;

	public FacebookNotification() {}

	public FacebookNotification(JSONObject json) {

		this.notification_id = JsonUtil.getString(json, "notification_id");
		this.sender_id = JsonUtil.getString(json, "sender_id");
		this.recipient_id = JsonUtil.getString(json, "recipient_id");
		this.created_time = JsonUtil.getString(json, "created_time");
		this.updated_time = JsonUtil.getString(json, "updated_time");
		this.title_html = JsonUtil.getString(json, "title_html");
		this.title_text = JsonUtil.getString(json, "title_text");
		this.body_html = JsonUtil.getString(json, "body_html");
		this.body_text = JsonUtil.getString(json, "body_text");
		this.href = JsonUtil.getString(json, "href");
		this.app_id = JsonUtil.getString(json, "app_id");
		this.is_unread = JsonUtil.getBoolean(json, "is_unread");
		this.is_hidden = JsonUtil.getString(json, "is_hidden");
		this.object_id = JsonUtil.getString(json, "object_id");
		this.object_type = JsonUtil.getString(json, "object_type");
		this.icon_url = JsonUtil.getString(json, "icon_url");
	}
}
