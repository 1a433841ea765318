/*
 * Admin screen for sending raw GET or POST requests to the API and reading the reply. A spinner
 * offers preset endpoints. Choosing one builds a full URL from the base URL in AppSetting and the
 * saved token, user id or sponsor id from UserLogin, and puts it in the editable URL field. doGet
 * and doPost send whatever the field holds and show the escaped URL as a blue line in tvDesc. A
 * GetTestListener then adds the status code and escaped body, green for 200 and red otherwise,
 * while failures go to a dialog. doCopyText copies the shown log as plain text.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.util.DeviceHelper;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class AdminTestServerActivity extends Activity
{
	private TextView tvDesc;
	private EditText etURL;
	
	/**
	 * HTML log for the current request: doGet and doPost reset it to the URL line, and the
	 * response handler adds its reply under its own request's URL line.
	 */
	private String gStrData = "";
	private Handler mHandler;
	
	@Override
    public void onCreate( Bundle savedInstanceState )
     {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        setContentView( R.layout.admin_test_server );
         
        mHandler = new Handler();
        
        tvDesc = (TextView)findViewById( R.id.tvDesc );
    	etURL = (EditText)findViewById( R.id.etURL );
    	
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Asks the input method to hide the keyboard for the URL field's window when the screen
    	// opens.
    	imm.hideSoftInputFromWindow(etURL.getWindowToken(), 0);
    	
    	Spinner spinnerCommand = (Spinner) findViewById( R.id.spinnerCommand );

        // Spinner Drop down elements
        List<String> list = new ArrayList<String>();
        // These labels are matched by exact text in CustomOnItemSelectedListener, so renaming one
        // here also needs its branch renamed there; otherwise it falls to the branch that clears
        // the URL.
        list.add( "BuzzeBees Token" );
        list.add( "Resume" );
        list.add( "Dashboard" );
        list.add( "Permissions" );
        list.add( "News feed" );
        list.add( "Noti BuzzeBees(mode=new)" );
        list.add( "Noti BuzzeBees" );
        list.add( "Noti Facebook" );
        list.add( "Points" );
        list.add( "Scores" );
        list.add( "Market Campaign" );
        list.add( "Market Campaign Category" );
        list.add( "Friend Global" );
        list.add( "Friend List" );
        list.add( "Badges" );
        list.add( "Places" );
        list.add( "Sponsor Promotion" );
        list.add( "Stickers" );

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerCommand.setAdapter( dataAdapter );
        // A Spinner reports its initial selection once it is laid out, so the field starts with
        // the first preset's URL.
        spinnerCommand.setOnItemSelectedListener( new CustomOnItemSelectedListener() );
    }

  	
	@Override
    public void onResume()
     {
        super.onResume();
    }
	
	public void doGet( View v )
	{
		// Sent as typed, with no validation here.
		String url = etURL.getText().toString();
		
		// URL and response are escaped before they are joined into markup, so any < or & in them
		// is shown as it is by Html.fromHtml.
		gStrData = "<font color=blue>" + TextUtils.htmlEncode( url ) + "</font><br>" ;
		// Shown before sending, so the URL line stays visible even when the request fails and
		// onFailure only opens a dialog.
		tvDesc.setText( Html.fromHtml( gStrData ) , TextView.BufferType.SPANNABLE );
		
    	Spinner spinnerCommand = (Spinner) findViewById( R.id.spinnerCommand );
    	
    	// A new client is used per request; a reply to an earlier request that arrives late is
    	// shown under its own URL line.
    	AsyncHttpClient client = new AsyncHttpClient();
    	// Returns at once; the reply arrives later in the new GetTestListener.
    	client.get( this.getApplicationContext(), url, new GetTestListener() );
		
	}
	
	public void doPost( View v )
	{
		String url = etURL.getText().toString();
		
		gStrData = "<font color=blue>" + TextUtils.htmlEncode( url ) + "</font><br>" ;
		tvDesc.setText( Html.fromHtml( gStrData ) , TextView.BufferType.SPANNABLE );
		
    	Spinner spinnerCommand = (Spinner) findViewById( R.id.spinnerCommand );
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	// POST with null parameters, handled by the same listener type as doGet.
    	client.post( this.getApplicationContext(), url, null, new GetTestListener() );
		
	}
	
	/**
	 * Inner, non-static class so it can read and write the activity's gStrData and tvDesc; doGet
	 * and doPost each make a new instance per request.
	 */
	public class GetTestListener extends AsyncHttpResponseHandler
    {
		// The URL line of the request this listener was made for.
		private final String gStrRequest = gStrData;
		
		/**
		 * Each reply starts from its own gStrRequest, so replies never mix and the last one to
		 * arrive replaces what is shown.
		 */
		@Override
        public void onSuccess( int statusCode, Header[] headers, byte[] responseBody)
        {
			 final String response_text = StringUtil.NewString( responseBody );

			 // Only exactly 200 is drawn green; any other code that reaches onSuccess, e.g. 204,
			 // shows as "CODE:204" in red.
			 if( statusCode == 200 )
			 {
				 
				 // The font tag opens before the status and closes after the body, so both lines
				 // get the colour.
				 gStrData = gStrRequest + "<font color=green>CODE:" + statusCode + "<br>";
				 gStrData += TextUtils.htmlEncode( response_text ) + "</font><br>";
				 
			 }
			 else
			 {
				 gStrData = gStrRequest + "<font color=red>CODE:" + statusCode + "<br>";
				 gStrData += TextUtils.htmlEncode( response_text ) + "</font><br>";
				 
			 }
			 
			 // tvDesc is changed only on the UI thread; gStrData is read when the runnable runs,
			 // so it shows the latest stored log.
			 runOnUiThread(new Runnable() {
			     public void run() {
					 tvDesc.setText( Html.fromHtml( gStrData ) , TextView.BufferType.SPANNABLE );
			     }
			 });
            
        }

		@Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error )
        {
			// Adds nothing to the log, so tvDesc keeps only this request's blue URL line while the
			// dialog shows the error.
			DialogUtil.showDialogHttpFailure( AdminTestServerActivity.this, statusCode, headers, responseBody, error );
        }
    }
	
	public void doCopyText( View v )
	{
		// Looks the view up again by the same id as the field, so it gets the same TextView.
		TextView tvDesc = (TextView)findViewById( R.id.tvDesc );
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// toString drops the colour spans, so the clipboard receives only the URL, status and body
		// text.
		clipboard.setText( tvDesc.getText().toString() );
		
		showToast( "Text copy to clipboard." );
	}
	
	private void showToast( String msg )
    {
    	// Copied to a final local so the anonymous Runnable can capture it.
    	final String strMsg = msg;
		mHandler.post(new Runnable() {
            @Override
            public void run() {
            	Toast toast = Toast.makeText( AdminTestServerActivity.this, strMsg, Toast.LENGTH_LONG );
            	toast.show();
            }
        });
    }
	
	
	private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		 
		  public void onItemSelected(AdapterView<?> parent, View view, int pos,long id)
		  {
			  // Branches compare the label text, not its position. Permissions, News feed and Noti
			  // Facebook leave the field unchanged, and Scores has no branch, so it clears the
			  // field.
			  String selectedText = parent.getItemAtPosition( pos ).toString();
			  if ( selectedText.equals( "BuzzeBees Token" ) )
			  {
				  // The stored token is inserted without URL-encoding, unlike the Resume branch.
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/admin/token?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) + "&password=YOUR_ADMIN_PASSWORD" );
			  }
			  else if ( selectedText.equals( "Resume" ) )
			  {
				  // Values are URL-encoded; platform and os contain spaces, e.g. "&os=android%2013".
				  String url = AppSetting.API_URL_BUZZEBEES + "api/auth/device_resume?token=" + Uri.encode( UserLogin.GetTokenBuzzeBees( getApplicationContext() ) );
	              
	              DeviceHelper deviceHelper = new DeviceHelper( getApplicationContext() );
                  String android_id = deviceHelper.getAndroidID();
                  url = url + "&uuid=" + Uri.encode( android_id );
	               
                  String platform = Build.MANUFACTURER + " " + Build.MODEL;
                  url = url + "&platform=" + Uri.encode( platform );
                  
                  String AndroidVersion = android.os.Build.VERSION.RELEASE;
                  url = url +  "&os=" + Uri.encode( "android " + AndroidVersion );
		                
                  // Stays empty when the package lookup fails, so client_version then holds only
                  // AUTH_BUZZEBEES_PREFIX.
                  String versionName = "";
                  PackageInfo pInfo;
			      try
			      {
					// Flags 0 requests the basic package info, which already includes versionName.
					pInfo = getApplicationContext().getPackageManager().getPackageInfo( getApplicationContext().getPackageName() , 0 );
					versionName = pInfo.versionName;
			      }
			      catch ( PackageManager.NameNotFoundException e )
			      {
			      	LogUtil.LogI( "buzzebees.resume" , "Can't get versionName:" + e.getMessage() );
			      }
			      
			      url = url + "&client_version=" + Uri.encode( AppSetting.AUTH_BUZZEBEES_PREFIX + versionName );      
			      
			      etURL.setText( url );
			  }
			  else if ( selectedText.equals( "Permissions" ) )
			  {
			  }
			  else if ( selectedText.equals( "Dashboard" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/config/samsunggift?format=json" );
			  }
			  else if ( selectedText.equals( "News feed" ) )
			  {
			  }
			  else if ( selectedText.equals( "Noti BuzzeBees(mode=new)" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/noti?mode=new&token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) + "&format=json" );
			  }
			  else if ( selectedText.equals( "Noti BuzzeBees" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/noti?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) + "&format=json" );
			  }
			  else if ( selectedText.equals( "Noti Facebook" ) )
			  {
			  }
			  else if ( selectedText.equals( "Points" ) )
			  {
				  // Points and Badges put the user id from UserLogin into the path and pass the
				  // token as a query value.
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/profile/" + UserLogin.GetUserId( getApplicationContext() ) + "/point?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) );
			  }
			  else if ( selectedText.equals( "Market Campaign" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/campaign?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) + "&format=json" );
			  }
			  else if ( selectedText.equals( "Market Campaign Category" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/campaigncat/full_menu?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) );
			  }
			  else if ( selectedText.equals( "Friend Global" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/rank/global?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) );
			  }
			  else if ( selectedText.equals( "Friend List" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/rank/friends?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) + "&format=json" );
			  }
			  else if ( selectedText.equals( "Badges" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/profile/" + UserLogin.GetUserId( getApplicationContext() ) + "/badges?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) );
			  }
			  else if ( selectedText.equals( "Places" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/place?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() )+ "&center=13.7549674,100.5730229" );
			  }
			  else if ( selectedText.equals( "Sponsor Promotion" ) )
			  {
				  // The sponsor id follows "sponsor" with no separator, e.g. sponsor id 7 gives
				  // ".../api/config/sponsor7?token=...".
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/config/sponsor" + UserLogin.GetSponsorID( getApplicationContext() ) + "?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) +"&format=json" );
			  }
			  else if ( selectedText.equals( "Stickers" ) )
			  {
				  etURL.setText( AppSetting.API_URL_BUZZEBEES + "api/stickerset?token=" + UserLogin.GetTokenBuzzeBees( getApplicationContext() ) );
			  }
			  else
			  {
				  // Reached by any label without its own branch, such as "Scores".
				  etURL.setText( "" );
			  }
			  
		  }
		 
		  public void onNothingSelected(AdapterView<?> parent) {
			  // Clears the field when the spinner loses its selection.
			  etURL.setText( "" );
		  }
	}
	
}
