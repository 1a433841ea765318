/*
 * Lets an admin switch the app to a different API server and change the saved sponsor id. onCreate
 * fills the current-URL and sponsor fields from AppSetting and UserLogin. Each "use" action first
 * saves the sponsor id, then asks for confirmation in a dialog. On Yes it overwrites the static
 * AppSetting.API_URL_BUZZEBEES with the chosen field's text and calls UserLogin.Logout.
 * doChangeSponsor saves the sponsor id and does nothing else.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;

public class AdminServerConfigActivity extends Activity
{
	private ProgressDialog gDialog;
	
	private EditText etCurrent;
	private EditText etProduction;
	private EditText etStaging;
	private EditText etSponsor;
	
    /**
     * Made in onCreate on the main thread, so toasts posted through it are built and shown there.
     */
    private Handler mHandler;
    
	@Override
    public void onCreate( Bundle savedInstanceState )
     {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        setContentView( R.layout.admin_server_config );
         
        mHandler = new Handler();
        
        etCurrent = (EditText)findViewById( R.id.etCurrent );
        etProduction = (EditText)findViewById( R.id.etProduction );
        etStaging = (EditText)findViewById( R.id.etStaging );
        etSponsor = (EditText)findViewById( R.id.etSponsor );
        
        // Read once when the screen opens and not refreshed after a later switch.
        etCurrent.setText( AppSetting.API_URL_BUZZEBEES );
        etSponsor.setText( UserLogin.GetSponsorID( this.getApplicationContext() ) );
        
    }
  	
	@Override
    public void onResume()
    {
    	super.onResume();
    }
	
	public void doUseProduction( View v )
	{
		// Does nothing, not even the sponsor save, once the activity is finishing.
		if (!isFinishing()) 
	    {
			// Saved before the dialog opens, so the new sponsor id is kept even when the user
			// answers No.
			UserLogin.SetSponsorID( this.getApplicationContext(), etSponsor.getText().toString() );
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle( "Use this production url?" );
			String message = etProduction.getText().toString();
			// Not cancelable, so Back does not dismiss it; only Yes or No closes the dialog.
			builder.setMessage( message ).setCancelable(false)
		      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface p_dialog, int id)
		           {
		        	    p_dialog.cancel();
		        	    
		        	    // Replaces the static base URL that other code in the process reads;
		        	    // nothing in this class writes it to storage.
		        	    AppSetting.API_URL_BUZZEBEES = etProduction.getText().toString();
		        	    LogoutAndGotoLogin();
		           }
		       })
		      .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface p_dialog, int id)
		           {
		                p_dialog.cancel();
		           }
		       });
			
			AlertDialog alert = builder.create();
			alert.show();
	    }
		
	}
	
	public void doUseStaging( View v )
	{
		// Same order as doUseProduction: the sponsor id is saved first, then Yes sets the staging
		// URL and logs out.
		UserLogin.SetSponsorID( this.getApplicationContext(), etSponsor.getText().toString() );
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( "Use this staging url?" );
		String message = etStaging.getText().toString();
		builder.setMessage( message ).setCancelable(false)
	      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface p_dialog, int id)
	           {
	        	    p_dialog.cancel();
	        		
	        		AppSetting.API_URL_BUZZEBEES = etStaging.getText().toString();
	        		LogoutAndGotoLogin();
	           }
	       })
	      .setNegativeButton("No", new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface p_dialog, int id)
	           {
	                p_dialog.cancel();
	           }
	       });
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	public void doChangeSponsor( View v )
	{
		UserLogin.SetSponsorID( this.getApplicationContext(), etSponsor.getText().toString() );
		// Posted through mHandler, so the toast appears after this click handler has returned.
		showToast( "Change sponsor id success.");
	}
		
	/**
	 * Called from both Yes handlers, always after the base URL has been replaced.
	 */
	private void LogoutAndGotoLogin()
	{
	    UserLogin.Logout( this , false );
	}
	
	private void showToast( String msg )
    {
    	final String strMsg = msg;
		// Posting lets showToast be called from any thread, because the Toast is created on the
		// handler's thread.
		mHandler.post(new Runnable() {
            @Override
            public void run() {
            	Toast toast = Toast.makeText( AdminServerConfigActivity.this, strMsg, Toast.LENGTH_LONG );
            	toast.show();
            }
        });
    }
		
}
