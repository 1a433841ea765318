/*
 * Reads the SIM operator code through TelephonyManager. IsSimAIS compares it with the three
 * SimOperatorAIS constants, and GetSimOperator returns it unchanged.
 */
package com.pelleren.samsung.af.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneManagerUtil {
	private static String TAG = PhoneManagerUtil.class.getName();
	/**
	 * Operator codes that make IsSimAIS return true, matched by exact string comparison.
	 */
	public static final String SimOperatorAIS1 = "52001";
	public static final String SimOperatorAIS2 = "52003";
	public static final String SimOperatorAIS3 = "52023";
	public static boolean IsSimAIS(Context context) {
		// Stays false for a null context, a null or empty operator code, a code matching no
		// constant, or any exception.
		boolean isSimAIS = false;
		try {
			if (context != null){
				TelephonyManager phoneManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				String strSimOperator = phoneManager.getSimOperator();
				LogUtil.LogI(TAG, "strSimOperator := " + strSimOperator);
				if(strSimOperator != null) {
					if(!strSimOperator.equals("")) {
						if(strSimOperator.equals(SimOperatorAIS1) || strSimOperator.equals(SimOperatorAIS2) || strSimOperator.equals(SimOperatorAIS3)) {
							isSimAIS = true;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.LogI(TAG, "PhoneManagerUtil|Exception := " + e.toString());
		}
		return isSimAIS;
	}
	
	public static String GetSimOperator(Context context) {
		// Stays "" for a null context or on exception. Otherwise it is whatever getSimOperator
		// reports, which can be empty.
		String strSimOperator = "";
		try {
			if (context != null){
				TelephonyManager phoneManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				strSimOperator = phoneManager.getSimOperator();
			}
		} catch (Exception e) {
			LogUtil.LogI(TAG, "PhoneManagerUtil|GetSimOperator|Exception := " + e.toString());
		}
		return strSimOperator;
	}
	
}
