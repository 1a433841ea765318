/*
 * Shows one pushed message as a centred dialog over a translucent screen. onCreate reads a
 * MessageGCM from the intent extra "messageGCM". Only when its type is "message" does it lower the
 * stored unread count by one and open the dialog with the alert text. Closing the dialog, by the
 * close image or by cancelling it, finishes the activity, so the screen lasts only as long as the
 * dialog.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.MessageGCM;

public class MessageDialogActivity extends Activity {

    private MessageGCM paramMessageGCM;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_dialog);

        initialParam();

        // onCreate already runs on the UI thread, so runOnUiThread runs this Runnable at once
        // rather than queueing it. For any type other than "message" no dialog is shown, and the
        // activity stays open on the message_dialog layout.
        runOnUiThread(new Runnable() {
            public void run() {

                if(paramMessageGCM.type.equals("message")){

                    //Decrease count unread
                    UserLogin.SetNotificationUnReadCount(getApplicationContext(), (UserLogin.GetNotificationUnReadCount(getApplicationContext()) - 1));
                    showDialogMessage(MessageDialogActivity.this,paramMessageGCM.alert);
                }

            }
        });

    }

    public void onResume(){
        super.onResume();
    }

    private void initialParam() {

        paramMessageGCM = (MessageGCM) getIntent().getSerializableExtra("messageGCM");

    }

    private void showDialogMessage(final Context activityContext, final String message) {
        // Skips the dialog if the activity is already finishing, since a dialog needs a live
        // activity window to attach to.
        if (!isFinishing()) {

            final Dialog dialogMessage = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogMessage.setContentView(R.layout.dialog_message);
            TextView tvHeader = (TextView) dialogMessage.findViewById(R.id.tvHeader);
            TextView tvMessage = (TextView) dialogMessage.findViewById(R.id.tvMessage);
            ImageView imgClose = (ImageView) dialogMessage.findViewById(R.id.imgClose);
            TextView tvClose = (TextView) dialogMessage.findViewById(R.id.tvClose);
            Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvHeader.setTypeface(font);
            tvMessage.setTypeface(font);
            tvClose.setTypeface(font);

            tvMessage.setText(message);

            imgClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialogMessage.dismiss();
                    finish();
                }
            });

            dialogMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            // Centres the dialog window; the attributes are read, changed and written back so the
            // other window settings are kept.
            WindowManager.LayoutParams WMLP = dialogMessage.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogMessage.getWindow().setAttributes(WMLP);
            dialogMessage.show();
        }
    }

}
