/*
 * Describes one plan inside an NFC result, filled from a JSON object whose keys mostly match the
 * field names. The no-argument constructor keeps the declared defaults of empty strings, zeros and
 * false. NFCResult sorts plans into lists by Type, and NFCTag turns one plan into an action. clone
 * gives a shallow copy.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class NFCPlan implements Serializable, Cloneable{
	public String PlanDetail = "";
	public String Id = "";
	public String AgencyId = "";
	public long StartTime = 0;
	public long EndTime = 0;
	public String Type = "";
	public String NfcInfo = "";
	public String Url = "";
	public String AndroidApp = "";
	public String IosApp = "";
	public String Message = "";
	public String Place = "";
	public int CampaignId = 0;
	public boolean RequiredActionBeforeRedeem = false;
	public String Share_name="";
	public String Share_caption="";
	public String Share_picture="";
	public String Share_link="";
	public String Share_description="";
	public boolean Share_RequireForReDeem = false;	
	

    public NFCPlan() {

    }
    
	public NFCPlan(JSONObject jsonObject){
		PlanDetail = JsonUtil.getString(jsonObject, "PlanDetail");
		// When PlanDetail comes back empty, the value under "Id" is used instead, so plans without
		// a detail still carry their identifier here.
		if(PlanDetail.equals(""))PlanDetail = JsonUtil.getString(jsonObject, "Id");
		Id = JsonUtil.getString(jsonObject, "Id");
		AgencyId = JsonUtil.getString(jsonObject, "AgencyId");
		StartTime = JsonUtil.getLong(jsonObject, "StartTime");
		EndTime = JsonUtil.getLong(jsonObject,  "EndTime");
		Type = JsonUtil.getString(jsonObject, "Type");
		NfcInfo = JsonUtil.getString(jsonObject, "NfcInfo");
		Url = JsonUtil.getString(jsonObject, "Url");
		AndroidApp = JsonUtil.getString(jsonObject, "AndroidApp");		
		IosApp = JsonUtil.getString(jsonObject, "IosApp");
		Message = JsonUtil.getString(jsonObject, "Message");
		Place = JsonUtil.getString(jsonObject, "Place");
		CampaignId = JsonUtil.getInt(jsonObject, "CampaignId");
		RequiredActionBeforeRedeem = JsonUtil.getBoolean(jsonObject, "RequiredActionBeforeRedeem");
		Share_name=JsonUtil.getString(jsonObject, "Share_name");
		Share_caption=JsonUtil.getString(jsonObject, "Share_caption");
		Share_picture=JsonUtil.getString(jsonObject, "Share_picture");
		// Share_link takes the "Url" key rather than a key of its own, so it always equals Url
		// after parsing.
		Share_link=JsonUtil.getString(jsonObject, "Url");
		Share_description=JsonUtil.getString(jsonObject, "Share_description");
		Share_RequireForReDeem = JsonUtil.getBoolean(jsonObject, "Share_RequireForReDeem");

	}
	
 
	@Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}
