/*
 * Holds one campaign record read from a JSON object, plus helpers that build the campaign's image
 * URL at several sizes. The JSON constructor first copies the scalar fields through JsonUtil. It
 * then fills the gallery list from the "Pictures" array, and last it parses the TracesJson string
 * into TracePlanId, Value and Caption. clone builds a new instance through the no-arg constructor
 * and copies the fields across one by one. Each image helper either rewrites FullImageUrl by
 * inserting a size tag before its query string or, when FullImageUrl is empty, builds an API path
 * from ID and ModifyDate.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and assigned directly. Apart from direct assignment, only the JSON constructor
 * and clone fill them, so a new field must be added to both, or clones will silently drop it.
 */
public class CampaignView implements Serializable {
    public String AgencyName;
	public String ID;
	public String AgencyID;
	public String Name;
	public String Detail;
	public String Condition;
    public String ReferenceCode;
	public String CategoryID;
	public String CategoryName;
	public String StartDate;
	public String ExpireDate;
	public String CurrentDate;
	public String Location;
	public String Website;
	public String Discount;
	public String OriginalPrice;
	public String PricePerUnit;
    public String PointPerUnit;
    public int Quantity;
    public int RedeemMostPerPerson;
    public int PeopleLike;
    public int PeopleDislike;
    public int ItemCountSold;
    public String Under18;
    public String Delivered;
    public String StatusID;
    public String TermsAndConditions;
    public String CreateDate;
    public String CreateBy;
    public String ModifyDate;
    public String ModifyBy;
    public int Buzz;
    public String Score;
	public String Type;
	public String AgencyAddress;
	public String AgencyCity;
	public String AgencyCountry;
	public String AgencyZipCode;
	public String AgencyTel;
	public String AgencyWebsite;
	public String DayRemain;
    public String TracesJson;

    public boolean IsConditionPass;
    public int DayProceed;

    /**
     * These three are filled from the last entry of the TracesJson array. Caption is first read
     * from the top-level "Caption" key, and a trace entry overwrites it only when TracesJson
     * parses and holds at least one object.
     */
    public String TracePlanId; // child of TracesJson
    public String Value; // child of TracesJson
    public String Caption; // child of TracesJson

    public String FanPageId;

    public String LocationAgencyId;

    public long NextRedeemDate;

    public int RedeemCount;

    /**
     * Only the no-arg constructor keeps this empty default; the JSON constructor replaces it with
     * whatever JsonUtil.getString returns.
     */
    public String ConditionAlert = "";

    public boolean IsLike;

    public int Qty;
    public int RedeemMedia;

    public int ConditionAlertID;

    public String Barcode = "";

    public int MinutesValidAfterUsed;

    /**
     * Neither isFromNoti nor ItemRemain is read from JSON; callers set them and clone carries them
     * over.
     */
    public boolean isFromNoti = false;

    public int ItemRemain = 0;

    /**
     * An empty value means there is no direct image URL, and the size helpers below fall back to
     * an API path built from ID and ModifyDate.
     */
    public String FullImageUrl = "";
    /**
     * String.replace changes every "?", so "a/pic.jpg?v=1" becomes "a/pic.jpg-thumbnail?v=1". A
     * URL without "?" comes back unchanged. The fallback path adds type=thumbnail.
     */
    public String FullImageUrlThumb()
    {
        if (!FullImageUrl.equals("")) {
            return FullImageUrl.replace("?", "-thumbnail?");
        } else {
            return AppSetting.API_URL_BUZZEBEES + "api/campaign/" + ID + "/picture?type=thumbnail&modifydate=" + ModifyDate;
        }
    }

    public String FullImageUrlSmall()
    {
        if (!FullImageUrl.equals("")) {
            return FullImageUrl.replace("?", "-small?");
        } else {
            return AppSetting.API_URL_BUZZEBEES + "api/campaign/" + ID + "/picture?type=small&modifydate=" + ModifyDate;
        }
    }

