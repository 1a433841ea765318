/*
 * Parses one general notification: the shared keys are read first, then the nested Object JSON
 * becomes at most one typed payload chosen by ObjectType ("campaign", "badge", "message" or
 * "comment"). Any other type leaves all four payload fields null.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

//noti type general
public class BuzzebeesNotification implements Serializable {
    public String PartitionKey;
    public String RowKey;
    public String Timestamp;
    public String ObjectType;
    public boolean IsRead;

    /**
     * Never set by the JSON constructor; the parsed form lives in the typed fields below.
     */
    public String Object; //json
    public boolean IsCallUnreaded = false;

    public CampaignView campaignObject;
    public MessageNotification messageObject;
    public CommentNotification commentObject;
    public BadgeNotification badgeObject;

    public BuzzebeesNotification() { }

    public BuzzebeesNotification(JSONObject jsonObject) {


        this.PartitionKey = JsonUtil.getString(jsonObject, "PartitionKey");
        this.RowKey = JsonUtil.getString(jsonObject, "RowKey");
        this.Timestamp = JsonUtil.getString(jsonObject, "Timestamp");

        this.ObjectType = JsonUtil.getString(jsonObject, "ObjectType");
        this.IsRead = JsonUtil.getBoolean(jsonObject, "IsRead");

        try {
            // getJSONObject throws JSONException when Object is absent or not a JSON object, and
            // the empty catch then leaves every payload null without failing construction.
            JSONObject nObject = jsonObject.getJSONObject("Object");
            if(this.ObjectType.equals("campaign")) {
                campaignObject = new CampaignView(nObject);
                // A campaign from a notification is marked as such, takes its remaining quantity
                // from the payload's Qty key and counts as having passed its conditions.
                campaignObject.isFromNoti = true;
                campaignObject.ItemRemain = JsonUtil.getInt(nObject, "Qty");
                campaignObject.IsConditionPass = true;

            }else if(this.ObjectType.equals("badge"))
            {
                badgeObject = new BadgeNotification(nObject);
            }else if(this.ObjectType.equals("message"))
            {
                messageObject = new MessageNotification(nObject);
            }else if(this.ObjectType.equals("comment"))
            {
                commentObject = new CommentNotification(nObject);
            }
        }catch(JSONException e) {

        }
    }
}
