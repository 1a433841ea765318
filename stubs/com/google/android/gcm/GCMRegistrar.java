// Stand-in for Google's GCM client helper library (com.google.android.gcm), which no registry serves: Google's push service is not rebuilt; registration ids are made on the device and handed to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device passes: there is no Google service to look for. */
    public static void checkDevice(Context context) {
    }

    /** The stored registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /** Makes a new id on the device and delivers it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String regId = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        context.startService(serviceIntent(context, ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /** Tells the app's GCMIntentService that the stored id is no longer registered. */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        context.startService(serviceIntent(context, ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    private static Intent serviceIntent(Context context, String action) {
        return new Intent(action).setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