    /**
     * Unlike the other sizes, the direct URL is returned untouched, and the fallback path has no
     * type parameter.
     */
    public String FullImageUrlMedium()
    {
        if (!FullImageUrl.equals("")) {
            return FullImageUrl;
        } else {
            return AppSetting.API_URL_BUZZEBEES + "api/campaign/" + ID + "/picture?modifydate=" + ModifyDate;
        }
    }

    public String FullImageUrlLarge()
    {
        if (!FullImageUrl.equals("")) {
            return FullImageUrl.replace("?", "-large?");
        } else {
            return AppSetting.API_URL_BUZZEBEES + "api/campaign/" + ID + "/picture?type=large&modifydate=" + ModifyDate;
        }
    }

    public String CustomInput;

    public String UssdNo;

    /**
     * Starts as an empty list, so an instance built by the no-arg constructor, or one whose
     * "Pictures" read fails at once, still has a usable gallery.
     */
    public ArrayList<MarketGalleryView> MarketGalleryView = new ArrayList<MarketGalleryView>();
	
	public CampaignView() {}

    /**
     * Field order matters only for Caption, which the TracesJson step further down may overwrite
     * after its top-level read.
     */
    public CampaignView(JSONObject json) {

        this.AgencyName = JsonUtil.getString(json, "AgencyName");
        this.ID = JsonUtil.getString(json, "ID");
        this.AgencyID = JsonUtil.getString(json, "AgencyID");
        this.Name = JsonUtil.getString(json, "Name");
        this.Detail = JsonUtil.getString(json, "Detail");
        this.Condition = JsonUtil.getString(json, "Condition");
        this.ReferenceCode = JsonUtil.getString(json, "ReferenceCode");
        this.CategoryID = JsonUtil.getString(json, "CategoryID");
        this.CategoryName = JsonUtil.getString(json, "CategoryName");
        this.StartDate = JsonUtil.getString(json, "StartDate");
        this.ExpireDate = JsonUtil.getString(json, "ExpireDate");
        this.CurrentDate = JsonUtil.getString(json, "CurrentDate");
        this.Location = JsonUtil.getString(json, "Location");
        this.Website = JsonUtil.getString(json, "Website");
        this.Discount = JsonUtil.getString(json, "Discount");
        this.OriginalPrice = JsonUtil.getString(json, "OriginalPrice");
        this.PricePerUnit = JsonUtil.getString(json, "PricePerUnit");
        this.PointPerUnit = JsonUtil.getString(json, "PointPerUnit");
        this.Quantity = JsonUtil.getInt(json, "Quantity");
        this.RedeemMostPerPerson = JsonUtil.getInt(json, "RedeemMostPerPerson");
        this.PeopleLike = JsonUtil.getInt(json, "PeopleLike");
        this.PeopleDislike = JsonUtil.getInt(json, "PeopleDislike");
        this.ItemCountSold = JsonUtil.getInt(json, "ItemCountSold");
        this.Under18 = JsonUtil.getString(json, "Under18");
        this.Delivered = JsonUtil.getString(json, "Delivered");
        this.StatusID = JsonUtil.getString(json, "StatusID");
        this.TermsAndConditions = JsonUtil.getString(json, "TermsAndConditions");
        this.CreateDate = JsonUtil.getString(json, "CreateDate");
        this.CreateBy = JsonUtil.getString(json, "CreateBy");
        this.ModifyDate = JsonUtil.getString(json, "ModifyDate");
        this.ModifyBy = JsonUtil.getString(json, "ModifyBy");
        this.Buzz = JsonUtil.getInt(json, "Buzz");
        this.Score = JsonUtil.getString(json, "Score");
        this.Type = JsonUtil.getString(json, "Type");
        this.AgencyAddress = JsonUtil.getString(json, "AgencyAddress");
        this.AgencyCity = JsonUtil.getString(json, "AgencyCity");
        this.AgencyCountry = JsonUtil.getString(json, "AgencyCountry");
        this.AgencyZipCode = JsonUtil.getString(json, "AgencyZipCode");
        this.AgencyTel = JsonUtil.getString(json, "AgencyTel");
        this.AgencyWebsite = JsonUtil.getString(json, "AgencyWebsite");
        this.DayRemain = JsonUtil.getString(json, "DayRemain");
        this.TracesJson = JsonUtil.getString(json, "TracesJson");
        this.IsConditionPass = JsonUtil.getBoolean(json, "IsConditionPass");
        this.DayProceed = JsonUtil.getInt(json, "DayProceed");
        this.Caption = JsonUtil.getString(json, "Caption");
        this.FanPageId = JsonUtil.getString(json, "FanPageId");
        this.LocationAgencyId = JsonUtil.getString(json, "LocationAgencyId");
        this.NextRedeemDate = JsonUtil.getLong(json, "NextRedeemDate");
        this.RedeemCount = JsonUtil.getInt(json, "RedeemCount");
        this.ConditionAlert = JsonUtil.getString(json, "ConditionAlert");
        this.IsLike = JsonUtil.getBoolean(json, "IsLike");
        this.Qty = JsonUtil.getInt(json, "Qty");
        this.RedeemMedia = JsonUtil.getInt(json, "RedeemMedia");
        this.ConditionAlertID = JsonUtil.getInt(json, "ConditionAlertID");
        this.Barcode = JsonUtil.getString(json, "Barcode");
        this.MinutesValidAfterUsed = JsonUtil.getInt(json, "MinutesValidAfterUsed");
        this.FullImageUrl = JsonUtil.getString(json, "FullImageUrl");
        this.CustomInput = JsonUtil.getString(json, "CustomInput");
        this.UssdNo = JsonUtil.getString(json, "UssdNo");

        // If "Pictures" is missing or is not an array, getJSONArray throws, and the catch leaves
        // the initial empty list in place.
        try {
            JSONArray jaPictures = json.getJSONArray("Pictures");
            // The new list is assigned before the loop. If element i is not an object, the
            // exception stops the loop and the gallery keeps elements 0 to i-1.
            this.MarketGalleryView = new ArrayList<MarketGalleryView>();

            for (int i = 0; i < jaPictures.length(); i++) {
                JSONObject jo = jaPictures.getJSONObject(i);

                MarketGalleryView item = new MarketGalleryView(jo);
                this.MarketGalleryView.add(item);

            }
        } catch (JSONException e) {

        }

        // The string is skipped when it is null, empty or the literal "<null>", so TracePlanId and
        // Value stay null in those cases.
        if (!(this.TracesJson == null || this.TracesJson.equals("<null>") || this.TracesJson.equals(""))) {


            try {
                // Malformed text throws here, and the catch keeps whatever the three trace fields
                // held before.
                JSONArray ja = new JSONArray(this.TracesJson);

                // the last trace entry wins
                for (int i = 0; i < ja.length(); i++) {
                    // A non-object element throws and ends the loop, so the fields keep the values
                    // from the last good entry before it.
                    JSONObject jo = ja.getJSONObject(i);

                    this.TracePlanId = JsonUtil.getString(jo, "TracePlanId");
                    this.Value = JsonUtil.getString(jo, "Value");
                    this.Caption = JsonUtil.getString(jo, "Caption");

                }

            } catch (JSONException e) {

            }
        } // if (!(this.TracesJson == null || this.TracesJson.equals("<null>") || this.TracesJson.equals("")))

    }
	
