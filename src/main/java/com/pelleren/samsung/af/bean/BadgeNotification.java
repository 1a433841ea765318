/*
 * Carries a badge reported inside a notification, filled from the lowercase keys id, name, level,
 * points and unlocked_by_others of a JSON object; the no-argument constructor leaves every field
 * at its Java default.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class BadgeNotification implements Serializable {
    public String id;
    public String name;
    public int level;
    public int points;
    public boolean unlocked_by_others;

    public BadgeNotification() { }

    public BadgeNotification(JSONObject jsonObject) {
        this.id = JsonUtil.getString(jsonObject, "id");
        this.name = JsonUtil.getString(jsonObject, "name");
        this.level = JsonUtil.getInt(jsonObject, "level");
        this.points = JsonUtil.getInt(jsonObject, "points");
        this.unlocked_by_others = JsonUtil.getBoolean(jsonObject, "unlocked_by_others");
    }
}
