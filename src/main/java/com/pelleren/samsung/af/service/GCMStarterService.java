/*
 * Started service whose only work is calling BBUtil.registerGCM with the application context each
 * time it starts; it offers no binding and shows a toast when destroyed.
 */
package com.pelleren.samsung.af.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.LogUtil;

public class GCMStarterService  extends Service {
	
	private static final String TAG = "GCMStarterService";

	@Override	
	public void onStart(Intent intent, int startid) {
		LogUtil.LogD(TAG, "onStart");
		BBUtil.registerGCM(getApplicationContext());
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service runs only through startService.
		return null;
	}

	@Override
	public void onDestroy() {
		LogUtil.LogD(TAG, "onDestroy");
		Toast.makeText(this, "GCM Service stopped", Toast.LENGTH_LONG).show();

	}
	
}
