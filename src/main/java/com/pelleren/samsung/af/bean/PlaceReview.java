/*
 * Holds one place review read from a JSON object whose keys match the field names, plus display
 * state for expanding long text and a readable form of its Timestamp. It has the same fields as
 * MarketReview except CreatedTime, CommentCount and Sticker, and it offers no clone.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PlaceReview implements Serializable{
	public String PartitionKey;
	public String RowKey;
	public String BuzzKey;
	public long Timestamp;
	public String UserId;
	public String Name;
	public String Message;
	public String Rating;
	public String PlaceId;
	public String PlaceName;
	public String PostId;
	public String PhotoId;
	public String ImageUrl;
	public double Height;
	public double Width;
	public int Likes;
	public boolean IsLiked;
	

	public PlaceReview(){
		
	}
	
	/**
	 * Keys match the field names exactly, so renaming a field means changing its key string too.
	 * Height and Width come in as doubles, and Likes as an int.
	 */
	public PlaceReview(JSONObject jsonObject){
		PartitionKey = JsonUtil.getString(jsonObject, "PartitionKey");
		RowKey  = JsonUtil.getString(jsonObject, "RowKey");
		BuzzKey = JsonUtil.getString(jsonObject, "BuzzKey");
		Timestamp = JsonUtil.getLong(jsonObject, "Timestamp");
		UserId = JsonUtil.getString(jsonObject, "UserId");
		Name = JsonUtil.getString(jsonObject, "Name");
		Message = JsonUtil.getString(jsonObject, "Message");
		Rating = JsonUtil.getString(jsonObject, "Rating");
		PlaceId = JsonUtil.getString(jsonObject, "PlaceId");
		PlaceName = JsonUtil.getString(jsonObject, "PlaceName");
		PostId = JsonUtil.getString(jsonObject, "PostId");
		PhotoId = JsonUtil.getString(jsonObject, "PhotoId");
		ImageUrl = JsonUtil.getString(jsonObject, "ImageUrl");
		Height = JsonUtil.getDouble(jsonObject, "Height");
		Width= JsonUtil.getDouble(jsonObject, "Width");
		Likes = JsonUtil.getInt(jsonObject, "Likes");
		IsLiked = JsonUtil.getBoolean(jsonObject, "IsLiked");
	}
	
	/**
	 * These three fields are not filled from JSON. They start false and empty, and display code
	 * sets them.
	 */
	public boolean is_text_show_all = false;
	public String text_show_all = "";
	public String text_show_trim = "";
	/**
	 * Timestamp is read as seconds and scaled to milliseconds. The pattern gives day, short month
	 * name, four-digit year and 24-hour time. The device's default zone and locale apply, so one
	 * Timestamp can print differently on two devices.
	 */
	public String getTimestamp_timeHuman(){
		Date date = new Date(this.Timestamp*1000L); // *1000 is to convert seconds to milliseconds
	    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm"); // the format of your date
		return sdf.format(date);
	}
	

	
}
