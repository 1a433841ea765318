/*
 * One picture in a campaign's gallery. CampaignView's JSON constructor creates one of these for
 * each object in its "Pictures" array.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class MarketGalleryView implements Serializable {
	public String ID;
	public String CampaignID;
	public String Caption;
	public String ImageUrl;
	
	public MarketGalleryView() {}

	public MarketGalleryView(JSONObject json) {

		this.ID = JsonUtil.getString(json, "ID");
		this.CampaignID = JsonUtil.getString(json, "CampaignID");
		this.Caption = JsonUtil.getString(json, "Caption");
		this.ImageUrl = JsonUtil.getString(json, "ImageUrl");

	}
	
}
