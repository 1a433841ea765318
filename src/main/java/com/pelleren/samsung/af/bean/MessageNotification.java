/*
 * Wraps one message string, read from the "message" key of a JSON object, or left null by the
 * no-argument constructor.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class MessageNotification  implements Serializable {
	public String message;	
	
	public MessageNotification() {
	}
	
	public MessageNotification(JSONObject jsonObject) {
		this.message=JsonUtil.getString(jsonObject, "message");
	}

}
