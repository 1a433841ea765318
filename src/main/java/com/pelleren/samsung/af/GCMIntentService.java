/*
 * Handles GCM push events. A new registration id is saved and then BBUtil.callUpdateDeviceNoti
 * runs. onMessage acts only while a token is stored: it copies the extras into a MessageGCM and
 * drops a message whose object_id is already stored. It then routes by type: campaign and ads go
 * to processNotiCampaign, after fetching the campaign when agency_id is absent; comment opens
 * RequestHelpActivity; any other type opens MessageDialogActivity. Each route increments the
 * unread count, appends the message to the stored list, notifies the static listeners and, if
 * notifications are on, posts a system notification.
 */
package com.pelleren.samsung.af;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.MessageDialogActivity;
import com.pelleren.samsung.af.activity.RequestHelpActivity;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.bean.MessageGCM;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Starts at -1, so the first message after the process starts always gets a sound. It is
	 * static and is shared by the comment branch and the other-type branch. processNotiCampaign
	 * never reads or updates it.
	 */
	private static long gLastTimePlaySound = -1;
	/**
	 * Static, so listeners stay registered across service instances until removed or cleared.
	 * Adding or removing a listener while onGCMMessage is iterating throws
	 * ConcurrentModificationException.
	 */
	private static LinkedList<GCMMessageListener> mGCMMessageListeners = new LinkedList<GCMMessageListener>();	
	public GCMIntentService() {
		// The sender id is read once, when the service object is constructed.
		super(AppSetting.NOTIFICATION_ID_APP);
	}
    public interface GCMMessageListener {
        void onGCMMessage(MessageGCM messageGCM);
    }
	
	@Override
	protected void onRegistered(Context ctxt, String regId) {
		LogUtil.LogD("GCM", "onRegistered: "+regId);
		UserLogin.SetGCM_ID(ctxt, regId);
		BBUtil.callUpdateDeviceNoti(ctxt);
	}

	@Override
	protected void onUnregistered(Context ctxt, String regId) {
		LogUtil.LogD("GCM", "onUnregistered: "+regId);
	}

	@Override
	protected void onMessage(Context ctxt, Intent message) {
		
		try{
			// With a null or empty token the whole message is ignored: nothing is counted, stored,
			// dispatched or shown.
			String strToken = UserLogin.GetTokenBuzzeBees(ctxt);
			if(strToken!=null && !strToken.equals("")){
		
						LogUtil.LogD("GCM", "onMessage");		
						Bundle extras = message.getExtras();
						MessageGCM messageGCM=new MessageGCM();
							// Only collapse_key and the six named keys are copied; other keys are
							// only logged. If the intent carries no extras, keySet throws a
							// NullPointerException, which the outer catch turns into a log line.
							for (String key : extras.keySet()) {
								 if (key != null) {
								    String value = extras.getString(key);
								    LogUtil.LogD("GCM", String.format("  onMessage: %s=%s", key, value));
								    if(key.equals("collapse_key")){
								    	messageGCM.collapse_key=value;
								    }else{
								    	if(key.equals("from")){
								    		messageGCM.from=value;
								    	}else if(key.equals("type")){
								    			messageGCM.type=value;
								    	}else if(key.equals("alert")){
								    			messageGCM.alert=value;
								    	}else if(key.equals("object_id")){
							    			messageGCM.object_id=value;        	
								    	}else if(key.equals("subject")){            		
							    			messageGCM.subject=value;
								    	}else if(key.equals("agency_id")){            		
							    			messageGCM.agency_id=value;
								    	}
								    }
								 }
								}
						
									// skip a notification whose object was already stored
									boolean isSameNoti=false;
									// The duplicate check is a substring search of the stored list
									// text for "object_id=" plus the ID and the "%2C" after it, so it
									// depends on the format MessageGCM.toString writes. An empty
									// object_id skips the check.
									String oldNoti = UserLogin.GetNotificationList(ctxt.getApplicationContext());
									if(!messageGCM.object_id.equals("")){
										if(oldNoti.indexOf("object_id="+messageGCM.object_id+"%2C")>0){
											isSameNoti=true;
										}
									}
									if(!isSameNoti){
									
									String applicationName = ctxt.getString(R.string.app_name);
									
									// The subject replaces the app name as the notification title
									// only for type campaign, not for ads.
									if(messageGCM.type.equals("campaign")){
										if(messageGCM.subject!=null && !messageGCM.subject.equals("")){
											applicationName=messageGCM.subject;
										}
									}
										// The cast keeps only the low 32 bits of the millisecond
										// time, so the value can be negative. It serves only as
										// the PendingIntent request code.
										int intRequestCode = (int) System.currentTimeMillis();
										if(messageGCM.type.equals("campaign") || messageGCM.type.equals("ads")){
											// When agency_id is already present no network call is
											// needed. Otherwise the campaign is fetched so that
											// its agency id can be filled in.
											if(messageGCM.agency_id!=null && !messageGCM.agency_id.equals("")){
												processNotiCampaign(ctxt, intRequestCode, messageGCM, applicationName, messageGCM.object_id, messageGCM.agency_id);
											}else{
												String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/"+messageGCM.object_id;
												LogUtil.LogI("GCM", "url="+url);
												// SyncHttpClient runs the request on the calling
												// thread. GetCampaignListener therefore finishes,
												// and its notification is posted, before onMessage
												// returns.
												AsyncHttpClient client = new SyncHttpClient();
												client.get(GCMIntentService.this.getApplicationContext(),url, new GetCampaignListener(ctxt,intRequestCode,messageGCM,applicationName));
											}
											
										}else{
											if(messageGCM.type.equals("comment")){
												// The unread count is a read, add one, write
												// sequence, so each accepted message raises it by
												// exactly one.
												UserLogin.SetNotificationUnReadCount(ctxt, UserLogin.GetNotificationUnReadCount(ctxt) + 1);
												UserLogin.SetNotificationListAppend(ctxt, messageGCM.toString());	
												onGCMMessage(messageGCM);									
												if(UserLogin.GetIsNotificationOn(ctxt)){												
												int intNotificationId = (int) System.currentTimeMillis(); 
												Intent intent = new Intent(ctxt,RequestHelpActivity.class);												
												// The action is made unique with the current time.
												// Intent matching compares the action but not the
												// extras, so with flags 0 an equal Intent could make
												// the system hand back an older PendingIntent
												// carrying stale extras.
												intent.setAction("com.pelleren.samsung.af.service" + System.currentTimeMillis());
												intent.putExtra("messageGCM", messageGCM);
												PendingIntent pendingIntent = PendingIntent.getActivity(ctxt, intRequestCode, intent,0);

                                                    Notification.Builder builder = new Notification.Builder(ctxt);
                                                    builder.setSmallIcon(R.drawable.icon_noti_gift)
                                                            .setContentTitle(applicationName)
                                                            .setContentText(messageGCM.alert)
                                                            .setAutoCancel(true)
                                                            .setContentIntent(pendingIntent);
                                                    // play the sound at most once a minute
                                                    Date date = new Date();
                                                    // Sound is throttled to once per 60 seconds. For
                                                    // example, if the last sound was at 1,000,000 ms, a
                                                    // message at 1,050,000 ms fails the test against
                                                    // 1,060,000 and stays silent, while one at 1,070,000
                                                    // ms plays and becomes the new mark.
                                                    if(date.getTime()>(gLastTimePlaySound+(60*1000))){
														builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

														gLastTimePlaySound = date.getTime();
													}
                                                    NotificationManager notificationManager = (NotificationManager) ctxt.getSystemService(ctxt.NOTIFICATION_SERVICE);
                                                    Notification notification = builder.getNotification();
                                                    notificationManager.notify(intNotificationId, notification);
				
											}
											}else{
												// This branch covers every type other than campaign,
												// ads and comment.
												UserLogin.SetNotificationUnReadCount(ctxt, UserLogin.GetNotificationUnReadCount(ctxt) + 1);
												UserLogin.SetNotificationListAppend(ctxt, messageGCM.toString());	
											
										onGCMMessage(messageGCM);
										
										if(UserLogin.GetIsNotificationOn(ctxt)){ 
											
										int intNotificationId = (int) System.currentTimeMillis(); 
										Intent intent = new Intent(ctxt,MessageDialogActivity.class);
										
										intent.setAction("com.pelleren.samsung.af.service" + System.currentTimeMillis());
										intent.putExtra("messageGCM", messageGCM);
										PendingIntent pendingIntent = PendingIntent.getActivity(ctxt, intRequestCode, intent,0);

                                            Notification.Builder builder = new Notification.Builder(ctxt);
                                            builder.setSmallIcon(R.drawable.icon_noti_gift)
                                                    .setContentTitle(applicationName)
                                                    .setContentText(messageGCM.alert)
                                                    .setAutoCancel(true)
                                                    .setContentIntent(pendingIntent);
                                            Date date = new Date();
                                            if(date.getTime()>(gLastTimePlaySound+(60*1000))){
												builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
												gLastTimePlaySound = date.getTime();
											}
                                            NotificationManager notificationManager = (NotificationManager) ctxt.getSystemService(ctxt.NOTIFICATION_SERVICE);
                                            Notification notification = builder.getNotification();
                                            notificationManager.notify(intNotificationId, notification);
		
										}
									}
									}
									}
						
				}
				
		}catch (Exception e) {
			LogUtil.LogE("GCM", "onMessage:Exception="+e.getMessage());
		}
		
	}
	
	/**
	 * Performs the same bookkeeping as the other branches, then opens CampaignDetailActivity. It
	 * is called either straight from onMessage or from GetCampaignListener after the fetch, and in
	 * both cases with the caller's request code. This path never sets a sound.
	 */
	private void processNotiCampaign(Context ctxt, int intRequestCode, MessageGCM messageGCM, String applicationName, String campaignID, String agencyID){
		
		UserLogin.SetNotificationUnReadCount(ctxt, UserLogin.GetNotificationUnReadCount(ctxt) + 1);
		UserLogin.SetNotificationListAppend(ctxt, messageGCM.toString());		
		onGCMMessage(messageGCM);
		
		if(UserLogin.GetIsNotificationOn(ctxt)){ 
			
		      int intNotificationId = (int) System.currentTimeMillis(); 
					    Notification notif = new Notification(R.drawable.icon_noti_gift,
										    					applicationName,
										    					System.currentTimeMillis()
										    				);
					    notif.flags |= Notification.FLAG_AUTO_CANCEL;
					    
						Intent intent = new Intent(ctxt, CampaignDetailActivity.class);
						intent.setAction("com.pelleren.samsung.af.service" + System.currentTimeMillis());
						
						// The campaign id string is converted to an integer through
						// BBUtil.CTypeInteger. from_noti marks that the detail screen was opened
						// from a notification.
						intent.putExtra("campaign_id", BBUtil.CTypeInteger(campaignID));
						intent.putExtra("from_noti", true);
						PendingIntent pendingIntent = PendingIntent.getActivity(ctxt, intRequestCode, intent,0);

                            Notification.Builder builder = new Notification.Builder(ctxt);
                            builder.setSmallIcon(R.drawable.icon_noti_gift)
                                    .setContentTitle(applicationName)
                                    .setContentText(messageGCM.alert)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);
                            NotificationManager notificationManager = (NotificationManager) ctxt.getSystemService(ctxt.NOTIFICATION_SERVICE);
                            Notification notification = builder.getNotification();
                            notificationManager.notify(intNotificationId, notification);
			
					
	}
		
	}
	
	@Override
	protected boolean onRecoverableError(Context ctxt, String errorMsg) {
		LogUtil.LogD("GCM", "onRecoverableError: "+errorMsg);
		// Returning true tells the GCM base class to retry the operation.
		return(true);
	}

	@Override
	protected void onError(Context ctxt, String errorMsg) {
		LogUtil.LogD("GCM", "onError: "+errorMsg);
	}
	
	public static void addGCMMessageListener(GCMMessageListener listener)
	{
		mGCMMessageListeners.add(listener);
	}

	public static void removeGCMMessageListener(GCMMessageListener listener)
	{
		// Removal uses equals and takes only the first matching entry. A listener added twice
		// stays registered once.
		mGCMMessageListeners.remove(listener);
	}
	
	public static void clearGCMMessageListener()
	{
		mGCMMessageListeners.clear();
	}
	
	/**
	 * Calls each listener in registration order, synchronously on the caller's thread. Being
	 * public and static, it can also be invoked from outside the service.
	 */
	public static void onGCMMessage(MessageGCM messageGCM)
	{
		for (GCMMessageListener listener : mGCMMessageListeners) {
			listener.onGCMMessage(messageGCM);
		}
	}
	
	/**
	 * A non-static inner class, so each instance holds a reference to its service. It carries the
	 * message context across the HTTP callback.
	 */
	public class GetCampaignListener extends AsyncHttpResponseHandler
	{
		private Context ctxt;
		private int intRequestCode;
		private MessageGCM messageGCM;
		private String applicationName;
		public GetCampaignListener(Context ctxt, int intRequestCode, MessageGCM messageGCM,String applicationName){			
			
			this.ctxt = ctxt;
			this.intRequestCode = intRequestCode;
			this.messageGCM = messageGCM;
			this.applicationName=applicationName;
		}
		@Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			String response_text = StringUtil.NewString(responseBody);
			LogUtil.LogI("GCM", "response_code=" + statusCode+",response_text="+response_text);
			// Only status 200 is handled; any other success code is logged and then ignored.
			if(statusCode == 200)
			{
				try
				{
					JSONObject jsonRoot = new JSONObject(response_text);
					CampaignView campaign = new CampaignView(jsonRoot);
					// agency_id is written back first, so the toString stored by
					// processNotiCampaign includes it. The campaign ID from the response is passed
					// in place of the pushed object_id.
					messageGCM.agency_id=campaign.AgencyID;
					processNotiCampaign(ctxt, intRequestCode, messageGCM, applicationName, campaign.ID, campaign.AgencyID);
					
				}
				catch (Exception ex)
				{
					LogUtil.LogE("GCM", "GetCampaignListener:Exception="+ex.getMessage());
				}
				
			}	
		}
		@Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			// On failure the dialog helper is given the application context, because the service
			// has no Activity.
			DialogUtil.showDialogHttpFailure(GCMIntentService.this.getApplicationContext(), statusCode, headers, responseBody, error);
		}
		
	}
}
