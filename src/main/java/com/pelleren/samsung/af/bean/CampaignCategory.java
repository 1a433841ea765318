/*
 * Describes one campaign category, with lowercase JSON keys mapped onto capitalised fields.
 * IsSelected is never read from JSON, so it starts false and is left for the user interface to
 * set.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

//campaign category collection
public class CampaignCategory implements Serializable {
    public String ID;
    public String Name;
    public String Type;
    public String Cat;
    public String Image_Url;
    /**
     * These empty defaults apply only through the no-argument constructor, since the JSON
     * constructor overwrites both fields.
     */
    public String Url = "";
    public String Ns = "";
    public boolean IsSelected;

    public CampaignCategory() { }

    public CampaignCategory(JSONObject jsonObject) {
        this.ID = JsonUtil.getString(jsonObject, "id");
        this.Name = JsonUtil.getString(jsonObject, "name");
        this.Type = JsonUtil.getString(jsonObject, "type");
        this.Cat = JsonUtil.getString(jsonObject, "cat");
        this.Image_Url = JsonUtil.getString(jsonObject, "image_url");
        this.Url = JsonUtil.getString(jsonObject, "url");
        this.Ns = JsonUtil.getString(jsonObject, "ns");
    }
}
