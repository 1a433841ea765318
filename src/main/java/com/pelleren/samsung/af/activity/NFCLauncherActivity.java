/*
 * Runs the actions written on an NFC tag. onCreate sets the language and creates a Handler on the
 * main thread. For an NDEF_DISCOVERED intent, onResume reads the first record's payload as a JSON
 * array and turns each object into an NFCTag. It then runs each tag by its action name, handing
 * "status" and "checkin" tags to NfcUtils and opening CampaignDetailActivity for "redeem". Bad
 * entries and unknown names are reported with toasts, which include the parse error only for admin
 * users.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.NFCTag;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.NfcUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCLauncherActivity  extends Activity
{

    private String TAG = NFCLauncherActivity.class.getName();
    /**
     * Static, and replaced in each onCreate; showToast and the NfcUtils actions post to it.
     */
    private static Handler gHandler;
    public static String APP_ID = "";

    private ArrayList<NFCTag>      gArrayNFCTag = new ArrayList<NFCTag>();
	public void onCreate(Bundle savedInstanceState)  
    {
          super.onCreate(savedInstanceState);

          requestWindowFeature(Window.FEATURE_NO_TITLE);

          gHandler = new Handler();

          LanguageSetting.SetLanguage(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = this.getIntent();
        String action = intent.getAction();
        // Only NDEF_DISCOVERED intents do anything. The work runs in onResume, then the screen
        // closes, so the tag's actions run once.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            NdefMessage[]    messages    = NfcUtils.getNdefMessages(intent);
            byte[]        payload     = messages[0].getRecords()[0].getPayload();
            // Decoded with the platform default charset. The text must parse as a JSON array of
            // objects; a top-level object or plain text falls to the outer catch.
            String data = new String(payload);

            boolean blnIsAdmin = false;
            // If the admin check throws, the user is treated as a non-admin, so only the shorter
            // error text is shown.
            try{
                if(UserLogin.IS_ADMIN(getApplicationContext()))
                {
                    blnIsAdmin = true;
                }
            }
            catch(Exception  e)
            {
                LogUtil.LogI(TAG, "Exception := " + e.toString());
            }

            try
            {
                JSONArray jObjRoot   = new JSONArray(data);
                for (int i = 0; i < jObjRoot.length(); i++) {
                    // Each element is parsed on its own. With [valid, invalid], the first NFCTag
                    // is kept and run, and only the second produces a toast.
                    try
                    {
                        JSONObject jObjAction = jObjRoot.getJSONObject(i);
                        gArrayNFCTag.add(new NFCTag("nfc",jObjAction));
                    }
                    catch (JSONException e)
                    {
                        if(blnIsAdmin !=false)
                        {
                            showToast("Invalid NFC Action:" + data + "\r\n" + e.getMessage());
                        }
                        else
                        {
                            showToast("Invalid NFC Action:" +  data);
                        }
                    }
                }

            }
            catch (JSONException e)
            {
                if(blnIsAdmin !=false)
                {
                    showToast("Invalid NFC Task:" + data + "\r\n" + e.getMessage());
                }
                else
                {
                    showToast("Invalid NFC Task:" + data );
                }
            }

            for(int i = 0; i< gArrayNFCTag.size();i++)
            {
                NFCTag objNFCTag = gArrayNFCTag.get(i);

                // Names are compared in lower case, so "STATUS", "Status" and "status" all match
                // here.
                if(objNFCTag.ActionName.toLowerCase().equals("Status".toLowerCase()))
                {
                    Bundle params = new Bundle();
                    params.putString("app_id", UserLogin.GetAppID(getApplicationContext()));
                    params.putString("message", objNFCTag.Status_Message);
                    NfcUtils.Action_Status(objNFCTag, this, gHandler);
                }
                else if(objNFCTag.ActionName.toLowerCase().equals("CheckIn".toLowerCase()))
                {
                    Bundle params = new Bundle();
                    params.putString("message", objNFCTag.Status_Message);
                    params.putString("place", objNFCTag.CheckIn_PlaceID);

                    // Sets the shared Facebook app id from the logged-in user's app id before the
                    // check-in runs.
                    AppSetting.APP_ID_FACEBOOK = UserLogin.GetAppID(getApplicationContext());
                    NfcUtils.Action_CheckIn(objNFCTag, this, gHandler);
                }
                else if(objNFCTag.ActionName.toLowerCase().equals("ReDeem".toLowerCase()))
                {
                    // The whole NFCTag is passed along as an extra, so CampaignDetailActivity
                    // receives the tag itself as well as its campaign id.
                    Intent act = new Intent(getApplicationContext(), CampaignDetailActivity.class);
                    act.putExtra("campaign_id",objNFCTag.ReDeem_CampaignID);
                    act.putExtra("nfc_tag",objNFCTag);
                    startActivity(act);
                }
                else
                {
                    showToast("Invalid NFC ActionName:" +objNFCTag.ActionName);
                }

            }
            finish();
        }

    }

    private void showToast(final String msg) {

        // Posting to the main-thread handler lets a toast be raised from any thread. Toasts queued
        // during onResume appear after it returns, even though the activity finishes.
        gHandler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(NFCLauncherActivity.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }
}
