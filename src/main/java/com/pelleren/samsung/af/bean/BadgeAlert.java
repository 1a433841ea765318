/*
 * Holds one badge's id, name, level, points and two description texts. It is built either from
 * explicit values or from a JSON object, and it is Serializable so it can be passed as a single
 * object.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class BadgeAlert implements Serializable {
    public String id;
    public String name;
    public int level;
    public int points;
    public String description;
    public String fb_description;

    public BadgeAlert() { }

    /**
     * Sets both descriptions to an empty string rather than leaving them null.
     */
    public BadgeAlert(String nId, String nName, int nLevel, int nPoints) {
        this.id = nId;
        this.name = nName;
        this.level = nLevel;
        this.points = nPoints;
        this.description = "";
        this.fb_description = "";
    }

    /**
     * Reads six lowercase keys, each through JsonUtil.
     */
    public BadgeAlert(JSONObject jsonObject) {
        this.id = JsonUtil.getString(jsonObject, "id");
        this.name = JsonUtil.getString(jsonObject, "name");
        this.level = JsonUtil.getInt(jsonObject, "level");
        this.points = JsonUtil.getInt(jsonObject, "points");
        this.description = JsonUtil.getString(jsonObject, "description");
        this.fb_description = JsonUtil.getString(jsonObject, "fb_description");
    }
}
