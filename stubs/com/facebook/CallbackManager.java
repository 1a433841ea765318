// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: share results are delivered straight to the registered callback, so no activity result is ever its own.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
