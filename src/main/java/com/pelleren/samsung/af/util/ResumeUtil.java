/*
 * Refreshes the server session when the app resumes and keeps the device registration current.
 * callResume throttles requests with a stored timestamp and posts device details along with the
 * saved token. GetResumeListener handles the reply: it stores the returned token, then uses the
 * given activity's UI thread to choose between a logout dialog, a blocked-version dialog and an
 * update dialog, in that order of priority. The show-dialog methods end in a logout or a store
 * link, and the update dialog keeps a stored flag so it stops reappearing once declined.
 * callUpdateDeviceNoti posts notification details only when the token and device token pair
 * differs from the last one sent.
 */
package com.pelleren.samsung.af.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeUtil
{
	/**
	 * Log tag for the request and reply flow; the resource-lookup catches inside the reply
	 * runnables log under TAG instead.
	 */
	private static String LOGCAT = "gift.resume";
	private static String TAG = ResumeUtil.class.getName();
	
	/**
	 * Returns the stored resume time in milliseconds. That is the current time when a request was
	 * posted; otherwise it is the earlier stored value, even when the interval has passed but no
	 * token is saved. isForceCall bypasses the interval. activity may be null and is only used to
	 * show dialogs from the reply.
	 */
	public static long callResume(final Context appContext, final Activity activity, final boolean isForceCall) {
		// Resume only when forced, on first run, or once RESUME_TIME seconds have passed
    	long lastResumeTime = UserLogin.GetLastResumeTime(appContext);
    	Date date = new Date();
    	// Elapsed whole seconds, truncated: a stored 1,000,000 ms and a clock of 1,600,500 ms give
    	// 600, which triggers a resume only if RESUME_TIME is below 600.
    	long difftime = (date.getTime() - lastResumeTime) / 1000;
    	
    	LogUtil.LogI(LOGCAT, "isForceCall:"+isForceCall);
    	LogUtil.LogI(LOGCAT, lastResumeTime + " - " + date.getTime() + " = " + difftime);
    	
    	// A stored time of zero counts as never having resumed, so the request goes out regardless
    	// of the elapsed seconds.
    	if (difftime > AppSetting.RESUME_TIME || lastResumeTime == 0 || isForceCall) {
    		String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(appContext);
    		// Without a saved token nothing is sent and the timestamp stays as it was, so the next
    		// call meets the same condition again.
    		if (strTokenBuzzeBees != null && !strTokenBuzzeBees.equals(""))
    		{
    			String url = AppSetting.API_URL_BUZZEBEES;
    			// The token travels in the query string, while the device details go in the form
    			// body built below.
    			url += "api/auth/device_resume?token=" + strTokenBuzzeBees;
    			
    			RequestParams params = new RequestParams();
    			DeviceHelper deviceHelper = new DeviceHelper(appContext);
    			
    			String device_id = deviceHelper.getDeviceId();
    			params.put("uuid", device_id);

    	        String platform = Build.MANUFACTURER + " " + Build.MODEL;
    	        params.put("platform", platform);
    	        
    	        String AndroidVersion = Build.VERSION.RELEASE;
    	        params.put("os", "android " + AndroidVersion);
    	        
    	        String versionName = "";
    			try 
    			{
    				// If the package lookup fails, versionName stays empty and client_version
    				// becomes just the prefix.
    				versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
    			} 
    			catch (PackageManager.NameNotFoundException ex) 
    			{
    				LogUtil.LogI(LOGCAT, "Can't get versionName:" + ex.getMessage());
    			}
    			params.put("client_version", AppSetting.AUTH_BUZZEBEES_PREFIX + versionName);
    			
    			params.put("device_token", UserLogin.GetGCM_ID(appContext));
    			
    	        if (UserLogin.GetIsNotificationOn(appContext))
    	        	params.put("device_noti_enable", "true");
    	        else
    	        	params.put("device_noti_enable", "false");
    	        
    	        String android_id = deviceHelper.getAndroidID();
    	        // The Android ID, not a hardware address, is what gets sent under the mac_address
    	        // key.
    	        params.put("mac_address", android_id);
    	        
    	        params.put("transfer_points", "manual");
    	        LogUtil.LogI(LOGCAT, "transfer_points=manual");
    	        
    	        LogUtil.LogI(LOGCAT, "resume=" + AppSetting.API_URL_BUZZEBEES + "api/auth/device_resume");
    	        AsyncHttpClient client = new AsyncHttpClient();
    	        // The post is asynchronous; the listener carries the activity and isForceCall so
    	        // the reply can raise dialogs later.
    	        client.post(appContext, url, params, new GetResumeListener(appContext, activity, isForceCall));
    	        
    	        // The timestamp is saved as soon as the request is queued, before any reply
    	        // arrives, so a failed request still holds off the next resume until the interval
    	        // passes.
    	        lastResumeTime = date.getTime();
    	        UserLogin.SetLastResumeTime(appContext, lastResumeTime);
    		}
    	}
    	else
    	{
    		LogUtil.LogI(LOGCAT, "Not call resume, time is less than " + AppSetting.RESUME_TIME + " seconds...");
    	}
    	
    	return lastResumeTime;
	}
	
	/**
	 * Handles the resume reply, acting only on a 200 status. The body is parsed twice: first for
	 * the token, then for the version block. Because the token is stored in its own try, a missing
	 * or malformed version block cannot stop it from being saved.
	 */
	private static class GetResumeListener extends AsyncHttpResponseHandler 
    {
    	private Context gAppContext;
    	/**
    	 * Null when the caller has no activity; the reply then only updates the token and shows
    	 * nothing.
    	 */
    	private Activity gActivity;
    	private boolean gIsForceCall;
    	
    	public GetResumeListener(Context appContext, Activity activity, boolean isForceCall)
    	{
    		gAppContext = appContext;
    		gActivity = activity;
    		gIsForceCall = isForceCall;
    	}
    	
    	@Override
		public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) 
		{
    		final String response_text = StringUtil.NewString(responseBody);
    		LogUtil.LogD(LOGCAT, "(GetResumeListener|onComplete)response={" + statusCode + "}");
    		
    		if (statusCode == 200)
    		{
    			try 
    			{
    				// A body that is not valid JSON is logged here, fails again in the next block,
    				// and ends in the generic error dialog.
    				JSONObject jsonRoot = new JSONObject(response_text);
        			String token = JsonUtil.getString(jsonRoot, "token");
        			UserLogin.SetTokenBuzzeBees(gAppContext, token);
        			LogUtil.LogI(LOGCAT, "resume_token received");
    			} 
    			catch (JSONException ex) 
    			{
    				LogUtil.LogE(LOGCAT, "(JSONException|GetResumeListener):" + ex.getMessage());
    			}
    			
    			try 
    			{
    				JSONObject jsonRoot = new JSONObject(response_text);
        			// getJSONObject throws when "version" is absent or not an object, which sends
        			// control to the generic error dialog below.
        			JSONObject json_version = jsonRoot.getJSONObject("version");
        			final boolean allow_use = JsonUtil.getBoolean(json_version, "allow_use");
        			final boolean has_new_version = JsonUtil.getBoolean(json_version, "has_new_version");
        			final boolean token_need_logout = JsonUtil.getBoolean(json_version, "token_need_logout");
        			final String resume_message = JsonUtil.getString(jsonRoot, "resume_message");
        			
        			LogUtil.LogI(LOGCAT, "allow_use=" + allow_use);
        			LogUtil.LogI(LOGCAT, "has_new_version=" + has_new_version);
        			LogUtil.LogI(LOGCAT, "token_need_logout=" + token_need_logout);
                    
    				if (gActivity != null)
                	{
    		    		// The dialogs are posted through runOnUiThread so they are built and shown
    		    		// on the activity's UI thread.
    		    		gActivity.runOnUiThread(new Runnable()
    		    		{
    						@Override
    						public void run()
    						{
    							// Only the first matching case shows a dialog: a logout request
    							// outranks a blocked version, which outranks an update offer. With
    							// token_need_logout and has_new_version both true, only the logout
    							// dialog appears.
    							if (token_need_logout)
    			        		{
    			        			//เหมือน token invalid, logout & login (ไม่เช็ค)
    			        			LogUtil.LogI(LOGCAT, "this token need to logout...");
    			        			String strApp_name = "";
    			        			String strNeedLogout_message = "";
    			        			
    			        			try
    			        			{
    			        				// A failed resource lookup leaves the strings empty, and
    			        				// the dialog is still shown with blank text.
    			        				strApp_name = gAppContext.getString(R.string.app_name);
    			        				strNeedLogout_message = gAppContext.getString(R.string.auth_token_need_logout);
    			        			}
    			        			catch (Exception ex)
    			        			{
    			        				LogUtil.LogI(TAG, "Exception := " + ex.toString());
    			        			}
    			        			
    			        			showDialogNeedLogout(strApp_name, strNeedLogout_message, gActivity);
    			        		}
    			        		else if (allow_use == false)
    			        		{
    			        			//guild message, และ มีลิ้งค์ download
    			        			LogUtil.LogI(LOGCAT, "don't allow use, close application...");
    			        			String strApp_name = "";
    			        			String strAllow_use_message = "";
    			        			
    			        			try
    			        			{
    			        				strApp_name = gAppContext.getString(R.string.app_name);
    			        				strAllow_use_message = gAppContext.getString(R.string.auth_allow_use_message);
    			        			}
    			        			catch (Exception ex)
    			        			{
    			        				LogUtil.LogI(TAG, "Exception := " + ex.toString());
    			        			}
    			        			
    			        			showDialogAllowUse(strApp_name, strAllow_use_message, gActivity);
    			        		}
    			        		else if (has_new_version)
    			        		{
    			        			//มี version ให้อัพ
    			        			//guild message, และ มีลิ้งค์ download
    			        			LogUtil.LogI(LOGCAT, "have new version?");
    			        			String strApp_name = "";
    			        			String strHas_new_version_message = "";
    			        			
    			        			try
    			        			{
    			        				strApp_name = gAppContext.getString(R.string.app_name);
    			        				strHas_new_version_message = gAppContext.getString(R.string.auth_has_new_version_message);
    			        			}
    			        			catch (Exception ex)
    			        			{
    			        				LogUtil.LogI(TAG, "Exception := " + ex.toString());
    			        			}
    			        			
    			        			showDialogHasNewVersion(strApp_name, strHas_new_version_message, gActivity);
    			        		}
    			        		else
    			        		{
    			        			//ไม่มี version ใหม่ ไม่ต้องทำอะไร
    			        			LogUtil.LogI(LOGCAT, "do nothing...");
    			        		}
    							
    							// The server's resume message is shown in addition to whatever the
    							// flags chose, including when they chose nothing.
    							if (resume_message != null && !resume_message.equals(""))
    				            	DialogUtil.showDialogMessage(gActivity, resume_message);
    						}
    		    		});
                	}
    			} 
    			catch (Exception ex) 
    			{
    				// Any failure in the version block, JSON or otherwise, lands here and shows
    				// the generic error dialog.
    				LogUtil.LogI(LOGCAT, "Exception:" + ex.getMessage());
    				if (gActivity != null)
                	{
    		    		gActivity.runOnUiThread(new Runnable()
    		    		{
    						@Override
    						public void run()
    						{
    							String strApp_name = "";
    		        			String strBuzzebees_error_message = "";
    		        			String strBuzzebees_error_message_th = "";
    		        			
    		        			try
    		        			{
    		        				strApp_name = gAppContext.getString(R.string.app_name);
    		        				strBuzzebees_error_message = gAppContext.getString(R.string.buzzebees_error_message);
    		        	        }
    		        			catch (Exception ex)
    		        			{
    		        				LogUtil.LogI(TAG, "Exception := " + ex.toString());
    		        			}
    		        			
    							showDialogBuzzebeesError(strApp_name, strBuzzebees_error_message + "\r\n" + strBuzzebees_error_message_th, gActivity);
    						}
    		    		});
                	}
    			}
    		}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) 
		{
			StringUtil.NewString(responseBody);
		}
    }
	
    /**
     * Shows a non-cancelable notice whose Ok button only dismisses it; nothing is shown once the
     * activity is finishing.
     */
    public static void showDialogBuzzebeesError(final String header, final String message, final Activity activity)
    {
    	if (!activity.isFinishing())
        {
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setTitle(header);
    		builder.setMessage(message).setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
    				});
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * The dialog cannot be cancelled, so Ok is the only way out and the user always reaches the
     * logout.
     */
    public static void showDialogNeedLogout(final String header, final String message, final Activity activity)
    {
    	if (!activity.isFinishing())
        {
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setTitle(header);
    		builder.setMessage(message).setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    						
    						//logout & login (ไม่เช็ค)
    						UserLogin.Logout(activity, false);
    					}
    				});
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Both buttons log the user out; Yes also opens the store listing for the package id held in
     * UriPlayStoreGift.
     */
    public static void showDialogAllowUse(final String header, final String message, final Activity activity)
    {
    	if (!activity.isFinishing())
        {
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setTitle(header);
    		builder.setMessage(message).setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    						
    						//logout
    						UserLogin.Logout(activity, false);
    						
    						String appNameBuzzebees = AppSetting.UriPlayStoreGift;
    						try 
    						{
    							// The market scheme needs a store app to handle it; when no
    							// activity does, the web address of the same listing is opened
    							// instead.
    							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appNameBuzzebees)));
    						} catch (ActivityNotFoundException anfe) {
    							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appNameBuzzebees)));
    						}
    					}
    				})
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						//logout & login (ไม่เช็ค)
						UserLogin.Logout(activity, false);
					}
				});
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Guarded by a stored flag, which is set before the dialog is built. Yes clears the flag, so a
     * later resume may offer the update again. No leaves it set, so the offer stays suppressed
     * after that.
     */
    public static void showDialogHasNewVersion(final String header, final String message, final Activity activity)
    {
    	if (!activity.isFinishing() && !UserLogin.GetIsshowDialogHasNewVersion(activity.getApplicationContext()))
        {
    		try
    		{
    			UserLogin.SetIsshowDialogHasNewVersion(activity.getApplicationContext(), true);
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            	builder.setTitle(header);
        		builder.setMessage(message).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.cancel();
        						
        						UserLogin.SetIsshowDialogHasNewVersion(activity.getApplicationContext(), false);
        						
        						String appNameBuzzebees = AppSetting.UriPlayStoreGift;
        						try 
        						{
        							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appNameBuzzebees)));
        						} catch (ActivityNotFoundException anfe) {
        							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appNameBuzzebees)));
        						}
        					}
        				})
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    						
    						UserLogin.SetIsshowDialogHasNewVersion(activity.getApplicationContext(), true);
    					}
    				});
                AlertDialog alert = builder.create();
                alert.show();
    		}
    		catch (Exception ex)
            {
            	LogUtil.LogE(LOGCAT, "Unable to showDialogHasNewVersion():" + ex.getMessage());
            }
        }
    }
    
    /**
     * Sends the OS version, device token, notification switch and Android ID to the update
     * endpoint. The post is skipped when the same token and device token were the last pair sent.
     */
    public static void callUpdateDeviceNoti(Context appContext)
    {
    	String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(appContext);
		if (strTokenBuzzeBees != null && !strTokenBuzzeBees.equals(""))
		{
			String url = AppSetting.API_URL_BUZZEBEES;
			url += "api/auth/update_device?token=" + strTokenBuzzeBees;
			
			RequestParams params = new RequestParams();
			DeviceHelper deviceHelper = new DeviceHelper(appContext);
	        
	        String AndroidVersion = Build.VERSION.RELEASE;
	        params.put("os", "android " + AndroidVersion);
	        
			params.put("device_token", UserLogin.GetGCM_ID(appContext));
			
	        if (UserLogin.GetIsNotificationOn(appContext))
	        	params.put("device_noti_enable", "true");
	        else
	        	params.put("device_noti_enable", "false");
	        
	        String android_id = deviceHelper.getAndroidID();
	        params.put("mac_address", android_id);
	        
	        LogUtil.LogI("gift.noti", "update_device=" + AppSetting.API_URL_BUZZEBEES + "api/auth/update_device");
	        
	        // Only send when token or device token changed since the last update
	        String strUpdateDevice = "token=" + strTokenBuzzeBees + ",device_token=" + UserLogin.GetGCM_ID(appContext);
	        // Only the token and device token form the key. If "token=abc,device_token=xyz" was
	        // stored by a previous call, no resend happens even if the notification switch has
	        // since changed.
	        if (!strUpdateDevice.equals(UserLogin.GetLastUpdateDevice(appContext)))
	        {
	        	AsyncHttpClient client = new AsyncHttpClient();
	        	client.post(appContext, url, params, new GetUpdateDeviceListener(appContext));
	        	// The key is stored when the request is queued, not on reply, so a failed post is
	        	// not retried until one of the two values changes.
	        	UserLogin.SetLastUpdateDevice(appContext, strUpdateDevice);
	        }
		}
    }
    
    /**
     * Logs the update reply with its status and body; the outcome is neither stored nor acted on.
     */
    private static class GetUpdateDeviceListener extends AsyncHttpResponseHandler 
    {
    	private Context gAppContext;
    	
    	public GetUpdateDeviceListener(Context appContext)
    	{
    		gAppContext = appContext;
    	}
    	
    	@Override
		public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) 
		{
    		final String response_text = StringUtil.NewString(responseBody);
    		LogUtil.LogD("gift.noti", "(GetUpdateDeviceListener|onComplete)response={" + statusCode + "}:" + response_text);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) 
		{
			StringUtil.NewString(responseBody);
		}
    }
}
