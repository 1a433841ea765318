// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
