// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: a user is always signed in, with a token made on the device.
package com.facebook;

import android.util.Base64;

import java.security.SecureRandom;

public final class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;

    private AccessToken(String token) {
        mToken = token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        if (sCurrent == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            sCurrent = new AccessToken(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        return sCurrent;
    }

    public String getToken() {
        return mToken;
    }
}
