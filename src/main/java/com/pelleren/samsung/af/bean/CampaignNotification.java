/*
 * Captures a campaign as delivered in a notification. Every field, including prices, points,
 * quantities, rating and the condition flag, is kept as a String read through JsonUtil.getString,
 * so callers parse numbers and flags themselves. The JSON keys match the field names exactly, in
 * PascalCase, unlike the lowercase keys of the badge and category beans.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class CampaignNotification implements Serializable {
    public String ID;
    public String Name;
    public String AgencyName;
    public String AgencyAddress;
    public String AgencyCity;
    public String AgencyCountry;
    public String AgencyZipCode;
    public String AgencyTel;
    /**
     * Numeric values stay as text, so turning PointPerUnit into an int is the caller's job, and
     * that conversion fails on text that is not a number.
     */
    public String PricePerUnit;
    public String PointPerUnit;
    public String Discount;
    public String Qty;
    public String Buzz;
    public String DayRemain;
    public String Type;
    public String Website;
    public String Delivered;
    public String RedeemMostPerPerson;
    /**
     * Read as a plain string; this class does not parse it further.
     */
    public String TracesJson;
    public String Rating;
    /**
     * Text rather than boolean, so callers compare it against a string value instead of testing it
     * directly.
     */
    public String IsConditionPass;
    
    /**
     * Leaves every field null.
     */
    public CampaignNotification() { }


    /**
     * Reads each field from the key spelled like that field.
     */
    public CampaignNotification(JSONObject jsonObject) {
        //set base value
        this.ID = JsonUtil.getString(jsonObject, "ID");
        this.Name = JsonUtil.getString(jsonObject, "Name");
        this.AgencyName = JsonUtil.getString(jsonObject, "AgencyName");
        this.AgencyAddress = JsonUtil.getString(jsonObject, "AgencyAddress");
        this.AgencyCity = JsonUtil.getString(jsonObject, "AgencyCity");
        this.AgencyCountry = JsonUtil.getString(jsonObject, "AgencyCountry");
        this.AgencyZipCode = JsonUtil.getString(jsonObject, "AgencyZipCode");
        this.AgencyTel = JsonUtil.getString(jsonObject, "AgencyTel");
        this.PricePerUnit = JsonUtil.getString(jsonObject, "PricePerUnit");
        this.PointPerUnit = JsonUtil.getString(jsonObject, "PointPerUnit");
        this.Discount = JsonUtil.getString(jsonObject, "Discount");
        this.Qty = JsonUtil.getString(jsonObject, "Qty");
        this.Discount = JsonUtil.getString(jsonObject, "Discount");
        this.Buzz = JsonUtil.getString(jsonObject, "Buzz");
        this.DayRemain = JsonUtil.getString(jsonObject, "DayRemain");
        this.Type = JsonUtil.getString(jsonObject, "Type");
        this.Website = JsonUtil.getString(jsonObject, "Website");
        this.Delivered = JsonUtil.getString(jsonObject, "Delivered");
        this.RedeemMostPerPerson = JsonUtil.getString(jsonObject, "RedeemMostPerPerson");
        this.TracesJson = JsonUtil.getString(jsonObject, "TracesJson");
        this.Rating = JsonUtil.getString(jsonObject, "Rating");
        this.IsConditionPass = JsonUtil.getString(jsonObject, "IsConditionPass");
    }
}
