// Stand-in for Google's GCM client helper library (com.google.android.gcm), which no registry serves: the manifest's push receiver, passing each intent on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
