/*
 * Reads device and app identifiers through the Context passed to the constructor. Each getter
 * catches any exception from its system call and keeps a preset empty string. The system call
 * itself can still return null, which is passed on unchanged. getDeviceId combines getRealDeviceId
 * and getAndroidID into one value with a fallback, and BBUtil reads getAndroidID for its device
 * report.
 */
package com.pelleren.samsung.af.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceHelper 
{
	private Context mContext;
	
	public DeviceHelper(Context context)
	{
		this.mContext = context;
	}

	/* Get Phone Number */
	public final String getPhoneNumber()
	{
		String phoneNumber = "";
		try 
		{
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
			phoneNumber = mTelephonyMgr.getLine1Number();
		} 
		catch (Exception ex) 
		{
	    }

	    return phoneNumber;
	} 
	
	/* Get Version App */
	public final String getAppVersionName()
	{	
		String versionName="";	
		
		try 
		{
			// get Package Manager
			PackageManager packageManager = mContext.getPackageManager();

			// get Package Info
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);		
			versionName = packageInfo.versionName;		
		} 
		catch (Exception ex) 
		{
	    }

	    return versionName;
	  }
	
	public final String getRealDeviceId()
	{	
		String deviceId= "";
	
		try 
		{
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// This can return null when the telephony service has no id. A thrown exception, such
			// as one caused by a missing phone-state permission, leaves the empty string.
			deviceId = telephonyManager.getDeviceId();
		} 
		catch (Exception ex) 
		{		
	    }
		
	    return deviceId;
	} 

	/* Get device ID */
	public final String getDeviceId()
	{		
		String deviceId = "";
	
		try 
		{
			deviceId = this.getRealDeviceId();
		
			//Treat this fixed IMEI value as missing
			if(deviceId != null && deviceId.equals("004999010640000") == true)
			{
				deviceId = null;
			}
		
			// The telephony id is preferred. When it is null, empty or the excluded fixed value,
			// the Android ID is used instead. A value still missing becomes "", so this method
			// never returns null.
			if(deviceId == null || deviceId.equals("") == true)
			{
				deviceId = this.getAndroidID();
			
				if(deviceId == null || deviceId.equals("") == true)
				{
					deviceId = "";
				}
			}
		
		} 
		catch (Exception ex) 
		{
			deviceId = "";
	    }		
	
	    return deviceId;
	}
	
	/* Get Serial number */
	public final String getSerialNumber()
	{		
		String serialnum = "";
		
		try 
		{
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// Calls the hidden static SystemProperties.get(key, default) by reflection; the
			// receiver argument is ignored for a static method. If the class or method cannot be
			// found, the empty string is kept.
			serialnum = (String) ( get.invoke(c, "ro.serialno", null));
		} 
		catch (Exception ex) 
		{
	    	
	    }
		
	    return serialnum;
	}
	
	/* Get Wifi MAC address*/
	public final String getWifiAddress() 
	{
		String macAddress = "";
	
		try 
		{
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			macAddress = wm.getConnectionInfo().getMacAddress();
		} 
		catch (Exception ex) 
		{
	    
	    }
		
	    return macAddress;
	}
	
	/* Get model device */
	public final String getDeviceModel()
	{		
		String deviceModel= "";
	
		try 
		{	
			deviceModel = Build.MODEL;
		} 
		catch (Exception ex) 
		{
	    }
		
	    return deviceModel;
	}
	
	/* Get manufacturer device */
	public final String getDeviceManufacturer()
	{		
		String deviceMan = "";
	
		try 
		{	
			deviceMan = Build.MANUFACTURER;
		} 
		catch (Exception ex) 
		{
	    }
		
	    return deviceMan;
	}
	
	
	/* Get Android ID */
	public final String getAndroidID()
	{		
		String androidId = "";
		try 
		{
			// ANDROID_ID comes from the secure settings through the content resolver; a null from
			// the resolver is returned as is.
			androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} 
		catch (Exception ex) 
		{
	    	
	    }
		
	    return androidId;
	}

}
