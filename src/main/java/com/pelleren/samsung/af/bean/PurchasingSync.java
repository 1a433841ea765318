/*
 * Holds a purchase's ID, use date, redeem key and used flag, copied from the matching JSON keys
 * through JsonUtil, or left at Java defaults by the no-arg constructor.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class PurchasingSync implements Serializable {
    public String ID;
    public long UsedDate;
    public String RedeemKey;
    public boolean IsUsed;

    public PurchasingSync(){

    }

    public PurchasingSync(JSONObject data){
        this.ID = JsonUtil.getString(data, "ID");
        this.UsedDate = JsonUtil.getLong( data , "UsedDate");
        this.RedeemKey = JsonUtil.getString(data, "RedeemKey");
        this.IsUsed = JsonUtil.getBoolean(data, "IsUsed");
    }

}
