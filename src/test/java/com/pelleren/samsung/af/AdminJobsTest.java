/*
 * Tests the hidden admin screens by logging in, revealing the admin rows on About with a fixed tap
 * sequence, then launching whichever screen a tapped row starts. Each test calls that screen's
 * button handlers directly and answers its dialogs through the latest shadow dialog. It waits for
 * backend replies, then checks settings, the stored token, toasts, the clipboard or the next
 * started intent. One test swaps the shared `server` field so that later logins reach a second
 * backend.
 */
package com.pelleren.samsung.af;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelleren.samsung.af.activity.AboutUsActivity;
import com.pelleren.samsung.af.activity.AdminCampaignActivity;
import com.pelleren.samsung.af.activity.AdminLogNotiActivity;
import com.pelleren.samsung.af.activity.AdminServerConfigActivity;
import com.pelleren.samsung.af.activity.AdminTestServerActivity;
import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.RegisterActivity;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.stubs.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Admin screens reached from About's admin rows, against the replacement server. */
public class AdminJobsTest extends AppTestCase {

    @Test
    public void switchingToAStagingUrlLogsOutAndTheNextLoginGoesThere() throws Exception {
        chooseCountryAndLogin(1);
        AdminServerConfigActivity config = openAdminRow(R.id.layoutAdminServer);
        assertEquals(server.baseUrl(), text(config, R.id.etCurrent));
        BackendServer staging = BackendServer.start(0);

        ((EditText) config.findViewById(R.id.etStaging)).setText(staging.baseUrl());
        config.doUseStaging(config.findViewById(R.id.btnUseStaging));
        // The positive answer confirms the switch; the checks below show it replaced the API URL,
        // emptied the stored token and started MainActivity.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(staging.baseUrl(), AppSetting.API_URL_BUZZEBEES);
        assertEquals("", UserLogin.GetTokenBuzzeBees(app));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The old backend stops and the field takes the staging one, so the second
        // chooseCountryAndLogin goes to the new URL.
        server.stop();
        server = staging;
        assertEquals(RegisterActivity.class.getName(), chooseCountryAndLogin(1).getComponent().getClassName());
    }

