/*
 * Holds a comment notification read from JSON, with each of the five string fields copied from the
 * key of the same name through JsonUtil.getString.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class CommentNotification implements Serializable {
	public String PartitionKey;
	public String BuzzKey;
	public String Type;
	public String UserId;
	public String Message;

	public CommentNotification() {}

	public CommentNotification(JSONObject json) {

		this.PartitionKey = JsonUtil.getString(json, "PartitionKey");
		this.BuzzKey = JsonUtil.getString(json, "BuzzKey");
		this.Type = JsonUtil.getString(json, "Type");
		this.UserId = JsonUtil.getString(json, "UserId");
		this.Message = JsonUtil.getString(json, "Message");
		
	}
}
