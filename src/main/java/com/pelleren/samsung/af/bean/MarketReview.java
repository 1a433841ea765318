/*
 * Holds one market review read from a JSON object, together with display state for expanding long
 * text and a readable form of its Timestamp. The JSON constructor copies each field from the key
 * with the same name through JsonUtil, choosing the getter by the field's type. The no-argument
 * constructor leaves every field at its Java default. clone gives a shallow copy that shares the
 * same String references.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MarketReview implements Serializable,Cloneable{
	public String PartitionKey;
	public String RowKey;
	public String BuzzKey;
	public long Timestamp;
	public long CreatedTime;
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
	public int	CommentCount;
	public String Sticker;
	
	

	public MarketReview(){
		
	}
	
	/**
	 * Keys match the field names exactly, so renaming a field here also means changing its key
	 * string, or the field will no longer be filled.
	 */
	public MarketReview(JSONObject jsonObject){
		PartitionKey = JsonUtil.getString(jsonObject, "PartitionKey");
		RowKey  = JsonUtil.getString(jsonObject, "RowKey");
		BuzzKey = JsonUtil.getString(jsonObject, "BuzzKey");
		Timestamp = JsonUtil.getLong(jsonObject, "Timestamp");
		CreatedTime = JsonUtil.getLong(jsonObject, "CreatedTime");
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
		CommentCount= JsonUtil.getInt(jsonObject, "CommentCount");
		Sticker= JsonUtil.getString(jsonObject, "Sticker");
	}
	
	
	/**
	 * These three fields are not read from JSON. They start as false and empty, and display code
	 * sets them.
	 */
	public boolean is_text_show_all = false;
	public String text_show_all = "";
	public String text_show_trim = "";
	/**
	 * Treats Timestamp as seconds since the epoch: 1,700,000,000 becomes 1,700,000,000,000 ms
	 * before formatting. The SimpleDateFormat is built without a zone or locale, so the device
	 * defaults apply.
	 */
	public String getTimestamp_timeHuman(){
		Date date = new Date(this.Timestamp*1000L); // *1000 is to convert seconds to milliseconds
	    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm"); // the format of your date
		return sdf.format(date);
	}
	
	/**
	 * super.clone copies fields one by one. It does not throw here because the class implements
	 * Cloneable.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}