    @Test
    public void answeringNoKeepsTheUrlAndTheSponsorIdIsSaved() throws Exception {
        chooseCountryAndLogin(1);
        AdminServerConfigActivity config = openAdminRow(R.id.layoutAdminServer);

        ((EditText) config.findViewById(R.id.etProduction)).setText(server.baseUrl() + "production/");
        config.doUseProduction(config.findViewById(R.id.btnUseProduction));
        // After the negative answer, the check below shows the URL keeps the current backend and
        // the login token survives.
        answer(DialogInterface.BUTTON_NEGATIVE);
        ((EditText) config.findViewById(R.id.etSponsor)).setText("4");
        config.doChangeSponsor(config.findViewById(R.id.btnChangeSponsor));
        // Lets the sponsor change finish before the toast and the saved ID are read.
        settle(100);

        assertEquals(server.baseUrl(), AppSetting.API_URL_BUZZEBEES);
        assertFalse(UserLogin.GetTokenBuzzeBees(app).isEmpty());
        assertEquals("4", UserLogin.GetSponsorID(app));
        assertEquals("Change sponsor id success.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testServerSendsPickedCallsByGetAndPostAndCopiesTheOutput() throws Exception {
        chooseCountryAndLogin(1);
        AdminTestServerActivity tester = openAdminRow(R.id.layoutAdminTestServer);
        ((Spinner) tester.findViewById(R.id.spinnerCommand)).setSelection(6);
        // A Spinner delivers its selection callback through the main looper, so etURL is only
        // filled after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(tester, R.id.etURL).startsWith(server.baseUrl() + "api/noti?token="));

        tester.doGet(tester.findViewById(R.id.btnGet));
        // The GET answers asynchronously, so the test waits until tvDesc carries the status line.
        waitUntil(() -> text(tester, R.id.tvDesc).contains("CODE:200"));

        // the Resume preset's platform and os hold spaces
        ((Spinner) tester.findViewById(R.id.spinnerCommand)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(tester, R.id.etURL).startsWith(server.baseUrl() + "api/auth/device_resume?token="));
        tester.doPost(tester.findViewById(R.id.btnPost));
        waitUntil(() -> text(tester, R.id.tvDesc).contains("CODE:200"));
        // The POST reply is shown in tvDesc, so its body can be checked for the allow_use flag.
        assertTrue(text(tester, R.id.tvDesc).contains("\"allow_use\":true"));

        tester.doCopyText(tester.findViewById(R.id.btnCopyText));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy handler puts exactly the text of tvDesc on the clipboard.
        assertEquals(text(tester, R.id.tvDesc), clipboard.getText().toString());
    }

    @Test
    public void campaignByIdIsAddedAndItsRowOpensIt() throws Exception {
        chooseCountryAndLogin(1);
        AdminCampaignActivity admin = openAdminRow(R.id.layoutAdminCampaign);

        ((EditText) admin.findViewById(R.id.etCampaignID)).setText("103");
        admin.doCampaignID(admin.findViewById(R.id.btnCampaignID));
        ListView list = (ListView) admin.findViewById(R.id.listCampaign);
        // The adapter exists only once the lookup by ID has answered, so the wait needs both a
        // non-null adapter and exactly one row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);

        Intent detail = nextStarted();
        assertEquals(CampaignDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the campaign as a serializable extra, and its ID must match
        // the one typed.
        assertEquals("103", ((CampaignView) detail.getSerializableExtra("campaign")).ID);
    }

    @Test
    public void notificationLogShowsTheStoredPushes() throws Exception {
        chooseCountryAndLogin(1);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "message").putExtra("alert", "Welcome to the club").putExtra("object_id", "7701");
        // handleIntent runs the service's work on this thread, so the push is stored before the
        // log screen opens.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

        AdminLogNotiActivity log = openAdminRow(R.id.layoutAdminLogNoti);

        // The log is expected to show each extra in key=value form.
        assertTrue(text(log, R.id.etLog).contains("object_id=7701"));
    }

    @Test
    public void resumeNowRenewsTheSessionAtOnce() throws Exception {
        chooseCountryAndLogin(1);
        String token = UserLogin.GetTokenBuzzeBees(app);
        AboutUsActivity about = revealAdmin();

        about.findViewById(R.id.layoutAdminResume).performClick();

        // The token must change from the value read before the tap and must not be empty.
        waitUntil(() -> !UserLogin.GetTokenBuzzeBees(app).equals(token));
        assertFalse(UserLogin.GetTokenBuzzeBees(app).isEmpty());
    }

    /** Opens About and taps the version line in the sequence that shows the admin rows. */
    private AboutUsActivity revealAdmin() {
        AboutUsActivity about = launch(AboutUsActivity.class, new Intent(app, AboutUsActivity.class));
        int[] taps = {R.id.tvVersionCaption, R.id.tvVersion, R.id.tvVersionCode};
        for (char c : "1212312121".toCharArray()) {
            // Each digit picks a view through c - '1', so '1' taps tvVersionCaption, '2' tvVersion
            // and '3' tvVersionCode. The sequence therefore taps caption, version, caption,
            // version, code, and so on.
            about.findViewById(taps[c - '1']).performClick();
        }
        return about;
    }

    /** Taps an admin row in About and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T openAdminRow(int row) throws Exception {
        revealAdmin().findViewById(row).performClick();
        Intent intent = nextStarted();
        // The intent is reused so that its extras reach the screen. If T does not match the row's
        // activity, the caller gets a ClassCastException.
        return (T) launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getButton returns null when the dialog has no such button. The click then reaches the
        // dialog's listener through a posted message, which is why the looper is idled afterwards.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // EditText extends TextView, so this also reads typed fields. Any other view type fails
        // the cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
