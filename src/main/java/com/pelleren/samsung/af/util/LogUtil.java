package com.pelleren.samsung.af.util;

import android.util.Log;

import com.pelleren.samsung.af.AppSetting;

public class LogUtil  {
	
	public static void LogI(String strA, String strB){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.i(strA, strB);
		}
	}
	public static void LogD(String strA, String strB){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.d(strA, strB);
		}
	}
	public static void LogW(String strA, String strB){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.w(strA, strB);
		}
	}
	public static void LogE(String strA, String strB){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.e(strA, strB);
		}
	}
	
	public static void LogV(String strA, String strB){
		if(AppSetting.IS_DISPLAY_LOG){
			Log.v(strA, strB);
		}
	}
	
}
