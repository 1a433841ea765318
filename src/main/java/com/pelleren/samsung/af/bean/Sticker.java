/*
 * Describes one sticker with text, name, key, picture URL, timestamp and partition key, built from
 * two values or from a JSON object whose keys match the field names. String fields start empty, so
 * a constructor that skips one leaves "" rather than null.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Sticker implements Serializable {
    public String Text = "";
    public String Name = "";
    public String StickerKey = "";
    public String PictureUrl = "";
    public long Timestamp;
    public String PartitionKey = "";

    public Sticker(){

    }

    /**
     * Sets only Text and PictureUrl; Name, StickerKey and PartitionKey stay "" and Timestamp stays
     * 0.
     */
    public Sticker(String text, String picturl_url){
        this.Text = text;
        this.PictureUrl = picturl_url;
    }

    public Sticker(JSONObject data){
        this.Text = JsonUtil.getString(data, "Text");
        this.Name = JsonUtil.getString(data, "Name");
        this.StickerKey = JsonUtil.getString(data, "StickerKey");
        this.PictureUrl = JsonUtil.getString(data, "PictureUrl");
        this.Timestamp = JsonUtil.getLong(data, "Timestamp");
        this.PartitionKey = JsonUtil.getString(data, "PartitionKey");
    }
}
