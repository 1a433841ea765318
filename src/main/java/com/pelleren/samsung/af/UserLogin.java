/*
 * Keeps the app's settings and the signed-in user's data in four private SharedPreferences files,
 * with one static getter and setter per key. The "UserLogin" file holds profile fields, the
 * session token, points, flags and a stored notification list. "KeySelectCountry" holds the app,
 * sponsor, notification and tracking ids, while "KeyNotClear" and "DeviceData" hold the intro,
 * tutorial and device-user values. The two logout methods wipe "UserLogin", and one of them also
 * wipes "KeySelectCountry". They then cancel notifications and restart the main screen; neither
 * clears the other two files.
 */
package com.pelleren.samsung.af;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelleren.samsung.af.bean.MessageGCM;
import com.pelleren.samsung.af.service.NotificationBarUtil;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.LocalFileHelper;

import java.util.ArrayList;

/**
 * Every member is static and there is no in-memory cache, so each getter rereads its preference
 * file and each setter writes straight back to it.
 */
public class UserLogin {

	/**
	 * Read from the "KeyNotClear" file, which no logout method clears, so this flag survives
	 * sign-out; it is false until first set.
	 */
	public static boolean GetIsPlayingIntro(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_NOTCLEAR, Context.MODE_PRIVATE).getBoolean("IsPlayingIntro", false);
	}
	
	/**
	 * Like every setter here, it opens an editor, puts one key and calls commit(), which writes to
	 * storage synchronously and returns false if the write fails.
	 */
	public static boolean SetIsPlayingIntro(Context pContext, boolean pIsPlayingIntro) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_NOTCLEAR, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsPlayingIntro", pIsPlayingIntro);
		return mySession.commit();
	}
	
	public static boolean GetIsTutorial(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_NOTCLEAR, Context.MODE_PRIVATE).getBoolean("IsTutorial", false);
	}
	
	public static boolean SetIsTutorial(Context pContext, boolean pIsTutorial) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_NOTCLEAR, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsTutorial", pIsTutorial);
		return mySession.commit();
	}
	
	/**
	 * The file named here is wiped as a whole by ClearPreferencesFromCurrentBuzzeBeesToken, and so
	 * by both logout methods, together with every key stored under it.
	 */
	public static String PREF_KEY_USERLOGIN = "UserLogin";
	
	/**
	 * Wrapping the stored uid in braces forces a whole-id match against ID_ADMIN. For example,
	 * "100000000000001" becomes "{100000000000001}", which matches, while "10000000000000" becomes
	 * "{10000000000000}", which does not. An empty uid gives "{}", which the list does not
	 * contain, so the result is false.
	 */
	public static boolean IS_ADMIN(Context pContext) {
		return ID_ADMIN.contains("{" + GetFacebookUID(pContext) + "}");
	}
	
	/**
	 * Kept in its own "DeviceData" file rather than the login file, so this id outlives both
	 * logout methods; empty until set.
	 */
	public static String GetDeviceUserUID(Context pContext) {
		return pContext.getSharedPreferences("DeviceData", Context.MODE_PRIVATE).getString("DeviceUserUID", "");
	}
	
	public static boolean SetDeviceUserUID(Context pContext, String pDeviceUserUID) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences("DeviceData", Context.MODE_PRIVATE).edit();
		mySession.putString("DeviceUserUID", pDeviceUserUID);
		return mySession.commit();
	}
	
	//app_id
	public static String PREF_KEY_SELECT_COUNTRY = "KeySelectCountry";
	
	/**
	 * Stored in "KeySelectCountry", which only LogoutAndClearSelectCountry clears; returns empty
	 * when unset. GetCATGRP derives its value from this id.
	 */
	public static String GetAppID(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE).getString("AppID", "");
	}
	
	public static boolean SetAppID(Context pContext, String pAppID) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE).edit();
		mySession.putString("AppID", pAppID);
		return mySession.commit();
	}
	
	//sponsor_id
	public static String GetSponsorID(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE).getString("SponsorID", "");
	}
	
	public static boolean SetSponsorID(Context pContext, String pStrSponsorID) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE).edit();
		mySession.putString("SponsorID", pStrSponsorID);
		return mySession.commit();
	}
	
	//catgrp: derived from the stored app id
	public static String GetCATGRP(Context pContext) {
		// Empty unless the stored app id equals one of the three AppSetting ids. GetAppID is
		// reread for each comparison, and the first match picks the group: a stored
		// APP_ID_FACEBOOK2 gives CATGRP_2.
		String strCatGrp = "";
		if(GetAppID(pContext).equals(AppSetting.APP_ID_FACEBOOK1)) {
			strCatGrp = AppSetting.CATGRP_1;
		} else if(GetAppID(pContext).equals(AppSetting.APP_ID_FACEBOOK2)){
			strCatGrp = AppSetting.CATGRP_2;
		} else if(GetAppID(pContext).equals(AppSetting.APP_ID_FACEBOOK3)){
			strCatGrp = AppSetting.CATGRP_3;
		}
		return strCatGrp;
	}
	
	//NOTIFICATION_ID
	public static String GetNOTIFICATION_ID(Context pContext) {
		// Same file and empty default as the app id, so it is also reset only by
		// LogoutAndClearSelectCountry.
		return pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE).getString("NOTIFICATION_ID", "");
	}
	
	public static boolean SetNOTIFICATION_ID(Context pContext, String pStrNOTIFICATION_ID) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE).edit();
		mySession.putString("NOTIFICATION_ID", pStrNOTIFICATION_ID);
		return mySession.commit();
	}
	
	//GA_TRACKING_ID
	public static String GetGA_TRACKING_ID(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE).getString("GA_TRACKING_ID", "");
	}
	
	public static boolean SetGA_TRACKING_ID(Context pContext, String pGA_TRACKING_ID) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE).edit();
		mySession.putString("GA_TRACKING_ID", pGA_TRACKING_ID);
		return mySession.commit();
	}
	
	/**
	 * This field is declared below the intro and tutorial methods that use it. Static fields are
	 * set when the class initializes, before any of those methods can run, so its position does
	 * not matter.
	 */
	public static String PREF_KEY_NOTCLEAR = "KeyNotClear";
	
	public static String GetUserId(Context pContext) {
		// The default is empty, so after a logout clears the file this reads as "".
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("userId", "");
	}
	
	public static boolean SetUserId(Context pContext, String pStrUserId) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("userId", pStrUserId);
		return mySession.commit();
	}
	
	public static String GetLastUpdateDevice(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("LastUpdateDevice", "");
	}
	
	public static boolean SetLastUpdateDevice(Context pContext, String pLastUpdateDevice) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("LastUpdateDevice", pLastUpdateDevice);
		return mySession.commit();
	}
	
	public static String GetModeLogin(Context pContext) {
		// Unlike the other string keys, an unset mode reads as "1" rather than empty, including
		// right after a logout clears the file.
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("ModeLoginString", "1");
	}
	
	public static boolean SetModeLogin(Context pContext, String pStrModeLogin) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("ModeLoginString", pStrModeLogin);
		return mySession.commit();
	}
	
	public static String GetLocale(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("Locale", "");
	}
	
	public static boolean SetLocale(Context pContext, String pStrLocale) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("Locale", pStrLocale);
		return mySession.commit();
	}
	
	public static String GetFacebookUID(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("FacebookUID", "");
	}
	
	public static boolean SetFacebookUID(Context pContext, String pFacebookUID) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("FacebookUID", pFacebookUID);
		return mySession.commit();
	}

	public static String GetFacebookName(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("FacebookName", "");
	}
	
	public static boolean SetFacebookName(Context pContext, String pFacebookName) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("FacebookName", pFacebookName);
		return mySession.commit();
	}
	
	public static String GetFirstName(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("FirstName", "");
	}
	
	public static boolean SetFirstName(Context pContext, String pFirstName) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("FirstName", pFirstName);
		return mySession.commit();
	}
	
	public static String GetLastName(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("LastName", "");
	}
	
	public static boolean SetLastName(Context pContext, String pLastName) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("LastName", pLastName);
		return mySession.commit();
	}
	
	public static String GetGender(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("Gender", "");
	}
	
	public static boolean SetGender(Context pContext, String pStrGender) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("Gender", pStrGender);
		return mySession.commit();
	}
	
	public static String GetAddress(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("Address", "");
	}
	
	public static boolean SetAddress(Context pContext, String pStrAddress) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("Address", pStrAddress);
		return mySession.commit();
	}
	
	public static String GetBirthday(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("Birthday", "");
	}
	
	public static boolean SetBirthday(Context pContext, String pStrBirthDay) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("Birthday", pStrBirthDay);
		return mySession.commit();
	}
	
	public static boolean GetIsFacebookUser(Context pContext) {
		// Defaults to true, so a cleared or fresh file reports a Facebook user until false is
		// written.
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getBoolean("IsFbUser", true);
	}
	
	public static boolean SetIsFacebookUser(Context pContext, boolean pIsFacebookUser) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsFbUser", pIsFacebookUser);
		return mySession.commit();
	}
	
	public static String GetGCM_ID(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("GCM_ID", "");
	}
	
	public static boolean SetGCM_ID(Context pContext, String pGCM_ID) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("GCM_ID", pGCM_ID);
		return mySession.commit();
	}
	
	//LastResumeTime
	public static long GetLastResumeTime(Context pContext) {
		// Returns 0L when unset, including right after logout.
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getLong("LastResumeTime", 0L);
	}
	
	public static boolean SetLastResumeTime(Context pContext, long pLastResumeTime) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putLong("LastResumeTime", pLastResumeTime);
		return mySession.commit();
	}
	
	//IsshowDialogHasNewVersion
	public static boolean GetIsshowDialogHasNewVersion(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getBoolean("IsshowDialogHasNewVersion", false);
	}
	
	public static boolean SetIsshowDialogHasNewVersion(Context pContext, boolean pIsShow) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsshowDialogHasNewVersion", pIsShow);
		return mySession.commit();
	}
	
	//IsNotificationOn
	public static boolean GetIsNotificationOn(Context pContext) {
		// Defaults to true, so notifications count as on until switched off explicitly.
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getBoolean("IsNotificationOn", true);
	}
	
	public static boolean SetIsNotificationOn(Context pContext, boolean pIsOn) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsNotificationOn", pIsOn);
		return mySession.commit();
	}
	
	//IsNFCWarning
	public static boolean GetIsNFCWarning(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getBoolean("IsNFCWarning", false);
	}
	
	public static boolean SetIsNFCWarning(Context pContext, boolean pIsOn) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsNFCWarning", pIsOn);
		return mySession.commit();
	}
	
	//sticker_order
	public static String GetStickerOrder(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("sticker_order", "");
	}
	
	public static boolean SetStickerOrder(Context pContext, String pStickerOrder) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("sticker_order", pStickerOrder);
		return mySession.commit();
	}
	
	public static int GetNotificationUnReadCount(Context pContext) {
		// A negative stored value is read back as 0. SetNotificationUnReadCount never writes one,
		// but the clamp still guards the read.
		int n = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getInt("NotificationUnReadCount", 0);
		if(n < 0) {
			n = 0;
		}
		return n;
	}
	
	public static boolean SetNotificationUnReadCount(Context pContext, int pCount) {
		// Negative counts are stored as 0, so decrementing past zero sticks at 0: passing 0 - 1 =
		// -1 saves 0.
		if(pCount < 0) {
			pCount = 0;
		}
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putInt("NotificationUnReadCount", pCount);
		return mySession.commit();
	}
	
	public static String GetNotificationList(Context pContext) {
		// Returns the raw stored text, with entries joined by "%7C" and key=value pairs inside an
		// entry joined by "%2C". GetNotificationListObject parses this format.
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("NotificationList", "");
	}
	
	/**
	 * Builds one MessageGCM per stored entry, in stored order (oldest appended first). An unset or
	 * empty list gives an empty ArrayList, never null.
	 */
	public static ArrayList<MessageGCM> GetNotificationListObject(Context pContext) {
		String strNotificationList = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("NotificationList", "");
		ArrayList<MessageGCM> messageGCMs = new ArrayList<MessageGCM>();
		
		if((strNotificationList != null) && !(strNotificationList.equals(""))) {
			String[] arrNotiEntries;
			
			// Without the separator the whole string is one entry. For example,
			// "type=1%2Calert=Hi%7Ctype=2" gives two entries, "type=1%2Calert=Hi" and "type=2".
			if(strNotificationList.contains("%7C")) {
				arrNotiEntries = strNotificationList.split("%7C");
			} else {
				arrNotiEntries = new String[]{strNotificationList};
			}
			
			for(int i = 0; i < arrNotiEntries.length ; i++) {
				MessageGCM messageGCM = new MessageGCM();
				// An empty entry, as between "a%7C%7Cb", still produces a MessageGCM, but with no
				// field set, because its only piece "" has no "=".
				String[] arrNotiPairs = arrNotiEntries[i].split("%2C");
				
				for(int j = 0; j < arrNotiPairs.length; j++) {
					// String.split drops trailing empty parts, so "alert=" yields one element and
					// "alert=a=b" yields three. Both fail the length check below and are skipped.
					String[] arrKeyValue = arrNotiPairs[j].split("=");
					
					// Only the seven known keys are copied; any other key is ignored, and a
					// repeated key keeps its last value.
					if(arrKeyValue.length == 2) {
						if(arrKeyValue[0].equals("collapse_key")) {
							messageGCM.collapse_key = arrKeyValue[1];
						} else if((arrKeyValue[0].equals("from"))) {
							messageGCM.from = arrKeyValue[1];
						} else if(arrKeyValue[0].equals("type")) {
							messageGCM.type = arrKeyValue[1];
						} else if(arrKeyValue[0].equals("alert")) {
							messageGCM.alert = arrKeyValue[1];
						} else if(arrKeyValue[0].equals("object_id")) {
							messageGCM.object_id = arrKeyValue[1];
						} else if(arrKeyValue[0].equals("subject")) {
							messageGCM.subject = arrKeyValue[1];
						} else if(arrKeyValue[0].equals("agency_id")) {
							messageGCM.agency_id = arrKeyValue[1];
						}
					}
					
				}
				
				// Added even if no pair matched, so the list length always equals the number of
				// entries.
				messageGCMs.add(messageGCM);
			}
		}
		return messageGCMs;
	}
	
	public static boolean SetNotificationListAppend(Context pContext, String pData) {
		// This is a read-then-write on the stored list: the current text is read first and the new
		// entry is appended to the end.
		String oldNoti = GetNotificationList(pContext);// Old
		String appendNoti;
		
		// The first entry is stored without a separator. Later ones are joined with "%7C":
		// "type=1" then "type=2" gives "type=1%7Ctype=2". Data that itself contains "%7C" is read
		// back later as several entries.
		if((oldNoti != null) && !(oldNoti.equals(""))) {
			appendNoti = oldNoti + "%7C" + pData;
		} else {
			appendNoti = pData;
		}
		
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("NotificationList", appendNoti);
		return mySession.commit();
	}
	
	//IsShowPointTransfer
	public static boolean GetIsShowPointTransfer(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getBoolean("IsShowPointTransfer", false);
	}
	
	public static boolean SetIsShowPointTransfer(Context pContext, boolean pIsShow) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsShowPointTransfer", pIsShow);
		return mySession.commit();
	}
	
	//IsAskUserEnterProfile
	public static boolean GetIsAskUserEnterProfile(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getBoolean("IsAskUserEnterProfile", false);
	}
	
	public static boolean SetIsAskUserEnterProfile(Context pContext, boolean pIsShow) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsAskUserEnterProfile", pIsShow);
		return mySession.commit();
	}
	
	//Points
	public static long GetPoints(Context pContext) {
		// Returns 0L when unset or after logout clears the file.
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getLong("Points", 0L);
	}
	
	public static boolean SetPoints(Context pContext, long pPoints) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putLong("Points", pPoints);
		return mySession.commit();
	}
	
	//Rank
	public static String GetRank(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("Rank", "");
	}

	public static boolean SetRank(Context pContext, String pRank) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("Rank", pRank);
		return mySession.commit();
	}

	//MenuBuzzebeesVisible
	public static boolean GetMenuBuzzebeesVisible(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getBoolean("MenuBuzzebeesVisible", false);
	}

	public static boolean SetMenuBuzzebeesVisible(Context pContext, boolean pIsVisible) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("MenuBuzzebeesVisible", pIsVisible);
		return mySession.commit();
	}

	//TokenBuzzeBees
	public static String GetTokenBuzzeBees(Context pContext) {
		// An empty result means no session; CheckSessionBuzzeBees relies on that.
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getString("TokenBuzzeBees", "");
	}

	// A token starting with "." is rearranged: its last five characters go first, the leading "." is dropped.
	public static String GetTokenBuzzeBeesForBuyPoint(Context pContext) {
		String token = GetTokenBuzzeBees(pContext);
		// The three substrings need at least six characters, so an empty (logged out) or shorter
		// token is returned as it is. Example: ".abcdefXYZ12" (12 chars) gives last five "XYZ12"
		// and middle "abcdef", returned as "XYZ12abcdef".
		if(token.length() < 6) {
			return token;
		}
		String token_1_digit_frist = token.substring(0,1);
		String token_5_digit_last = token.substring(token.length()-5,token.length());
		String token_cut_1_digit_and_5_digit_last = token.substring(1,token.length()-5);
		String token_for_buy;

		// Only a leading "." triggers the rearrangement. For a six-character token ".abcde" the
		// middle part is empty, so the result is "abcde". A token of six or more characters that
		// starts with anything else is returned unchanged.
		if(token_1_digit_frist.equals(".")) {
			token_for_buy = token_5_digit_last + token_cut_1_digit_and_5_digit_last;
		} else {
			token_for_buy = token;
		}

		return token_for_buy;
	}

	public static boolean SetTokenBuzzeBees(Context pContext, String pToken) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putString("TokenBuzzeBees", pToken);
		return mySession.commit();
	}

	//CheckSession
	public static boolean CheckSessionBuzzeBees(Context pContext) {
		boolean result = false;
		// A null context returns false instead of throwing, so callers can test the session before
		// a context exists.
		if(pContext != null) {
			String token = GetTokenBuzzeBees(pContext);
			// getString already falls back to "" when the key is missing, so the null check only
			// adds a guard; a missing or empty token both mean logged out.
			if((token != null) && !(token.equals(""))) {
				result = true;
			}
		}
		return result;
	}
	
	//IsAutoLoginFB
	public static boolean GetIsAutoLoginFB(Context pContext) {
		return pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).getBoolean("IsAutoLoginFB", false);
	}
	
	public static boolean SetIsAutoLoginFB(Context pContext, boolean blnIsAutoLoginFB) {
		SharedPreferences.Editor mySession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE).edit();
		mySession.putBoolean("IsAutoLoginFB", blnIsAutoLoginFB);
		return mySession.commit();
	}
	
	/**
	 * Clears every key in the "UserLogin" file, not only the token: profile fields, points, flags,
	 * the stored notifications and the unread count are all reset to their defaults.
	 */
	public static void ClearPreferencesFromCurrentBuzzeBeesToken(Context pContext) {
		SharedPreferences savedSession = pContext.getSharedPreferences(PREF_KEY_USERLOGIN, Context.MODE_PRIVATE);
		SharedPreferences.Editor mySession = savedSession.edit();
		mySession.clear();
		// The commit result is discarded, so callers cannot tell whether the wipe reached storage.
		mySession.commit();
	}

	/**
	 * Steps run in this order: local files are cleared, the login file is wiped, notifications are
	 * removed, and the GCM unregister call runs. Then the auto-login flag is written back, the
	 * tracker is reset and the main activity is started.
	 */
	public static void Logout(Context objActivityContext, boolean isAutoLoginFB) {
		LocalFileHelper.clearPostAsyncFile(objActivityContext);
        LocalFileHelper.clearCatchFile(objActivityContext);
        // Uses the application context, but opens the same named preference file that the getters
        // use, so the wipe affects every later read.
        UserLogin.ClearPreferencesFromCurrentBuzzeBeesToken(objActivityContext.getApplicationContext());

        NotificationManager nMgr = (NotificationManager) objActivityContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels all notifications this app has posted, so none remain in the status bar after
        // logout.
        nMgr.cancelAll();
        NotificationBarUtil.ClearCurrentNotification(objActivityContext.getApplicationContext());
        BBUtil.unRegisterGCM(objActivityContext.getApplicationContext());

        // Must come after the wipe above; written earlier, the clear would erase it. Only this
        // flag and the files outside "UserLogin" carry over into the next session.
        SetIsAutoLoginFB(objActivityContext, isAutoLoginFB);
        SamsungAfrica.resetTracker();
        Intent intent = new Intent(objActivityContext.getApplicationContext(), MainActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
        // above it are finished, which removes the signed-in screens from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        objActivityContext.startActivity(intent);
	}
	
	/**
	 * Wipes the app, sponsor, notification and tracking ids, after which GetCATGRP finds no
	 * matching app id.
	 */
	public static void ClearPreferencesFromSelectCountry(Context pContext) {
		SharedPreferences savedSession = pContext.getSharedPreferences(PREF_KEY_SELECT_COUNTRY, Context.MODE_PRIVATE);
		SharedPreferences.Editor mySession = savedSession.edit();
		mySession.clear();
		mySession.commit();
	}
	
	/**
	 * Same sequence as Logout, plus clearing the "KeySelectCountry" file, so the next start has no
	 * stored app or sponsor id.
	 */
	public static void LogoutAndClearSelectCountry(Context objActivityContext, boolean isAutoLoginFB) {
    	LocalFileHelper.clearPostAsyncFile(objActivityContext);
        LocalFileHelper.clearCatchFile(objActivityContext);
        UserLogin.ClearPreferencesFromCurrentBuzzeBeesToken(objActivityContext.getApplicationContext());
        // Runs before the auto-login flag is rewritten. That flag lives in the other file, so it
        // still survives this logout.
        UserLogin.ClearPreferencesFromSelectCountry(objActivityContext.getApplicationContext());
        
        NotificationManager nMgr = (NotificationManager) objActivityContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
        NotificationBarUtil.ClearCurrentNotification(objActivityContext.getApplicationContext());
        BBUtil.unRegisterGCM(objActivityContext.getApplicationContext());
        
        SetIsAutoLoginFB(objActivityContext, isAutoLoginFB);
        SamsungAfrica.resetTracker();
        Intent intent = new Intent(objActivityContext.getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        objActivityContext.startActivity(intent);
   }
	
	// Entries are "(name){facebookUid}"; IS_ADMIN matches on "{uid}".
	public static String ID_ADMIN = 
			"(Admin 01){100000000000001}" +
			",(Admin 02){100000000000002}" +
			",(Admin 03){100000000000003}" +
			",(Admin 04){100000000000004}" +
			",(Admin 05){100000000000005}" +
			",(Admin 06){100000000000006}" +
			",(Admin 07){100000000000007}" +
			",(Admin 08){100000000000008}" +
			",(\uFFFD\u787A\uFFFD\u04B9 \uFFFD\uFFFD\uFFFD){100000000000009}" +
			",(Admin 10){100000000000010}" +
			",(Admin 11){100000000000011}" +
			",(Admin 12){100000000000012}" +
			",(Admin 13){100000000000013}" +
			",(Admin 14){100000000000014}" +
			",(Admin 15){100000000000015}" +
			",(Admin 16){100000000000016}" +
			",(Admin 17){100000000000017}" +
			",(Admin 18){100000000000018}" +
			",(Admin 19){100000000000019}" +
			",(Admin 20){100000000000020}" +
			",(Admin 21){100000000000021}" +
			",(Admin 22){100000000000022}" +
			",(Admin 23){100000000000023}" +
			",(Admin 24){100000000000024}" +
			",(Admin 25){100000000000025}" +
			",(Admin 26){100000000000026}" +
			",(Admin 27){100000000000027}" +
			"";
}
