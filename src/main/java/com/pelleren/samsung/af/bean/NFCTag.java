/*
 * Describes one action to run after an NFC scan, named by ActionName: a redeem, check-in, status
 * post, share, app or link opening, or ads. A tag is built from an action name alone, from a JSON
 * object of same-named keys, or from an NFCPlan whose Type picks which fields are filled. When the
 * plan Type holds an underscore after its first character, parseNextNFCTag builds a second tag
 * from the Type's suffix and links it through NextNFCTag, making a two-step chain.
 */
package com.pelleren.samsung.af.bean;

import android.content.Context;

import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class NFCTag implements Serializable {
	public String MediaType="";
	public String ActionName="";
	public String SponsorId="";
	public String Status_Message="";
	public String Share_app_id="";
	public String Share_name="";
	public String Share_caption="";
	public String Share_picture="";
	public String Share_link="";
	public String Share_description="";
	public boolean Share_RequireForReDeem=false;
	public String Used_CampaignID="";
	public long CurrentDate;
	public String CheckIn_PlaceID="";
	public String CheckIn_Message="";
	public Double CheckIn_Latitude;
	public Double CheckIn_Longitude;
	public int ReDeem_CampaignID;
	public boolean ReDeem_Auto=false;
	public boolean ReDeem_WriteBack=false;
	public String OpenApp_NameSpace="";
	public String OpenUrl_Link="";
	public String NFCWriteBack="";
	public NFCTag NextNFCTag=null;
	public NFCResult objNFCResult=null;
	
	/**
	 * Sets only the media type and action name. Callers fill the fields that action needs, as
	 * parseNextNFCTag does.
	 */
	public NFCTag(String pMediaType,String pActionName) {
		MediaType=pMediaType;
		ActionName=pActionName;
		
	}
	/**
	 * SponsorId, OpenApp_NameSpace, OpenUrl_Link, NFCWriteBack, NextNFCTag and objNFCResult are
	 * not read from JSON and keep their defaults.
	 */
	public NFCTag(String pMediaType,JSONObject jsonObject) {
		this.MediaType=pMediaType;
		this.ActionName=JsonUtil.getString(jsonObject, "ActionName");
		this.Status_Message=JsonUtil.getString(jsonObject, "Status_Message");
		this.Share_app_id=JsonUtil.getString(jsonObject, "Share_app_id");
		this.Share_name=JsonUtil.getString(jsonObject, "Share_name");
		this.Share_caption=JsonUtil.getString(jsonObject, "Share_caption");
		this.Share_picture=JsonUtil.getString(jsonObject, "Share_picture");
		this.Share_link=JsonUtil.getString(jsonObject, "Share_link");
		this.Share_description=JsonUtil.getString(jsonObject, "Share_description");
		this.Share_RequireForReDeem = JsonUtil.getBoolean(jsonObject, "Share_RequireForReDeem");
		this.Used_CampaignID=JsonUtil.getString(jsonObject, "Used_CampaignID");
		this.CurrentDate=JsonUtil.getLong(jsonObject, "CurrentDate");
		this.CheckIn_PlaceID=JsonUtil.getString(jsonObject, "CheckIn_PlaceID");
		this.CheckIn_Message=JsonUtil.getString(jsonObject, "CheckIn_Message");
		this.CheckIn_Latitude=JsonUtil.getDouble(jsonObject, "CheckIn_Latitude");
		this.CheckIn_Longitude=JsonUtil.getDouble(jsonObject, "CheckIn_Longitude");
		this.ReDeem_CampaignID=JsonUtil.getInt(jsonObject, "ReDeem_CampaignID");
		this.ReDeem_Auto=JsonUtil.getBoolean(jsonObject, "ReDeem_Auto");
		this.ReDeem_WriteBack=JsonUtil.getBoolean(jsonObject, "ReDeem_WriteBack");
	}

	/**
	 * The first five tests match the Type by case-insensitive prefix, and the last four by
	 * whole-string equality. The first matching branch wins, so for "redeem_share" the redeem
	 * branch runs here and the share part is left to parseNextNFCTag. A Type that matches no
	 * branch leaves ActionName empty.
	 */
	public NFCTag(Context context,String pMediaType,NFCPlan nfcPlan,NFCResult nfcResult) {
		MediaType=pMediaType;
		objNFCResult=nfcResult;
		// Redeem and campaign both become "ReDeem". They differ only in ReDeem_Auto, which is true
		// for redeem and false for campaign.
		if(nfcPlan.Type.toLowerCase().startsWith("redeem")){
			this.ActionName="ReDeem";
			this.ReDeem_CampaignID=nfcPlan.CampaignId;
			this.ReDeem_Auto=true;
			this.ReDeem_WriteBack=false;			
		}else if (nfcPlan.Type.toLowerCase().startsWith("campaign")){
			this.ActionName="ReDeem";
			this.ReDeem_CampaignID=nfcPlan.CampaignId;
			this.ReDeem_Auto=false;
			this.ReDeem_WriteBack=false;			
		}else if (nfcPlan.Type.toLowerCase().startsWith("checkin")){
			this.ActionName="CheckIn";
			this.CheckIn_PlaceID=nfcPlan.Place;
			this.CheckIn_Message=nfcPlan.Message;
			this.CheckIn_Latitude=0D;
			this.CheckIn_Longitude=0D;
		}else if (nfcPlan.Type.toLowerCase().startsWith("post")){
			this.ActionName="Status";
			this.Status_Message=nfcPlan.Message;
		}else if (nfcPlan.Type.toLowerCase().startsWith("share")){
			this.ActionName="Share";
			// The share app id comes from UserLogin through the given context, which is why this
			// constructor takes a Context.
			this.Share_app_id=UserLogin.GetAppID(context);
			this.Share_name=nfcPlan.Share_name;
			this.Share_caption=nfcPlan.Share_caption;
			this.Share_picture=nfcPlan.Share_picture;
			this.Share_link=nfcPlan.Share_link;
			this.Share_description=nfcPlan.Share_description;
			this.Share_RequireForReDeem= nfcPlan.Share_RequireForReDeem;
			
		}else if (nfcPlan.Type.toLowerCase().equals("openapp")){
			this.ActionName="OpenApp";
			this.OpenApp_NameSpace=nfcPlan.AndroidApp;
		}else if (nfcPlan.Type.toLowerCase().equals("link")){
			this.ActionName="OpenUrl";
			this.OpenApp_NameSpace=nfcPlan.Url;
			this.OpenUrl_Link=nfcPlan.Url;
		}else if (nfcPlan.Type.toLowerCase().equals("video")){
			this.ActionName="OpenUrl";
			this.OpenApp_NameSpace=nfcPlan.Url;
			this.OpenUrl_Link=nfcPlan.Url;
		
			
		//----------------------ADS-------------------------
		}else if (nfcPlan.Type.toLowerCase().equals("ads")){
			this.ActionName="ads";
			this.SponsorId=nfcPlan.AgencyId;
			this.ReDeem_CampaignID=nfcPlan.CampaignId;
			this.ReDeem_Auto=false;
			this.ReDeem_WriteBack=false;				
		}
		
		// indexOf is above zero only when an underscore follows at least one character. So
		// "redeem_share" chains a Share tag, while "share" or "_share" does not.
		if(nfcPlan.Type.indexOf("_")>0){
			parseNextNFCTag(context,pMediaType,nfcPlan);
		}
		

		
	}
	
	/**
	 * Tests the end of the plan Type, ignoring case, for redeem, campaign, checkin, post and share
	 * in that order, and stores the match in NextNFCTag. A suffix that matches none leaves
	 * NextNFCTag as it was, so only these five actions can be a second step. It also overwrites
	 * this tag's MediaType.
	 */
	public void parseNextNFCTag(Context context,String pMediaType,NFCPlan nfcPlan) {
		MediaType=pMediaType;
		
		if (nfcPlan.Type.toLowerCase().endsWith("redeem")){
			// Chained tags come from the two-argument constructor, so their objNFCResult stays
			// null and only the first tag links back to the scan result.
			NFCTag objNextNFCTag=new NFCTag(pMediaType,"ReDeem");
			objNextNFCTag.ReDeem_CampaignID=nfcPlan.CampaignId;
			objNextNFCTag.ReDeem_Auto=true;
			objNextNFCTag.ReDeem_WriteBack=false;		
			
			NextNFCTag=objNextNFCTag;
		}else if (nfcPlan.Type.toLowerCase().endsWith("campaign")){
			NFCTag objNextNFCTag=new NFCTag(pMediaType,"ReDeem");
			objNextNFCTag.ReDeem_CampaignID=nfcPlan.CampaignId;
			objNextNFCTag.ReDeem_Auto=false;
			objNextNFCTag.ReDeem_WriteBack=false;		
			
			NextNFCTag=objNextNFCTag;
		}else if (nfcPlan.Type.toLowerCase().endsWith("checkin")){
			NFCTag objNextNFCTag=new NFCTag(pMediaType,"CheckIn");
			objNextNFCTag.CheckIn_PlaceID=nfcPlan.Place;
			objNextNFCTag.CheckIn_Message=nfcPlan.Message;
			objNextNFCTag.CheckIn_Latitude=0D;
			objNextNFCTag.CheckIn_Longitude=0D;
			
			NextNFCTag=objNextNFCTag;
		}else if (nfcPlan.Type.toLowerCase().endsWith("post")){
			NFCTag objNextNFCTag=new NFCTag(pMediaType,"Status");
			objNextNFCTag.Status_Message=nfcPlan.Message;	
			
			NextNFCTag=objNextNFCTag;
		}else if (nfcPlan.Type.toLowerCase().endsWith("share")){
			NFCTag objNextNFCTag=new NFCTag(pMediaType,"Share");
			objNextNFCTag.Share_app_id=UserLogin.GetAppID(context);
			objNextNFCTag.Share_name=nfcPlan.Message;
			objNextNFCTag.Share_caption=nfcPlan.Share_caption;
			objNextNFCTag.Share_picture=nfcPlan.Share_picture;;
			objNextNFCTag.Share_link=nfcPlan.Share_link;
			objNextNFCTag.Share_description=nfcPlan.Share_description;	
			objNextNFCTag.Share_RequireForReDeem=nfcPlan.Share_RequireForReDeem;				
			
			NextNFCTag=objNextNFCTag;
		}

	}
}
