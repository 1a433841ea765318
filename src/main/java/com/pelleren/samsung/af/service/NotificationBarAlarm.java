/*
 * Alarm receiver that, on each broadcast, reads the stored login token into a static field and
 * then runs a background task. In the task, the background step returns the same string whether or
 * not the hour is 6 or earlier, and the other steps only call the superclass.
 */
package com.pelleren.samsung.af.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.BuzzebeesNotification;
import com.pelleren.samsung.af.util.LogUtil;

import java.util.Date;

public class NotificationBarAlarm extends BroadcastReceiver {

	private static Context gContext = null;
	private static String LOGCAT = "NotificationBarAlarm";
	private static String TAG = NotificationBarAlarm.class.getName();
	
	private static String strTokenBuzzeBees;
	private static NotificationManager gNotifyManager = null;
	/**
	 * The cast keeps only the low 32 bits of the millisecond clock, so the value can be negative;
	 * it is set once, when the class loads.
	 */
	private static int gRequestID = (int) System.currentTimeMillis();
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		gContext = context;
		try {
			// Any exception while reading the token leaves it as an empty string instead of
			// aborting the receive.
			strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(context);
		} catch (Exception e) {
			strTokenBuzzeBees = "";
		}
		
		LogUtil.LogD(LOGCAT, "strTokenBuzzeBees " + strTokenBuzzeBees);
		
		PullNotificationBarTask objPullNotificationBarTask = new PullNotificationBarTask();
		objPullNotificationBarTask.execute("");
	}

	
	private static class PullNotificationBarTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
		}

		@Override
		protected String doInBackground(String... params) {
			Date datenow = new Date();
			if(datenow.getHours()<=6) {
				return "All Done!";
			}
			
			return "All Done!";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	private static void createNotification(BuzzebeesNotification pbNoti) {
	}
}
