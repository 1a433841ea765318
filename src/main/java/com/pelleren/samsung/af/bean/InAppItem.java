/*
 * Holds a purchasable item's id, name, description, image URL and store URI. Each field is copied
 * from the JSON key of the same name.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import org.json.JSONObject;

public class InAppItem {
    public String id = "";
    public String name = "";
    public String description = "";
    public String image_url = "";
    public String uri_playstore = "";

    public InAppItem() {}

    public InAppItem(JSONObject json) {

        this.id = JsonUtil.getString(json, "id");
        this.name = JsonUtil.getString(json, "name");
        this.description = JsonUtil.getString(json, "description");
        this.image_url = JsonUtil.getString(json, "image_url");
        this.uri_playstore = JsonUtil.getString(json, "uri_playstore");

    }
}
