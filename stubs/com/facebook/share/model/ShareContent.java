// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: the base of what a ShareDialog shares.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    private final Uri mContentUrl;
    private final String mRef;

    protected ShareContent(Uri contentUrl, String ref) {
        mContentUrl = contentUrl;
        mRef = ref;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }
}
