/*
 * Models a purchased item or voucher read from a JSON object: the JSONObject constructor copies
 * each named key into the public field of the same name through JsonUtil helpers, then derives two
 * values. CurrentDate is shifted back by a fixed offset after it is read, and NeverExpire is set
 * from whether ExpireIn reads as an empty string. The no-arg constructor leaves fields at their
 * defaults, with ParcelNo, InstallAppUrl and AdsMessage empty and IsShipped,
 * IsSpecificPrintVoucher, IsUsed and IsInstalledApp false. Serializable lets whole objects be
 * passed or stored as they are.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Purchasing implements Serializable {
    public String ID;
    public String AgencyID;
    public String AgencyName;
    public String Name;
    public String Detail;
    public String Condition;
    public String ReferenceCode;
    public String CategoryID;
    public String CategoryName;

    public long StartDate;
    public long ExpireDate;
    public String Location;
    public String Website;
    public long Discount;
    public long OriginalPrice;
    public long PricePerUnit;
    public long PointPerUnit;
    public long Quantity;
    public long RedeemMostPerPerson;
    public long PeopleLike;
    public long PeopleDislike;
    public long ItemCountSold;
    public boolean Under18;
    public boolean Delivered;
    public long StatusID;
    public String TermsAndConditions;
    public long CreateDate;
    public String CreateBy;
    public long ModifyDate;
    public String ModifyBy;
    public long Buzz;
    public long Score;
    public String Type;
    public String AgencyAddress;
    public String AgencyCity;
    public String AgencyCountry;
    public String AgencyZipCode;
    public String AgencyTel;
    public long DayRemain;
    public String RefID;
    public String Serial;
    public String Barcode;
    public long RedeemDate;
    public long UsedDate;
    public int MinutesValidAfterUsed;
    public String RedeemKey;
    public String FlagUsedBy;
    public boolean IsConditionPass;
    public int LocationAgencyId;
    public String PrivilegeMessage;
    public boolean IsShipped = false;
    public boolean IsSpecificPrintVoucher = false;
    public boolean IsUsed = false;
    /**
     * Read twice from the same key: once as an int here, and once as a string to decide
     * NeverExpire.
     */
    public int ExpireIn;
    public long VoucherExpireDate;
    public boolean HasWinner;
    public boolean IsWinner;
    /**
     * After construction this holds the JSON value minus 25200 whenever that value was positive.
     */
    public long CurrentDate;

    /**
     * Derived, not read from its own key: true only when the ExpireIn text comes back empty.
     */
    public boolean NeverExpire;

    public String ParcelNo = "";

    public boolean IsInstalledApp = false;
    public String InstallAppUrl = "";
    public long InstalledAppDate;
    public String AdsMessage = "";

    /**
     * Leaves every field at its declared default, for code that fills fields by hand.
     */
    public Purchasing(){

    }

    /**
     * CurrentDate must be assigned from JSON before the offset below is applied, and the offset is
     * subtracted once per construction, so building a second object from the same JSON does not
     * shift the value twice.
     */
    public Purchasing(JSONObject data){
        this.AgencyName = JsonUtil.getString(data, "AgencyName");
        this.ID = JsonUtil.getString(data, "ID");
        this.AgencyID = JsonUtil.getString(data, "AgencyID");
        this.Name = JsonUtil.getString(data, "Name");
        this.Detail = JsonUtil.getString(data, "Detail");
        this.Condition = JsonUtil.getString(data, "Condition");
        this.ReferenceCode = JsonUtil.getString(data, "ReferenceCode");
        this.CategoryID = JsonUtil.getString(data, "CategoryID");
        this.CategoryName = JsonUtil.getString(data, "CategoryName");
        this.StartDate = JsonUtil.getLong(data, "StartDate");
        this.ExpireDate = JsonUtil.getLong(data, "ExpireDate");
        this.Location = JsonUtil.getString(data, "Location");
        this.Website = JsonUtil.getString(data, "Website");
        this.Discount = JsonUtil.getLong(data, "Discount");
        this.OriginalPrice = JsonUtil.getLong(data, "OriginalPrice");
        this.PricePerUnit = JsonUtil.getLong(data, "PricePerUnit");
        this.PointPerUnit = JsonUtil.getLong(data, "PointPerUnit");
        this.Quantity = JsonUtil.getLong(data, "Quantity");
        this.RedeemMostPerPerson = JsonUtil.getLong(data, "RedeemMostPerPerson");
        this.PeopleLike = JsonUtil.getLong(data, "PeopleLike");
        this.PeopleDislike = JsonUtil.getLong(data, "PeopleDislike");
        this.ItemCountSold = JsonUtil.getLong(data, "ItemCountSold");
        this.Under18 = JsonUtil.getBoolean(data, "Under18");
        this.Delivered = JsonUtil.getBoolean(data, "Delivered");
        this.StatusID = JsonUtil.getLong(data, "StatusID");
        this.TermsAndConditions = JsonUtil.getString(data, "TermsAndConditions");
        this.CreateDate = JsonUtil.getLong(data, "CreateDate");
        this.CreateBy = JsonUtil.getString(data, "CreateBy");
        this.ModifyDate = JsonUtil.getLong(data, "ModifyDate");
        this.ModifyBy = JsonUtil.getString(data, "ModifyBy");
        this.Buzz = JsonUtil.getLong(data, "Buzz");
        this.Score = JsonUtil.getLong(data, "Score");
        this.Type = JsonUtil.getString(data, "Type");
        this.AgencyAddress = JsonUtil.getString(data, "AgencyAddress");
        this.AgencyCity = JsonUtil.getString(data, "AgencyCity");
        this.AgencyCountry = JsonUtil.getString(data, "AgencyCountry");
        this.AgencyZipCode = JsonUtil.getString(data, "AgencyZipCode");
        this.AgencyTel = JsonUtil.getString(data, "AgencyTel");
        this.DayRemain = JsonUtil.getLong(data, "DayRemain");
        this.RefID = JsonUtil.getString(data, "RefID");
        this.Serial = JsonUtil.getString(data, "Serial");
        this.Barcode = JsonUtil.getString(data, "Barcode");
        this.RedeemDate = JsonUtil.getLong(data, "RedeemDate");
        this.UsedDate = JsonUtil.getLong(data, "UsedDate");
        this.MinutesValidAfterUsed = JsonUtil.getInt(data, "MinutesValidAfterUsed");
        this.RedeemKey = JsonUtil.getString(data, "RedeemKey");
        this.FlagUsedBy = JsonUtil.getString(data, "FlagUsedBy");
        this.IsConditionPass = JsonUtil.getBoolean(data, "IsConditionPass");
        this.LocationAgencyId = JsonUtil.getInt(data, "LocationAgencyId");
        this.PrivilegeMessage = JsonUtil.getString(data, "PrivilegeMessage");
        this.IsShipped = JsonUtil.getBoolean(data, "IsShipped");
        this.IsSpecificPrintVoucher = JsonUtil.getBoolean(data, "IsSpecificPrintVoucher");
        this.IsUsed = JsonUtil.getBoolean(data, "IsUsed");
        this.ExpireIn = JsonUtil.getInt(data, "ExpireIn");
        this.VoucherExpireDate = JsonUtil.getLong(data, "VoucherExpireDate");
        this.HasWinner =JsonUtil.getBoolean(data, "HasWinner");
        this.IsWinner =JsonUtil.getBoolean(data, "IsWinner");
        this.CurrentDate = JsonUtil.getLong(data, "CurrentDate");
        this.ParcelNo = JsonUtil.getString(data, "ParcelNo");

        long timestamp = 0;
        String expire_in = "";

        // 7 hours in seconds
        timestamp = 25200;

        // Only positive values are shifted, so a missing or zero CurrentDate stays 0; for example
        // 100000 becomes 74800.
        if (this.CurrentDate > 0){
            this.CurrentDate = this.CurrentDate - timestamp;
        }

        // The decision rests on the raw text: an empty string from getString sets NeverExpire
        // true, any other text such as "30" sets it false, while the int field ExpireIn keeps
        // whatever getInt returned for the same key.
        expire_in = JsonUtil.getString(data, "ExpireIn");
        if (expire_in.toLowerCase().equals("")){
            this.NeverExpire = true;
        }else{
            this.NeverExpire = false;
        }

        // These app-install fields touch only their own members, so reading them after the derived
        // values changes nothing above.
        this.IsInstalledApp = JsonUtil.getBoolean(data, "IsInstalledApp");
        this.InstalledAppDate = JsonUtil.getLong(data, "InstalledAppDate");
        this.InstallAppUrl = JsonUtil.getString(data, "InstallAppUrl");
        this.AdsMessage = JsonUtil.getString(data, "AdsMessage");
    }
}
