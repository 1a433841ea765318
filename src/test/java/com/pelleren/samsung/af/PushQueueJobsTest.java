/*
 * Robolectric tests drive the app's push registration, push delivery and queued-post handling end
 * to end against the test backend held in server. Push flows go through runGcmService, which finds
 * the started GCMIntentService intent and runs the service until it stops itself; push fakes the
 * RECEIVE broadcast and then calls it. Queue tests write a post record and its photo into the
 * queue folder with queuePhotoPost, then poll with waitUntil until the files show up in the
 * success or fail folder. serverDeviceToken reads the backend's private user map by reflection,
 * and scannerWaitsForAPost checks live thread stacks for PostAsyncUtil.posting, so retries are
 * only answered once that method has stopped running.
 */
package com.pelleren.samsung.af;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.MessageDialogActivity;
import com.pelleren.samsung.af.activity.NotificationPostAsyncDialogBoxActivity;
import com.pelleren.samsung.af.activity.ProfileSettingActivity;
import com.pelleren.samsung.af.bean.BadgeAlert;
import com.pelleren.samsung.af.bean.MessageGCM;
import com.pelleren.samsung.af.event.PostEvents;
import com.pelleren.samsung.af.service.GCMStarterService;
import com.pelleren.samsung.af.util.PostAsyncUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushQueueJobsTest extends AppTestCase {

    @Test
    public void registersForPushAfterLoginAndFromTheProfileSwitch() throws Exception {
        loginToHub();
        runGcmService();
        // Wait for the id to be stored locally before comparing it with the registrar's, since
        // registration is answered asynchronously.
        waitUntil(() -> !UserLogin.GetGCM_ID(app).isEmpty());
        String regId = GCMRegistrar.getRegistrationId(app);
        assertEquals(regId, UserLogin.GetGCM_ID(app));
        // The server gets the token through a separate request, so it is polled for until it
        // matches.
        waitUntil(() -> regId.equals(serverDeviceToken()));

        ProfileSettingActivity profile = launch(ProfileSettingActivity.class, new Intent(app, ProfileSettingActivity.class));
        ToggleButton toggle = (ToggleButton) profile.findViewById(R.id.toggleNotificationButton);
        // The first click turns notifications off, which the wait below checks as an empty id both
        // in the registrar and on the server.
        toggle.performClick();
        saveProfile(profile);
        // Saving starts the GCM service again, this time to unregister, and it must be run by hand
        // as the platform is not there to run it.
        runGcmService();
        waitUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty() && "".equals(serverDeviceToken()));
        assertEquals("", UserLogin.GetGCM_ID(app));

        // The second click turns notifications back on, and the assertion below expects a
        // registration id different from the first one.
        toggle.performClick();
        saveProfile(profile);
        runGcmService();
        waitUntil(() -> !UserLogin.GetGCM_ID(app).isEmpty());
        assertNotEquals(regId, UserLogin.GetGCM_ID(app));
        waitUntil(() -> UserLogin.GetGCM_ID(app).equals(serverDeviceToken()));
    }

    @Test
    public void bootStartsPushRegistration() throws Exception {
        chooseCountryAndLogin(1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast so the receiver can start
        // GCMStarterService before the queue of started services is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent starter = shadowOf(app).getNextStartedService();
        assertEquals(GCMStarterService.class.getName(), starter.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the starter is built and
        // started here; it in turn starts GCMIntentService, which runGcmService picks up.
        Robolectric.buildService(GCMStarterService.class, starter).create().startCommand(0, 1);
        runGcmService();

        waitUntil(() -> !UserLogin.GetGCM_ID(app).isEmpty());
        waitUntil(() -> UserLogin.GetGCM_ID(app).equals(serverDeviceToken()));
    }

    @Test
    public void campaignPushWithoutAgencyNotifiesAndOpensTheCampaign() throws Exception {
        chooseCountryAndLogin(1);
        // The listener is registered before the push so that the one message is recorded in heard.
        List<MessageGCM> heard = listen();

        push("campaign", "103", "Coffee deal");

        Notification n = waitForNotification();
        assertEquals("Coffee deal", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CampaignDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(103, open.getIntExtra("campaign_id", 0));
        // A single push leaves exactly one unread notice, and its object_id is kept in the stored
        // notification list.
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
        // the login's progress dialog came before it
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        assertEquals("Hello members", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tvMessage)).getText().toString());
        // Opening the message dialog from the notification brings the unread count back to zero.
        assertEquals(0, UserLogin.GetNotificationUnReadCount(app));
    }

    @Test
    public void repeatedObjectIsIgnoredButNotAnIdItPrefixesAndNothingWithoutSession() throws Exception {
        // With no one logged in the push is dropped: no unread count is added.
        push("message", "5", "no session");
        assertEquals(0, UserLogin.GetNotificationUnReadCount(app));

        chooseCountryAndLogin(1);
        push("message", "123", "first");
        // The same object id pushed twice counts once; "12" below is a prefix of "123" but is
        // still a new object, so the total is 2 notices, not 1 or 3.
        push("message", "123", "again");
        push("message", "12", "other");
        assertEquals(2, UserLogin.GetNotificationUnReadCount(app));
        assertEquals(2, shadowOf(notificationManager()).getAllNotifications().size());
    }


    @Test
    public void queuedPhotoPostIsSentMovedToSuccessAndAnnounced() throws Exception {
        loginToHub();
        // A one-element array lets the listener's callback write the points it gets, starting at
        // -1 so a missing callback cannot pass as 15.
        final int[] earned = {-1};
        listenToPosts(earned);

        File queued = queuePhotoPost(AppSetting.API_URL_BUZZEBEES + "api/campaign/103/buzz?token="
                + UserLogin.GetTokenBuzzeBees(app), 24);
        // The record's bytes are read while it is still in the queue, so the copy in the success
        // folder can be compared byte for byte.
        byte[] record = Files.readAllBytes(queued.toPath());

        File done = new File(PostAsyncUtil.PATH_SUCCESS(app) + queued.getName());
        waitUntil(() -> done.exists() && !queued.exists());
        assertArrayEquals(record, Files.readAllBytes(done.toPath()));
        // After a successful send the photo that went with the record is deleted from the queue.
        assertFalse(new File(queued + "_photo.jpg").exists());
        // first review of the campaign (5) and the Critic badge it brings (10)
        waitUntil(() -> earned[0] == 15 && ShadowToast.getLatestToast() != null);
        assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.layoutRootAnimation));
    }

    @Test
    public void failedPostsGoToFailAndTheirNotificationRetriesOrCancels() throws Exception {
        loginToHub();
        // The post is sent with token=ended instead of the user's token, and the wait below
        // expects it to end up in the fail folder.
        String ended = AppSetting.API_URL_BUZZEBEES + "api/campaign/103/buzz?token=ended";
        File queued = queuePhotoPost(ended, 24);
        File failed = new File(PostAsyncUtil.PATH_FAIL(app) + queued.getName());

        // a folder of the same name in the queue makes the move fail: the post stays failed, with its log, and is not queued
        // (made once the scanner has let go of the post, which it holds while its file is in the queue)
        waitUntil(() -> failed.exists() && !queued.exists() && !scannerWaitsForAPost());
        assertTrue(queued.mkdir());
        answerFailNotification(queued, AlertDialog.BUTTON_POSITIVE);
        // Even after the failed move the record and its .log file both stay in the fail folder.
        assertTrue(failed.exists() && new File(failed + ".log").exists());
        assertFalse(PostAsyncUtil.MAP_POSTASYN.containsKey(queued.getAbsolutePath()));
        // The blocking folder is removed so that the next retry can move the record back into the
        // queue.
        assertTrue(queued.delete());

        answerFailNotification(queued, AlertDialog.BUTTON_POSITIVE);
        // queued again with its photo and sent again, it fails again under a notice of its own
        waitUntil(() -> failed.exists() && new File(failed + "_photo.jpg").exists() && noticesFor(failed) == 2);

        // The neutral button cancels: the queued record, the failed record and its photo are all
        // deleted.
        answerFailNotification(queued, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(queued.exists() || failed.exists() || new File(failed + "_photo.jpg").exists());
    }

    @Test
    public void postsThatAreNotSentOrGetNoJsonFailAndTheQueueGoesOn() throws Exception {
        loginToHub();
        String buzz = AppSetting.API_URL_BUZZEBEES + "api/campaign/103/buzz?token=" + UserLogin.GetTokenBuzzeBees(app);
        // 25, the mode of a record without one, is not sent by the queue
        File unsent = queuePhotoPost(buzz, 25);
        File unsentFail = new File(PostAsyncUtil.PATH_FAIL(app) + unsent.getName());
        waitUntil(() -> unsentFail.exists() && !unsent.exists() && notificationFor(unsentFail) != null);
        // a page, not the backend's JSON, answers this one
        File unread = queuePhotoPost(server.baseUrl() + "partner/103", 24);
        File unreadFail = new File(PostAsyncUtil.PATH_FAIL(app) + unread.getName());
        waitUntil(() -> unreadFail.exists() && !unread.exists() && notificationFor(unreadFail) != null);

        // A good post queued after the two failures still reaches the success folder, which shows
        // the queue carries on.
        File sent = queuePhotoPost(buzz, 24);
        waitUntil(() -> new File(PostAsyncUtil.PATH_SUCCESS(app) + sent.getName()).exists());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in on a new device, fills the first-run profile and opens the home hub. */
    private CampaignListActivity loginToHub() throws Exception {
        return launch(CampaignListActivity.class, registerNewUser(1));
    }

    /**
     * Presses Update and waits for the session renewal that the saved profile asks for, which sends
     * the push id known by then; push registration, answered later, sends its own.
     */
    private void saveProfile(ProfileSettingActivity profile) throws Exception {
        // The token is taken before the click so the wait can notice the renewed session by a
        // changed token.
        String token = UserLogin.GetTokenBuzzeBees(app);
        profile.findViewById(R.id.btUpdate).performClick();
        waitUntil(() -> !token.equals(UserLogin.GetTokenBuzzeBees(app)));
    }

    /** Runs the app's GCMIntentService on the intent last handed to it, as the platform would, to its end. */
    private void runGcmService() throws Exception {
        // A one-element array carries the matching intent out of the lambda.
        final Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains every started service, dropping intents for other services; once read, those
            // intents are gone from the queue.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The service runs with flags 0 and start id 1, then the test waits until it has called
        // stopSelf, which marks the end of its work.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started[0]).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Delivers a push as the push service does: a RECEIVE broadcast to the manifest's receiver. */
    private void push(String type, String objectId, String alert) throws Exception {
        // The intent carries the app's package as its category and the stored notification sender
        // id as "from"; type, object_id and alert are the fields the app reads from a push.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", UserLogin.GetNOTIFICATION_ID(app)).putExtra("collapse_key", "do_not_collapse")
                .putExtra("type", type).putExtra("object_id", objectId).putExtra("alert", alert);
        app.sendBroadcast(push);
        runGcmService();
    }

    private List<MessageGCM> listen() {
        final List<MessageGCM> heard = new ArrayList<MessageGCM>();
        // Listeners left over from earlier tests are cleared so that only this list records
        // messages.
        GCMIntentService.clearGCMMessageListener();
        GCMIntentService.addGCMMessageListener(m -> heard.add(m));
        return heard;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification waitForNotification() throws Exception {
        waitUntil(() -> !shadowOf(notificationManager()).getAllNotifications().isEmpty());
        // Only the first notification is returned, so tests that need a particular one look it up
        // by its intent instead.
        return shadowOf(notificationManager()).getAllNotifications().get(0);
    }

    /** The queue scanner is one per process: start it afresh for this test's app. */

    private static void listenToPosts(final int[] earned) {
        // Any listener left from an earlier test is removed first, so only this one writes into
        // earned.
        PostEvents.clearPostListener();
        PostEvents.addPostListener(new PostEvents.PostListener() {
            public void onPostBegin() {
            }

            public void onPostSucceed(String postId, int earnedPoint, ArrayList<BadgeAlert> badges) {
            }

            public void onPostReviewSucceed(JSONObject jsonRoot, int earnedPoint, ArrayList<BadgeAlert> badges) {
                // Only a successful review records the points; the other callbacks do nothing.
                earned[0] = earnedPoint;
            }

            public void onPostFail(String errorMessage, PostData postData) {
            }
        });
    }

    /** Queues a review with a photo as the post screen does (it uses page mode 24), and returns the queued record. */
    private File queuePhotoPost(String url, int pagemode) throws Exception {
        // The record is named after the current time in milliseconds, and the loop tries again
        // while that name is already used in the queue.
        String name = PostAsyncUtil.PATH_QUEUE(app) + System.currentTimeMillis();
        while (new File(name).exists()) {
            name = PostAsyncUtil.PATH_QUEUE(app) + System.currentTimeMillis();
        }
        FileOutputStream photo = new FileOutputStream(name + "_photo.jpg");
        // A 40 by 30 bitmap compressed as JPEG at quality 80 stands in for the user's photo, saved
        // next to the record with the _photo.jpg suffix.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, photo);
        photo.close();
        Bundle params = new Bundle();
        params.putString("message", "Great coffee");
        params.putString("source", name + "_photo.jpg");
        // The "source" parameter points at that photo file, and pagemode decides whether the queue
        // sends the record at all, as the tests using 24 and 25 show.
        PostAsyncUtil.saveParamsToFile(url, "RequestParams", "Market Review", name, "Great coffee", pagemode, params);
        return new File(name);
    }

    /** Waits for the queued post to fail, opens its failure notification and answers its dialog. */
    private void answerFailNotification(File queued, int button) throws Exception {
        // A failed record keeps its name and moves to the fail folder, so its path there is
        // derived from the queued file's name.
        File failed = new File(PostAsyncUtil.PATH_FAIL(app) + queued.getName());
        waitUntil(() -> failed.exists() && notificationFor(failed) != null);
        // the user answers a moment later, once the scanner, looking each second, has seen its post leave the queue
        settle(1500);
        waitUntil(() -> !scannerWaitsForAPost());
        NotificationPostAsyncDialogBoxActivity box = launch(NotificationPostAsyncDialogBoxActivity.class, notificationFor(failed));
        // the home screen behind it may show alerts of its own meanwhile
        showingAlert(box.getString(R.string.post_facebook_retry_cancel)).getButton(button).performClick();
        // Idling the main looper runs the work the button click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks through every dialog shown so far and keeps the last showing AlertDialog whose message
     * equals the text; the assertion fails if there is none.
     */
    private static AlertDialog showingAlert(String message) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.contentEquals(shadowOf((AlertDialog) d).getMessage())) {
                found = (AlertDialog) d;
            }
        }
        assertNotNull("no alert shows " + message, found);
        return found;
    }

    private static boolean scannerWaitsForAPost() {
        // Takes a snapshot of all live threads and returns true as soon as any frame belongs to
        // PostAsyncUtil.posting; a thread that starts later is not seen.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(PostAsyncUtil.class.getName()) && frame.getMethodName().equals("posting")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts notifications whose content intent has file_fail equal to this path; after one retry
     * that fails again, the count is 2.
     */
    private int noticesFor(File failed) {
        int count = 0;
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            Intent i = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            count += i != null && failed.getPath().equals(i.getStringExtra("file_fail")) ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns the content intent of the first notification that points at this failed file, or
     * null if none does.
     */
    private Intent notificationFor(File failed) {
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            Intent i = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (i != null && failed.getPath().equals(i.getStringExtra("file_fail"))) {
                return i;
            }
        }
        return null;
    }

    /** The device token the replacement server holds for the logged-in user. */
    private String serverDeviceToken() throws Exception {
        // The backend's "users" map, keyed by user id, is private, so it is read by reflection; if
        // the logged-in user is not in it, user is null and getClass throws a
        // NullPointerException.
        Field users = server.getClass().getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(server)).get(UserLogin.GetUserId(app));
        Field token = user.getClass().getDeclaredField("deviceToken");
        token.setAccessible(true);
        return (String) token.get(user);
    }
}
