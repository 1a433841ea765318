// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: the result of a completed share.
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() {
            return mPostId;
        }
    }
}
