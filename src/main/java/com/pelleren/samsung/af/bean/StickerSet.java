/*
 * Describes a named sticker set with its picture URL, keys and timestamp and holds its Sticker
 * list; the JSON constructor reads the plain fields through JsonUtil, then builds one Sticker per
 * element of the "Stickers" array.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSet implements Serializable, Cloneable{
    public String Name = "";
    public String PictureUrl = "";
    public long Timestamp;
    public String PartitionKey = "";
    public String RowKey = "";

    public ArrayList<Sticker> stickers = new ArrayList<Sticker>();

    public StickerSet(){

    }

    public StickerSet(String name, String picture_url){
        this.Name = name;
        this.PictureUrl = picture_url;
    }

    public StickerSet(JSONObject data){
        this.Name = JsonUtil.getString(data, "Name");
        this.PictureUrl = JsonUtil.getString(data, "PictureUrl");
        this.Timestamp = JsonUtil.getLong(data, "Timestamp");
        this.PartitionKey = JsonUtil.getString(data, "PartitionKey");
        this.RowKey = JsonUtil.getString(data, "RowKey");

        // stickers is replaced before the array is read, so a missing or malformed "Stickers" key
        // leaves an empty list, and a bad element keeps only the stickers added before it.
        try {
            this.stickers = new ArrayList<Sticker>();
            JSONArray json_stickers = data.getJSONArray("Stickers");
            for (int i = 0; i < json_stickers.length(); i++){
                JSONObject json_sticker = json_stickers.getJSONObject(i);
                this.stickers.add(new Sticker(json_sticker));
            }
        }catch(JSONException e){
            
        }
    }

    /**
     * Object.clone makes a shallow copy, so the copy and the original share one stickers list and
     * the same Sticker objects.
     */
    @Override
    public Object clone() throws CloneNotSupportedException{
        return super.clone();
    }
}
