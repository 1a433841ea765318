/*
 * Shows the about screen: the version name and code from the package manager, mailto links for
 * reporting problems and for joining, and buttons that open the terms, help and admin screens.
 * onCreate applies the saved language before inflating the layout, then initialLayout fills the
 * text and sets which admin rows are visible from the UserLogin state. Three tap handlers append
 * digits to strClick, and when its tail equals strAdmin, showAdmin reveals every admin row
 * whatever the login state. Toasts are posted through gHandler, which onCreate creates on the main
 * thread.
 */
package com.pelleren.samsung.af.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.samsung.af.BBEnum;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.ResumeUtil;

public class AboutUsActivity extends FragmentActivity {

    private final String LOGCAT = "AboutUsActivity";
    private Handler gHandler;
    private Typeface gFont;
    // click sequence that reveals the admin options; the last taps are matched against it
    private String strAdmin = "1212312121";
    /**
     * Holds every tap from doClick1 to doClick3 for the life of the activity and is never cleared,
     * so matching uses endsWith rather than equality.
     */
    private String strClick = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates with the chosen locale's strings.
        LanguageSetting.SetLanguage(getApplicationContext());
        setContentView(R.layout.about_us);

        gHandler = new Handler();
        // Must be loaded before initialLayout, which applies it to every caption.
        gFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

        initialLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initialLayout() {
        TextView tvHeaderCaption = (TextView) findViewById(R.id.tvHeaderCaption);
        TextView tvVersionCaption = (TextView) findViewById(R.id.tvVersionCaption);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        TextView tvVersionCode = (TextView) findViewById(R.id.tvVersionCode);
        TextView tvTermsCaption = (TextView) findViewById(R.id.tvTermsCaption);

        TextView tvTermsApache = (TextView) findViewById(R.id.tvTermsApache);
        TextView tvRequestHelp = (TextView) findViewById(R.id.tvRequestHelp);

        TextView tvProblem = (TextView) findViewById(R.id.tvProblem);
        TextView tvEmailTo = (TextView) findViewById(R.id.tvEmailTo);
        TextView tvJoin = (TextView) findViewById(R.id.tvJoin);
        TextView tvJoinContact = (TextView) findViewById(R.id.tvJoinContact);

        TextView tvAdminServer = (TextView) findViewById(R.id.tvAdminServer);
        TextView tvAdminTestServer = (TextView) findViewById(R.id.tvAdminTestServer);
        TextView tvAdminCampaign = (TextView) findViewById(R.id.tvAdminCampaign);
        TextView tvAdminLogNoti = (TextView) findViewById(R.id.tvAdminLogNoti);
        TextView tvAdminResume = (TextView) findViewById(R.id.tvAdminResume);

        // One try covers all font calls, so if any view is null the remaining setTypeface calls
        // are skipped but the rest of the layout still builds.
        try {
            tvHeaderCaption.setTypeface(gFont);
            tvVersionCaption.setTypeface(gFont);
            tvVersion.setTypeface(gFont);
            tvVersionCode.setTypeface(gFont);
            tvTermsCaption.setTypeface(gFont);
            tvTermsApache.setTypeface(gFont);
            tvRequestHelp.setTypeface(gFont);
            tvProblem.setTypeface(gFont);
            tvEmailTo.setTypeface(gFont);
            tvJoin.setTypeface(gFont);
            tvJoinContact.setTypeface(gFont);
            tvAdminServer.setTypeface(gFont);
            tvAdminTestServer.setTypeface(gFont);
            tvAdminCampaign.setTypeface(gFont);
            tvAdminLogNoti.setTypeface(gFont);
            tvAdminResume.setTypeface(gFont);
        } catch (Exception ex) {
        }

        // These defaults stay if the package lookup throws, so the mail body below still builds
        // with an empty name and code 0.
        String versionName = "";
        int versionCode = 0;
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

            tvVersion.setText(versionName);
            tvVersionCode.setText("(" + String.valueOf(versionCode) + ")");
        } catch (Exception ex) {
            // Goes through gHandler, so the toast appears after onCreate has returned.
            showToast(getString(R.string.aboutus_version_error));
        }

        try {
            String email = "contact@mail.example";
            String subject = getString(R.string.aboutus_emailto_subject);

            // The body is percent-encoded by hand (%20 is a space, %2C a comma), so version 1.2
            // with code 5 reads "Version Name: 1.2, Version Code: 5" in the mail client.
            String body = "";
            body += "Version%20Name:%20" + versionName + "%2C%20";
            body += "Version%20Code:%20" + versionCode + "";

            // Html.fromHtml turns the anchor into a clickable span, and the movement method on the
            // next line is what makes taps on it open the mail link.
            tvEmailTo.setText(Html.fromHtml(getString(R.string.aboutus_emailto) + " " + "<a href=\"mailto:" + email + "?subject=" + subject + "&body=" + body + "\">" + email + "</a>"));
            tvEmailTo.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception ex) {
        }

        try {
            String email = "contact@mail.example";
            String subject = getString(R.string.aboutus_join_subject);
            // The body is empty, so the join mail opens with only the subject filled in.
            String body = "";

            tvJoinContact.setText(Html.fromHtml(getString(R.string.aboutus_join_contact) + " " + "<a href=\"mailto:" + email + "?subject=" + subject + "&body=" + body + "\">" + email + "</a>"));
            tvJoinContact.setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception ex) {
        }

        LinearLayout layoutAdminServer = (LinearLayout) findViewById(R.id.layoutAdminServer);
        LinearLayout layoutAdminTestServer = (LinearLayout) findViewById(R.id.layoutAdminTestServer);
        LinearLayout layoutAdminLogNoti = (LinearLayout) findViewById(R.id.layoutAdminLogNoti);
        LinearLayout layoutAdminResume = (LinearLayout) findViewById(R.id.layoutAdminResume);

