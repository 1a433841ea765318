// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: the base of what a ShareDialog shares, with the place it is shared at.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    private final Uri mContentUrl;
    private final String mRef;
    private final String mPlaceId;

    protected ShareContent(Uri contentUrl, String ref) {
        this(contentUrl, ref, null);
    }

    protected ShareContent(Uri contentUrl, String ref, String placeId) {
        mContentUrl = contentUrl;
        mRef = ref;
        mPlaceId = placeId;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    public String getPlaceId() {
        return mPlaceId;
    }
}
