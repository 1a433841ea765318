/*
 * Builds and shows the app's modal dialogs: a plain message, an error notice, a redeem thank-you,
 * a logout confirmation, a redeemed-serial screen with optional barcode and live expiry countdown,
 * and a continue-to-URL prompt, plus an HTTP failure reporter and two response handlers. Each
 * showDialog method shows nothing when the activity is finishing; otherwise it inflates a layout
 * into a Dialog, usually applies the calibri asset font, centres the window and shows it.
 * showDialogSerial picks the privilege text from the Purchasing state, then either builds the
 * text-only dialog or hands everything to showDialogSerialBarcode; both can start a background
 * thread that updates the countdown once a second until a per-dialog AtomicBoolean is set. The two
 * listeners send every HTTP result through onSuccess and report through showDialogMessage and
 * showDialogError.
 */
package com.pelleren.samsung.af.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.WebViewCustomInputActivity;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.bean.NFCTag;
import com.pelleren.samsung.af.bean.Purchasing;
import com.pelleren.samsung.af.newconcepts.utils.ConnectionDetector;
import com.pelleren.samsung.af.util.zxing.QRCodeEncoder;
import com.google.zxing.BarcodeFormat;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DialogUtil {
    /**
     * Starts false and is only ever set to true in this class, by either button of the
     * continue-URL dialog; the countdown threads use their own per-dialog flags instead of this
     * shared one.
     */
    public static boolean gIsFinish = false;
    /**
     * Log tag built from the fully qualified class name; the nested listeners log under it too.
     */
    private static String TAG = DialogUtil.class.getName();

    /**
     * Shows message in the dialog_message layout on a translucent, title-less theme. The context
     * is cast to Activity to test isFinishing, so callers must pass an Activity or a
     * ClassCastException is thrown. Only the close image dismisses the dialog; tvClose gets the
     * font but no listener here.
     */
    public static void showDialogMessage(Context activityContext, String message) {
        if (!((Activity) activityContext).isFinishing()) {
            final Dialog dialogMessage = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogMessage.setContentView(R.layout.dialog_message);

            TextView tvHeader = (TextView) dialogMessage.findViewById(R.id.tvHeader);
            TextView tvMessage = (TextView) dialogMessage.findViewById(R.id.tvMessage);
            ImageView imgClose = (ImageView) dialogMessage.findViewById(R.id.imgClose);
            TextView tvClose = (TextView) dialogMessage.findViewById(R.id.tvClose);


            // The font is loaded from assets on each call and applied to header, message and close
            // label; the header text itself comes from the layout.
            Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvHeader.setTypeface(font);
            tvMessage.setTypeface(font);
            tvClose.setTypeface(font);

            tvMessage.setText(message);

            imgClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogMessage.dismiss();
                }
            });

            // Centres the window; the attributes are read, changed and written back with
            // setAttributes, since changing the returned object alone does not update the window.
            android.view.WindowManager.LayoutParams WMLP = dialogMessage.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogMessage.getWindow().setAttributes(WMLP);

            dialogMessage.show();
        }
    }

    /**
     * Shows a thank-you dialog with agencyname as its title, two message lines and the campaign
     * picture. The close handler casts the activity to CampaignDetailActivity whenever the
     * tutorial has not yet been done, so in that case it must be called from that activity.
     */
    public static void showDialogMessageRedeem(final Activity activityContext, String message, String message2, String campaign_id, String agencyname) {
        if (!activityContext.isFinishing()) {
            final Dialog dialogMessage = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogMessage.setContentView(R.layout.dialog_message_redeem);

            RelativeLayout layout = (RelativeLayout) dialogMessage.findViewById(R.id.layoutHeader);
            ImageView imgCampaign = (ImageView) dialogMessage.findViewById(R.id.imgCampaign);
            TextView tvCampaign = (TextView) dialogMessage.findViewById(R.id.tvCampaign);
            TextView tvThx = (TextView) dialogMessage.findViewById(R.id.tvThx);
            TextView tvThx2 = (TextView) dialogMessage.findViewById(R.id.tvThx2);

            ImageView imgClose = (ImageView) dialogMessage.findViewById(R.id.imgClose);
            TextView tvClose = (TextView) dialogMessage.findViewById(R.id.tvClose);


            Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvCampaign.setTypeface(font);
            tvClose.setTypeface(font);
            tvThx.setTypeface(font);
            tvThx2.setTypeface(font);
            tvCampaign.setText(agencyname);
            tvThx.setText(message);
            tvThx2.setText(message2);

            // The picture URL is the API base followed by api/campaign/{id}/picture; for
            // campaign_id 42 the path part is api/campaign/42/picture. DiskCacheStrategy.ALL lets
            // Glide keep both the downloaded and the decoded image on disk.
            String img_campaign = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + campaign_id + "/picture";
            Glide.with(activityContext).load(img_campaign).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgCampaign);

            imgClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tutorial starts before the dismiss, and only while UserLogin reports it
                    // as not yet done.
                    if (!UserLogin.GetIsTutorial(activityContext)) {
                        ((CampaignDetailActivity) activityContext).doTutorial();
                    }

                    dialogMessage.dismiss();
                }
            });

            android.view.WindowManager.LayoutParams WMLP = dialogMessage.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogMessage.getWindow().setAttributes(WMLP);

            dialogMessage.show();
        }
    }


    /**
     * Asks the user to confirm; Ok leads to UserLogin.Logout with is_auto_login_fb, No only
     * dismisses. When is_auto_login_fb is true the Ok label is replaced with
     * string_dialog_fb_connect, otherwise the layout's own label stays. The context is cast to
     * Activity for the finishing check.
     */
    public static void showDialogConfirmLoginFacebook(final Context activityContext, String message, final boolean is_auto_login_fb) {
        if (!((Activity) activityContext).isFinishing()) {
            final Dialog dialogConfirm = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogConfirm.setContentView(R.layout.dialog_login_facebook);

            TextView tvHeader = (TextView) dialogConfirm.findViewById(R.id.tvHeader);
            TextView tvMessage = (TextView) dialogConfirm.findViewById(R.id.tvMessage);
            final ImageView imgOk = (ImageView) dialogConfirm.findViewById(R.id.imgOk);
            TextView tvOk = (TextView) dialogConfirm.findViewById(R.id.tvOk);
            ImageView imgNo = (ImageView) dialogConfirm.findViewById(R.id.imgNo);
            TextView tvNo = (TextView) dialogConfirm.findViewById(R.id.tvNo);


            Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvHeader.setTypeface(font);
            tvMessage.setTypeface(font);
            tvOk.setTypeface(font);
            tvNo.setTypeface(font);

            tvMessage.setText(message);

            if (is_auto_login_fb)
                tvOk.setText(activityContext.getString(R.string.string_dialog_fb_connect));

            imgOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogConfirm.dismiss();
                    // The Handler is created inside the click callback on the UI thread, so Logout
                    // runs on that thread 500 ms after the dismiss; the captured context must
                    // still be usable then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UserLogin.Logout(activityContext, is_auto_login_fb);
                        }
                    }, 500);
                }
            });

            imgNo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogConfirm.dismiss();
                }
            });

            android.view.WindowManager.LayoutParams WMLP = dialogConfirm.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogConfirm.getWindow().setAttributes(WMLP);

            dialogConfirm.show();
        }
    }

    /**
     * Unlike the other dialogs this one uses the default Dialog theme with a visible title
     * "Information", and only the message text gets the custom font. toCancel is a final alias so
     * the anonymous listener can reach the dialog; btnClose dismisses it.
     */
    public static void showDialogError(Context activityContext, String message) {
        if (!((Activity) activityContext).isFinishing()) {
            Dialog dialogError = new Dialog(activityContext);
            Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            final Dialog toCancel = dialogError;
            dialogError.setContentView(R.layout.dialog_error);
            dialogError.setTitle("Information");
            TextView tvMessage = (TextView) dialogError.findViewById(R.id.tvMessage);
            tvMessage.setTypeface(font);
            Button btnClose = (Button) dialogError.findViewById(R.id.btnClose);
            tvMessage.setText(message);
            btnClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toCancel.dismiss();
                }
            });
            dialogError.show();
        }
    }

    /**
     * Shows a redeemed item's serial. First it may replace privilege_message with a status text
     * chosen from purchasing, then unescapes &lt; and &gt;. With no barcode_type it builds the
     * text-only dialog here; otherwise it passes the regenerated message and all other arguments
     * to showDialogSerialBarcode. All times are in seconds, and the countdown treats server_time
     * as the server clock value taken when the device clock read local_time.
     */
    public static void showDialogSerial(Activity activityContext, Handler objHandler, Purchasing purchasing, String campaign_id, String agencyid, String agencyname, int location_agency_id, String type, String serial, String barcode_type, String privilege_message, long redeem_date, int minutes_valid_after_used, String cat_id, long server_time, long local_time, NFCTag paramNFCTag) {
        if (!activityContext.isFinishing()) {

            // Defaults to the caller's text; each branch below overwrites it, and any case no
            // branch covers keeps it unchanged.
            String privilege_message_regen = privilege_message;
            LanguageSetting.SetLanguage(activityContext);
            // A null purchasing skips all status handling and the caller's message is used as it
            // is.
            if (purchasing != null) {
                // When the purchase's agency differs from the user's sponsor, the message depends
                // on Type "3", "2" or "1", or "0". When it matches, only a Type "0" purchase with
                // HasWinner true changes the message and every other case keeps the caller's text.
                // AgencyID must be non-null here.
                if (!purchasing.AgencyID.equals(UserLogin.GetSponsorID(activityContext))) {
                    // Type "3" tests in order Delivered, then IsSpecificPrintVoucher, then an
                    // unused item with ExpireIn of zero or more; for example Delivered false,
                    // IsSpecificPrintVoucher false and ExpireIn -1 match none and keep the
                    // caller's text.
                    if (purchasing.Type.equals("3")) {
                        if (purchasing.Delivered) {
                            //สินค้าถูกจัดส่ง
                            if (purchasing.IsShipped) {
                                //สินค้าถูกส่ง
                                try {
                                    privilege_message_regen = activityContext.getString(R.string.purchasing_buy_dec_3);
                                    // The parcel number is appended only when present and
                                    // non-empty; the result is the purchasing_buy_dec_3 text, a
                                    // space, the purchasing_parcel label and then the number with
                                    // no separator between label and number.
                                    if (purchasing.ParcelNo != null && !purchasing.ParcelNo.equals("")) {
                                        privilege_message_regen = privilege_message_regen + " " + activityContext.getString(R.string.purchasing_parcel) + purchasing.ParcelNo;
                                    }

                                } catch (Exception e) {
                                    LogUtil.LogI(TAG, "Exception := " + e.toString());
                                }
                            } else {
                                //สินค้่ายังไม่ส่ง
                                try {
                                    privilege_message_regen = activityContext.getString(R.string.purchasing_buy_dec);
                                } catch (Exception e) {
                                    LogUtil.LogI(TAG, "Exception := " + e.toString());
                                }
                            }
                        } else if (purchasing.IsSpecificPrintVoucher) {

                            //แสกนหน้าร้านเพื่อรับสิทธิ์
                            try {
                                privilege_message_regen = activityContext.getString(R.string.purchasing_buy_dec_5);
                            } catch (Exception e) {
                                LogUtil.LogI(TAG, "Exception := " + e.toString());
                            }

                        } else if (purchasing.ExpireIn >= 0 && !purchasing.IsUsed) {
                            //สินค้ายังไม่ใช้
                            try {
                                privilege_message_regen = activityContext.getString(R.string.purchasing_use_this_shope);
                            } catch (Exception e) {
                                LogUtil.LogI(TAG, "Exception := " + e.toString());
                            }
                        }
                    } else if (purchasing.Type.equals("2") || purchasing.Type.equals("1")) {
                        if (purchasing.IsShipped) {
                            //สินค้าถูกส่ง
                            try {
                                privilege_message_regen = activityContext.getString(R.string.purchasing_buy_dec_3);
                                if (purchasing.ParcelNo != null && !purchasing.ParcelNo.equals("")) {
                                    privilege_message_regen = privilege_message_regen + " " + activityContext.getString(R.string.purchasing_parcel) + purchasing.ParcelNo;
                                }
                            } catch (Exception e) {
                                LogUtil.LogI(TAG, "Exception := " + e.toString());
                            }
                        } else {
                            if (purchasing.Delivered) {
                                //สินค้าถูกจัดส่ง
                                String address = UserLogin.GetAddress(activityContext);
                                // A delivered but unshipped item needs a stored address: an empty
                                // address selects purchasing_no_address instead of
                                // purchasing_buy_dec. GetAddress must return non-null for this
                                // equals call.
                                if (!address.equals("")) {
                                    try {
                                        privilege_message_regen = activityContext.getString(R.string.purchasing_buy_dec);
                                    } catch (Exception e) {
                                        LogUtil.LogI(TAG, "Exception := " + e.toString());
                                    }
                                } else {
                                    try {
                                        privilege_message_regen = activityContext.getString(R.string.purchasing_no_address);
                                    } catch (Exception e) {
                                        LogUtil.LogI(TAG, "Exception := " + e.toString());
                                    }
                                }
                            } else if (purchasing.IsSpecificPrintVoucher) {

                                //แสกนหน้าร้านเพื่อรับสิทธิ์
                                try {
                                    privilege_message_regen = activityContext.getString(R.string.purchasing_buy_dec_5);
                                } catch (Exception e) {
                                    LogUtil.LogI(TAG, "Exception := " + e.toString());
                                }

                            } else if (purchasing.ExpireIn >= 0 && !purchasing.IsUsed) {
                                try {
                                    privilege_message_regen = activityContext.getString(R.string.purchasing_use_this_shope);
                                } catch (Exception e) {
                                    LogUtil.LogI(TAG, "Exception := " + e.toString());
                                }
                            }
                        }

                    } else if (purchasing.Type.equals("0")) {
                        //raffle
                        if (purchasing.HasWinner) {
                            // Reached only when HasWinner is true: a winner gets
                            // purchasing_draw_message_3 followed by CRLF and the caller's original
                            // privilege_message, anyone else gets purchasing_draw_message_2 alone.
                            if (purchasing.IsWinner) {
                                try {
                                    privilege_message_regen = activityContext.getString(R.string.purchasing_draw_message_3);
                                } catch (Exception e) {
                                    LogUtil.LogI(TAG, "Exception := " + e.toString());
                                }
                                // Appends the original argument, not the regenerated value, so the
                                // result is message_3 + "\r\n" + privilege_message.
                                privilege_message_regen = privilege_message_regen + "\r\n" + privilege_message;
                            } else {
                                try {
                                    privilege_message_regen = activityContext.getString(R.string.purchasing_draw_message_2);
                                } catch (Exception e) {
                                    LogUtil.LogI(TAG, "Exception := " + e.toString());
                                }
                            }
                        } else {
                            // With no winner yet purchasing_draw_message_1 is used.
                            try {
                                privilege_message_regen = activityContext.getString(R.string.purchasing_draw_message_1);
                            } catch (Exception e) {
                                LogUtil.LogI(TAG, "Exception := " + e.toString());
                            }
                        }
                    }
                } else {
                    // Same-sponsor branch: only Type "0" is rewritten, and only when HasWinner is
                    // true, so a Type "0" purchase without a winner keeps the caller's message
                    // here, while the other-sponsor branch shows purchasing_draw_message_1 for it.
                    if (purchasing.Type.equals("0")) {
                        //raffle
                        if (purchasing.HasWinner) {
                            if (purchasing.IsWinner) {
                                try {
                                    privilege_message_regen = activityContext.getString(R.string.purchasing_draw_message_3);
                                } catch (Exception e) {
                                    LogUtil.LogI(TAG, "Exception := " + e.toString());
                                }
                                privilege_message_regen = privilege_message_regen + "\r\n" + privilege_message;
                            } else {
                                try {
                                    privilege_message_regen = activityContext.getString(R.string.purchasing_draw_message_2);
                                } catch (Exception e) {
                                    LogUtil.LogI(TAG, "Exception := " + e.toString());
                                }
                            }
                        }
                    }
                }
            }

            // This log and the two replacements below call methods on the text, so
            // privilege_message must be non-null whenever no branch replaces it.
            LogUtil.LogI("PONG", "privilege_message_regen=" + privilege_message_regen);

            // Turns entity-escaped brackets into real tags before rendering:
            // "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>". Other entities such as &amp; are left
            // as they are. Neither pattern holds a regex metacharacter, so replaceAll acts as a
            // literal replace.
            privilege_message_regen = privilege_message_regen.replaceAll("&lt;", "<");
            privilege_message_regen = privilege_message_regen.replaceAll("&gt;", ">");

            // A null or empty barcode_type selects the text-only layout built here; any other
            // value goes to showDialogSerialBarcode in the else branch below.
            if (barcode_type == null || barcode_type.equals("")) {
                // These three formatted times are only logged. Each value is in seconds and
                // multiplied by 1000, because SimpleDateFormat formats a Number as epoch
                // milliseconds; no offset is applied here, unlike the redeem date shown on screen.
                String strserver_time = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", LanguageSetting.GetLocale(activityContext)).format(server_time * 1000);
                LogUtil.LogI("DialogUtil", "server_time(" + server_time + ")=" + strserver_time);
                String strlocal_time = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", LanguageSetting.GetLocale(activityContext)).format(local_time * 1000);
                LogUtil.LogI("DialogUtil", "local_time(" + local_time + ")=" + strlocal_time);
                String strredeem_date = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", LanguageSetting.GetLocale(activityContext)).format(redeem_date * 1000);
                LogUtil.LogI("DialogUtil", "redeem_date(" + redeem_date + ")=" + strredeem_date);

                final Dialog dialogSerial = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
                dialogSerial.setContentView(R.layout.dialog_serial);
                // Stops this dialog's countdown only, so a dialog opened next cannot clear it.
                final AtomicBoolean isFinish = new AtomicBoolean(false);

                RelativeLayout layoutHeader = (RelativeLayout) dialogSerial.findViewById(R.id.layoutHeader);
                final ImageView imgCampaign = (ImageView) dialogSerial.findViewById(R.id.imgCampaign);
                final TextView tvCampaign = (TextView) dialogSerial.findViewById(R.id.tvCampaign);
                final TextView tvSerial = (TextView) dialogSerial.findViewById(R.id.tvSerial);
                final WebView webPrivilegeMessage = (WebView) dialogSerial.findViewById(R.id.webPrivilegeMessage);
                final TextView tvDateTime = (TextView) dialogSerial.findViewById(R.id.tvDateTime);

                final ImageView imgClose = (ImageView) dialogSerial.findViewById(R.id.imgClose);
                final ImageView imgHistory = (ImageView) dialogSerial.findViewById(R.id.imgHistory);
                TextView tvClose = (TextView) dialogSerial.findViewById(R.id.tvClose);
                TextView tvHistory = (TextView) dialogSerial.findViewById(R.id.tvHistory);


                Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
                tvCampaign.setTypeface(font);
                tvDateTime.setTypeface(font);
                tvClose.setTypeface(font);
                tvHistory.setTypeface(font);

                // The history controls exist in the layout but this dialog always hides them.
                imgHistory.setVisibility(View.GONE);
                tvHistory.setVisibility(View.GONE);

                tvCampaign.setText(agencyname);

                // The serial is padded with one space on each side; on expiry the countdown swaps
                // it for a masked placeholder padded the same way.
                tvSerial.setText(" " + serial + " ");

                // Header background and serial colour follow the category: cat_id is compared with
                // category ids stored as admin config under the GIFT_CAT_* keys, and an id
                // matching none of the four gets cat_all and back_info_6. cat_id must be non-null
                // because equals is called on it.
                int color_cat_all = activityContext.getResources().getColor(R.color.cat_all);
                int color = color_cat_all;

                if (cat_id.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_RESTAURANT"))) {
                    color = activityContext.getResources().getColor(R.color.cat_restaurant);
                    layoutHeader.setBackgroundResource(R.drawable.back_info_2);

                } else if (cat_id.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_DESSERTS"))) {
                    color = activityContext.getResources().getColor(R.color.cat_desserts);
                    layoutHeader.setBackgroundResource(R.drawable.back_info_3);
                } else if (cat_id.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_BEAUTY"))) {
                    color = activityContext.getResources().getColor(R.color.cat_beauty);
                    layoutHeader.setBackgroundResource(R.drawable.back_info_4);
                } else if (cat_id.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_MUSIC"))) {
                    color = activityContext.getResources().getColor(R.color.cat_music);
                    layoutHeader.setBackgroundResource(R.drawable.back_info_5);
                } else {
                    color = activityContext.getResources().getColor(R.color.cat_all);
                    layoutHeader.setBackgroundResource(R.drawable.back_info_6);
                }

                tvSerial.setTextColor(color);
                // The shown redeem time is redeem_date less 25200 seconds, turned into
                // milliseconds: redeem_date 100000 formats the instant 74800000 ms. The countdown
                // subtracts the same 25200 when it computes expiry, and when it runs it replaces
                // this text on its first tick.
                String strRedeemDate = new SimpleDateFormat("dd MMM yyyy HH:mm", LanguageSetting.GetLocale(activityContext)).format(new Date((redeem_date - 25200L) * 1000));
                tvDateTime.setText("| " + strRedeemDate + " |");

                String img_campaign = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + campaign_id + "/picture";

                Glide.with(activityContext).load(img_campaign).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgCampaign);
                // A non-empty privilege text takes the serial's place: the serial TextView is
                // hidden and the text is rendered as HTML in the WebView, with every "<serial>"
                // tag replaced by the serial. The countdown lives only in the else branch, so a
                // dialog showing privilege text never counts down.
                if (!privilege_message_regen.equals("")) {
                    tvSerial.setVisibility(View.GONE);
                    webPrivilegeMessage.setVisibility(View.VISIBLE);

                    String str_privilege_message = privilege_message_regen;
                    str_privilege_message = str_privilege_message.replaceAll("<serial>", serial);

                    // The inline stylesheet maps a family named 'verdana' to the bundled
                    // calibri.ttf asset and sets 18pt body text; loadDataWithBaseURL with a null
                    // base URL loads the string as UTF-8 HTML.
                    String head = "<head><style>@font-face {font-family: 'verdana';" +
                            "src: url('file:///android_asset/fonts/calibri.ttf');}body " +
                            "{font-family: 'verdana';font-size:18pt;font-style:normal;}</style></head>";
                    String htmlData = "<html>" + head + "<body>" + str_privilege_message + "</body></html>";
                    webPrivilegeMessage.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
                } else {
                    // Type "0" shows the serial without a countdown; any other type counts down
                    // unless it never expires.
                    if (!type.equals("0")) {
                        final String strRemain = activityContext.getString(R.string.campaign_redeem_error_remain);
                        final String strExpire = activityContext.getString(R.string.campaign_redeem_error_expire);

                        // IsNeverExpire comes from purchasing.NeverExpire, false when purchasing
                        // is null, and is forced true when minutes_valid_after_used is 0, so zero
                        // minutes means no countdown rather than an instantly expired code.
                        boolean IsNeverExpire = false;
                        LogUtil.LogI("OAT", "IsNeverExpire1= " + IsNeverExpire);
                        if (purchasing != null) {
                            IsNeverExpire = purchasing.NeverExpire;
                        }
                        LogUtil.LogI("OAT", "IsNeverExpire2= " + IsNeverExpire);
                        if (minutes_valid_after_used == 0) {
                            IsNeverExpire = true;
                        }
                        LogUtil.LogI("OAT", "IsNeverExpire3= " + IsNeverExpire);
                        if (!IsNeverExpire) {
                            // The countdown runs on a new plain thread and loops once a second
                            // while the activity is not finishing and this dialog's isFinish is
                            // clear. Closing, cancelling or reaching expiry sets the flag, and the
                            // loop ends after its current sleep. Views are touched only through
                            // runOnUiThread.
                            final Runnable runnable = new Runnable() {

                                @Override
                                public void run() {
                                    while (!activityContext.isFinishing() && !isFinish.get()) {
                                        try {
                                            // Expiry is redeem_date - 25200 + minutes * 60
                                            // seconds; for a used Type "3" purchase UsedDate takes
                                            // redeem_date's place. Redeem_date 100000 with 30
                                            // minutes gives 100000 - 25200 + 1800 = 76600. It is
                                            // recomputed each tick from inputs that do not change.
                                            long expire_time = redeem_date - 25200l + (minutes_valid_after_used * 60);
                                            if (purchasing != null)
                                                if (purchasing.Type.equals("3")) {
                                                    if (purchasing.IsUsed) {
                                                        expire_time = purchasing.UsedDate - 25200l + (minutes_valid_after_used * 60);
                                                    }
                                                }
                                            Date dateNow = new Date();
                                            // Estimates the current server time without a network
                                            // call by adding the device seconds elapsed since
                                            // local_time to server_time: server_time 75000,
                                            // local_time 900 and a device clock now at 950 give
                                            // 75050. Moving the device clock after local_time
                                            // shifts the result by the same amount.
                                            long add_time = (dateNow.getTime() / 1000l) - local_time;
                                            long server_time_running = server_time + add_time;

                                            String strText;
                                            // The comparison is strict: when server_time_running
                                            // equals expire_time the remaining time is 0 and shows
                                            // as 0:00:00; one second later the serial is masked,
                                            // the expire text is shown and isFinish is set, so
                                            // that tick is the last.
                                            if (server_time_running > expire_time) {
                                                activityContext.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tvSerial.setText(" XXXXXXXXX ");
                                                    }
                                                });
                                                strText = strExpire;
                                                isFinish.set(true);
                                            } else {

                                                // Splits the remaining seconds into h:mm:ss with
                                                // minutes and seconds zero-padded and hours
                                                // unpadded: 3725 gives 1, 2 and 5, shown as
                                                // "1:02:05", and 90061 gives "25:01:01" because
                                                // hours are never folded into days.
                                                long remain_time = expire_time - server_time_running;
                                                long hours = remain_time / 3600;
                                                long minutes = (remain_time % 3600) / 60;
                                                long seconds = remain_time % 60;

                                                String strMinute = "";
                                                if (minutes < 10) {
                                                    strMinute = "0" + minutes;
                                                } else {
                                                    strMinute = "" + minutes;
                                                }
                                                String strSecond = "";
                                                if (seconds < 10) {
                                                    strSecond = "0" + seconds;
                                                } else {
                                                    strSecond = "" + seconds;
                                                }

                                                String timeString = hours + ":" + strMinute + ":" + strSecond;

                                                strText = strRemain + " " + timeString;
                                            }

                                            // strText is copied into a final local so the
                                            // UI-thread Runnable can capture it.
                                            final String strTextFinal = strText;
                                            activityContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvDateTime.setText(strTextFinal);
                                                }
                                            });

                                        } catch (Exception e) {
                                            // A failing tick is only logged, and the loop goes on
                                            // with the next tick.
                                            LogUtil.LogW("DialogUtil", "(Exception|showDialogSerial):" + e.getMessage());
                                        }
                                        try {
                                            // One-second tick; an interrupt is logged and the loop
                                            // continues, so only the flag or a finishing activity
                                            // stops it.
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            LogUtil.LogW("DialogUtil", "(InterruptedException|showDialogSerial):" + e.getMessage());
                                        }
                                    }
                                }
                            };
                            Thread thread = new Thread(runnable);
                            thread.start();
                        }


                    }
                }
                // Before dismissing, the next action of a chained NFC tag runs when one is
                // present: ActionName, which must be non-null, is compared case-insensitively with
                // Status, Share, CheckIn and ReDeem, and any other name runs nothing. Setting
                // isFinish after the dismiss stops this dialog's countdown.
                imgClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (paramNFCTag != null && paramNFCTag.NextNFCTag != null) {
                            if (paramNFCTag.NextNFCTag.ActionName.toLowerCase().equals("Status".toLowerCase())) {
                                NfcUtils.Action_Status(paramNFCTag.NextNFCTag, activityContext, objHandler);
                            } else if (paramNFCTag.NextNFCTag.ActionName.toLowerCase().equals("Share".toLowerCase())) {
                                NfcUtils.Action_Share(paramNFCTag.NextNFCTag, null, activityContext, objHandler);
                            } else if (paramNFCTag.NextNFCTag.ActionName.toLowerCase().equals("CheckIn".toLowerCase())) {
                                NfcUtils.Action_CheckIn(paramNFCTag.NextNFCTag, activityContext, objHandler);
                            } else if (paramNFCTag.NextNFCTag.ActionName.toLowerCase().equals("ReDeem".toLowerCase())) {
                                NfcUtils.Action_ReDeem(paramNFCTag.NextNFCTag, activityContext);
                            }
                        }
                        dialogSerial.dismiss();
                        isFinish.set(true);
                    }
                });
                // Cancelling, for example by the back key, bypasses the close button, so the flag
                // is set here too to stop the countdown; the NFC follow-up action runs only
                // through the close button.
                dialogSerial.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isFinish.set(true);
                    }
                });

                WindowManager.LayoutParams WMLP = dialogSerial.getWindow().getAttributes();
                WMLP.gravity = Gravity.CENTER;
                dialogSerial.getWindow().setAttributes(WMLP);

                dialogSerial.show();


            } else {
                // The message handed over is already regenerated and unescaped, so the barcode
                // dialog does not repeat the purchasing logic.
                showDialogSerialBarcode(activityContext, objHandler, purchasing, campaign_id, agencyid, agencyname, location_agency_id, type, serial, barcode_type, privilege_message_regen, redeem_date, minutes_valid_after_used, cat_id, server_time, local_time, paramNFCTag);
            }
        }
    }

    /**
     * Follows the same layout, category and countdown rules as the text-only serial dialog, but
     * draws the serial as a barcode of barcode_type above the serial text, and renders a privilege
     * message into a TextView through Html.fromHtml instead of a WebView. Called only from
     * showDialogSerial, with a non-empty barcode_type and an already regenerated message.
     */
    private static void showDialogSerialBarcode(Activity activityContext, Handler objHandler, Purchasing purchasing, String campaign_id, String agencyid, String agencyname, int location_agency_id, String type, String serial, String barcode_type, String privilege_message, long redeem_date, int minutes_valid_after_used, String cat_id, long server_time, long local_time, NFCTag paramNFCTag) {
        if (!activityContext.isFinishing()) {
            // Logged only; this method formats to the minute, where showDialogSerial logs to the
            // second.
            String strserver_time = new SimpleDateFormat("dd MMM yyyy HH:mm", LanguageSetting.GetLocale(activityContext)).format(server_time * 1000);
            LogUtil.LogI("DialogUtil", "server_time(" + server_time + ")=" + strserver_time);
            String strlocal_time = new SimpleDateFormat("dd MMM yyyy HH:mm", LanguageSetting.GetLocale(activityContext)).format(local_time * 1000);
            LogUtil.LogI("DialogUtil", "local_time(" + local_time + ")=" + strlocal_time);
            String strredeem_date = new SimpleDateFormat("dd MMM yyyy HH:mm", LanguageSetting.GetLocale(activityContext)).format(redeem_date * 1000);
            LogUtil.LogI("DialogUtil", "redeem_date(" + redeem_date + ")=" + strredeem_date);

            final Dialog dialogSerial = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogSerial.setContentView(R.layout.dialog_serial_barcode);
            // Stops this dialog's countdown only, so a dialog opened next cannot clear it.
            final AtomicBoolean isFinish = new AtomicBoolean(false);


            RelativeLayout layoutHeader = (RelativeLayout) dialogSerial.findViewById(R.id.layoutHeader);
            final ImageView imgCampaign = (ImageView) dialogSerial.findViewById(R.id.imgCampaign);
            final TextView tvCampaign = (TextView) dialogSerial.findViewById(R.id.tvCampaign);
            final ImageView imgBarcode = (ImageView) dialogSerial.findViewById(R.id.imgBarcode);
            final TextView tvSerial = (TextView) dialogSerial.findViewById(R.id.tvSerial);
            final TextView tvPrivilegeMessage = (TextView) dialogSerial.findViewById(R.id.tvPrivilegeMessage);
            final TextView tvDateTime = (TextView) dialogSerial.findViewById(R.id.tvDateTime);

            final ImageView imgClose = (ImageView) dialogSerial.findViewById(R.id.imgClose);
            final ImageView imgHistory = (ImageView) dialogSerial.findViewById(R.id.imgHistory);
            TextView tvClose = (TextView) dialogSerial.findViewById(R.id.tvClose);
            TextView tvHistory = (TextView) dialogSerial.findViewById(R.id.tvHistory);


            Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvCampaign.setTypeface(font);
            tvDateTime.setTypeface(font);
            tvClose.setTypeface(font);
            tvHistory.setTypeface(font);
            // The privilege TextView also gets the font here, since it stands in for the WebView
            // of the text-only dialog.
            tvPrivilegeMessage.setTypeface(font);


            imgHistory.setVisibility(View.GONE);
            tvHistory.setVisibility(View.GONE);

            tvCampaign.setText(agencyname);
            int color_cat_all = activityContext.getResources().getColor(R.color.cat_all);
            int color = color_cat_all;

            if (cat_id.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_RESTAURANT"))) {
                color = activityContext.getResources().getColor(R.color.cat_restaurant);
                layoutHeader.setBackgroundResource(R.drawable.back_info_2);

            } else if (cat_id.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_DESSERTS"))) {
                color = activityContext.getResources().getColor(R.color.cat_desserts);
                layoutHeader.setBackgroundResource(R.drawable.back_info_3);
            } else if (cat_id.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_BEAUTY"))) {
                color = activityContext.getResources().getColor(R.color.cat_beauty);
                layoutHeader.setBackgroundResource(R.drawable.back_info_4);
            } else if (cat_id.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_MUSIC"))) {
                color = activityContext.getResources().getColor(R.color.cat_music);
                layoutHeader.setBackgroundResource(R.drawable.back_info_5);
            } else {
                color = activityContext.getResources().getColor(R.color.cat_all);
                layoutHeader.setBackgroundResource(R.drawable.back_info_6);
            }

            tvSerial.setTextColor(color);
            String strRedeemDate = new SimpleDateFormat("dd MMM yyyy HH:mm", LanguageSetting.GetLocale(activityContext)).format(new Date((redeem_date - 25200L) * 1000));
            tvDateTime.setText("| " + strRedeemDate + " |");

            String img_campaign = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + campaign_id + "/picture";
            Glide.with(activityContext).load(img_campaign).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgCampaign);

            // A non-empty message hides both serial and barcode and shows the message instead;
            // this path generates no barcode and starts no countdown.
            if (!privilege_message.equals("")) {
                tvSerial.setVisibility(View.GONE);
                imgBarcode.setVisibility(View.GONE);
                tvPrivilegeMessage.setVisibility(View.VISIBLE);

                String str_privilege_message = privilege_message;
                // Html.fromHtml renders a limited set of basic tags; with serial "AB12", "Code:
                // <serial>" becomes "Code: AB12" before parsing.
                CharSequence strPrivilege = Html.fromHtml(str_privilege_message.replaceAll("<serial>", serial));
                tvPrivilegeMessage.setText(strPrivilege);
            } else {
                // For type "0" neither the serial text nor the barcode is filled in, so the
                // layout's own content stays.
                if (!type.equals("0")) {
                    String strRemain = activityContext.getString(R.string.campaign_redeem_error_remain);
                    String strExpire = activityContext.getString(R.string.campaign_redeem_error_expire);

                    tvSerial.setText(" " + serial + " ");


                    // Barcode creation is guarded twice: the outer try covers building the intent
                    // and the encoder, the inner one the bitmap encoding. On either failure the
                    // error is logged, imgBarcode keeps its layout content and the dialog still
                    // opens.
                    try {
                        Intent intent = genIntentForXZing(barcode_type, serial, imgBarcode);
                        // The intent is handed to QRCodeEncoder with 500 and false, and
                        // encodeAsBitmap yields the image placed into imgBarcode.
                        QRCodeEncoder encoder = new QRCodeEncoder(activityContext, intent, 500, false);
                        try {
                            Bitmap bitmap = encoder.encodeAsBitmap();
                            imgBarcode.setImageBitmap(bitmap);
                        } catch (Exception ex) {
                            LogUtil.LogE("ZXING", "(WriterException):" + ex.getMessage());
                        }
                    } catch (Exception e) {
                        LogUtil.LogE("ZXING", "(Exception):" + e.getMessage());
                    }

                    // Same never-expire rule as the text-only dialog: purchasing.NeverExpire, or
                    // zero minutes.
                    boolean IsNeverExpire = false;
                    if (purchasing != null) {
                        IsNeverExpire = purchasing.NeverExpire;
                    }
                    if (minutes_valid_after_used == 0) {
                        IsNeverExpire = true;
                    }
                    if (!IsNeverExpire) {
                        // Same countdown loop as in showDialogSerial, except that on expiry the
                        // barcode image is hidden as well as the serial being masked, so no
                        // barcode stays visible once expired.
                        final Runnable runnable = new Runnable() {

                            @Override
                            public void run() {
                                while (!activityContext.isFinishing() && !isFinish.get()) {
                                    try {

                                        // Same formula as before: a used Type "3" purchase with
                                        // UsedDate 200000 and 10 minutes gives 200000 - 25200 +
                                        // 600 = 175400.
                                        long expire_time = redeem_date - 25200l + (minutes_valid_after_used * 60);
                                        if (purchasing != null)
                                            if (purchasing.Type.equals("3")) {
                                                if (purchasing.IsUsed) {
                                                    expire_time = purchasing.UsedDate - 25200l + (minutes_valid_after_used * 60);
                                                }
                                            }
                                        Date dateNow = new Date();
                                        long add_time = (dateNow.getTime() / 1000l) - local_time;
                                        // Server time advanced by the device seconds elapsed since
                                        // local_time, as in showDialogSerial.
                                        long server_time_running = server_time + add_time;

                                        String strText;
                                        if (server_time_running > expire_time) {
                                            activityContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvSerial.setText(" XXXXXXXXX ");
                                                    imgBarcode.setVisibility(View.GONE);
                                                }
                                            });
                                            strText = strExpire;
                                            isFinish.set(true);
                                        } else {

                                            // Remaining seconds become h:mm:ss; 59 gives "0:00:59"
                                            // and 600 gives "0:10:00".
                                            long remain_time = expire_time - server_time_running;
                                            long hours = remain_time / 3600;
                                            long minutes = (remain_time % 3600) / 60;
                                            long seconds = remain_time % 60;

                                            String strMinute = "";
                                            if (minutes < 10) {
                                                strMinute = "0" + minutes;
                                            } else {
                                                strMinute = "" + minutes;
                                            }
                                            String strSecond = "";
                                            if (seconds < 10) {
                                                strSecond = "0" + seconds;
                                            } else {
                                                strSecond = "" + seconds;
                                            }

                                            String timeString = hours + ":" + strMinute + ":" + strSecond;

                                            strText = strRemain + " " + timeString;
                                        }


                                        final String strTextFinal = strText;
                                        activityContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvDateTime.setText(strTextFinal);
                                            }
                                        });

                                    } catch (Exception e) {
                                        LogUtil.LogW("DialogUtil", "(Exception|showDialogSerial):" + e.getMessage());
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        LogUtil.LogW("DialogUtil", "(InterruptedException|showDialogSerial):" + e.getMessage());
                                    }
                                }
                            }
                        };
                        Thread thread = new Thread(runnable);
                        thread.start();
                    }

                }
            }

            // Close runs the chained NFC action if one is present, then dismisses and stops the
            // countdown, with the same name mapping as in showDialogSerial.
            imgClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (paramNFCTag != null && paramNFCTag.NextNFCTag != null) {
                        if (paramNFCTag.NextNFCTag.ActionName.toLowerCase().equals("Status".toLowerCase())) {
                            NfcUtils.Action_Status(paramNFCTag.NextNFCTag, activityContext, objHandler);
                        } else if (paramNFCTag.NextNFCTag.ActionName.toLowerCase().equals("Share".toLowerCase())) {
                            NfcUtils.Action_Share(paramNFCTag.NextNFCTag, null, activityContext, objHandler);
                        } else if (paramNFCTag.NextNFCTag.ActionName.toLowerCase().equals("CheckIn".toLowerCase())) {
                            NfcUtils.Action_CheckIn(paramNFCTag.NextNFCTag, activityContext, objHandler);
                        } else if (paramNFCTag.NextNFCTag.ActionName.toLowerCase().equals("ReDeem".toLowerCase())) {
                            NfcUtils.Action_ReDeem(paramNFCTag.NextNFCTag, activityContext);
                        }
                    }
                    dialogSerial.dismiss();
                    isFinish.set(true);

                }
            });
            // Cancelling also stops this dialog's countdown thread.
            dialogSerial.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    isFinish.set(true);
                }
            });

            WindowManager.LayoutParams WMLP = dialogSerial.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogSerial.getWindow().setAttributes(WMLP);

            dialogSerial.show();
        }

    }

    /**
     * Shows a campaign's name and detail as HTML with Continue and Close buttons. Continue fills
     * placeholder tokens in campaign.CustomInput to form a URL and opens it in
     * WebViewCustomInputActivity through startActivityForResult with request code 20, so the
     * result comes back to activityContext's onActivityResult. Both buttons dismiss the dialog and
     * set gIsFinish to true.
     */
    public static void showDialogContinueUrl(Activity activityContext, Handler objHandler, final CampaignView campaign, NFCTag paramNFCTag) {
        if (!activityContext.isFinishing()) {
            final Dialog dialogContinueUrl = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogContinueUrl.setContentView(R.layout.dialog_continue_url);


            RelativeLayout layoutHeader = (RelativeLayout) dialogContinueUrl.findViewById(R.id.layoutHeader);
            final ImageView imgCampaign = (ImageView) dialogContinueUrl.findViewById(R.id.imgCampaign);
            final TextView tvCampaign = (TextView) dialogContinueUrl.findViewById(R.id.tvCampaign);
            final WebView webPrivilegeMessage = (WebView) dialogContinueUrl.findViewById(R.id.webPrivilegeMessage);

            ImageView imgClose = (ImageView) dialogContinueUrl.findViewById(R.id.imgClose);
            final ImageView imgContinue = (ImageView) dialogContinueUrl.findViewById(R.id.imgContinue);
            TextView tvClose = (TextView) dialogContinueUrl.findViewById(R.id.tvClose);
            TextView tvContinue = (TextView) dialogContinueUrl.findViewById(R.id.tvContinue);


            Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvCampaign.setTypeface(font);
            tvClose.setTypeface(font);
            tvContinue.setTypeface(font);

            tvCampaign.setText(campaign.AgencyName);


            int color_cat_all = activityContext.getResources().getColor(R.color.cat_all);
            int color = color_cat_all;

            // campaign.CategoryID picks the header background with the same GIFT_CAT_* rules as
            // the serial dialogs; CategoryID must be non-null.
            if (campaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_RESTAURANT"))) {
                color = activityContext.getResources().getColor(R.color.cat_restaurant);
                layoutHeader.setBackgroundResource(R.drawable.back_info_2);

            } else if (campaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_DESSERTS"))) {
                color = activityContext.getResources().getColor(R.color.cat_desserts);
                layoutHeader.setBackgroundResource(R.drawable.back_info_3);
            } else if (campaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_BEAUTY"))) {
                color = activityContext.getResources().getColor(R.color.cat_beauty);
                layoutHeader.setBackgroundResource(R.drawable.back_info_4);
            } else if (campaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(activityContext, "GIFT_CAT_MUSIC"))) {
                color = activityContext.getResources().getColor(R.color.cat_music);
                layoutHeader.setBackgroundResource(R.drawable.back_info_5);
            } else {
                color = activityContext.getResources().getColor(R.color.cat_all);
                layoutHeader.setBackgroundResource(R.drawable.back_info_6);
            }

            // Name and Detail are inserted as raw HTML, so any markup in them is rendered by the
            // WebView; Name is set larger and on its own line through the br tag.
            String str_message = "<font size='+2'>" + campaign.Name + "</font><br>";
            str_message += "<font size='+1'>" + campaign.Detail + "</font>";

            String head = "<head><style>@font-face {font-family: 'verdana';" +
                    "src: url('file:///android_asset/fonts/calibri.ttf');}body " +
                    "{font-family: 'verdana';font-size:18pt;font-style:normal;}</style></head>";
            String htmlData = "<html>" + head + "<body>" + str_message + "</body></html>";
            webPrivilegeMessage.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);


            String img_campaign = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + campaign.ID + "/picture";
            Glide.with(activityContext).load(img_campaign).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgCampaign);


            imgContinue.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogContinueUrl.dismiss();
                    gIsFinish = true;
                    // CustomInput is a URL template: each {name} token below is replaced by a
                    // value, most of them URL-encoded as UTF-8. replace changes every occurrence
                    // of a token, and a token the template lacks is simply skipped.
                    String url = campaign.CustomInput;

                    // This group shares one try: if any lookup or encoding in it throws, the
                    // remaining replacements of the group are skipped and those tokens stay in the
                    // URL as literal text.
                    try {
                        url = url.replace("{campaign_id}", URLEncoder.encode(BBUtil.CtypeString(campaign.ID), "UTF-8"));
                        url = url.replace("{token}", URLEncoder.encode(UserLogin.GetTokenBuzzeBeesForBuyPoint(activityContext), "UTF-8"));
                        // The return and cancel tokens get fixed, unencoded marker strings rather
                        // than computed values.
                        url = url.replace("{return_url}", "bzbs_return_url");
                        url = url.replace("{cancel_url}", "bzbs_cancel_url");
                        url = url.replace("{locale}", URLEncoder.encode(UserLogin.GetLocale(activityContext), "UTF-8"));
                        url = url.replace("{user_id}", URLEncoder.encode(UserLogin.GetUserId(activityContext), "UTF-8"));


                    } catch (Exception e) {
                        LogUtil.LogI(TAG, "Exception|replaceurl|1 := " + e.toString());
                    }

                    // Each device token has its own try, and its catch replaces just that token
                    // with an empty string, so one failing value does not affect the others.
                    DeviceHelper deviceHelper = new DeviceHelper(activityContext);
                    try {
                        url = url.replace("{version}", URLEncoder.encode(deviceHelper.getAppVersionName(), "UTF-8"));
                    } catch (Exception e) {
                        url = url.replace("{version}", "");
                        LogUtil.LogI(TAG, "Exception|version := " + e.toString());
                    }
                    try {
                        url = url.replace("{imie}", URLEncoder.encode(deviceHelper.getRealDeviceId(), "UTF-8"));
                    } catch (Exception e) {
                        url = url.replace("{imie}", "");
                        LogUtil.LogI(TAG, "Exception|imie := " + e.toString());
                    }
                    try {
                        url = url.replace("{model}", URLEncoder.encode(deviceHelper.getDeviceModel(), "UTF-8"));
                    } catch (Exception e) {
                        url = url.replace("{model}", "");
                        LogUtil.LogI(TAG, "Exception|model := " + e.toString());
                    }
                    try {
                        url = url.replace("{manufacturer}", URLEncoder.encode(deviceHelper.getDeviceManufacturer(), "UTF-8"));
                    } catch (Exception e) {
                        url = url.replace("{manufacturer}", "");
                        LogUtil.LogI(TAG, "Exception|manufacturer := " + e.toString());
                    }
                    try {
                        url = url.replace("{androidid}", URLEncoder.encode(deviceHelper.getAndroidID(), "UTF-8"));
                    } catch (Exception e) {
                        url = url.replace("{androidid}", "");
                        LogUtil.LogI(TAG, "Exception|androidid := " + e.toString());
                    }
                    try {
                        url = url.replace("{macaddress}", URLEncoder.encode(deviceHelper.getWifiAddress(), "UTF-8"));
                    } catch (Exception e) {
                        url = url.replace("{macaddress}", "");
                        LogUtil.LogI(TAG, "Exception|macaddress := " + e.toString());
                    }
                    try {
                        url = url.replace("{mobileno}", URLEncoder.encode(deviceHelper.getPhoneNumber(), "UTF-8"));
                    } catch (Exception e) {
                        url = url.replace("{mobileno}", "");
                        LogUtil.LogI(TAG, "Exception|mobileno := " + e.toString());
                    }
                    try {
                        url = url.replace("{serialno}", URLEncoder.encode(deviceHelper.getSerialNumber(), "UTF-8"));
                    } catch (Exception e) {
                        url = url.replace("{serialno}", "");
                        LogUtil.LogI(TAG, "Exception|serialno := " + e.toString());
                    }
                    // {bztoken} is replaced before {bztoken2}; the closing brace makes them
                    // different literals, so the first replacement leaves the second token intact.
                    try {
                        url = url.replace("{fbid}", URLEncoder.encode(UserLogin.GetFacebookUID(activityContext), "UTF-8"));
                        url = url.replace("{fbname}", URLEncoder.encode(UserLogin.GetFacebookName(activityContext), "UTF-8"));

                        url = url.replace("{bztoken}", URLEncoder.encode(UserLogin.GetTokenBuzzeBees(activityContext), "UTF-8"));
                        url = url.replace("{bztoken2}", URLEncoder.encode(UserLogin.GetTokenBuzzeBeesForBuyPoint(activityContext), "UTF-8"));
                        Date date = new Date();
                        // {times} gets the current epoch milliseconds as a plain, unencoded
                        // number.
                        url = url.replace("{times}", "" + date.getTime());
                    } catch (Exception e) {
                        LogUtil.LogI(TAG, "Exception|xxx := " + e.toString());
                    }


                    Intent intent = new Intent(activityContext, WebViewCustomInputActivity.class);
                    try {
                        if (!url.startsWith("https://") && !url.startsWith("http://")) {
                            url = "http://" + url;
                        }
                    } catch (Exception e) {
                        LogUtil.LogI(TAG, "Exception|showRedeem := " + e.toString());
                    }
                    intent.putExtra("url", url);
                    // Request code 20 identifies this launch when the activity returns a result.
                    activityContext.startActivityForResult(intent, 20);

                }
            });

            imgClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Close sets gIsFinish as well, so the flag does not tell Close and Continue
                    // apart.
                    dialogContinueUrl.dismiss();
                    gIsFinish = true;

                }
            });

            WindowManager.LayoutParams WMLP = dialogContinueUrl.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogContinueUrl.getWindow().setAttributes(WMLP);

            dialogContinueUrl.show();
        }
    }

    /**
     * Builds a ZXing encode intent for data, mapping barcode_type case-insensitively to a
     * BarcodeFormat name, so "qr_code" selects QR_CODE; an unrecognised name falls back to
     * CODE_128. It also sets imgBarcode's scale type: CENTER_CROP for CODABAR, CODE_39, CODE_93
     * and CODE_128, FIT_CENTER for QR_CODE, and the layout's own scale type for every other
     * format, the fallback included. barcode_type must be non-null.
     */
    private static Intent genIntentForXZing(String barcode_type, String data, ImageView imgBarcode) {
        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.ENCODE");

        if (barcode_type.toUpperCase().equals("AZTEC")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.AZTEC.toString());
        } else if (barcode_type.toUpperCase().equals("CODABAR")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODABAR.toString());
            imgBarcode.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (barcode_type.toUpperCase().equals("CODE_39")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_39.toString());
            imgBarcode.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (barcode_type.toUpperCase().equals("CODE_93")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_93.toString());
            imgBarcode.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (barcode_type.toUpperCase().equals("CODE_128")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.toString());
            imgBarcode.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (barcode_type.toUpperCase().equals("DATA_MATRIX")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.DATA_MATRIX.toString());
        } else if (barcode_type.toUpperCase().equals("EAN_8")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.EAN_8.toString());
        } else if (barcode_type.toUpperCase().equals("EAN_13")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.EAN_13.toString());
        } else if (barcode_type.toUpperCase().equals("ITF")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.ITF.toString());
        } else if (barcode_type.toUpperCase().equals("MAXICODE")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.MAXICODE.toString());
        } else if (barcode_type.toUpperCase().equals("PDF_417")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.PDF_417.toString());
        } else if (barcode_type.toUpperCase().equals("QR_CODE")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
            imgBarcode.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if (barcode_type.toUpperCase().equals("RSS_14")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.RSS_14.toString());
        } else if (barcode_type.toUpperCase().equals("RSS_EXPANDED")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.RSS_EXPANDED.toString());
        } else if (barcode_type.toUpperCase().equals("UPC_A")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.UPC_A.toString());
        } else if (barcode_type.toUpperCase().equals("UPC_E")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.UPC_E.toString());
        } else if (barcode_type.toUpperCase().equals("UPC_EAN_EXTENSION")) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.UPC_EAN_EXTENSION.toString());
        } else {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.toString());
        }

        // ENCODE_TYPE TEXT_TYPE marks ENCODE_DATA as plain text, and here ENCODE_DATA carries the
        // serial.
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        intent.putExtra("ENCODE_DATA", data);

        return intent;
    }

    /**
     * Reports a failed HTTP call. The body is logged first, even when no dialog can be shown. If
     * the body is JSON with an error object carrying a non-empty message, that message is shown in
     * a dialog_message dialog; otherwise a short toast shows a text chosen by whether
     * ConnectionDetector reports an internet connection.
     */
    public static void showDialogHttpFailure(Context activityContext, int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        try {
            // Logged in its own try before any check, so the raw body reaches the log even for a
            // null context; a decoding failure here is ignored.
            String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogE(TAG, "showDialogHttpFailure:" + response_text);
        } catch (Exception ex) {

        }
        try {
            // A null context or a finishing activity ends the call here; the cast again requires
            // an Activity.
            if (activityContext == null || ((Activity) activityContext).isFinishing()) {
                return;
            }
            String response_text = "";
            try {
                response_text = StringUtil.NewString(responseBody);
            } catch (Exception ex) {

            }
            try {

                String message_bzbs = "";
                String message_exception = "";
                try {
                    // A body that is not JSON, or that lacks an "error" object, throws here and
                    // falls to the catch, which picks the toast text from connectivity instead.
                    JSONObject json_result = new JSONObject(response_text);
                    JSONObject json_error = json_result.getJSONObject("error");

                    int error_id = JsonUtil.getInt(json_error, "id");
                    int error_code = JsonUtil.getInt(json_error, "code");
                    message_bzbs = JsonUtil.getString(json_error, "message");

                } catch (Exception ex) {

                    // Only after a parse failure: message_post_error_simple when not connected,
                    // error_unknow_rq otherwise.
                    ConnectionDetector cd = new ConnectionDetector(activityContext);
                    if (!cd.isConnectingToInternet())
                        message_exception = activityContext.getString(R.string.message_post_error_simple);
                    else
                        message_exception = activityContext.getString(R.string.error_unknow_rq);


                }

                // The server message wins whenever it is non-empty; this dialog binds only
                // tvMessage and layoutClose and applies no custom font, unlike showDialogMessage.
                if (message_bzbs != null && !message_bzbs.equals("")) {
                    final Dialog dialogMessage = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
                    dialogMessage.setContentView(R.layout.dialog_message);

                    TextView tvMessage = (TextView) dialogMessage.findViewById(R.id.tvMessage);
                    tvMessage.setText(message_bzbs);
                    RelativeLayout layoutClose = (RelativeLayout) dialogMessage.findViewById(R.id.layoutClose);

                    layoutClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogMessage.dismiss();
                        }
                    });

                    android.view.WindowManager.LayoutParams WMLP = dialogMessage.getWindow().getAttributes();
                    WMLP.gravity = Gravity.CENTER;
                    dialogMessage.getWindow().setAttributes(WMLP);
                    dialogMessage.show();
                } else {
                    Toast.makeText(activityContext, message_exception, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                LogUtil.LogE(TAG, "showDialogHttpFailure:" + ex.getMessage());
            }
        } catch (Exception ex) {
            LogUtil.LogE(TAG, "showDialogHttpFailure:" + ex.getMessage());
            return;
        }
    }

    /**
     * Response handler whose status 200 path shows point_transfer_success and, when AppSetting
     * holds a campaign list activity, asks it to reload points. Any other status shows the
     * server's error message, or point_transfer_error when the body cannot be parsed. The stored
     * context is used for strings and dialogs, so it must be an Activity.
     */
    public static class TransferListener extends AsyncHttpResponseHandler {
        private Context gActivityContext;

        public TransferListener(Context activityContext) {
            gActivityContext = activityContext;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(TransferListener|onComplete)response={" + statusCode + "}:" + response_text);
            // Only 200 counts as success; any other code, 2xx included, takes the error branch.
            if (statusCode == 200) {
                String message = gActivityContext.getString(R.string.point_transfer_success);
                DialogUtil.showDialogMessage(gActivityContext, message);
                if (AppSetting.gCampaignListActivity != null) {
                    AppSetting.gCampaignListActivity.getPoints();
                }

            } else {
                try {

                    JSONObject json_result = new JSONObject(response_text);
                    JSONObject json_error = json_result.getJSONObject("error");

                    String error_id = JsonUtil.getString(json_error, "id");
                    String message = JsonUtil.getString(json_error, "message");
                    // showDialogError needs an Activity context; invalid JSON or a missing "error"
                    // object goes to the fallback message below.
                    DialogUtil.showDialogError(gActivityContext, message);
                } catch (Exception ex) {
                    String message = gActivityContext.getString(R.string.point_transfer_error);
                    DialogUtil.showDialogError(gActivityContext, message);
                }

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Failures go through onSuccess so both outcomes share one status check; a failure
            // with status 500 and a JSON error body, for example, shows the server's message.
            this.onSuccess(statusCode, headers, responseBody);
        }
    }

    /**
     * Same flow as TransferListener, except that a 200 response shows no message and only
     * refreshes points, and errors fall back to point_nottransfer_error.
     */
    public static class NotTransferListener extends AsyncHttpResponseHandler {
        private Context gActivityContext;

        public NotTransferListener(Context activityContext) {
            gActivityContext = activityContext;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            // The body is decoded and logged with its status before the status check.
            String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(NotTransferListener|onComplete)response={" + statusCode + "}:" + response_text);
            if (statusCode == 200) {
                if (AppSetting.gCampaignListActivity != null) {
                    AppSetting.gCampaignListActivity.getPoints();
                }

            } else {
                try {
                    JSONObject json_result = new JSONObject(response_text);
                    JSONObject json_error = json_result.getJSONObject("error");

                    String error_id = JsonUtil.getString(json_error, "id");
                    String message = JsonUtil.getString(json_error, "message");
                    DialogUtil.showDialogError(gActivityContext, message);
                } catch (Exception ex) {
                    String message = gActivityContext.getString(R.string.point_nottransfer_error);
                    DialogUtil.showDialogError(gActivityContext, message);
                }

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Failures share the onSuccess status check, as in TransferListener.
            this.onSuccess(statusCode, headers, responseBody);
        }
    }


}