        // Visibility is decided once, from the login state at creation, and showAdmin can later
        // reveal the rows hidden here.
        if (UserLogin.IS_ADMIN(getApplicationContext())) {
            // these admin accounts never see the server options
            if (UserLogin.GetFacebookUID(getApplicationContext()).equals("100000001") ||
                    UserLogin.GetFacebookUID(getApplicationContext()).equals("100000002")) {

                layoutAdminServer.setVisibility(View.GONE);
                layoutAdminTestServer.setVisibility(View.GONE);
                layoutAdminLogNoti.setVisibility(View.GONE);
                layoutAdminResume.setVisibility(View.GONE);

            } else {

                layoutAdminServer.setVisibility(View.VISIBLE);
                layoutAdminTestServer.setVisibility(View.VISIBLE);
                layoutAdminLogNoti.setVisibility(View.VISIBLE);
                layoutAdminResume.setVisibility(View.VISIBLE);

            }
        } else {
            layoutAdminServer.setVisibility(View.GONE);
            layoutAdminTestServer.setVisibility(View.GONE);
            layoutAdminLogNoti.setVisibility(View.GONE);
            layoutAdminResume.setVisibility(View.GONE);

        }

        // The campaign row is controlled separately, so it shows for every admin, including the
        // two accounts whose other admin rows were hidden above.
        LinearLayout layoutAdministrator = (LinearLayout) findViewById(R.id.layoutAdminCampaign);
        if (UserLogin.IS_ADMIN(getApplicationContext())) {
            layoutAdministrator.setVisibility(View.VISIBLE);

        } else {
            layoutAdministrator.setVisibility(View.GONE);
        }

    }

    public void doBack(View v) {
        finish();

    }

    /**
     * Like the other public handlers, this takes a View so the layout can bind it by onClick name;
     * it makes no admin check itself, so access depends on the row visibility set in initialLayout
     * or showAdmin.
     */
    public void doAdminServer(View v) {
        Intent intent = new Intent(getApplicationContext(), AdminServerConfigActivity.class);
        startActivity(intent);

    }

    public void doAdminTestServer(View v) {
        Intent intent = new Intent(getApplicationContext(), AdminTestServerActivity.class);
        startActivity(intent);

    }

    public void doAdminCampaign(View v) {
        Intent intent = new Intent(getApplicationContext(), AdminCampaignActivity.class);
        startActivity(intent);

    }

    public void doAdminLogNoti(View v) {
        Intent intent = new Intent(getApplicationContext(), AdminLogNotiActivity.class);
        startActivity(intent);

    }

    public void doTerms(View v) {
        Intent intent = new Intent(getApplicationContext(), UserTermsConditionsActivity.class);
        startActivity(intent);
    }

    public void doRequestHelp(View v) {
        Intent intent = new Intent(getApplicationContext(), RequestHelpActivity.class);
        startActivity(intent);
    }

    public void doTermsApache(View v) {
        Intent intent = new Intent(getApplicationContext(), TermsApacheActivity.class);
        startActivity(intent);
    }

    /**
     * Appends the digit and tests only the tail of strClick, so earlier wrong taps need no reset:
     * a stray "3" followed by the full sequence still matches.
     */
    public void doClick1(View v) {
        strClick += "1";
        if (strClick.endsWith(strAdmin)) {
            showAdmin();
        }
        LogUtil.LogI("MenuSettingActivity", "strClick=" + strClick);
    }

    /**
     * Same tail match as doClick1, with digit 2.
     */
    public void doClick2(View v) {
        strClick += "2";
        if (strClick.endsWith(strAdmin)) {
            showAdmin();
        }
        LogUtil.LogI("MenuSettingActivity", "strClick=" + strClick);
    }

    /**
     * Same tail match as doClick1, with digit 3.
     */
    public void doClick3(View v) {
        strClick += "3";
        if (strClick.endsWith(strAdmin)) {
            showAdmin();
        }
        LogUtil.LogI("MenuSettingActivity", "strClick=" + strClick);
    }

    /**
     * Looks the rows up again and shows all five admin rows without checking UserLogin; nothing in
     * this class hides them again until the activity is recreated.
     */
    private void showAdmin() {
        LinearLayout layoutAdminServer = (LinearLayout) findViewById(R.id.layoutAdminServer);
        LinearLayout layoutAdminTestServer = (LinearLayout) findViewById(R.id.layoutAdminTestServer);
        LinearLayout layoutAdminLogNoti = (LinearLayout) findViewById(R.id.layoutAdminLogNoti);
        LinearLayout layoutAdminResume = (LinearLayout) findViewById(R.id.layoutAdminResume);

        layoutAdminServer.setVisibility(View.VISIBLE);
        layoutAdminTestServer.setVisibility(View.VISIBLE);
        layoutAdminLogNoti.setVisibility(View.VISIBLE);
        layoutAdminResume.setVisibility(View.VISIBLE);

        LinearLayout layoutAdministrator = (LinearLayout) findViewById(R.id.layoutAdminCampaign);
        layoutAdministrator.setVisibility(View.VISIBLE);

    }

    /**
     * msg is final so the anonymous Runnable can capture it for the posted call.
     */
    private void showToast(final String msg) {
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(AboutUsActivity.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * In device login mode resume runs for any user; in other modes it runs only for admins, and
     * otherwise the tap does nothing.
     */
    public void doResume(View v) {
        if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)) {
            ResumeUtil.callResume(getApplicationContext(), this, true);

        } else {
            if (UserLogin.IS_ADMIN(getApplicationContext())) {
                ResumeUtil.callResume(getApplicationContext(), this, true);

            }
        }

    }
}
