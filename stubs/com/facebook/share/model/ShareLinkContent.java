// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: a link or a quoted message to share.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    /**
     * Only the quote can be read back here; the SDK's class also returns the title, description
     * and image URL through getters.
     */
    private final String mContentTitle;
    private final String mContentDescription;
    private final Uri mImageUrl;
    private final String mQuote;

    private ShareLinkContent(Builder builder) {
        super(builder.mContentUrl, builder.mRef, builder.mPlaceId);
        mContentTitle = builder.mContentTitle;
        mContentDescription = builder.mContentDescription;
        mImageUrl = builder.mImageUrl;
        mQuote = builder.mQuote;
    }

    public String getQuote() {
        return mQuote;
    }

    public static final class Builder {
        private Uri mContentUrl;
        private String mRef;
        private String mContentTitle;
        private String mContentDescription;
        private Uri mImageUrl;
        private String mQuote;
        private String mPlaceId;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setRef(String ref) {
            mRef = ref;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            mContentDescription = contentDescription;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            mQuote = quote;
            return this;
        }

        public Builder setPlaceId(String placeId) {
            mPlaceId = placeId;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
