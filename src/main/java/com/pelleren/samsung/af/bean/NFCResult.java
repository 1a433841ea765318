/*
 * Parses an NFC scan response. Scalar fields come from same-named JSON keys. Then each entry of
 * the "plans" array becomes an NFCPlan and goes into one of two lists according to its Type
 * prefix. NFCTag later builds actions from these plans and keeps a reference back to this result.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCResult implements Serializable, Cloneable{
	private final String LOGCAT="buzzebees.nfc";
	public String type="";
	public String agency_id="";
	public String location_id="";
	public String fb_place_id="";
	public String nfc_info="";
	public long created_time=0;
	public boolean is_write_back=false;
	public String alert_no_plan="";
	public ArrayList<NFCPlan>planes_promp=new ArrayList<NFCPlan>();	// redeem, campaign and share plans
	public ArrayList<NFCPlan>planes_action=new ArrayList<NFCPlan>();	// all other plans
	

    public NFCResult() {

    }
    
	public NFCResult(JSONObject jsonObject){
		type = JsonUtil.getString(jsonObject, "type");
		agency_id = JsonUtil.getString(jsonObject, "agency_id");
		location_id  = JsonUtil.getString(jsonObject, "location_id");
		fb_place_id = JsonUtil.getString(jsonObject, "fb_place_id");
		nfc_info = JsonUtil.getString(jsonObject, "nfc_info");
		created_time = JsonUtil.getLong(jsonObject, "created_time");
		is_write_back= JsonUtil.getBoolean(jsonObject, "is_write_back");
		alert_no_plan= JsonUtil.getString(jsonObject, "alert_no_plan");
		
		// If "plans" is absent or an entry is not an object, the JSONException is logged and the
		// loop stops. Plans sorted before the failure stay in their lists, and the scalar fields
		// above are kept.
		try {
			JSONArray json_plans = jsonObject.getJSONArray("plans");
			

			for (int i = 0; i < json_plans.length(); i++) {
				JSONObject plan = json_plans.getJSONObject(i);
				NFCPlan objNFCPlan=new NFCPlan(plan);
				// Matching ignores case and tests only the start of Type, so "Redeem_CheckIn" goes
				// to planes_promp while "CheckIn_Redeem" goes to planes_action.
				if (objNFCPlan.Type.toLowerCase().startsWith("redeem")) {
					planes_promp.add(objNFCPlan);
				} else if (objNFCPlan.Type.toLowerCase().startsWith("campaign")) {
					planes_promp.add(objNFCPlan);
				}else if (objNFCPlan.Type.toLowerCase().startsWith("share")) {
					planes_promp.add(objNFCPlan);
				} else {
						planes_action.add(objNFCPlan);
				}
			}
		} catch (JSONException e) {
			LogUtil.LogE(LOGCAT, "(NFCResult|JSONException):"+e.getMessage());
		}
	}
	
 
	/**
	 * The copy is shallow and shares the same two ArrayList objects, so adding a plan through one
	 * copy shows in the other.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}
