/*
 * Screen that either forwards a user who already has a stored token or logs a new user in by
 * device. onCreate hides the splash fragment and, when a token exists, sends the user to
 * registration, to a campaign deep link or to the campaign list; otherwise the splash stays and
 * onResumeFragments shows it until doLoginDevice runs. The login path checks the phone-state
 * permission, posts device details to the auth endpoint, stores the token and other login data
 * from the reply, and queues popups in the static AppSetting queue. It then fetches the profile
 * and uses it to choose registration or the campaign list. The listeners reach the UI through the
 * Handler created in onCreate and share the progress dialog held in gDialog.
 */
package com.pelleren.samsung.af;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.RegisterActivity;
import com.pelleren.samsung.af.bean.BadgeAlert;
import com.pelleren.samsung.af.bean.MessagePopup;
import com.pelleren.samsung.af.util.AnimationPoint;
import com.pelleren.samsung.af.util.DeviceHelper;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.PhoneManagerUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	/**
	 * Log tag for every message written by this screen and its listeners.
	 */
	private String LOGCAT = MainActivity.class.getSimpleName();
	
	/**
	 * Index of the splash fragment in fragments; it is the only slot, since FRAGMENT_COUNT is 1.
	 */
	private static final int SPLASH = 0;
	private static final int FRAGMENT_COUNT = 1;
	/**
	 * Progress dialog opened by callLoginDevice and dismissed by the auth listener's success and
	 * failure callbacks.
	 */
	private ProgressDialog gDialog;
	/**
	 * Created in onCreate on the UI thread, so the HTTP callbacks and showToast post their UI work
	 * through it.
	 */
	private Handler gHandler;
	private Fragment[] fragments = new Fragment[FRAGMENT_COUNT];
	/**
	 * Set true in onResume unless the EXIT extra is present, and set false in onPause.
	 */
	private boolean isResumed = false;
	/**
	 * Sent as the msg_newbie extra to whichever screen the profile reply picks; only the initial
	 * empty value is assigned in this class.
	 */
	private String NewbieBadge = "";
	/**
	 * Holds the error message from the last failed device login, or an empty string if the error
	 * body could not be parsed.
	 */
	String messageError = "";

	/**
	 * Matched in onRequestPermissionsResult to resume the login once the user answers the
	 * permission prompt.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS_READ_PHONE_STATE = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.LogD(LOGCAT, "public void onCreate(Bundle savedInstanceState) {");
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Publishes this instance through a static field, which is how other classes can reach it,
		// for example to call onFinish.
		AppSetting.M_ACTIVITY = this;
		gHandler = new Handler();
		setContentView(R.layout.main);
		// Zero animation resources turn off the transition animation for this screen.
		overridePendingTransition( 0, 0);
		
		// Copies a stored notification id into the app-wide setting only when it is non-empty, so
		// an empty stored value never overwrites it.
		if(UserLogin.GetNOTIFICATION_ID(getApplicationContext()) != null &&
				!UserLogin.GetNOTIFICATION_ID(getApplicationContext()).equals(""))
		{
			AppSetting.NOTIFICATION_ID_APP = UserLogin.GetNOTIFICATION_ID(getApplicationContext());
		}
		
		// An EXIT extra closes the screen right away; onResume and onResumeFragments check it
		// again, so nothing else is shown before finishing.
		if(getIntent().getBooleanExtra("EXIT", false))
        {
        	finish();
        }
		else
		{
			FragmentManager fm = getSupportFragmentManager();
	        // The splash fragment comes from the layout and starts hidden; onResumeFragments shows
	        // it later through showFragment.
	        fragments[SPLASH] = fm.findFragmentById(R.id.splashFragment);
	        FragmentTransaction transaction = fm.beginTransaction();
	        for(int i = 0; i < fragments.length; i++) {
	                transaction.hide(fragments[i]);
	        }
	        transaction.commit();
	        
	        String token = UserLogin.GetTokenBuzzeBees(getApplicationContext());
	    	// A stored token skips the login button. Any one missing name, birthday or gender
	    	// sends the user to registration. Otherwise a campaign deep link is tried first, and
	    	// only when it does not apply does the campaign list open and this screen finish.
	    	if(token != null && !token.equals(""))
	    	{
				Intent intent = new Intent(getApplicationContext(), CampaignListActivity.class);
	    		
	    		if(UserLogin.GetFirstName(getApplicationContext()) == null || 
	    				UserLogin.GetFirstName(getApplicationContext()).equals("") ||
	    				UserLogin.GetLastName(getApplicationContext()) == null || 
	    				UserLogin.GetLastName(getApplicationContext()).equals("") ||
	    				UserLogin.GetBirthday(getApplicationContext()) == null ||
	    				UserLogin.GetBirthday(getApplicationContext()).equals("") ||
	    				UserLogin.GetGender(getApplicationContext()) == null ||
	    				UserLogin.GetGender(getApplicationContext()).equals(""))
				{
					Intent mIntent = new Intent(getApplicationContext(), RegisterActivity.class);
					startActivity(mIntent);
					finish();
				}
				else
	    		{
	    			// When the deep link opens a campaign this screen is not finished, so it stays
	    			// underneath the detail screen.
	    			if(!checkIntentFromGooglePlay())
	    			{
	    				startActivityForResult(intent, 0);
						finish();
	    			}
	    		}
	    	}
		}
		
		// Logs every extra and the contents of three nested bundles. A missing bundle throws
		// inside its own try and skips only that section. If the intent has no extras at all, the
		// outer catch logs the error.
		try
		{
			Log.i(LOGCAT,"<!-------------------------------------");
			for (String key : getIntent().getExtras().keySet()) {

			    Log.i(LOGCAT,"key="+key);
			    try {
			    Log.i(LOGCAT,key+"->"+getIntent().getStringExtra(key));
			    } catch (Exception e) {
			    	Log.e(LOGCAT,"empty:"+key);
			    }
			}
			Log.i(LOGCAT,"-------------al_applink_data--------------------------");
			try {
				Bundle mExtras = getIntent().getBundleExtra("al_applink_data");
			for (String key : mExtras.keySet()) {
				Log.i(LOGCAT,"key="+key);
				try {
				Log.i(LOGCAT,key+"->"+mExtras.getString(key));
				} catch (Exception e) {
					Log.e(LOGCAT,"empty:"+key);
				}
				
				// The extras entry is itself a bundle, so its keys are logged one level deeper.
				if(key.equals("extras")){
					Bundle ext = mExtras.getBundle("extras");
					for (String key2 : ext.keySet()) {
						Log.i(LOGCAT,"key2="+key2);
						try {
							Log.i(LOGCAT,key2+"->"+ext.getString(key2));
							} catch (Exception e) {
								Log.e(LOGCAT,"empty2:"+key2);
							}
					}			
				}
			}
			}	catch(Exception e) {}
			Log.i(LOGCAT,"-------------referer_app_link--------------------------");
			try {
				Bundle mExtras = getIntent().getBundleExtra("referer_app_link");
			

			for (String key : mExtras.keySet()) {
				Log.i(LOGCAT,"key="+key);
				try {
				Log.i(LOGCAT,key+"->"+mExtras.getString(key));
				} catch (Exception e) {
					Log.e(LOGCAT,"empty:"+key);
				}
			
			}
			}	catch(Exception e) {}
			Log.i(LOGCAT,"-------------extras--------------------------");
			try {
				Bundle mExtras = getIntent().getBundleExtra("extras");
			
			for (String key : mExtras.keySet()) {
				Log.i(LOGCAT,"key="+key);
				try {
				Log.i(LOGCAT,key+"->"+mExtras.getString(key));
				} catch (Exception e) {
					Log.e(LOGCAT,"empty:"+key);
				}
				}
			}	catch(Exception e) {}
			Log.i(LOGCAT,"------------------------------------->");
		} catch (Exception ex) {
			Log.e(LOGCAT,"ERROR:" + ex.getMessage());
		}
	}
	
	@Override
	public void onResume() {
		LogUtil.LogD(LOGCAT, "public void onResume() {");
		super.onResume();
		if(getIntent().getBooleanExtra("EXIT", false))
        {
        	finish();
        }
		else
		{
			// Reached only when the EXIT extra is absent, matching the check in onCreate.
			isResumed = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Any child that returns RESULT_OK closes this screen too.
	    if (resultCode == RESULT_OK) {
	       finish();
	    }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closed with this window; a login still pending dismisses it again later, which does nothing.
		if(gDialog != null) {
			gDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back logs the user out, opens the home screen in a new task, then kills this process.
		// The method returns true, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UserLogin.Logout(this,false);
			Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            try
            {  
                 // Killing the process ends it at once, so lifecycle callbacks such as onDestroy
                 // are not expected to run after this.
                 int pid = android.os.Process.myPid();  
                 android.os.Process.killProcess(pid);  
            }
            catch (Exception e) {} 

            handled = true;
		} else {
			// Keys other than back keep their default handling.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResumeFragments() {
		LogUtil.LogD(LOGCAT, "protected void onResumeFragments() {");
		super.onResumeFragments();
		if(getIntent().getBooleanExtra("EXIT", false))
        {
        	finish();
        }
		else
		{
			// Runs on every fragment resume, so the splash is shown again each time the screen
			// comes back unless EXIT was requested.
			showFragment(SPLASH, false);
		}
	}

	/**
	 * Shows the fragment at fragmentIndex and hides every other slot in one transaction. With
	 * SPLASH as the only caller's index and a single slot, this shows the splash.
	 */
	private void showFragment(int fragmentIndex, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		for(int i = 0; i < fragments.length; i++) {
			if(i == fragmentIndex) {
				transaction.show(fragments[i]);
			} else {
				transaction.hide(fragments[i]);
			}
		}
		// The only call passes false, so showing the splash never adds a back-stack entry.
		if(addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch( requestCode ) {
			case REQUEST_CODE_ASK_PERMISSIONS_READ_PHONE_STATE:
				// An empty grantResults array, as when the prompt is interrupted, is treated the
				// same as a denial.
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
					callLoginDevice();
				} else {
					Toast.makeText(this, "PERMISSION READ_PHONE_STATE Denied", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * On API 23 and above, READ_PHONE_STATE must be granted at runtime. If it is missing, the
	 * login continues later from onRequestPermissionsResult. Below API 23 the permission comes
	 * with the install, so the login starts right away. The View parameter is not read.
	 */
	public void doLoginDevice(View v)
	{
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				int hasPermissionReadPhoneState = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
				if(hasPermissionReadPhoneState != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] {android.Manifest.permission.READ_PHONE_STATE },
							REQUEST_CODE_ASK_PERMISSIONS_READ_PHONE_STATE);
				} else {
					//Login
					callLoginDevice();
				}
			} else {
				callLoginDevice();
			}
		} catch (Exception e) {
			showToast("Can not login!");
		}
	}

	/**
	 * Opens an indeterminate, cancelable progress dialog and stores it in gDialog. It then builds
	 * the device login form and posts it asynchronously; AuthBuzzeBeesListener handles the reply.
	 */
	public void callLoginDevice()
	{
		// showing the ProgressDialog
		gDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, true);
		
		RequestParams params = new RequestParams();
		params.put("app_id",  UserLogin.GetAppID(getApplicationContext()));
		LogUtil.LogI(LOGCAT, "app_id=" + UserLogin.GetAppID(getApplicationContext()));
		
		// If the package lookup fails, versionName stays empty and client_version is sent as the
		// bare prefix.
		String versionName = "";
		try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.LogI(LOGCAT, "Can't get versionName:"+e.getMessage());
		}
		params.put("client_version",  AppSetting.AUTH_BUZZEBEES_PREFIX + versionName);
		LogUtil.LogI(LOGCAT, "client_version=" + AppSetting.AUTH_BUZZEBEES_PREFIX + versionName);
		
		
		DeviceHelper deviceHelper = new DeviceHelper(getApplicationContext());
		String device_id = deviceHelper.getDeviceId();
		params.put("uuid",  device_id);
		LogUtil.LogI(LOGCAT, "uuid=" + device_id);
		
		String AndroidVersion = Build.VERSION.RELEASE;
	    params.put("os",  "android "+AndroidVersion);
	    LogUtil.LogI(LOGCAT, "os=android "+AndroidVersion);
	    
	    String platform = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	    params.put("platform",  platform);
	    LogUtil.LogI(LOGCAT, "platform=" + platform);
	    
	    params.put("sponsorId",  UserLogin.GetSponsorID(getApplicationContext()));
	    LogUtil.LogI(LOGCAT, "sponsorId=" + UserLogin.GetSponsorID(getApplicationContext()));
	    
	    // The mac_address field carries the value from getAndroidID, not a hardware address.
	    String android_id = deviceHelper.getAndroidID();
	    params.put("mac_address",  android_id);
	    LogUtil.LogI(LOGCAT, "mac_address=" + android_id);
	    
	    String carrier = PhoneManagerUtil.GetSimOperator(getApplicationContext());
	    params.put("carrier",  carrier);
	    LogUtil.LogI(LOGCAT, "carrier=" + carrier);
	    
	    // Fixed form value sent with every device login.
	    params.put("transfer_points",  "manual");
	    LogUtil.LogI(LOGCAT, "transfer_points=" + "manual");
	    
	    String url = AppSetting.API_URL_BUZZEBEES+"api/auth/device_login";
	    LogUtil.LogI(LOGCAT, "url=" + url);
	     
		// Make RESTful webservice call using AsyncHttpClient object
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(getApplicationContext(), url, params, new AuthBuzzeBeesListener());
	}
	
	private void GetProfileData()
	{
		// Reads the stored token, so it must run after the auth listener has saved the new one; it
		// is sent as a query parameter.
		String url = AppSetting.API_URL_BUZZEBEES+"api/profile/me/user?token="+UserLogin.GetTokenBuzzeBees(getApplicationContext());
		AsyncHttpClient getClient = new AsyncHttpClient();
		getClient.get(getApplicationContext(), url, new GetProfileAddressListener());
	}
	/**
	 * Handles the profile reply. It stores the user's details and then opens registration or the
	 * campaign list.
	 */
	private class GetProfileAddressListener extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
			final int status_code = statusCode;
			final String response_text = StringUtil.NewString(responseBody);
			LogUtil.LogI(LOGCAT, "(GetProfileDataListener|onComplete)response_code:"+status_code+",response_text:"+response_text);
			
			
			// The work is posted to gHandler, so the starting of activities and the stored writes
			// happen on the UI thread.
			gHandler.post(new Runnable() {
				public void run() {
					
					if(status_code==200){
						try {
							JSONObject json_root = new JSONObject(response_text);
							
							String strAddress = JsonUtil.getString(json_root, "Address");
							
							// The address is kept unless the reply has a non-empty one. The four
							// fields below are always overwritten, even with empty values.
							if(strAddress != null && !strAddress.equals(""))
							{
								UserLogin.SetAddress(getApplicationContext(), strAddress);
							}
							
							UserLogin.SetFirstName(getApplicationContext(),JsonUtil.getString(json_root, "FirstName"));
							UserLogin.SetLastName(getApplicationContext(),JsonUtil.getString(json_root, "LastName"));
							UserLogin.SetGender(getApplicationContext(),JsonUtil.getString(json_root, "Gender"));
							UserLogin.SetBirthday(getApplicationContext(),JsonUtil.getString(json_root, "BirthDate"));
							
							// Queues the welcome popup once only; the stored flag stops it from
							// being queued again on later logins.
							if(!UserLogin.GetIsPlayingIntro(getApplicationContext()))
	                		{
								MessagePopup popupWelcome = new MessagePopup("welcome");
								AppSetting.QUEUE_MESSAGEPOPUPS.add(popupWelcome);
								UserLogin.SetIsPlayingIntro(getApplicationContext(), true);
	                		}
							
							// Register only when every profile field is empty
							if((UserLogin.GetFirstName(getApplicationContext()) == null || 
				    				UserLogin.GetFirstName(getApplicationContext()).equals("")) &&
				    				(UserLogin.GetLastName(getApplicationContext()) == null || 
				    				UserLogin.GetLastName(getApplicationContext()).equals("")) &&
				    				(UserLogin.GetBirthday(getApplicationContext()) == null ||
				    				UserLogin.GetBirthday(getApplicationContext()).equals("")) &&
				    				(UserLogin.GetGender(getApplicationContext()) == null ||
				    				UserLogin.GetGender(getApplicationContext()).equals("")))
							{
								Intent mIntent = new Intent(getApplicationContext(), RegisterActivity.class);
								mIntent.putExtra("msg_newbie",  NewbieBadge);
								startActivity(mIntent);
								finish();
							}
							else
							{
								Intent mIntent = new Intent(getApplicationContext(), CampaignListActivity.class);
								mIntent.putExtra("msg_newbie",  NewbieBadge);
								startActivity(mIntent);
								finish();
							}
			                
						} catch (Exception e) {
            				LogUtil.LogE(LOGCAT, "Error while load profile data.");
						} 
			            
						
					}else{
						LogUtil.LogE(LOGCAT, "Can not load check address profile data.");
					}
				}
			});
			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
			// The dialog from callLoginDevice was already dismissed when the auth reply arrived,
			// so only the failure dialog is shown here.
			DialogUtil.showDialogHttpFailure(MainActivity.this,statusCode, headers, responseBody, error);
		}
	}


	/**
	 * Handles the device login reply, which calls GetProfileData as its last step on success.
	 */
	public class AuthBuzzeBeesListener extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
			final int status_code = statusCode;
			final String response_text = StringUtil.NewString(responseBody);
			LogUtil.LogI(LOGCAT, "(AuthBuzzeBeesListener|onComplete)response_code="+status_code+",response="+response_text);
			LogUtil.LogI(LOGCAT, "----------------------------------------->");

			// Closed before the reply is processed, so the spinner is gone even if parsing fails.
			gDialog.dismiss();
			gHandler.post(new Runnable() {
				public void run() {
					
					if(status_code==200){
						try {
							JSONObject json_root = new JSONObject(response_text);
			                String token = JsonUtil.getString(json_root, "token");
			                JsonUtil.getString(json_root, "version");
			                String logon_message_id = JsonUtil.getString(json_root, "logon_message_id");
			                String logon_message = JsonUtil.getString(json_root, "logon_message");
			                
			                // The token is saved before GetProfileData at the end of this block,
			                // because that request reads it back from storage.
			                UserLogin.SetTokenBuzzeBees(getApplicationContext(), token);
			                UserLogin.SetLocale(getApplicationContext(),JsonUtil.getString(json_root, "locale"));
			                UserLogin.SetUserId(getApplicationContext(),JsonUtil.getString(json_root, "userId"));
			                
			                LanguageSetting.SetLanguage(getApplicationContext());
			                
			                try {
			                	AppSetting.SPONSOR_PAGES = JsonUtil.getString(json_root, "sponsor_pages");
			                } catch (Exception e) {
			                	LogUtil.LogI(LOGCAT, "Can't get sponsor data:"+e.getMessage());
			                }
			                
			                try {
			                	
				                // A reply without updated_points resets the stored points to 0
				                // rather than keeping the old value.
				                JSONObject json_updated_points = json_root.getJSONObject("updated_points");
				                
				                UserLogin.SetPoints(getApplicationContext(), JsonUtil.getLong(json_updated_points, "points"));
				                
			                } catch (Exception e) {
			                	UserLogin.SetPoints(getApplicationContext(), 0L);
			                }
			                LogUtil.LogI(LOGCAT, "updated_points="+UserLogin.GetPoints(getApplicationContext()));
			                
			                try {
			                	// A reply without user_rank leaves the stored rank unchanged.
			                	JSONObject json_user_rank = json_root.getJSONObject("user_rank");
				                
				                UserLogin.SetRank(getApplicationContext(), JsonUtil.getString(json_user_rank, "rank"));
			                } catch (Exception e) {
			                	LogUtil.LogI(LOGCAT, "Can't get user_rank data:"+e.getMessage());
			                }
			                
			                
			                try {
			                	// When this block is missing, neither the points animation nor the
			                	// badges are processed. If the points animation has run and the
			                	// badges array is then missing, the animation stays and no badge
			                	// popups are queued.
			                	JSONObject json_buzzebees = json_root.getJSONObject("buzzebees");
				                
				                int points_add = JsonUtil.getInt(json_buzzebees, "points");

                                // Only a positive top-up amount shows the animation; zero or a
                                // negative amount shows nothing.
                                if(points_add > 0) {
                                    AnimationPoint.showToastPointsGift(points_add, "weeklytopup", gHandler, MainActivity.this);
                                }

                                JSONArray badges = json_buzzebees.getJSONArray("badges");
                                // Each badge object becomes its own popup in the shared queue.
                                // With three badges, three popups are queued in array order.
                                for (int i = 0; i < badges.length(); i++) {
                                    JSONObject json_badge = badges.getJSONObject(i);
                                    MessagePopup popupBadge = new MessagePopup("badge");
                                    popupBadge.badgeAlert = new BadgeAlert(json_badge);
                                    AppSetting.QUEUE_MESSAGEPOPUPS.add(popupBadge);
                                }
			                	
			                } catch (Exception e) {
			                	LogUtil.LogI(LOGCAT, "Not found buzzebees data:"+e.getMessage());
			                }
			                
			                UserLogin.SetModeLogin(getApplicationContext(),BBEnum.ENUM_MODE_LOGIN_DEVICE);
			        		UserLogin.SetIsFacebookUser(getApplicationContext(),false);
			                
			        		// The logon message is queued only when its text is non-empty; its id
			        		// goes with it on the popup.
			        		if(logon_message != null && !logon_message.equals(""))
			        		{
			        			MessagePopup popupMessage = new MessagePopup("message");
			        			popupMessage.message_id = logon_message_id;
				                popupMessage.message_text = logon_message;
				                AppSetting.QUEUE_MESSAGEPOPUPS.add(popupMessage);
			        		}
			        		GetProfileData();
			        		
						} catch (JSONException e) {
							// Only JSON errors reach this catch; the user gets a toast and no
							// token-dependent step runs.
							showToast("Authentication with BuzzeBees Fail...\r\n{Invalid data format}...");
						} 
			            
						
					}else{
						// Any status other than 200 that reaches onSuccess ends up in this branch.
						// The error message stays empty if the body is not valid JSON.
						String strError = "";
						
						try {
							JSONObject json_root = new JSONObject(response_text);
				            JSONObject json_error = json_root.getJSONObject("error");
			                strError = JsonUtil.getString(json_error, "message");
			                JsonUtil.getString(json_error, "code");
			                
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						boolean blnIsAdmin = false;
						
						try{
							if(UserLogin.IS_ADMIN(getApplicationContext())){
								blnIsAdmin = true;
							}
							
						} catch (Exception e) {
							LogUtil.LogI(LOGCAT, "Exception := "+e.toString());
						}
						
						// Only admin users see the code and message as a toast; for everyone else
						// the error is only kept in messageError.
						if(blnIsAdmin){
							showToast("code:"+status_code+"\r\n"+strError);
						}
		        		
		        		messageError = strError;
		                
					}
				}
			});
			
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
			// Dismisses the spinner, then shows the failure details in a dialog.
			gDialog.dismiss();
			DialogUtil.showDialogHttpFailure(MainActivity.this,statusCode, headers, responseBody, error);
		}
	}
	
	/**
	 * Public wrapper around finish, so another class holding this instance can close it.
	 */
	public void onFinish()
	{
		finish();
	}

	
	/**
	 * Returns true only after opening a campaign detail screen. That needs a target_url inside the
	 * al_applink_data bundle whose query has a non-empty campaign_id. For example, campaign_id=42
	 * opens detail 42. A value such as campaign_id=abc makes parseInt throw, the catch swallows
	 * it, and the method returns false, so onCreate opens the campaign list instead.
	 */
	private boolean checkIntentFromGooglePlay()
    {
    	try
    	{
	    	if(getIntent().hasExtra("al_applink_data"))
			{
		    	Bundle bundle_applink = getIntent().getBundleExtra("al_applink_data");
		    	if(bundle_applink.containsKey("target_url"))
		    	{
		    		
		    		String target_url = bundle_applink.getString("target_url");
		    		LogUtil.LogI(LOGCAT, "target_url="+target_url);
		    		if(target_url != null && !target_url.equals(""))
		    		{
		    			//Find key campaign_id
		    			Uri uri = Uri.parse(target_url); 
		    			String campaign_id = uri.getQueryParameter("campaign_id");
		    			
		    			if(campaign_id != null && !campaign_id.equals(""))
		    			{
		    				Intent newIntent = new Intent(getApplicationContext(), CampaignDetailActivity.class);
		    				newIntent.putExtra("campaign_id", Integer.parseInt(campaign_id));
		    				startActivity(newIntent);
		    				return true;
		    			}
		    		}
		    	}
			}
    	} catch (Exception e) {}
		return false;
    }
	
	/**
	 * Posts through gHandler so callers on any thread can show a long toast on the UI thread.
	 */
	private void showToast(final String msg)
	{
		gHandler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(MainActivity.this,
						msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	
}
