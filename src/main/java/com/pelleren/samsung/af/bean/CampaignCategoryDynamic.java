/*
 * Holds a category entry whose id, mode, name, count and cat come from JSON, or only a name when
 * it is built by hand.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class CampaignCategoryDynamic implements Serializable {
    public String id = "";
    public String mode = "";
    public String name = "";
    public int count = 0;
    public int cat = 0;

    /**
     * Leaves id and mode as empty strings and count and cat at zero, so only the label carries a
     * value.
     */
    public CampaignCategoryDynamic(String nName) {
        this.name = nName;
    }

    public CampaignCategoryDynamic(JSONObject jsonObject) {
        this.id = JsonUtil.getString(jsonObject, "id");
        this.mode = JsonUtil.getString(jsonObject, "mode");
        this.name = JsonUtil.getString(jsonObject, "name");
        this.count = JsonUtil.getInt(jsonObject, "count");
        this.cat = JsonUtil.getInt(jsonObject, "cat");
    }
}
