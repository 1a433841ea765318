/*
 * Robolectric tests feed QR scan results and NFC tag intents to the app and check which screen,
 * share post, voucher dialog or Beam exchange comes next. scan opens QRLandingActivity, finds the
 * request for the SCAN action among the activities it started for a result, and answers it with
 * the given text. The two started helpers then read started intents until the wanted class or
 * action shows up; intents they skip are used up, so the order of calls in a test matters. Share
 * actions are checked through logs under the ShareDialog tag, and server state through history,
 * which fetches the user's redemptions over HTTP. useCode adds a code to the backend's data and
 * restarts it, so it runs before login.
 */
package com.pelleren.samsung.af;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelleren.samsung.af.activity.BeamCampaign;
import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.NFCLauncherActivity;
import com.pelleren.samsung.af.activity.QRLandingActivity;
import com.pelleren.samsung.af.bean.NFCTag;
import com.pelleren.samsung.af.bean.Purchasing;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LocalFileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrNfcJobsTest extends AppTestCase {

    @Test
    public void scannedPlainCodeRedeemOpensTheCampaign() throws Exception {
        chooseCountryAndLogin(1);
        // A plain code is a JSON list of actions run in order: the ReDeem opens the campaign and
        // the Used after it travels along as the tag's NextNFCTag.
        QRLandingActivity qr = scan("[{\"ActionName\":\"ReDeem\",\"ReDeem_CampaignID\":\"103\"},"
                + "{\"ActionName\":\"Used\",\"Used_CampaignID\":\"103\"}]");

        Intent detail = started(CampaignDetailActivity.class);
        assertEquals(103, detail.getIntExtra("campaign_id", 0));
        NFCTag tag = (NFCTag) detail.getSerializableExtra("nfc_tag");
        assertEquals("Used", tag.NextNFCTag.ActionName);
        // The QR screen finishes once it has handed off to the detail screen.
        assertTrue(qr.isFinishing());
    }

    @Test
    public void scannedEncryptedCodeIsResolvedByTheServerFirst() throws Exception {
        chooseCountryAndLogin(3);
        // A code that is not a JSON action list is sent to the backend to resolve, and here it
        // comes back as campaign 106 with nfc_info "store-door".
        QRLandingActivity qr = scan("4E46432D53544F52452D303031");

        Intent detail = started(CampaignDetailActivity.class);
        assertEquals(106, detail.getIntExtra("campaign_id", 0));
        assertEquals("store-door", ((NFCTag) detail.getSerializableExtra("nfc_tag")).objNFCResult.nfc_info);
        assertTrue(qr.isFinishing());
    }

    @Test
    public void encryptedCodeWithoutPlanSaysSo() throws Exception {
        chooseCountryAndLogin(1);
        // The server finds no plan for this code, and the app shows the sold-out message in a
        // dialog instead of opening a screen.
        scan("q8Zt+Vw3/Lk9Rg==");

        waitUntil(() -> shownMessage("This offer is sold out."));
    }

    @Test
    public void closingTheVoucherOfAScannedRedeemRunsTheNextAction() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        scan("[{\"ActionName\":\"ReDeem\",\"ReDeem_CampaignID\":101},"
                + "{\"ActionName\":\"Share\",\"Share_link\":\"http://example.org/draw\"}]");
        CampaignDetailActivity detail = launch(CampaignDetailActivity.class, started(CampaignDetailActivity.class));
        waitUntil(() -> detail.findViewById(R.id.imgRedeem).getVisibility() == View.VISIBLE);

        // Redeeming opens the voucher dialog, the one with a tvSerial view, that the wait below
        // looks for.
        detail.doRedeem(detail.findViewById(R.id.imgRedeem));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvSerial) != null);
        // The Share action after the ReDeem must not run while the voucher is still open.
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").isEmpty());
        // Closing the voucher runs the next action, so the share log holds the link right after
        // the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgClose).performClick();
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("http://example.org/draw"));
    }

    @Test
    public void scannedUsedCodeMarksTheRedemptionUsedAndShowsItsBarcode() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        JSONObject redeemed = redeemedAndCached(103);
        String serial = redeemed.getString("Serial");
        // Threads already running in DialogUtil are noted before the scan, so the voucher's
        // countdown thread can later be told apart from them.
        Set<Thread> earlier = runningIn(DialogUtil.class);

        scan("[{\"ActionName\":\"Used\",\"Used_CampaignID\":\"103\"}]");
        Intent list = started(CampaignListActivity.class);
        synchronized (server) { // the backend answers no request while its lock is held
            launch(CampaignListActivity.class, list);
            // the home screen writes its history cache again, the redemption used and the server's condition flag kept
            assertTrue(LocalFileHelper.readCatchFromSD("history_redeem", app)
                    .contains("\"IsConditionPass\":" + redeemed.getBoolean("IsConditionPass")));
        }

        // The serial is shown with a space on each side, as the expected text spells out.
        waitUntil(() -> shownText(R.id.tvSerial, " " + serial + " "));
        Dialog voucher = ShadowDialog.getLatestDialog();
        ImageView barcode = (ImageView) voucher.findViewById(R.id.imgBarcode);
        assertEquals(View.VISIBLE, barcode.getVisibility());
        assertNotNull(((BitmapDrawable) barcode.getDrawable()).getBitmap());
        waitUntil(() -> history().contains("\"IsUsed\":true"));
        // The one new DialogUtil thread since the scan is taken as the voucher's countdown.
        Thread countdown = newThreadIn(DialogUtil.class, earlier);
        // the hour the voucher stays valid once used counts down in minutes, not in hours
        waitUntil(() -> ((TextView) voucher.findViewById(R.id.tvDateTime)).getText().toString().matches(".* (1:00|0:[0-5]\\d):\\d\\d"));
        voucher.onBackPressed(); // Back ends the voucher's countdown, as its close image does
        // Pressing Back must end the countdown thread and not just hide the dialog.
        waitUntil(() -> !countdown.isAlive());
    }

    @Test
    public void scannedUsedCodeShowsTheVouchersDate() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        Purchasing cached = new Purchasing(redeemedAndCached(101));

        scan("[{\"ActionName\":\"Used\",\"Used_CampaignID\":\"101\"}]");
        launch(CampaignListActivity.class, started(CampaignListActivity.class));
        // the voucher's date line reads the cached redemption's date, as a tag's Used does
        String date = new SimpleDateFormat("dd MMM yyyy HH:mm", LanguageSetting.GetLocale(app))
                .format(new Date((cached.CurrentDate - 25200L) * 1000));
        waitUntil(() -> shownText(R.id.tvDateTime, "| " + date + " |"));
    }

    @Test
    public void severalPromotionsOfferAChoiceAndThePickedOneOpens() throws Exception {
        chooseCountryAndLogin(1);
        // This code resolves to several plans: a link plan that opens a page and a list of
        // promotions to choose from.
        QRLandingActivity qr = scan("5152A7F3C29E11B0");

        // The link plan opens the programme page with ACTION_VIEW, and the chooser still has to
        // stay open after it, which the assertions below check.
        Intent programme = started(Intent.ACTION_VIEW);
        assertEquals(server.baseUrl() + "partner/programme", programme.getDataString());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView chooser = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse("the link plan took the chooser with it", qr.isFinishing());
        // The chooser lists two entries and the second one is the lucky draw, which opens campaign
        // 101 when clicked.
        assertEquals(2, chooser.getCount());
        assertEquals("Lucky draw entry", chooser.getItemAtPosition(1).toString());

        shadowOf(chooser).performItemClick(1);
        Intent detail = started(CampaignDetailActivity.class);
        assertEquals(101, detail.getIntExtra("campaign_id", 0));
        assertTrue(qr.isFinishing());
    }

    @Test
    public void scannedPlainCodeSharesThenRunsTheRedeemAfterIt() throws Exception {
        chooseCountryAndLogin(1);
        // Here the Share comes first and is posted at once; the ReDeem after it then opens
        // campaign 103.
        QRLandingActivity qr = scan("[{\"ActionName\":\"Share\",\"Share_link\":\"http://example.org/menu\"},"
                + "{\"ActionName\":\"ReDeem\",\"ReDeem_CampaignID\":\"103\"}]");

        Intent detail = started(CampaignDetailActivity.class);
        assertEquals(103, detail.getIntExtra("campaign_id", 0));
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("http://example.org/menu"));
        assertTrue(qr.isFinishing());
    }

    @Test
    public void appPlanOpensTheAppOrElseItsStorePage() throws Exception {
        // The code is added before login so that the restarted backend serves it for the whole
        // test.
        useCode("APP-TICKETS", "{\"type\":\"qr\",\"plans\":[{\"Id\":\"5009\",\"Type\":\"openapp\","
                + "\"AndroidApp\":\"com.example.tickets\"}]}");
        chooseCountryAndLogin(1);

        scan("APP-TICKETS");
        // With no activity for the package installed, the app opens the package's store page.
        assertEquals("market://details?id=com.example.tickets", started(Intent.ACTION_VIEW).getDataString());

        ResolveInfo tickets = new ResolveInfo();
        tickets.activityInfo = new ActivityInfo();
        tickets.activityInfo.packageName = "com.example.tickets";
        tickets.activityInfo.name = "com.example.tickets.Main";
        // Registering a launcher activity for the package makes the second scan start the app
        // itself with ACTION_MAIN.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.tickets"), tickets);
        scan("APP-TICKETS");
        assertEquals("com.example.tickets.Main", started(Intent.ACTION_MAIN).getComponent().getClassName());
    }

    @Test
    public void tappedTagRedeemOpensTheCampaign() throws Exception {
        chooseCountryAndLogin(1);
        NFCLauncherActivity launcher = launch(NFCLauncherActivity.class,
                tag("[{\"ActionName\":\"ReDeem\",\"ReDeem_CampaignID\":103}]").setClass(app, NFCLauncherActivity.class));

        Intent detail = started(CampaignDetailActivity.class);
        assertEquals(103, detail.getIntExtra("campaign_id", 0));
        assertNotNull(detail.getSerializableExtra("nfc_tag"));
        // The launcher must finish after starting the campaign, or Back would return to it and run
        // the tag again.
        assertTrue("Back would run the tag again", launcher.isFinishing());
    }

    @Test
    public void tappedTagStatusAndCheckInPostTheirMessages() throws Exception {
        chooseCountryAndLogin(1);
        launch(NFCLauncherActivity.class, tag("[{\"ActionName\":\"Status\",\"Status_Message\":\"At the Galaxy launch\"},"
                + "{\"ActionName\":\"CheckIn\",\"CheckIn_PlaceID\":\"321\",\"CheckIn_Message\":\"In the store\"}]")
                .setClass(app, NFCLauncherActivity.class));

        // Status and CheckIn each post once, in the order the tag lists them; the check-in post
        // names its place id.
        List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("ShareDialog");
        assertEquals(2, posts.size());
        assertTrue(posts.get(0).msg.contains("\"At the Galaxy launch\""));
        assertTrue(posts.get(1).msg.contains("\"In the store\" at place 321"));
    }

    @Test
    public void storeTagReadByTheDeviceOpensTheHubWhichResolvesIt() throws Exception {
        chooseCountryAndLogin(3);
        Intent read = tag("text/plain", "4E46432D53544F52452D303031");
        // The text/plain tag is resolved through the app's manifest, which must send it to the
        // home hub.
        ResolveInfo handler = app.getPackageManager().resolveActivity(read, 0);
        assertEquals(CampaignListActivity.class.getName(), handler.activityInfo.name);
        launch(CampaignListActivity.class, read.setClassName(app, handler.activityInfo.name));

        Intent detail = started(CampaignDetailActivity.class);
        assertEquals(106, detail.getIntExtra("campaign_id", 0));
    }

    @Test
    public void tagOnTheHubSharesThenRunsTheRedeemAfterIt() throws Exception {
        chooseCountryAndLogin(1);
        launch(CampaignListActivity.class, tag("[{\"ActionName\":\"Share\",\"Share_link\":\"http://example.org/deal\","
                + "\"Share_name\":\"Deal\"},{\"ActionName\":\"ReDeem\",\"ReDeem_CampaignID\":103}]")
                .setClass(app, CampaignListActivity.class));

        Intent detail = started(CampaignDetailActivity.class);
        assertEquals(103, detail.getIntExtra("campaign_id", 0));
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("http://example.org/deal"));
    }

    @Test
    public void beamAfterATagRedeemPushesTheWriteBackAndCloseRunsTheNextAction() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        // Beam needs both the NFC system feature and an adapter present, so both are faked before
        // login.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        chooseCountryAndLogin(1);
        // ReDeem_Auto makes the detail screen redeem without a click, and ReDeem_WriteBack makes
        // it start BeamCampaign for a result.
        launch(CampaignListActivity.class, tag("[{\"ActionName\":\"ReDeem\",\"ReDeem_CampaignID\":106,"
                + "\"ReDeem_Auto\":true,\"ReDeem_WriteBack\":true},"
                + "{\"ActionName\":\"Share\",\"Share_link\":\"http://example.org/door\"}]")
                .setClass(app, CampaignListActivity.class));
        CampaignDetailActivity detail = launch(CampaignDetailActivity.class, started(CampaignDetailActivity.class));

        // the detail screen redeems on its own and hands the write-back to Beam
        ShadowActivity.IntentForResult[] start = new ShadowActivity.IntentForResult[1];
        // The assignment inside the lambda keeps the request so the result can be handed back to
        // the detail screen later.
        waitUntil(() -> (start[0] = shadowOf(detail).getNextStartedActivityForResult()) != null);
        assertEquals(BeamCampaign.class.getName(), start[0].intent.getComponent().getClassName());
        BeamCampaign beam = launch(BeamCampaign.class, start[0].intent);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(beam));
        // The adapter's push callback builds the message to beam; its first record carries the
        // write-back payload.
        NdefRecord record = nfc.getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0];
        assertEquals("application/com.pelleren.samsung.af.android.beam", record.toMimeType());
        String writeBack = new String(record.getPayload(), StandardCharsets.US_ASCII);
        // The payload is ASCII of the form RK=word characters;SN=GIFT- followed by eight digits,
        // and that serial must appear in the server's redemptions.
        assertTrue(writeBack, writeBack.matches("RK=\\w+;SN=GIFT-[0-9]{8}"));
        assertTrue(history().contains(writeBack.substring(writeBack.indexOf("SN=") + 3)));

        // Reporting the push as complete makes BeamCampaign show its completion layout with the
        // close button.
        nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        waitUntil(() -> beam.findViewById(R.id.layoutComplete).getVisibility() == View.VISIBLE);
        beam.findViewById(R.id.tvClose).performClick();
        assertTrue(beam.isFinishing());
        // Handing Beam's result back to the detail screen is what runs the Share after the ReDeem,
        // once and only once.
        shadowOf(detail).receiveResult(start[0].intent, shadowOf(beam).getResultCode(), shadowOf(beam).getResultIntent());
        assertEquals(1, ShadowLog.getLogsForTag("ShareDialog").size());
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.contains("http://example.org/door"));

        // Cancel while waiting for the terminal ends Beam and runs nothing more
        BeamCampaign waiting = launch(BeamCampaign.class, start[0].intent);
        waiting.findViewById(R.id.tvCancel).performClick();
        assertTrue(waiting.isFinishing());
        // Cancel finishes with RESULT_CANCELED, and passing that back leaves the share log at one
        // entry.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(waiting).getResultCode());
        shadowOf(detail).receiveResult(start[0].intent, shadowOf(waiting).getResultCode(), shadowOf(waiting).getResultIntent());
        assertEquals(1, ShadowLog.getLogsForTag("ShareDialog").size());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the QR screen from the menu as the user does and answers the scanner app's intent with the text. */
    private QRLandingActivity scan(String text) throws Exception {
        // The scanner app is installed first so the QR screen has an activity to send its scan
        // request to.
        installBarcodeScanner(app);

        QRLandingActivity qr = launch(QRLandingActivity.class, new Intent(app, QRLandingActivity.class));
        // Other requests started for a result come before the scan request and are skipped; if
        // none is left, the next call returns null and reading intent throws.
        Intent request = shadowOf(qr).getNextStartedActivityForResult().intent;
        while (!SCAN.equals(request.getAction())) {
            request = shadowOf(qr).getNextStartedActivityForResult().intent;
        }
        shadowOf(qr).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        return qr;
    }

    /** The next activity of that class the app started, skipping others (the scanner, the first-run screens). */
    private Intent started(Class<?> cls) throws Exception {
        Intent i = nextStarted();
        // Intents with no component, such as implicit ones, are skipped along with activities of
        // other classes.
        while (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName())) {
            i = nextStarted();
        }
        return i;
    }

    /** Restarts the backend on a copy of its data with one more code that api/nfc resolves to the result. */
    private void useCode(String token, String result) throws Exception {
        // The backend's data is parsed, and a {token, result} entry is added to its codes array,
        // with the result parsed as JSON rather than kept as a string.
        JsonObject data = JsonParser.parseString(backendData()).getAsJsonObject();
        JsonObject code = new JsonObject();
        code.addProperty("token", token);
        code.add("result", JsonParser.parseString(result));
        data.getAsJsonArray("codes").add(code);
        restartBackendOn(data.toString());
    }

    /** The next intent the app started for the action, skipping others. */
    private Intent started(String action) throws Exception {
        Intent i = nextStarted();
        // Intents with no action or another action are skipped until one with this action appears.
        while (!action.equals(i.getAction())) {
            i = nextStarted();
        }
        return i;
    }

    private static boolean shownMessage(String text) {
        return shownText(R.id.tvMessage, text);
    }

    /**
     * True when a showing dialog has a TextView with this id whose text equals the given text
     * exactly; dialogs that are hidden or lack the view do not count.
     */
    private static boolean shownText(int id, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView view = (TextView) d.findViewById(id);
            if (d.isShowing() && view != null && text.contentEquals(view.getText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redeems the campaign on its detail screen, then opens the home screen, which copies the
     * server's redemptions into its history cache; returns the cached redemption.
     */
    private JSONObject redeemedAndCached(int campaignId) throws Exception {
        CampaignDetailActivity detail = launch(CampaignDetailActivity.class,
                new Intent(app, CampaignDetailActivity.class).putExtra("campaign_id", campaignId));
        // The redeem image shows only once the detail screen has loaded the campaign, so the
        // redeem is not tried before that.
        waitUntil(() -> detail.findViewById(R.id.imgRedeem).getVisibility() == View.VISIBLE);
        detail.doRedeem(detail.findViewById(R.id.imgRedeem));
        // The campaign id is matched as a quoted JSON string, "ID":"103" for campaign 103, both on
        // the server and in the cache.
        String id = "\"ID\":\"" + campaignId + "\"";
        waitUntil(() -> history().contains(id));
        // Opening the home screen is what writes the server's redemptions into the history_redeem
        // cache, which the wait below polls.
        launch(CampaignListActivity.class, new Intent(app, CampaignListActivity.class));
        waitUntil(() -> LocalFileHelper.readCatchFromSD("history_redeem", app).contains(id));
        // The entry at index 0 of the cached array is returned, which is the one just redeemed as
        // long as it is the user's only redemption.
        return new JSONArray(LocalFileHelper.readCatchFromSD("history_redeem", app)).getJSONObject(0);
    }

    /** The logged-in user's redemptions as the server keeps them. */
    private String history() throws Exception {
        // The request uses sponsorId 6 and the current token; the \A delimiter makes the scanner
        // return the whole body as a single token.
        try (InputStream in = new URL(server.baseUrl() + "api/redeem?sponsorId=6&token="
                + UserLogin.GetTokenBuzzeBees(app)).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The platform's intent for a tag holding the app's MIME record with the payload. */
    private static Intent tag(String payload) {
        // Action lists are carried as the app's own MIME type, which the launcher and the hub read
        // as tags.
        return tag("application/com.pelleren.samsung.af", payload);
    }
}
