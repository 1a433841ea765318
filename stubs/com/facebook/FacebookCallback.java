// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: the callback a ShareDialog reports to.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
