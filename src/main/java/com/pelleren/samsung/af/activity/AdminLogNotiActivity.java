/*
 * Shows the notification list stored by UserLogin in an editable text field; the text is read once
 * in onCreate and is not reloaded in onResume.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.EditText;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;

public class AdminLogNotiActivity extends Activity {

    private Handler gHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.admin_log_noti);

        gHandler = new Handler();

        EditText etLog = (EditText) findViewById(R.id.etLog);
        etLog.setText(UserLogin.GetNotificationList(getApplicationContext()));


    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
