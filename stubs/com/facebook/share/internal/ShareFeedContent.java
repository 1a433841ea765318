// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: a feed post to share.
package com.facebook.share.internal;

import android.net.Uri;

import com.facebook.share.model.ShareContent;

public final class ShareFeedContent extends ShareContent {

    /**
     * These values are stored but, unlike the SDK's class with getLink, getPicture and the other
     * getters, this stub has no way to read them back.
     */
    private final String mLink;
    private final String mLinkName;
    private final String mLinkCaption;
    private final String mLinkDescription;
    private final String mPicture;

    private ShareFeedContent(Builder builder) {
        super(builder.mContentUrl, builder.mRef);
        mLink = builder.mLink;
        mLinkName = builder.mLinkName;
        mLinkCaption = builder.mLinkCaption;
        mLinkDescription = builder.mLinkDescription;
        mPicture = builder.mPicture;
    }

    public static final class Builder {
        private Uri mContentUrl;
        private String mRef;
        private String mLink;
        private String mLinkName;
        private String mLinkCaption;
        private String mLinkDescription;
        private String mPicture;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setRef(String ref) {
            mRef = ref;
            return this;
        }

        public Builder setLink(String link) {
            mLink = link;
            return this;
        }

        public Builder setLinkName(String linkName) {
            mLinkName = linkName;
            return this;
        }

        public Builder setLinkCaption(String linkCaption) {
            mLinkCaption = linkCaption;
            return this;
        }

        public Builder setLinkDescription(String linkDescription) {
            mLinkDescription = linkDescription;
            return this;
        }

        public Builder setPicture(String picture) {
            mPicture = picture;
            return this;
        }

        public ShareFeedContent build() {
            return new ShareFeedContent(this);
        }
    }
}
