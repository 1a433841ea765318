/*
 * Reads NDEF messages from NFC intents, writes a message to a tag, and carries out the action a
 * scanned NFCTag asks for. That action is a Facebook share dialog for status, feed or check-in, a
 * campaign screen, another app, or a URL view. The share methods cast the given Context to
 * Activity for ShareDialog, so they need an Activity. Action_Share chains into Action_ReDeem when
 * a second tag is passed, starting CampaignDetailActivity after the dialog is shown.
 */
package com.pelleren.samsung.af.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.Toast;

import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.bean.NFCTag;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.IOException;

public class NfcUtils {
	private static String TAG = NfcUtils.class.getName();

	public static NdefMessage[] getNdefMessages(Intent intent) {
		// Parse the intent
		NdefMessage[] msgs = null;
		String action = intent.getAction();
		// Returns null for any other intent action. A tag intent without NDEF extras gets one
		// message holding a single empty record of unknown type, so callers still receive a
		// placeholder when nothing was attached.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
			} else {
				// Unknown tag type
				byte[] empty = new byte[] {};
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
				NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
				msgs = new NdefMessage[] { msg };
			}
		} else {
			LogUtil.LogD(TAG, "Unknown intent.");
		}

		return msgs;
	}

	public String writeTag(NdefMessage message, Tag tag) throws Exception {
		// Size is measured once up front and compared with the tag's capacity before any write.
		int size = message.toByteArray().length;
		String strResult = "";

		try {
			// Ndef.get gives null for tags not yet NDEF formatted. Those go to the NdefFormatable
			// path, which formats and writes in one call.
			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();
				try {
					if (!ndef.isWritable()) {
						throw new Exception("Tag is read-only.");
					}
					int maxSize = ndef.getMaxSize();
					if (maxSize < size) {
						// For example, a 200-byte message on a tag whose getMaxSize is 137 throws
						// here and surfaces as "Failed to write tag:Tag capacity is 137 bytes,
						// message is 200 bytes.".
						throw new Exception("Tag capacity is " + ndef.getMaxSize() + " bytes, message is " + size + " bytes.");
					}

					ndef.writeNdefMessage(message);
					strResult = "Wrote message to pre-formatted tag.";
				} finally {
					// Closes the connection whether the write succeeded or threw.
					ndef.close();
				}
			} else {
				NdefFormatable format = NdefFormatable.get(tag);
				if (format != null) {
					try {
						format.connect();
						format.format(message);
						strResult = "Formatted tag and wrote message";
					} catch (IOException e) {
						throw new Exception("Failed to format tag.");
					} finally {
						format.close();
					}
				} else {
					throw new Exception("Tag doesn't support NDEF.");
				}
			}
		} catch (Exception e) {
			// Every failure, including the read-only and capacity checks above, is rethrown with
			// this prefix, so callers only see a plain Exception.
			throw new Exception("Failed to write tag:" + e.getMessage());
		}

		return strResult;
	}

	public static void Action_Status(NFCTag objNFCTag, Context objActivityContext, Handler objHandler) {
		new ShareDialog((Activity) objActivityContext).show(new ShareLinkContent.Builder().setQuote(objNFCTag.Status_Message).build());
	}

	public static void Action_Share(NFCTag objNFCTag, NFCTag objNFCTagReDeem, Context objActivityContext, Handler objHandler) {
		Bundle params = new Bundle();
		params.putString("app_id", objNFCTag.Share_app_id);
		params.putString("to", UserLogin.GetFacebookUID(objActivityContext));
		params.putString("link", objNFCTag.Share_link);

		// Optional fields are added only when non-empty, so params.getString returns null for the
		// others and the builder receives null rather than an empty string.
		if (objNFCTag.Share_name != null && !objNFCTag.Share_name.equals("")) {
			params.putString("name", objNFCTag.Share_name);
		}

		if (objNFCTag.Share_caption != null && !objNFCTag.Share_caption.equals("")) {
			params.putString("caption", objNFCTag.Share_caption);
		}

		if (objNFCTag.Share_picture != null && !objNFCTag.Share_picture.equals("")) {
			params.putString("picture", objNFCTag.Share_picture);
		}

		if (objNFCTag.Share_description != null && !objNFCTag.Share_description.equals("")) {
			params.putString("description", objNFCTag.Share_description);
		}

		// The link serves both as the link and, parsed as a Uri, as the content URL.
		new ShareDialog((Activity) objActivityContext).show(new ShareFeedContent.Builder().setLink(params.getString("link"))
				.setLinkName(params.getString("name")).setLinkCaption(params.getString("caption"))
				.setContentUrl(Uri.parse(params.getString("link"))).setLinkDescription(params.getString("description"))
				.setPicture(params.getString("picture")).build());
		// The redeem screen starts right after show returns, without waiting for the share result.
		if (objNFCTagReDeem != null) {
			Action_ReDeem(objNFCTagReDeem, objActivityContext);
		}
	}
	
	public static void Action_CheckIn(NFCTag objNFCTag, Context objActivityContext, Handler objHandler) {
		new ShareDialog((Activity) objActivityContext).show(new ShareLinkContent.Builder().setQuote(objNFCTag.CheckIn_Message)
				.setPlaceId(objNFCTag.CheckIn_PlaceID).build());
	}

	public static void Action_ReDeem(NFCTag objNFCTag, Context objActivityContext) {
		Intent intent = new Intent(objActivityContext, CampaignDetailActivity.class);
        // The campaign id and the whole tag go to the detail screen as extras.
        intent.putExtra("campaign_id", objNFCTag.ReDeem_CampaignID);
        intent.putExtra("nfc_tag", objNFCTag);
        objActivityContext.startActivity(intent);
	}

	public static void Action_ReDeem_Local(NFCTag objNFCTag, Context objActivityContext) {
		Intent intent = null;
		
			intent = new Intent(objActivityContext, CampaignListActivity.class);
			intent.putExtra("campaign_id", objNFCTag.Used_CampaignID);
			intent.putExtra("nfc_tag", objNFCTag);
			// Opens the campaign list at category 0 with the tag's Used_CampaignID.
			intent.putExtra("category_no", 0);
			objActivityContext.startActivity(intent);		
		
	}

	public static void Action_OpenApp(NFCTag objNFCTag, Context objActivityContext) {
		try {
			// getLaunchIntentForPackage returns null when the package has no launchable activity.
			// If starting the result throws, the catch falls back to the app's store page: first
			// through the market scheme, then through the store's web page when nothing handles
			// that scheme.
			Intent LaunchApp = objActivityContext.getPackageManager().getLaunchIntentForPackage(objNFCTag.OpenApp_NameSpace);
			objActivityContext.startActivity(LaunchApp);
		} catch (Exception e) {
			try {
				objActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + objNFCTag.OpenApp_NameSpace)));
			} catch (android.content.ActivityNotFoundException ex) {
				objActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id=" + objNFCTag.OpenApp_NameSpace)));
			}
		}

	}

	public static void Action_OpenUrl(NFCTag objNFCTag, Context objActivityContext) {
		// OpenUrl_Link is parsed as given. With no activity to handle it, startActivity throws
		// ActivityNotFoundException to the caller.
		objActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(objNFCTag.OpenUrl_Link)));
	}

	private static void showToast(final Context objActivityContext, Handler objHandler, final String msg) {
		// Posting to the handler shows the toast on the handler's thread, so this can run from a
		// background thread when the handler belongs to the main looper.
		objHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(objActivityContext, msg, Toast.LENGTH_LONG);
				toast.show();
			}

		});
	}
}
