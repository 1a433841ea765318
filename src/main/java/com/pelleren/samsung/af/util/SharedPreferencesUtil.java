/*
 * Keeps two groups of app-private preferences: admin configuration strings and per-key download
 * byte counts. Admin reads fall back to built-in defaults for a fixed set of keys when no
 * non-empty value is stored, while download counts fall back to zero. Each setter commits
 * synchronously and returns whether the write succeeded, and each clear method wipes its whole
 * group.
 */
package com.pelleren.samsung.af.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

	/**
	 * Preference file names; renaming them leaves values already saved under the old names unread.
	 */
	public static String gPrefAdminConfig = "AdminConfig";
	public static String gPrefLogDownload = "LogDownload";
	
	/**
	 * Writes one string through commit, which blocks until saved and returns false if the write
	 * fails.
	 */
	public static boolean SetAdminConfig(Context context, String strKey, String keyValue)
	{
		SharedPreferences savedSession = context.getSharedPreferences(gPrefAdminConfig, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		editor.putString(strKey, keyValue);
		
		return editor.commit();
	}
	
	/**
	 * The stored lookup uses the key exactly as given, but the default match lowercases both
	 * sides, so "wall-limit" and "Wall-Limit" get the same default. A stored empty string counts
	 * as unset. For example, an unset Wall-Limit returns "25", and an unset key outside the list
	 * returns "".
	 */
	public static String GetAdminConfig(Context context, String strKey)
	{
		SharedPreferences savedSession = context.getSharedPreferences(gPrefAdminConfig, Context.MODE_PRIVATE);
		String strValue = savedSession.getString(strKey, "");
		if (strValue.equals("")) {
			if (strKey.toLowerCase().equals("Wall-Query-Old".toLowerCase()))			strValue = "0";
			else if (strKey.toLowerCase().equals("Wall-Image-Old".toLowerCase())) 		strValue = "0";
			else if (strKey.toLowerCase().equals("Wall-Limit".toLowerCase())) 			strValue = "25";
			else if (strKey.toLowerCase().equals("Wall-LimitMax".toLowerCase())) 		strValue = "100";
			else if (strKey.toLowerCase().equals("Wall-Mem-Cache-Size".toLowerCase())) 	strValue = "25";
			else if (strKey.toLowerCase().equals("Wall-Disk-Cache-Size".toLowerCase())) strValue = "50";
			else if (strKey.toLowerCase().equals("Wall-Comment".toLowerCase())) 		strValue = "1";
			else if (strKey.toLowerCase().equals("Wall-Image-FadeIn".toLowerCase())) 	strValue = "0";
			else if (strKey.toLowerCase().equals("Image-Cache-Memory".toLowerCase()))	strValue = "1";
			else if (strKey.toLowerCase().equals("Image-Retry-Number".toLowerCase())) 	strValue = "0";
			else if (strKey.toLowerCase().equals("Image-Timeout-Connect".toLowerCase())) strValue = "2000";
			else if (strKey.toLowerCase().equals("Image-Timeout-Read".toLowerCase()))	strValue = "10000";
			else if (strKey.toLowerCase().equals("Image-SampleSize".toLowerCase()))		strValue = "1";
			else if (strKey.toLowerCase().equals("Image-TempStorage".toLowerCase())) 	strValue = "512";
			else if (strKey.toLowerCase().equals("Image-SaveQuality".toLowerCase())) 	strValue = "80";
			else if (strKey.toLowerCase().equals("Noti-Start".toLowerCase())) 			strValue = "1";
			else if (strKey.toLowerCase().equals("Noti-Interval".toLowerCase())) 		strValue = "14400";
			else if (strKey.toLowerCase().equals("Noti-Sound".toLowerCase())) 			strValue = "1";
			else if (strKey.toLowerCase().equals("GIFT_CAT_RESTAURANT".toLowerCase())) 	strValue = "32";
			else if (strKey.toLowerCase().equals("GIFT_CAT_DESSERTS".toLowerCase())) 	strValue = "33";
			else if (strKey.toLowerCase().equals("GIFT_CAT_BEAUTY".toLowerCase())) 		strValue = "34";
			else if (strKey.toLowerCase().equals("GIFT_CAT_MUSIC".toLowerCase())) 		strValue = "35";
		}
		
		return strValue;
	}
	
	/**
	 * Removes every admin value, so later reads return the built-in defaults again.
	 */
	public static void ClearAdminConfig(Context context)
	{
		SharedPreferences savedSession = context.getSharedPreferences(gPrefAdminConfig, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Stores a long under the key and returns the commit result.
	 */
	public static boolean SetLogDownload(Context context, String strKey, long byteTotal)
	{
		SharedPreferences savedSession = context.getSharedPreferences(gPrefLogDownload, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		editor.putLong(strKey, byteTotal);
		
		return editor.commit();
	}
	
	/**
	 * Returns 0 for a key that was never written.
	 */
	public static long GetLogDownload(Context context, String strKey)
	{
		SharedPreferences savedSession = context.getSharedPreferences(gPrefLogDownload, Context.MODE_PRIVATE);
		return savedSession.getLong(strKey, 0);
	}
	
	/**
	 * Drops every download count at once; later reads return 0.
	 */
	public static void ClearLogDownload(Context context)
	{
		SharedPreferences savedSession = context.getSharedPreferences(gPrefLogDownload, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		editor.clear();
		editor.commit();
	}
}
