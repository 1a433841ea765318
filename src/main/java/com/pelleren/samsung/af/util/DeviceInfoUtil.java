/*
 * Keeps one device-user id string in the private BuzzeBees_DeviceInfo preferences file. Saving
 * wipes the whole file and then writes the id, and reading returns "" when nothing is stored.
 * Every call reopens the file through the given Context into the shared static field.
 */
package com.pelleren.samsung.af.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores a single value under "DeviceUserUID" in a private preferences file.
 */
public class DeviceInfoUtil 
{
	public static SharedPreferences gPreferencesDeviceInfo;
	public static String gPREF_FILE_NAME = "BuzzeBees_DeviceInfo";
	
	
	public static String getSharedPreferencesDeviceInfo(Context context)
    {
		gPreferencesDeviceInfo = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
            
		final String defaultValue = "";
		String deviceUserUID = gPreferencesDeviceInfo.getString("DeviceUserUID", defaultValue);
		return deviceUserUID;
    }
    
    public static void saveSharedPreferencesDeviceInfo(String pStrValue, Context context)
    {
    	// Clearing first removes every key in this file, not only DeviceUserUID, so anything else
    	// written to the file is lost on each save.
    	ClearPreferencesFromCurrentDeviceInfo(context);
    	
        gPreferencesDeviceInfo = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
       
        SharedPreferences.Editor editor = gPreferencesDeviceInfo.edit();
		editor.putString("DeviceUserUID", pStrValue);
		// commit writes synchronously, blocking the calling thread until the preferences are
		// saved.
		editor.commit();
    }
    
    public static void ClearPreferencesFromCurrentDeviceInfo(Context context)
	{
		gPreferencesDeviceInfo = context.getSharedPreferences(gPREF_FILE_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = gPreferencesDeviceInfo.edit();
		editor.clear();
		editor.commit();
	}

}
