/*
 * Describes one dashboard entry read from JSON: display lines, an id, a category, a link, a menu
 * and a size. Its image helpers derive sized image URLs only for campaign entries. clone gives a
 * field-for-field copy through Object.clone.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class DashboardItem implements Serializable, Cloneable {
    /**
     * The string fields default to "" so that the image helpers can call methods on type and
     * image_url when the no-arg constructor is used.
     */
    public String image_url = "";
    public String type = "";
    public String line1 = "";
    public String line2 = "";
    public int id = 0;
    public String cat = "";
    public String url = "";
    public String menu = "";
    public String size = "";

    /**
     * The type test lower-cases first, so "Campaign" and "CAMPAIGN" both match. For a match, every
     * "?" becomes "-thumbnail?", so "x.jpg?v=2" turns into "x.jpg-thumbnail?v=2". Any other type
     * gets image_url as stored.
     */
    public String image_url_thumb()
    {
        if (type.toLowerCase().equals("campaign"))
        {
            return image_url.replace("?", "-thumbnail?");
        } else {
            return image_url;
        }
    }

    public String image_url_small()
    {
        if (type.toLowerCase().equals("campaign"))
        {
            return image_url.replace("?", "-small?");
        } else {
            return image_url;
        }
    }

    public String image_url_large()
    {
        if (type.toLowerCase().equals("campaign"))
        {
            return image_url.replace("?", "-large?");
        } else {
            return image_url;
        }
    }

    public DashboardItem() {}

    public DashboardItem(JSONObject json) {

        this.image_url = JsonUtil.getString(json, "image_url");
        this.type = JsonUtil.getString(json, "type");
        this.line1 = JsonUtil.getString(json, "line1");
        this.line2 = JsonUtil.getString(json, "line2");
        this.id = JsonUtil.getInt(json, "id");
        this.cat = JsonUtil.getString(json, "cat");
        this.url = JsonUtil.getString(json, "url");
        this.menu = JsonUtil.getString(json, "menu");
        this.size = JsonUtil.getString(json, "size");

    }

    /**
     * Works because the class implements Cloneable. The copy shares its String fields, and since
     * they are immutable, changing a field on one copy never touches the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