	/**
	 * The class does not implement Cloneable, so this builds the copy with new instead of
	 * super.clone. Strings are shared. The gallery gets a new list holding the same
	 * MarketGalleryView objects, so adding to or removing from one list leaves the other intact,
	 * but editing an item changes it in both.
	 */
	@Override
	public CampaignView clone() {
        CampaignView newCampaign = new CampaignView();

        newCampaign.AgencyName = this.AgencyName;
        newCampaign.ID = this.ID;
        newCampaign.AgencyID = this.AgencyID;
        newCampaign.Name = this.Name;
        newCampaign.Detail = this.Detail;
        newCampaign.Condition = this.Condition;
        newCampaign.ReferenceCode = this.ReferenceCode;
        newCampaign.CategoryID = this.CategoryID;
        newCampaign.CategoryName = this.CategoryName;
        newCampaign.StartDate = this.StartDate;
        newCampaign.ExpireDate = this.ExpireDate;
        newCampaign.CurrentDate = this.CurrentDate;
        newCampaign.Location = this.Location;
        newCampaign.Website = this.Website;
        newCampaign.Discount = this.Discount;
        newCampaign.OriginalPrice = this.OriginalPrice;
        newCampaign.PricePerUnit = this.PricePerUnit;
        newCampaign.PointPerUnit = this.PointPerUnit;
        newCampaign.Quantity = this.Quantity;
        newCampaign.RedeemMostPerPerson = this.RedeemMostPerPerson;
        newCampaign.PeopleLike = this.PeopleLike;
        newCampaign.PeopleDislike = this.PeopleDislike;
        newCampaign.ItemCountSold = this.ItemCountSold;
        newCampaign.Under18 = this.Under18;
        newCampaign.Delivered = this.Delivered;
        newCampaign.StatusID = this.StatusID;
        newCampaign.TermsAndConditions = this.TermsAndConditions;
        newCampaign.CreateDate = this.CreateDate;
        newCampaign.CreateBy = this.CreateBy;
        newCampaign.ModifyDate = this.ModifyDate;
        newCampaign.ModifyBy = this.ModifyBy;
        newCampaign.Buzz = this.Buzz;
        newCampaign.Score = this.Score;
        newCampaign.Type = this.Type;
        newCampaign.AgencyAddress = this.AgencyAddress;
        newCampaign.AgencyCity = this.AgencyCity;
        newCampaign.AgencyCountry = this.AgencyCountry;
        newCampaign.AgencyZipCode = this.AgencyZipCode;
        newCampaign.AgencyTel = this.AgencyTel;
        newCampaign.AgencyWebsite = this.AgencyWebsite;
        newCampaign.DayRemain = this.DayRemain;
        newCampaign.TracesJson = this.TracesJson;
        newCampaign.IsConditionPass = this.IsConditionPass;

        newCampaign.TracePlanId = this.TracePlanId;
        newCampaign.Value = this.Value;
        newCampaign.Caption = this.Caption;

        newCampaign.isFromNoti = this.isFromNoti;

        newCampaign.ItemRemain = this.ItemRemain;

        newCampaign.DayProceed = this.DayProceed;

        newCampaign.FanPageId = this.FanPageId;
        newCampaign.LocationAgencyId = this.LocationAgencyId;
        newCampaign.NextRedeemDate = this.NextRedeemDate;
        newCampaign.RedeemCount = this.RedeemCount;

        newCampaign.ConditionAlert = this.ConditionAlert;
        newCampaign.IsLike = this.IsLike;
        newCampaign.Qty = this.Qty;

        newCampaign.RedeemMedia = this.RedeemMedia;

        newCampaign.ConditionAlertID = this.ConditionAlertID;
        newCampaign.Barcode = this.Barcode;

        newCampaign.MinutesValidAfterUsed = this.MinutesValidAfterUsed;

        newCampaign.FullImageUrl = this.FullImageUrl;
        newCampaign.CustomInput = this.CustomInput;
        newCampaign.UssdNo = this.UssdNo;
        newCampaign.MarketGalleryView = new ArrayList<MarketGalleryView>(this.MarketGalleryView);

        return newCampaign;
	}
}
