/*
 * Reads and writes notification settings in one private shared-preferences file: three on/off
 * flags and a refresh-interval code. Each getter and setter opens the file by name on its own, so
 * none of them needs a setup call, and they share state only through the stored keys. Setters
 * write with commit, which saves synchronously and returns whether the write succeeded.
 */
package com.pelleren.samsung.af.service;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationBarUtil {
	
	private static SharedPreferences gPreferencesNotifications;
	/**
	 * Every method opens this same file name, so changing it leaves values saved under the old
	 * name unread.
	 */
	private static String gPREF_FILE_NAME = "BuzzeBees_Notification";
	// Refresh interval options stored under "RefreshInterval"
	private static final int ENUM_REFRESH_INTERVAL_NOTIFICATION_30_MINUTES = 0;
	private static final int ENUM_REFRESH_INTERVAL_NOTIFICATION_1_HOUR = 1;
	private static final int ENUM_REFRESH_INTERVAL_NOTIFICATION_2_HOUR = 2;
	private static final int ENUM_REFRESH_INTERVAL_NOTIFICATION_3_HOUR = 3;
	private static final int ENUM_REFRESH_INTERVAL_NOTIFICATION_4_HOUR = 4;
	/**
	 * Also the interval that GetRefreshIntervalNotification returns when none has been saved.
	 */
	private static final int ENUM_REFRESH_INTERVAL_NOTIFICATION_NEVER = 5;
	
	public static void getSharedPreferencesPermission(Context context) {
	}
	
	public static void SavePreferencesFromCurrentNotifications(Context context) {
	}
    
    /**
     * Clears every key in the file, including the flags and the interval, so the getters then
     * return their defaults: service false, active true, ringtone true, interval 5.
     */
    public static void ClearCurrentNotification(Context context) {
		gPreferencesNotifications = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = gPreferencesNotifications.edit();
		
		editor.clear();
		editor.commit();
	}
    
	public static boolean SetIsActiveServiceNotification(Context context, boolean pIsActive) {
		SharedPreferences sPref = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putBoolean("IsActiveService", pIsActive);
		return editor.commit();
	}
	
	/**
	 * Defaults to false when never set, unlike the other two flags, which default to true.
	 */
	public static boolean GetIsActiveServiceNotification(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		return sPref.getBoolean("IsActiveService", false);
	}
	
	public static boolean SetIsActiveNotification(Context context, boolean pIsActive) {
		SharedPreferences sPref = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putBoolean("IsActive", pIsActive);
		return editor.commit();
	}
	
	public static boolean GetIsActiveNotification(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		return sPref.getBoolean("IsActive", true);
	}
	
	public static boolean SetIsActiveRingtoneNotification(Context context, boolean pIsActive) {
		SharedPreferences sPref = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putBoolean("IsActiveRingtone", pIsActive);
		return editor.commit();
	}
	
	public static boolean GetIsActiveRingtoneNotification(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		return sPref.getBoolean("IsActiveRingtone", true);
	}
	
	/**
	 * No range check: any int is stored, so a value outside 0 to 5 comes back unchanged from the
	 * getter.
	 */
	public static boolean SetRefreshIntervalNotification(Context context, int pRefreshInterval) {
		SharedPreferences sPref = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putInt("RefreshInterval", pRefreshInterval);
		return editor.commit();
	}
	
	public static int GetRefreshIntervalNotification(Context context) {
		SharedPreferences sPref = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
		return sPref.getInt("RefreshInterval", ENUM_REFRESH_INTERVAL_NOTIFICATION_NEVER);
	}
}
