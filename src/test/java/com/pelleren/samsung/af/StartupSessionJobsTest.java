/*
 * Drives the app's start-up and session flows through Robolectric against a backend reached
 * through the inherited server field. A country is picked on the splash fragment, a device login
 * stores the session in UserLogin, and each test then asserts which activity is started next and
 * what the session holds. Most tests begin with chooseCountryAndLogin, so the token, user id and
 * country ids are stored before registration, resume or logout is exercised. Resume tests launch
 * AboutUsActivity as a host, call ResumeUtil.callResume and wait for the first dialog that follows
 * the login's progress dialog. Where serveData is used to change the version limits or the resume
 * message, it is called before logging in.
 */
package com.pelleren.samsung.af;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelleren.samsung.af.activity.AboutUsActivity;
import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.RegisterActivity;
import com.pelleren.samsung.af.bean.MessagePopup;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.ResumeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up and session jobs: country, device login, registration, resume, logout, exit, analytics. */
public class StartupSessionJobsTest extends AppTestCase {

    /**
     * The second country button writes that country's app, sponsor, GA tracking and notification
     * ids into UserLogin and swaps the splash from the country chooser to the login panel.
     */
    @Test
    public void choosingACountryStoresItsIdsAndShowsTheLoginPanel() {
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        // The splash is a fragment inside MainActivity, so its buttons are looked up on the
        // fragment's view rather than on the activity.
        View splash = main.getSupportFragmentManager().findFragmentById(R.id.splashFragment).getView();
        splash.findViewById(R.id.btnCountry2).performClick();

        assertEquals(AppSetting.APP_ID_FACEBOOK2, UserLogin.GetAppID(app));
        assertEquals(AppSetting.SPONSOR_ID_2, UserLogin.GetSponsorID(app));
        assertEquals(AppSetting.GA_TRACKING_ID_2, UserLogin.GetGA_TRACKING_ID(app));
        assertEquals(AppSetting.NOTIFICATION_ID_2, UserLogin.GetNOTIFICATION_ID(app));
        assertEquals(View.GONE, splash.findViewById(R.id.contentSelected).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.contentLogin).getVisibility());
    }

    /**
     * The next screen is RegisterActivity because this user has no profile yet;
     * chooseCountryAndLogin returns the intent started after the login.
     */
    @Test
    public void deviceLoginOfANewUserStoresTheSessionAndGoesToRegistration() throws Exception {
        Intent next = chooseCountryAndLogin(1);

        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserLogin.GetTokenBuzzeBees(app).isEmpty());
        assertEquals("2001", UserLogin.GetUserId(app));
        assertEquals(500L, UserLogin.GetPoints(app));
        // the first login's Newbie badge is queued for the home screen, before the welcome popup
        MessagePopup badge = AppSetting.QUEUE_MESSAGEPOPUPS.peek();
        assertEquals("badge", badge.message_type);
        assertNotNull(badge.badgeAlert);
    }

    @Test
    public void rotatingTheSplashWhileTheDeviceLoginWaitsStillLogsIn() throws Exception {
        // The controller is kept, not just the activity, because recreate() has to be called on it
        // to mimic a rotation.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        View splash = main.get().getSupportFragmentManager().findFragmentById(R.id.splashFragment).getView();
        splash.findViewById(R.id.btnCountry1).performClick();
        Dialog progress;
        synchronized (server) { // the backend answers no request while its lock is held
            viewWithText(splash, "Login").performClick();
            // The progress dialog is captured before recreate so the test can check that it was
            // dismissed together with the old activity.
            progress = ShadowDialog.getLatestDialog();
            // recreate runs while the login request is still unanswered, so the response arrives
            // only after the new activity exists, and the login must still finish and start
            // RegisterActivity.
            main.recreate();
        }

        assertFalse("the old screen's progress dialog outlived it", progress.isShowing());
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deviceLoginWithAFullProfileGoesToTheCampaignList() throws Exception {
        chooseCountryAndLogin(1);
        register();
        // Logging out leaves on the backend the profile saved by register(), so the second login
        // is that of a user who already has a full profile and goes to the campaign list.
        UserLogin.Logout(app, false);
        shadowOf(app).clearNextStartedActivities();

        Intent next = chooseCountryAndLogin(1);

        assertEquals(CampaignListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ama", UserLogin.GetFirstName(app));
    }

    @Test
    public void refusedPhonePermissionToastsAndStaysOnTheSplash() {
        // The phone-state permission is denied before launch, so the Login click has to request it
        // at runtime instead of going on.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        View splash = main.getSupportFragmentManager().findFragmentById(R.id.splashFragment).getView();
        splash.findViewById(R.id.btnCountry1).performClick();
        viewWithText(splash, "Login").performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        shadowOf(app).clearNextStartedActivities();
        // The denial is delivered by hand with the activity's own request code, because
        // Robolectric records the request but does not answer it.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // A denial must toast, start no activity and leave the token empty, which shows that no
        // login was completed.
        assertEquals("PERMISSION READ_PHONE_STATE Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", UserLogin.GetTokenBuzzeBees(app));
    }

    @Test
    public void launchWithAStoredSessionGoesStraightOn() throws Exception {
        chooseCountryAndLogin(1);
        launch(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());

        register();
        launch(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(CampaignListActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The link is a Bundle under al_applink_data; the campaign_id query value must come
        // through as the int extra 103.
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://example.org/app?campaign_id=103");
        launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("al_applink_data", appLink));
        Intent detail = nextStarted();
        assertEquals(CampaignDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(103, detail.getIntExtra("campaign_id", 0));
    }

    @Test
    public void registrationRefusesAnEmptyFieldThenSavesTheProfile() throws Exception {
        chooseCountryAndLogin(1);
        RegisterActivity register = launch(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        // Gender is chosen but no name is typed, so the form is refused at the first-name check.
        register.findViewById(R.id.btnMen).performClick();
        register.findViewById(R.id.btnRegister).performClick();
        settle(100);
        assertEquals("Please input First Name", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same activity is reused: after the refusal, filling in both names and submitting
        // again must save the profile and open the campaign list with the Newbie message extra.
        Intent next = fillAndRegister(register);

        assertEquals(CampaignListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Newbie", next.getStringExtra("msg_newbie"));
        assertEquals("Ama", UserLogin.GetFirstName(app));
        assertEquals("male", UserLogin.GetGender(app));
    }

    @Test
    public void registrationOpenedWithTheServerUnreachableKeepsTheSession() throws Exception {
        chooseCountryAndLogin(1);
        // Stopping the backend after the login makes the profile load in RegisterActivity fail;
        // the test checks that this failure toasts without clearing the stored token.
        server.stop();

        launch(RegisterActivity.class, new Intent(app, RegisterActivity.class));

        // The toast is waited for instead of read at once, since it follows a failed request.
        waitUntil(() -> "Can not load profile data.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserLogin.GetTokenBuzzeBees(app).isEmpty());
    }

    @Test
    public void resumeRenewsTheToken() throws Exception {
        chooseCountryAndLogin(1);
        String token = UserLogin.GetTokenBuzzeBees(app);
        // This is still the login's progress dialog; the identity check at the end proves that the
        // resume showed no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        ResumeUtil.callResume(app, host(), true);

        // A changed token marks that the resume's answer has been handled, so the following checks
        // are not made too early.
        waitUntil(() -> !UserLogin.GetTokenBuzzeBees(app).equals(token));
        assertFalse(UserLogin.GetTokenBuzzeBees(app).isEmpty());
        settle(100);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void resumeBelowTheLowestVersionLogsOutAndOpensTheStore() throws Exception {
        serveData("\"min\": \"1.1\", \"latest\": \"1.1\"", "");
        chooseCountryAndLogin(1);
        AboutUsActivity host = host();

        ResumeUtil.callResume(app, host, true);
        AlertDialog dialog = newDialog();
        assertEquals(app.getString(R.string.auth_allow_use_message), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("", UserLogin.GetTokenBuzzeBees(app));
        assertTrue(nextStarted().getData().toString().endsWith("details?id=" + AppSetting.UriPlayStoreGift));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void resumeWithANewerVersionOffersTheStore() throws Exception {
        serveData("\"min\": \"1.0\", \"latest\": \"1.1\"", "");
        chooseCountryAndLogin(1);
        AboutUsActivity host = host();

        ResumeUtil.callResume(app, host, true);
        AlertDialog dialog = newDialog();
        assertEquals(app.getString(R.string.auth_has_new_version_message), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(nextStarted().getData().toString().endsWith("details?id=" + AppSetting.UriPlayStoreGift));
        assertFalse(UserLogin.GetTokenBuzzeBees(app).isEmpty());
    }

    @Test
    public void newVersionRefusedOnceIsNotOfferedAgain() throws Exception {
        serveData("\"min\": \"1.0\", \"latest\": \"1.1\"", "");
        chooseCountryAndLogin(1);
        AboutUsActivity host = host();
        ResumeUtil.callResume(app, host, true);
        AlertDialog dialog = newDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        String token = UserLogin.GetTokenBuzzeBees(app);
        ResumeUtil.callResume(app, host, true);
        // Waiting for the token change ensures that the second resume's answer has arrived before
        // the absence of a dialog is asserted.
        waitUntil(() -> !UserLogin.GetTokenBuzzeBees(app).equals(token));
        settle(100);

        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resumeOfAnEndedSessionAsksToLogOut() throws Exception {
        chooseCountryAndLogin(1);
        AboutUsActivity host = host();
        // The token is overwritten with a value the backend did not issue, so resume reports the
        // session as ended.
        UserLogin.SetTokenBuzzeBees(app, "ended-token");

        ResumeUtil.callResume(app, host, true);
        AlertDialog dialog = newDialog();
        assertEquals(app.getString(R.string.auth_token_need_logout), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("", UserLogin.GetTokenBuzzeBees(app));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void resumeShowsTheServersMessage() throws Exception {
        // The message is spliced into the backend data and shown in the tvMessage view of a custom
        // dialog, not as an AlertDialog message.
        serveData("\"min\": \"1.0\", \"latest\": \"1.0\"", "Double points this weekend");
        chooseCountryAndLogin(1);
        AboutUsActivity host = host();

        ResumeUtil.callResume(app, host, true);

        Dialog message = newDialog();
        assertEquals("Double points this weekend", ((TextView) message.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void confirmDialogLogsOutAndTheSplashIsBack() throws Exception {
        chooseCountryAndLogin(1);
        DialogUtil.showDialogConfirmLoginFacebook(host(), "Sign in again?", false);

        ShadowDialog.getLatestDialog().findViewById(R.id.imgOk).performClick();
        settle(600);

        assertEquals("", UserLogin.GetTokenBuzzeBees(app));
        Intent splash = nextStarted();
        assertEquals(MainActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = launch(MainActivity.class, splash);
        View panel = main.getSupportFragmentManager().findFragmentById(R.id.splashFragment).getView();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.contentLogin).getVisibility());
        assertEquals(AppSetting.APP_ID_FACEBOOK1, UserLogin.GetAppID(app));
    }

    @Test
    public void logoutChoosingTheCountryAgainShowsTheCountryChooser() throws Exception {
        chooseCountryAndLogin(1);

        // Unlike Logout, this call also empties the app id, so the relaunched splash shows the
        // country chooser again.
        UserLogin.LogoutAndClearSelectCountry(host(), false);

        assertEquals("", UserLogin.GetTokenBuzzeBees(app));
        assertEquals("", UserLogin.GetAppID(app));
        MainActivity main = launch(MainActivity.class, nextStarted());
        View panel = main.getSupportFragmentManager().findFragmentById(R.id.splashFragment).getView();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.contentSelected).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.contentLogin).getVisibility());
    }

    @Test
    public void backOnTheSplashLeavesTheAppAndExitClosesIt() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));

        // onKeyDown consumes Back on the splash: it starts the home screen, then MainActivity
        // again, and kills the process; a later launch with the EXIT extra finishes at once.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        MainActivity exit = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("EXIT", true));
        assertTrue(exit.isFinishing());
    }

    @Test
    public void screensReachTheTrackerOfTheChosenCountry() throws Exception {
        // Country 2 is chosen because its tracking id is the one the log lines must carry;
        // resetting the tracker makes the detail screen build a new one, and clearing the log
        // keeps the login's lines out of the search.
        chooseCountryAndLogin(2);
        SamsungAfrica.resetTracker();
        ShadowLog.clear();

        launch(CampaignDetailActivity.class, new Intent(app, CampaignDetailActivity.class).putExtra("campaign_id", 113));

        assertNotNull(SamsungAfrica.mTracker);
        boolean hit = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            hit |= item.msg.contains("tid=" + AppSetting.GA_TRACKING_ID_2);
        }
        assertTrue(hit);
    }

    /** Fills the registration form of a logged-in first-run user; returns the screen it led to. */
    private Intent register() throws Exception {
        return fillAndRegister(launch(RegisterActivity.class, new Intent(app, RegisterActivity.class)));
    }

    /**
     * Types both names and picks male before submitting, then returns whatever activity the submit
     * started, so a refusal shows up as no started intent.
     */
    private Intent fillAndRegister(RegisterActivity register) throws Exception {
        ((EditText) register.findViewById(R.id.edtFName)).setText("Ama");
        ((EditText) register.findViewById(R.id.edtLName)).setText("Mensah");
        register.findViewById(R.id.btnMen).performClick();
        register.findViewById(R.id.btnRegister).performClick();
        return nextStarted();
    }

    /** A screen of the logged-in app to show the resume dialogs on. */
    private AboutUsActivity host() {
        return launch(AboutUsActivity.class, new Intent(app, AboutUsActivity.class));
    }

    /**
     * Idling the main looper runs what the button's click posted, so the dismissal and any
     * activity start happen before the caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next dialog shown after the login's progress dialog. */
    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T newDialog() throws Exception {
        // Only a dialog that is not a ProgressDialog ends the wait; the cast is unchecked, so a
        // caller that assigns the result to AlertDialog gets a ClassCastException if a plain
        // Dialog was shown.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return (T) ShadowDialog.getLatestDialog();
    }

    /** Restarts the server on a copy of its data with other version limits and a resume message. */
    private void serveData(String versions, String resumeMessage) throws Exception {
        // Edits the backend text: the version pair is replaced only where it appears exactly as
        // written, and resume_message is inserted after the first opening brace without escaping,
        // so the message must hold no quote or backslash. Example: versions "min 1.0, latest 1.1"
        // with an empty message gives min 1.0, latest 1.1 and an empty resume_message.
        String data = backendData()
                .replace("\"min\": \"1.0\", \"latest\": \"1.0\"", versions)
                .replaceFirst("\\{", "{\"resume_message\": \"" + resumeMessage + "\",");
        restartBackendOn(data);
    }
}
