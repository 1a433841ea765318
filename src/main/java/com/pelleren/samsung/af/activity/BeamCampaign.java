/*
 * Shares a text payload over Android Beam and shows when the push has completed. onCreate
 * registers this activity with the device NFC adapter as both the message source and the
 * completion listener, then reads the write-back text and an NFCTag from the starting intent. When
 * a beam starts, createNdefMessage wraps that text in one MIME record. onNdefPushComplete posts
 * MESSAGE_SENT to mHandler, which swaps the wait panel for the complete panel and clears the text.
 * doGoToCloseBeam then returns the tag's NextNFCTag as the result, but only when the push
 * completed.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.bean.NFCTag;

import java.nio.charset.Charset;

public class BeamCampaign extends Activity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback
{

	/**
	 * Null when the intent has no "NFCWriteBack" extra; createNdefMessage treats null and empty
	 * alike.
	 */
	private String gStrNFCWriteBack = "";
  	/**
  	 * Read from the starting intent; its NextNFCTag is returned as the result after a completed
  	 * push.
  	 */
  	private NFCTag paramNFCTag = null;
  	
	private RelativeLayout gLayoutWait;
	private RelativeLayout gLayoutComplete;
	private static final int MESSAGE_SENT = 1;
		
	private NfcAdapter mNfcAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beam_campaign_main);
		
		// One typeface from the app assets, applied to all four status labels.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
		
		TextView tvStatus = (TextView)findViewById( R.id.tvStatus );
		TextView tvCancel = (TextView)findViewById( R.id.tvCancel );
		TextView tvStatusComplete = (TextView)findViewById( R.id.tvStatusComplete );
		TextView tvClose = (TextView)findViewById( R.id.tvClose );
	
		tvStatus.setTypeface( font );
		tvCancel.setTypeface( font );
		
		tvStatusComplete.setTypeface( font );
		tvClose.setTypeface( font );
	
		mNfcAdapter = NfcAdapter.getDefaultAdapter( this );
		// Without an adapter no callbacks are registered, so MESSAGE_SENT never arrives and the
		// wait panel stays shown.
		if ( mNfcAdapter == null )
		{
			Toast.makeText(getApplicationContext(), "NFC is not available on this device." , Toast.LENGTH_LONG).show();
		}
		else
		{
			// Register callback to provide NDEF message
	        mNfcAdapter.setNdefPushMessageCallback( this, this );
	        
	        // Register callback to listen for message-sent success
	        mNfcAdapter.setOnNdefPushCompleteCallback( this, this );
		}
        
        gLayoutWait = (RelativeLayout)findViewById( R.id.layoutWait );
        gLayoutComplete = (RelativeLayout)findViewById( R.id.layoutComplete );
        
        // These values are used only later, by createNdefMessage and doGoToCloseBeam.
        initialParam();
        
	}
	
	private void initialParam()
	{
		Intent intent  = getIntent();
		gStrNFCWriteBack = intent.getStringExtra( "NFCWriteBack" );
		paramNFCTag = (NFCTag) intent.getSerializableExtra( "paramNFCTag" );
	}
	
	@Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        Time time = new Time();
        time.setToNow();
        
        String text = "";
        // After one completed push the handler clears the text, so later beams on this screen send
        // an empty payload.
        if ( gStrNFCWriteBack != null && !gStrNFCWriteBack.equals( "" ) )
        {
        	text = gStrNFCWriteBack; 
        }
      
        // The payload uses the platform default charset, while createMimeRecord encodes the MIME
        // type as US-ASCII.
        return new NdefMessage(
                new NdefRecord[] { createMimeRecord(
                        "application/com.pelleren.samsung.af.android.beam", text.getBytes() )
        });
    }
	
	@Override
    public void onNdefPushComplete(NfcEvent event) {
        // A handler is needed to send messages to the activity when this
        // callback occurs, because it happens from a binder thread
        mHandler.obtainMessage(MESSAGE_SENT).sendToTarget();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Check to see that the Activity started due to an Android Beam
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            // Only intents with the NDEF_DISCOVERED action reach processIntent.
            processIntent(getIntent());
        }
    }
	
	@Override
    public void onNewIntent(Intent intent) {
        // onResume gets called after this to handle the intent
        setIntent(intent);
    }
	
	/**
     * Parses the NDEF Message from the intent
     */
    void processIntent(Intent intent)
    {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        // only one message sent during the beam
        NdefMessage msg = (NdefMessage) rawMsgs[0];
    }
    
    /**
     * Creates a custom MIME type encapsulated in an NDEF record
     *
     * @param mimeType
     */
    public NdefRecord createMimeRecord(String mimeType, byte[] payload)
    {
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        // A MIME-media record holding the type bytes, an empty id and the payload as given.
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result;

        // The settings menu is offered only when the device has an NFC adapter.
        if (mNfcAdapter == null) {

            result = super.onCreateOptionsMenu(menu);

        } else {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.options, menu);
            result = true;

        }

        return result;

    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
        case R.id.menu_settings:
            // Opens the system NFC sharing settings so the user can turn Beam on.
            Intent intent = new Intent(Settings.ACTION_NFCSHARING_SETTINGS);
            startActivity(intent);
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected( item );
        }

        return result;
    }
	
	/**
     * Handler to get message callbacks from the NFC service in a different
     * thread to finish up the sending message and update the UI.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            // Created as a field, so it binds to the looper of the thread that builds the
            // activity; the views below are changed on that thread.
            switch ( msg.what ) {
                case MESSAGE_SENT:
                	gLayoutWait.setVisibility( View.GONE );
                	gLayoutComplete.setVisibility( View.VISIBLE );
                	// Cleared so a later beam sends an empty payload instead of the same text
                	// again.
                	gStrNFCWriteBack = "";
                	
                    Toast.makeText(getApplicationContext(), "Done sent!", Toast.LENGTH_LONG).show();
                	
                    break;
            }
        }
    };
    
    public void doGoToCloseBeam( View v )
    {
		// A result is set only after a completed push and only when the tag carries a NextNFCTag;
		// otherwise the activity finishes with the default canceled result.
		if ( gLayoutComplete.getVisibility() == View.VISIBLE )
		{
	    	if ( paramNFCTag != null && paramNFCTag.NextNFCTag != null )
	    	{
	        	Uri uri = Uri.parse("content://someURI");
	        	Intent data = new Intent(null, uri);
	        	// The next tag travels back as the "NextNFCTag" extra of the result intent.
	        	data.putExtra( "NextNFCTag", paramNFCTag.NextNFCTag );
	        	data.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	        	data.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	        	
	        	setResult( RESULT_OK , data );
	    	}
		}
    	
    	finish();
    }
}
