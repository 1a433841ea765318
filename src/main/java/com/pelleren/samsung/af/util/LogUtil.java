/*
 * Thin wrappers over android.util.Log, one per level. Each logs only while
 * AppSetting.IS_DISPLAY_LOG is true, so that one flag silences all output routed through them.
 */
package com.pelleren.samsung.af.util;

import android.util.Log;

import com.pelleren.samsung.af.AppSetting;

public class LogUtil  {
	
	public static void LogI(String tag, String msg){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.i(tag, msg);
		}
	}
	public static void LogD(String tag, String msg){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.d(tag, msg);
		}
	}
	public static void LogW(String tag, String msg){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.w(tag, msg);
		}
	}
	public static void LogE(String tag, String msg){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.e(tag, msg);
		}
	}
	
	public static void LogV(String tag, String msg){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.v(tag, msg);
		}
	}
	
}
