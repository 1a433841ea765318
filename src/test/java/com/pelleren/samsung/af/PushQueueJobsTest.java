package com.pelleren.samsung.af;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.MessageDialogActivity;
import com.pelleren.samsung.af.activity.ProfileSettingActivity;
import com.pelleren.samsung.af.activity.RegisterActivity;
import com.pelleren.samsung.af.bean.MessageGCM;
import com.pelleren.samsung.af.service.GCMStarterService;
import com.pelleren.samsung.af.util.BBUtil;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushQueueJobsTest extends AppTestCase {

    @Test
    public void registersForPushAfterLoginAndFromTheProfileSwitch() throws Exception {
        loginToHub();
        runGcmService();
        waitUntil(() -> !UserLogin.GetGCM_ID(app).isEmpty());
        String regId = GCMRegistrar.getRegistrationId(app);
        assertEquals(regId, UserLogin.GetGCM_ID(app));
        waitUntil(() -> regId.equals(serverDeviceToken()));

        ProfileSettingActivity profile = launch(ProfileSettingActivity.class, new Intent(app, ProfileSettingActivity.class));
        ToggleButton toggle = (ToggleButton) profile.findViewById(R.id.toggleNotificationButton);
        toggle.performClick();
        profile.findViewById(R.id.btUpdate).performClick();
        runGcmService();
        waitUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty() && "".equals(serverDeviceToken()));
        assertEquals("", UserLogin.GetGCM_ID(app));

        toggle.performClick();
        profile.findViewById(R.id.btUpdate).performClick();
        runGcmService();
        waitUntil(() -> !UserLogin.GetGCM_ID(app).isEmpty());
        assertNotEquals(regId, UserLogin.GetGCM_ID(app));
        waitUntil(() -> UserLogin.GetGCM_ID(app).equals(serverDeviceToken()));
    }

    @Test
    public void bootStartsPushRegistration() throws Exception {
        chooseCountryAndLogin(1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> true);
        Intent starter = shadowOf(app).getNextStartedService();
        assertEquals(GCMStarterService.class.getName(), starter.getComponent().getClassName());
        Robolectric.buildService(GCMStarterService.class, starter).create().startCommand(0, 1);
        runGcmService();

        waitUntil(() -> !UserLogin.GetGCM_ID(app).isEmpty());
        waitUntil(() -> UserLogin.GetGCM_ID(app).equals(serverDeviceToken()));
    }

    @Test
    public void campaignPushWithoutAgencyNotifiesAndOpensTheCampaign() throws Exception {
        chooseCountryAndLogin(1);
        List<MessageGCM> heard = listen();

        push("campaign", "103", "Coffee deal");

        Notification n = waitForNotification();
        assertEquals("Coffee deal", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CampaignDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(103, open.getIntExtra("campaign_id", 0));
        assertEquals(1, UserLogin.GetNotificationUnReadCount(app));
        assertEquals(1, heard.size());
        assertTrue(UserLogin.GetNotificationList(app).contains("object_id=103"));
    }

    @Test
    public void messagePushOpensTheMessageDialog() throws Exception {
        chooseCountryAndLogin(1);
        push("message", "9001", "Hello members");

        Intent open = shadowOf(waitForNotification().contentIntent).getSavedIntent();
        assertEquals(MessageDialogActivity.class.getName(), open.getComponent().getClassName());
        launch(MessageDialogActivity.class, open);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Hello members", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(0, UserLogin.GetNotificationUnReadCount(app));
    }

    @Test
    public void repeatedObjectIsIgnoredButNotAnIdItPrefixesAndNothingWithoutSession() throws Exception {
        push("message", "5", "no session");
        settle(200);
        assertEquals(0, UserLogin.GetNotificationUnReadCount(app));

        chooseCountryAndLogin(1);
        push("message", "123", "first");
        waitUntil(() -> UserLogin.GetNotificationUnReadCount(app) == 1);
        push("message", "123", "again");
        push("message", "12", "other");
        waitUntil(() -> UserLogin.GetNotificationUnReadCount(app) == 2);
        settle(200);
        assertEquals(2, UserLogin.GetNotificationUnReadCount(app));
        assertEquals(2, shadowOf(notificationManager()).getAllNotifications().size());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in on a new device, fills the first-run profile and opens the home hub. */
    private CampaignListActivity loginToHub() throws Exception {
        Intent register = chooseCountryAndLogin(1);
        RegisterActivity form = launch(RegisterActivity.class, register);
        ((EditText) form.findViewById(R.id.edtFName)).setText("Ama");
        ((EditText) form.findViewById(R.id.edtLName)).setText("Owusu");
        form.findViewById(R.id.btnMen).performClick();
        form.findViewById(R.id.btnRegister).performClick();
        Intent hub = nextStarted();
        assertEquals(CampaignListActivity.class.getName(), hub.getComponent().getClassName());
        return launch(CampaignListActivity.class, hub);
    }

    /** Runs the app's GCMIntentService on the intent last handed to it, as the platform would. */
    private void runGcmService() throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        Robolectric.buildService(GCMIntentService.class, started[0]).create().startCommand(0, 1);
    }

    /** Delivers a push as the push service does: a RECEIVE broadcast to the manifest's receiver. */
    private void push(String type, String objectId, String alert) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", UserLogin.GetNOTIFICATION_ID(app)).putExtra("collapse_key", "do_not_collapse")
                .putExtra("type", type).putExtra("object_id", objectId).putExtra("alert", alert);
        app.sendBroadcast(push);
        runGcmService();
    }

    private List<MessageGCM> listen() {
        final List<MessageGCM> heard = new ArrayList<MessageGCM>();
        GCMIntentService.clearGCMMessageListener();
        GCMIntentService.addGCMMessageListener(m -> heard.add(m));
        return heard;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification waitForNotification() throws Exception {
        waitUntil(() -> !shadowOf(notificationManager()).getAllNotifications().isEmpty());
        return shadowOf(notificationManager()).getAllNotifications().get(0);
    }

    /** The device token the replacement server holds for the logged-in user. */
    private String serverDeviceToken() throws Exception {
        Field users = server.getClass().getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(server)).get(UserLogin.GetUserId(app));
        Field token = user.getClass().getDeclaredField("deviceToken");
        token.setAccessible(true);
        return (String) token.get(user);
    }
}
