/*
 * Starts GCMStarterService each time it receives a broadcast; the intent's action is not
 * inspected, so any broadcast delivered here triggers the start.
 */
package com.pelleren.samsung.af.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelleren.samsung.af.util.LogUtil;

public class Autostart extends BroadcastReceiver {
    public void onReceive(Context context, Intent arg1) {
    	LogUtil.LogD("Autostart", "BOOT_COMPLETED broadcast received. Executing starter service.");
        Intent intent = new Intent(context, GCMStarterService.class);
        context.startService(intent);
    }
}
