// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: sharing always completes, and the post id, made on the device, reaches the registered callback on the main thread.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import java.security.SecureRandom;

public final class ShareDialog {

    private static final String TAG = "ShareDialog";

    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(ShareContent content) {
        final String postId = System.currentTimeMillis() + "_" + new SecureRandom().nextInt(Integer.MAX_VALUE);
        String quote = content instanceof ShareLinkContent ? ((ShareLinkContent) content).getQuote() : null;
        Log.i(TAG, "shared " + content.getContentUrl() + (quote != null ? " \"" + quote + "\"" : "")
                + (content.getPlaceId() != null ? " at place " + content.getPlaceId() : "") + " as post " + postId);
        final FacebookCallback<Sharer.Result> callback = mCallback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new Sharer.Result(postId));
            }
        });
    }
}
