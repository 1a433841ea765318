/*
 * Drives the campaign detail screen, and the screens it opens, against the backend that
 * AppTestCase starts fresh for each test. It covers opening by id or from a listed campaign, the
 * info, map and gallery tabs, likes, the kinds of redeem and their refusals, sharing, the points
 * popup, text and photo reviews, and the full-size photo viewer. Most tests first log a new
 * Cameroon user in through openById, then click views and poll with waitUntil or animateUntil for
 * the text or visibility that the backend's answer leads to. The assertions count points from the
 * new user's 500. The two review tests share the postRequest field, which openPostScreen fills so
 * that the post screen's result can be handed back to the list that asked for it.
 */
package com.pelleren.samsung.af;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignPostActivity;
import com.pelleren.samsung.af.activity.MarketReviewList2Activity;
import com.pelleren.samsung.af.activity.PhotoViewerActivity;
import com.pelleren.samsung.af.activity.WebViewCustomInputActivity;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.PostAsyncUtil;
import com.pelleren.samsung.af.util.StickerUtil;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import it.sephiroth.android.library.imagezoom.ImageViewTouchOld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampaignDetailJobsTest extends AppTestCase {

    /** Logs a new user (500 points) in for Cameroon and opens the campaign by id, as the dashboard does. */
    private CampaignDetailActivity openById(int id) throws Exception {
        // The screen the login leads to is not launched; only the login itself is needed before
        // the detail screen loads.
        chooseCountryAndLogin(1);
        CampaignDetailActivity detail = launch(CampaignDetailActivity.class,
                new Intent(app, CampaignDetailActivity.class).putExtra("campaign_id", id));
        // Waits for three signs that loading is done: the description is filled in, the header
        // shows the new user's 500 points (so the points call has answered too), and the branch
        // list has its adapter. A test that clicks before all three could act on a half-filled
        // screen.
        waitUntil(() -> text(detail, R.id.tvCampaignDesc).length() > 0 && text(detail, R.id.tvPoint).equals("500")
                && ((ListView) detail.findViewById(R.id.listBranch)).getAdapter() != null);
        return detail;
    }

    /**
     * A missing id ends in a NullPointerException, which fails the test at the lookup itself.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so this also fails for a view
        // that has no listener.
        assertTrue(a.findViewById(id).performClick());
    }

    /** How many of this process's open file descriptors lead to files under the folder. */
    private static int openFilesUnder(File dir) throws Exception {
        // Needs Linux's /proc: each entry under /proc/self/fd is a symbolic link to the path its
        // descriptor was opened on.
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Path.startsWith(String) compares whole path elements, so a folder named
                // EasyImage2 would not count as under EasyImage. The canonical form matches the
                // resolved paths the links hold.
                open += Files.readSymbolicLink(fd.toPath()).startsWith(dir.getCanonicalPath()) ? 1 : 0;
            } catch (IOException gone) {
                // closed while listed
            }
        }
        return open;
    }

    /** Whether a visible view in the tree shows text containing the given part. */
    private static boolean shows(View v, String part) {
        // A hidden view hides its whole subtree, so the search stops there.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matches on containment, not equality, so a row whose label holds more than the searched
        // part still counts. The search is depth-first and returns at the first match.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the server answers the logged-in user. */
    private String get(String path) throws Exception {
        // Uses the token the app saved at login, so the backend answers as that same user.
        String token = UserLogin.GetTokenBuzzeBees(app);
        try (InputStream in = new URL(server.baseUrl() + path + "?token=" + token).openStream()) {
            // With the \A delimiter, next() returns the whole stream as one token. An empty body
            // makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Points the app at a front of the backend that passes each call on, but answers the path with
     * the app's cached copy, as a server whose copy has not changed since (the backend's own copy
     * carries the current second).
     */
    private HttpServer answerAsCached(final String path) throws Exception {
        final String backend = server.baseUrl();
        // The cache name is built from the path's last segment; for example, "api/campaign/101"
        // gives "campaign_detail-101", the name this class reads the app's saved copy under.
        final String cache = "campaign_detail-" + path.substring(path.lastIndexOf('/') + 1);
        // Port 0 lets the system pick a free loopback port. A backlog of 0 leaves the system
        // default.
        HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        front.createContext("/", exchange -> {
            // The request URI starts with "/", and the backend's base URL already ends with one
            // (get() appends paths without a slash), so substring(1) avoids a doubled slash.
            HttpURLConnection c = (HttpURLConnection) new URL(backend + exchange.getRequestURI().toString().substring(1)).openConnection();
            c.setRequestMethod(exchange.getRequestMethod());
            // Only POST bodies and their content type are passed on. Other methods go through with
            // no body.
            if (exchange.getRequestMethod().equals("POST")) {
                c.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                c.setDoOutput(true);
                c.getOutputStream().write(readAll(exchange.getRequestBody()));
            }
            int status = c.getResponseCode();
            // HttpURLConnection gives the body of a 4xx or 5xx answer only through getErrorStream,
            // which can be null; readAll then returns an empty array.
            byte[] body = readAll(status < 400 ? c.getInputStream() : c.getErrorStream());
            // Only the watched path has its body swapped. Its status stays the backend's, so a
            // successful call arrives carrying the app's own cached text.
            if (exchange.getRequestURI().getPath().equals("/" + path)) {
                body = LocalFileHelper.readCatchFromSD(cache, app).getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer that no body follows; 0 would instead mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        front.start();
        // From here on, the app talks to the front rather than the backend. The caller must stop
        // the front, and the next test's setup points the app back at its own backend.
        AppSetting.API_URL_BUZZEBEES = "http://127.0.0.1:" + front.getAddress().getPort() + "/";
        return front;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at the first read that returns 0 or -1. A null stream gives an empty array.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void opensByIdWithInfoMapAndGallery() throws Exception {
        CampaignDetailActivity detail = openById(103);
        assertEquals("Maison Awa", text(detail, R.id.tvHeaderCaption));
        assertEquals("Free dessert with any main course", text(detail, R.id.tvCampaignDesc));
        assertEquals("One dessert per main course.", text(detail, R.id.tvCondition));

        // The tab switches are animated, so animateUntil moves the looper's clock on until the new
        // state is reached; waitUntil alone never advances it.
        click(detail, R.id.layoutButtonInfo);
        animateUntil(() -> detail.findViewById(R.id.tvLineInfo).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutInfo).getVisibility());

        click(detail, R.id.layoutButtonMap);
        animateUntil(() -> detail.findViewById(R.id.layoutMap).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.layoutInfo).getVisibility() == View.GONE);
        ListView branches = detail.findViewById(R.id.listBranch);
        ListAdapter adapter = branches.getAdapter();
        View row = null;
        // Rows are built straight from the adapter, off screen, so every branch can be checked,
        // even one the list has not laid out. The loop stops at the first row showing the branch.
        for (int i = 0; i < adapter.getCount() && row == null; i++) {
            View v = adapter.getView(i, null, branches);
            if (shows(v, "Maison Awa Bastos")) {
                row = v;
            }
        }
        assertNotNull(row);
        row.findViewById(R.id.layoutMain).performClick();
        Intent maps = nextStarted();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The branch's coordinates go into a Google Maps directions address as
        // daddr=latitude,longitude.
        assertEquals("http://maps.google.com/maps?daddr=3.895,11.508", maps.getDataString());

        click(detail, R.id.layoutButtonGallery);
        animateUntil(() -> detail.findViewById(R.id.layoutGallery).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.layoutMap).getVisibility() == View.GONE);
        // Back while the gallery is open closes the gallery, not the screen, as the wait on
        // layoutGallery becoming GONE checks.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        animateUntil(() -> detail.findViewById(R.id.layoutGallery).getVisibility() == View.GONE);
    }

    @Test
    public void opensFromAListObjectAndShowsTheCachedCopyFirst() throws Exception {
        chooseCountryAndLogin(1);
        // The listing is read straight from the backend with the user's token, to build the same
        // CampaignView a list screen would pass. IDs come as strings there.
        String listed = get("api/campaign");
        CampaignView campaign = null;
        JSONArray items = new JSONArray(listed);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("ID").equals("101")) {
                campaign = new CampaignView(items.getJSONObject(i));
            }
        }
        CampaignDetailActivity first = launch(CampaignDetailActivity.class,
                new Intent(app, CampaignDetailActivity.class).putExtra("campaign", campaign));
        // Asserted right after launch, with no wait: the screen fills itself from the passed
        // object before any network answer.
        assertEquals("Lucky draw: win a Galaxy Tab", text(first, R.id.tvCampaignDesc));
        // Waiting for the loading spinner to go lets this first open finish its call, which leaves
        // the saved copy that the next two opens rely on.
        waitUntil(() -> first.findViewById(R.id.pbLoadingCampaign).getVisibility() == View.GONE);
        first.finish();

        // online, the server's copy equals the cached one: the cached layout still gives way to the full one
        HttpServer front = answerAsCached("api/campaign/101");
        CampaignDetailActivity cached = launch(CampaignDetailActivity.class,
                new Intent(app, CampaignDetailActivity.class).putExtra("campaign_id", 101));
        // Both conditions come from the full layout: the redeem error panel shows and the branch
        // list gets its adapter, even though the server's answer equals the saved copy.
        waitUntil(() -> cached.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE
                && ((ListView) cached.findViewById(R.id.listBranch)).getAdapter() != null);
        cached.finish();
        front.stop(0);

        // With the backend stopped, the third open has only the saved copy. The asserts just after
        // launch show that it fills the screen without any waiting.
        server.stop();
        CampaignDetailActivity again = launch(CampaignDetailActivity.class,
                new Intent(app, CampaignDetailActivity.class).putExtra("campaign_id", 101));
        assertEquals("Lucky draw: win a Galaxy Tab", text(again, R.id.tvCampaignDesc));
        assertTrue(text(again, R.id.tvCondition).contains("Up to 5 entries"));
    }

    @Test
    public void likeThenUnlikeUpdatesTheCount() throws Exception {
        // Robolectric resets ShadowBuild between tests, so each test that acts as a Samsung device
        // sets the maker itself. redeemIsRefusedWithTheReason shows that other makers are refused.
        ShadowBuild.setManufacturer("samsung");
        CampaignDetailActivity detail = openById(102);
        assertEquals("0", text(detail, R.id.tvLike));

        click(detail, R.id.layoutLike);
        // A like adds one to the count and one point to the user, 500 to 501. The backend's copy
        // must then show PeopleLike 1.
        animateUntil(() -> text(detail, R.id.tvLike).equals("1") && text(detail, R.id.tvPoint).equals("501"));
        assertTrue(get("api/campaign/102").contains("\"PeopleLike\":1"));

        click(detail, R.id.layoutLike);
        // The second click is an unlike. The condition asks the backend on every turn, so the wait
        // ends only once the server has taken it.
        animateUntil(() -> text(detail, R.id.tvLike).equals("0") && get("api/campaign/102").contains("\"PeopleLike\":0"));
    }

    @Test
    public void redeemADrawShowsTheSerialAndTakesThePoints() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        CampaignDetailActivity detail = openById(101);

        click(detail, R.id.imgRedeem);
        // The serial dialog is picked out by its tvSerial view, and the header must already show
        // 450, the 500 points less the 50 the draw takes.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvSerial) != null
                && text(detail, R.id.tvPoint).equals("450"));
        Dialog serial = ShadowDialog.getLatestDialog();
        assertTrue(serial.isShowing());
        // The serial must be DRW- followed by eight digits once surrounding spaces are trimmed.
        assertTrue(text(serial, R.id.tvSerial).trim().matches("DRW-[0-9]{8}"));
        // The stored points must agree with the header, not only the view.
        assertEquals(450, UserLogin.GetPoints(app));
    }

    @Test
    public void websiteRedeemRunsThePartnerFormThenTheTutorial() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        CampaignDetailActivity detail = openById(104);

        click(detail, R.id.imgRedeem);
        // The proceed dialog is up as soon as the click returns, so no wait is needed here.
        Dialog proceed = ShadowDialog.getLatestDialog();
        proceed.findViewById(R.id.imgContinue).performClick();
        ShadowActivity.IntentForResult form = shadowOf(detail).getNextStartedActivityForResult();
        // Robolectric starts nothing by itself, so the started form is read from the shadow, with
        // the request code the screen passes. Its address holds the campaign id and the user's
        // token.
        assertEquals(20, form.requestCode);
        assertTrue(form.intent.getStringExtra("url").startsWith(server.baseUrl() + "partner/104?token="));

        WebViewCustomInputActivity web = launch(WebViewCustomInputActivity.class, form.intent);
        WebView page = web.findViewById(R.id.webView);
        // Loading the bzbs_return_url address, as the partner page's redirect would, makes the
        // form screen finish with a result.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                server.baseUrl() + "partner/bzbs_return_url?booking=WKND7");
        assertTrue(web.isFinishing());
        // Robolectric does not route results between activities, so the form's result code and
        // intent are handed to the detail screen by hand.
        shadowOf(detail).receiveResult(form.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        // The website redeem takes 200 points, 500 to 300, and a success dialog follows.
        waitUntil(() -> text(detail, R.id.tvPoint).equals("300"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Redeemed success!", text(done, R.id.tvThx));

        done.findViewById(R.id.imgClose).performClick();
        // Closing the success dialog brings up the tutorial overlay. Ticking "do not show" before
        // closing it saves the flag that GetIsTutorial reads.
        animateUntil(() -> detail.findViewById(R.id.contentTutorial).getVisibility() == View.VISIBLE);
        ((CheckBox) detail.findViewById(R.id.chkDonotshow)).setChecked(true);
        detail.doTutorialClose(null);
        animateUntil(() -> detail.findViewById(R.id.layoutPopupQT).getVisibility() == View.GONE);
        assertTrue(UserLogin.GetIsTutorial(app));
    }

    @Test
    public void offerRedeemOpensItsPartnerPage() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        CampaignDetailActivity detail = openById(102);

        click(detail, R.id.imgRedeem);
        // This offer's redeem leaves the app: it opens the partner page by ACTION_VIEW, with the
        // user's token in the address.
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith(server.baseUrl() + "partner/102?token="));
    }

    @Test
    public void redeemIsRefusedWithTheReason() throws Exception {
        // The maker is left at its default here, so campaign 103 shows the Samsung-only refusal in
        // its error panel.
        String samsungOnly = app.getString(R.string.campaign_redeem_error_samsung);
        CampaignDetailActivity other = openById(103);
        assertEquals(View.VISIBLE, other.findViewById(R.id.layoutError).getVisibility());
        assertEquals(samsungOnly, text(other, R.id.tvError));
        // a redeem started without the button (an NFC tag's automatic redeem) gets the info dialog
        other.doRedeem(null);
        assertEquals(samsungOnly, text(ShadowDialog.getLatestDialog(), R.id.tvMessage));

        ShadowBuild.setManufacturer("samsung");
        // From here on the maker is samsung, so the refusals below come from the campaigns
        // themselves: 107 is sold out, and 108 costs more than the user has.
        CampaignDetailActivity soldOut = launch(CampaignDetailActivity.class,
                new Intent(app, CampaignDetailActivity.class).putExtra("campaign_id", 107));
        waitUntil(() -> text(soldOut, R.id.tvError).equals(app.getString(R.string.campaign_redeem_error_soldout)));

        CampaignDetailActivity dear = launch(CampaignDetailActivity.class,
                new Intent(app, CampaignDetailActivity.class).putExtra("campaign_id", 108));
        waitUntil(() -> dear.findViewById(R.id.imgRedeem).getVisibility() == View.VISIBLE);
        click(dear, R.id.imgRedeem);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        // The message names the points needed and the points held, and the stored points stay at
        // 500, so the refusal took nothing.
        assertEquals("You need 5000 points; you have 500.", text(ShadowDialog.getLatestDialog(), R.id.tvMessage));
        assertEquals(500, UserLogin.GetPoints(app));
    }

    @Test
    public void shareIsReportedAndEarnsPoints() throws Exception {
        CampaignDetailActivity detail = openById(103);

        click(detail, R.id.imgFacebookShare);
        // A Facebook share earns 10 points, 500 to 510. Its toast carries the reward animation's
        // layout.
        waitUntil(() -> text(detail, R.id.tvPoint).equals("510"));
        assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.layoutRootAnimation));
    }

    @Test
    public void pointsPopupOpensAndCloses() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        CampaignDetailActivity detail = openById(103);

        click(detail, R.id.layoutMyPoint);
        // The popup opens and closes with animations, so the looper's clock is moved on until each
        // state is reached.
        animateUntil(() -> detail.findViewById(R.id.contentMyPoint).getVisibility() == View.VISIBLE);
        detail.doMyPointClose(null);
        animateUntil(() -> detail.findViewById(R.id.layoutPopupMyPoint).getVisibility() == View.GONE);
    }

    /**
     * Filled by openPostScreen with the request the list screen started for the post screen. The
     * text review test returns the post screen's result through it.
     */
    private ShadowActivity.IntentForResult postRequest;


    /** Opens the campaign's reviews from the detail, then the post screen from the list, as a user taps. */
    private CampaignPostActivity openPostScreen(MarketReviewList2Activity[] list) throws Exception {
        ShadowBuild.setManufacturer("samsung");
        CampaignDetailActivity detail = openById(102);
        // layoutComment opens the reviews list. Its intent is launched by hand, since Robolectric
        // starts nothing itself.
        click(detail, R.id.layoutComment);
        Intent reviews = nextStarted();
        assertEquals(MarketReviewList2Activity.class.getName(), reviews.getComponent().getClassName());
        // The list is passed back through the one-element array, since the method already returns
        // the post screen.
        list[0] = launch(MarketReviewList2Activity.class, reviews);
        list[0].doPostMarketReview(null);
        // The request is kept so that the post's result can go back to this same list.
        postRequest = shadowOf(list[0]).getNextStartedActivityForResult();
        return launch(CampaignPostActivity.class, postRequest.intent);
    }

    @Test
    public void textReviewWithAStickerIsPostedAtOnceAndListed() throws Exception {
        // the side menu loads the sticker catalogue when the app opens
        StickerUtil.loadStickerSet(app);
        // The catalogue loads in the background. Waiting for a non-empty set ensures the post
        // screen's grid has stickers to click.
        waitUntil(() -> StickerUtil.STICKER_SETS(app).size() > 0);
        MarketReviewList2Activity[] list = new MarketReviewList2Activity[1];
        CampaignPostActivity post = openPostScreen(list);

        GridView stickers = post.findViewById(R.id.gridSticker);
        // Clicking the first sticker's view chooses it for the post.
        stickers.performItemClick(stickers.getAdapter().getView(0, null, stickers), 0, 0);
        ((EditText) post.findViewById(R.id.etTextPost)).setText("Great haircut");
        post.doPost(null);
        // A text post finishes the screen only after it is sent. Its result, handed to the list,
        // then shows the new review.
        waitUntil(post::isFinishing);
        shadowOf(list[0]).receiveResult(postRequest.intent,
                shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitUntil(() -> shows(list[0].getWindow().getDecorView(), "Great haircut"));
        String sticker = StickerUtil.STICKER_SETS(app).get(0).stickers.get(0).Text;
        // The backend's feed must hold the Text of the first sticker of the first set, the one
        // that was clicked.
        assertTrue(get("api/campaign/102/buzz").contains("\"Sticker\":\"" + sticker + "\""));
    }

    @Test
    public void photoReviewGoesThroughTheQueueAndAppearsWhenSent() throws Exception {
        MarketReviewList2Activity[] list = new MarketReviewList2Activity[1];
        CampaignPostActivity post = openPostScreen(list);
        // Photo posts go through the post queue, whose file scanner this starts. AppTestCase stops
        // the scanner after each test.
        PostAsyncUtil.StartCheckFileTask(app);

        // A 40 x 30 PNG in the cache folder is the file the gallery pick will return.
        File picture = new File(app.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View camera = post.findViewById(R.id.imgSticker);
        // The image view passed here is the one that later shows the chosen picture.
        post.doAttachImage(camera);
        // the context menu's gallery item
        post.onContextItemSelected(new RoboMenuItem(1));
        ShadowActivity.IntentForResult gallery = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The pick's answer is given by hand as the file's Uri. The image view then holds a
        // drawable at once.
        shadowOf(post).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertNotNull(((ImageView) camera).getDrawable());
        // the picker's copy is decoded without leaving it open
        assertEquals(0, openFilesUnder(new File(app.getCacheDir(), "EasyImage")));

        ((EditText) post.findViewById(R.id.etTextPost)).setText("Look at my new cut");
        post.doPost(null);
        // Unlike the text post, the screen finishes at once: the photo post waits in the queue, so
        // the wait below is for the list to show it once it is sent.
        assertTrue(post.isFinishing());

        waitUntil(() -> shows(list[0].getWindow().getDecorView(), "Look at my new cut"));
        String feed = get("api/campaign/102/buzz");
        // The images/buzz- address in the feed shows that the backend stored the uploaded picture.
        assertTrue(feed.contains("Look at my new cut") && feed.contains("images/buzz-"));
    }

    @Test
    public void photoOpensFullSize() throws Exception {
        // The viewer takes the picture's address from the image extra, here a picture the backend
        // serves.
        PhotoViewerActivity viewer = launch(PhotoViewerActivity.class,
                new Intent(app, PhotoViewerActivity.class).putExtra("image", server.baseUrl() + "images/red"));
        ImageViewTouchOld image = viewer.findViewById(R.id.imageTouch);
        waitUntil(() -> viewer.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        // the served 96 x 64 picture, decoded at half size by the viewer's loader
        assertEquals(48, image.getDrawable().getIntrinsicWidth());
        assertEquals(32, image.getDrawable().getIntrinsicHeight());
    }
}
