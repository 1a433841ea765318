/*
 * Robolectric tests that drive the campaign review list, the help request list, the reply screen
 * and the two post screens against the test server the base class provides. Each test logs in,
 * seeds data straight on the server with serverPost, then opens screens the way a user does
 * through openReviews or openHelp. It waits with waitUntil and reads rows through status, which
 * builds a fresh row from the list's adapter. A finished child screen's result is handed back by
 * hand with receiveResult, and turn or recreate checks what a screen keeps when it is rebuilt.
 * serverGet then confirms what reached the server.
 */
package com.pelleren.samsung.af;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelleren.samsung.af.activity.AboutUsActivity;
import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignPostActivity;
import com.pelleren.samsung.af.activity.MarketReviewList2Activity;
import com.pelleren.samsung.af.activity.MarketReviewOfReviewActivity;
import com.pelleren.samsung.af.activity.PhotoViewerActivity;
import com.pelleren.samsung.af.activity.RequestHelpActivity;
import com.pelleren.samsung.af.activity.RequestHelpPostActivity;
import com.pelleren.samsung.af.control.ImageViewSticker;
import com.pelleren.samsung.af.control.PullToRefreshListView;
import com.pelleren.samsung.af.util.PostAsyncUtil;
import com.pelleren.samsung.af.util.StickerUtil;
import com.sun.net.httpserver.HttpServer;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Counts in these tests include the pull indicator as header row 0. Campaign 103 starts with two
 * reviews, so its bare list counts 3, and an empty list counts an extra notice header.
 */
public class ReviewsHelpJobsTest extends AppTestCase {

    @Test
    public void reviewsListNewestFirstRefreshAndNextPage() throws Exception {
        chooseCountryAndLogin(1);
        String token = UserLogin.GetTokenBuzzeBees(app);
        // Nine posts plus the two existing reviews make 11, one more than a page. The first page
        // therefore runs from Visit 9 down to the newer existing review at position 10.
        for (int i = 1; i <= 9; i++) {
            serverPost("api/campaign/103/buzz", token, "Visit " + i);
        }
        MarketReviewList2Activity reviews = openReviews(103);
        PullToRefreshListView list = (PullToRefreshListView) reviews.findViewById(R.id.listMarketReview);
        // The list must have an adapter and more than the indicator row before the counts are
        // checked.
        waitUntil(() -> list.getAdapter() != null && list.getCount() > 1);
        // newest first, a page of 10 (plus the pull indicator at position 0)
        assertEquals(11, list.getCount());
        assertEquals("Visit 9", status(list, 1));
        assertEquals("Friendly staff and quick service.", status(list, 10));

        serverPost("api/campaign/103/buzz", token, "Visit 10");
        // A 130-pixel pull past the top starts a refresh, which must bring Visit 10 to the top.
        drag(list, 130);
        waitUntil(() -> "Visit 10".equals(status(list, 1)));

        // Selecting the last row asks for the next page. With 12 reviews, the first page holds
        // Visit 10 to Visit 1 and the second holds the two older ones: 1 + 12 = 13 rows. The wait
        // also requires that no footer view remains.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> list.getCount() == 13 && list.getFooterViewsCount() == 0);
        assertEquals("The chocolate fondant was perfect.", status(list, 12));

        // After recreation only the first page is loaded again, so the count falls back to 11 with
        // Visit 10 still on top.
        ListView turned = (ListView) turn(reviews).findViewById(R.id.listMarketReview);
        waitUntil(() -> turned.getCount() == 11 && "Visit 10".equals(status(turned, 1)));
    }

    @Test
    public void aLongReviewIsTrimmedUntilSeeMore() throws Exception {
        chooseCountryAndLogin(1);
        // Fifteen null chars each become the 13-character phrase, giving 195 chars. trim drops the
        // last space, leaving 194, which is over the 100 shown before the ellipsis.
        String text = new String(new char[15]).replace("\0", "Lovely cake! ");
        serverPost("api/campaign/103/buzz", UserLogin.GetTokenBuzzeBees(app), text);
        MarketReviewList2Activity reviews = openReviews(103);
        PullToRefreshListView list = (PullToRefreshListView) reviews.findViewById(R.id.listMarketReview);
        // Four rows: the indicator, the long review and the two existing ones.
        waitUntil(() -> list.getCount() == 4);
        // A null convertView makes the adapter build a fresh row, so it reflects the item's
        // current state and not an old on-screen child.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(text.trim().substring(0, 100) + "...", status(list, 1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutSeeMore).getVisibility());

        // status builds a new row after this call, so the full text proves the item's state
        // changed, not only the tapped view.
        reviews.doSeeMore(row.findViewById(R.id.layoutSeeMore));
        assertEquals(text.trim(), status(list, 1));
    }

    @Test
    public void anEmptyReviewListShowsItsNoticeOnceAfterARefresh() throws Exception {
        chooseCountryAndLogin(1);
        // Campaign 105 has no reviews on the server, so only the indicator and the notice show.
        MarketReviewList2Activity reviews = openReviews(105);
        ListView list = (ListView) reviews.findViewById(R.id.listMarketReview);
        assertOneNoticeAfterARefresh(list, () -> reviews.doRefresh(null));
    }

    @Test
    public void likeAndUnlikeAReview() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        // Emptied first, so the contains(1) check below can only match an entry added by this
        // like.
        AppSetting.QUEUE_POINTS.clear();
        MarketReviewList2Activity reviews = openReviews(103);
        PullToRefreshListView list = (PullToRefreshListView) reviews.findViewById(R.id.listMarketReview);
        waitUntil(() -> list.getCount() == 3);

        // getChildAt counts from the first visible row, so adapter position 1 is shifted by
        // getFirstVisiblePosition.
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        TextView likes = (TextView) row.findViewById(R.id.tvLike);
        assertEquals("0", likes.getText().toString());
        reviews.doLikeAnimation(row.findViewById(R.id.layoutLike));
        // Lets the like animation run before the count and the points queue are checked.
        settle(700);
        waitUntil(() -> "1".equals(likes.getText().toString()) && AppSetting.QUEUE_POINTS.contains(1));
        assertEquals(1, serverGet("api/campaign/103/buzz").getJSONObject(0).getInt("Likes"));

        // The row is looked up again because the list may have rebound its child views after the
        // first like.
        row = list.getChildAt(1 - list.getFirstVisiblePosition());
        reviews.doLikeAnimation(row.findViewById(R.id.layoutLike));
        // The unlike lowers the shown count at once; the server catches up later, so it is polled.
        assertEquals("0", ((TextView) row.findViewById(R.id.tvLike)).getText().toString());
        settle(200);
        waitUntil(() -> serverGet("api/campaign/103/buzz").getJSONObject(0).getInt("Likes") == 0);
    }

    @Test
    public void reviewWithAStickerIsSentAndShownAtTheTop() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        StickerUtil.loadStickerSet(app);
        // The sets are loaded and waited for before the post screen opens, so its sticker grids
        // have data.
        waitUntil(() -> !StickerUtil.GetStickerSets(app).isEmpty());
        MarketReviewList2Activity reviews = openReviews(103);
        PullToRefreshListView list = (PullToRefreshListView) reviews.findViewById(R.id.listMarketReview);
        waitUntil(() -> list.getCount() == 3);

        reviews.doPostMarketReview(null);
        // nextStarted takes the intent the reviews screen started; launch builds the post screen
        // from it.
        Intent toPost = nextStarted();
        CampaignPostActivity post = launch(CampaignPostActivity.class, toPost);
        GridView sets = (GridView) post.findViewById(R.id.gridStickerSet);
        GridView stickers = (GridView) post.findViewById(R.id.gridSticker);
        settle(100);
        // Two sticker sets show. Clicking the second one fills the sticker grid with three, and
        // the third of them carries the text (gift).
        assertEquals(2, sets.getChildCount());
        sets.performItemClick(sets.getChildAt(1), 1, 1);
        settle(100);
        assertEquals(3, stickers.getChildCount());
        stickers.performItemClick(stickers.getChildAt(2), 2, 2);
        assertEquals("(gift)", ((ImageViewSticker) post.findViewById(R.id.imgSticker)).getSticker().Text);
        ((EditText) post.findViewById(R.id.etTextPost)).setText("Great party");
        post.doPost(null);
        waitUntil(post::isFinishing);
        // The finished post screen's result is delivered to the reviews screen by hand, which
        // makes that screen reload and put the new review first.
        shadowOf(reviews).receiveResult(toPost, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());

        waitUntil(() -> list.getCount() == 4 && "Great party".equals(status(list, 1)));
        View top = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, top.findViewById(R.id.imgReviewIcon).getVisibility());
        assertEquals("(gift)", serverGet("api/campaign/103/buzz").getJSONObject(0).getString("Sticker"));
    }

    @Test
    public void stickerSetsThatDoNotParseLeaveTheStoredOnes() throws Exception {
        chooseCountryAndLogin(1);
        StickerUtil.loadStickerSet(app);
        waitUntil(() -> !StickerUtil.GetStickerSets(app).isEmpty());
        String stored = StickerUtil.GetStickerSets(app);
        // Private static gStickerSets is read by reflection: a new reference there shows that a
        // load has finished.
        Field loaded = StickerUtil.class.getDeclaredField("gStickerSets");
        loaded.setAccessible(true);
        Object before = loaded.get(null);

        // a server whose sets are names, not sets
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // The stickerset path answers an array of plain names instead of set objects, while
            // any other path answers an object with an empty sticker_order.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("stickerset") ? "[\"Emoji\",\"Party\"]"
                    : "{\"sticker_order\":\"[]\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            // Points the app's API base at this server for the next load only.
            AppSetting.API_URL_BUZZEBEES = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
            StickerUtil.loadStickerSet(app);
            // Waits for a new reference in the field, so the failed parse has surely run before
            // the server stops.
            waitUntil(() -> loaded.get(null) != before);
        } finally {
            other.stop(0);
        }
        // The stored sets string must be left as it was before the bad load.
        assertEquals(stored, StickerUtil.GetStickerSets(app));

        // stored sets that do not parse are no sets
        StickerUtil.SetStickerSets(app, "[\"Emoji\",\"Party\"]");
        // STICKER_SETS parses the stored string, and names that are not sets parse to an empty
        // list.
        assertTrue(StickerUtil.STICKER_SETS(app).isEmpty());
    }

    @Test
    public void helpRequestsListedRefreshedPagedAndLiked() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(2);
        // The user's help feed: /buzz takes posts and /list returns them, as serverGet below does.
        String feed = "api/buzz/f-" + UserLogin.GetUserId(app) + "/buzz";
        for (int i = 1; i <= 10; i++) {
            serverPost(feed, UserLogin.GetTokenBuzzeBees(app), "Question " + i);
        }
        RequestHelpActivity help = openHelp();
        PullToRefreshListView list = (PullToRefreshListView) help.findViewById(R.id.listRequestHelp);
        // Eleven rows: the indicator and all ten questions, newest first.
        waitUntil(() -> list.getAdapter() != null && list.getCount() == 11);
        assertEquals("Question 10", status(list, 1));

        // With 11 questions, the refresh shows Question 11 to Question 2, and the next page adds
        // Question 1 at position 11, making 12 rows.
        serverPost(feed, UserLogin.GetTokenBuzzeBees(app), "Question 11");
        drag(list, 130);
        waitUntil(() -> "Question 11".equals(status(list, 1)));
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> list.getCount() == 12 && list.getFooterViewsCount() == 0);
        assertEquals("Question 1", status(list, 11));

        // Scrolls back to the top so that position 1 has a child view to tap.
        list.setSelection(0);
        settle(100);
        View row = list.getChildAt(1 - list.getFirstVisiblePosition());
        help.doLikeAnimation(row.findViewById(R.id.layoutLike));
        settle(700);
        assertEquals("1", ((TextView) row.findViewById(R.id.tvLike)).getText().toString());
        waitUntil(() -> serverGet("api/buzz/f-" + UserLogin.GetUserId(app) + "/list").getJSONObject(0).getInt("Likes") == 1);

        // Rebuilt, the screen loads only the first page again: the indicator and ten questions.
        ListView turned = (ListView) turn(help).findViewById(R.id.listRequestHelp);
        waitUntil(() -> turned.getCount() == 11 && "Question 11".equals(status(turned, 1)));
    }

    @Test
    public void repliesShowTheLastTwoThenEarlierOnesTakeAReplyAndALike() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(3);
        String token = UserLogin.GetTokenBuzzeBees(app);
        String feed = "api/buzz/f-" + UserLogin.GetUserId(app);
        serverPost(feed + "/buzz", token, "How do I redeem?");
        // The request's BuzzKey, read from the list, addresses its comments.
        String key = serverGet(feed + "/list").getJSONObject(0).getString("BuzzKey");
        for (int i = 1; i <= 3; i++) {
            serverPost("api/buzz/" + key + "/comments", token, "Reply " + i);
        }
        RequestHelpActivity help = openHelp();
        ListView requests = (ListView) help.findViewById(R.id.listRequestHelp);
        // One header and two rows show that the request loaded, since an empty list carries a
        // second header for its notice.
        waitUntil(() -> requests.getHeaderViewsCount() == 1 && requests.getCount() == 2);
        View row = requests.getChildAt(1 - requests.getFirstVisiblePosition());
        assertEquals("3", ((TextView) row.findViewById(R.id.tvCommentCount)).getText().toString());

        help.doReviewOfReview(row.findViewById(R.id.layoutCommentCount));
        Intent toReplies = nextStarted();
        MarketReviewOfReviewActivity replies = launch(MarketReviewOfReviewActivity.class, toReplies);
        ListView list = (ListView) replies.findViewById(R.id.listMarketReview);
        // the request and the "previous" row head the list
        waitUntil(() -> list.getCount() == 4);
        assertEquals("How do I redeem?", status(list, 0));
        assertEquals("Reply 2", status(list, 2));
        assertEquals("Reply 3", status(list, 3));
        // Tapping previous loads the earlier reply, Reply 1, above the other two, making 5 rows.
        replies.findViewById(R.id.layoutRootPrevious).performClick();
        waitUntil(() -> list.getCount() == 5);
        assertEquals("Reply 1", status(list, 2));

        ((EditText) replies.findViewById(R.id.txtPostComment)).setText("Thanks!");
        replies.findViewById(R.id.btnPostComment).performClick();
        // A posted reply is added at the end, position 5, and the request's comment count rises
        // from 3 to 4.
        waitUntil(() -> list.getCount() == 6 && "Thanks!".equals(status(list, 5)));
        View request = list.getAdapter().getView(0, null, list);
        assertEquals("4", ((TextView) request.findViewById(R.id.tvCommentCount)).getText().toString());

        // Liking the request row updates its count at once; the server's list is polled for the
        // stored like.
        replies.doLike(request.findViewById(R.id.layoutLike));
        settle(200);
        assertEquals("1", ((TextView) request.findViewById(R.id.tvLike)).getText().toString());
        waitUntil(() -> serverGet(feed + "/list").getJSONObject(0).getInt("Likes") == 1);

        replies = turn(replies);
        ListView turned = (ListView) replies.findViewById(R.id.listMarketReview);
        // Rebuilt, the screen again shows only the last two replies, Reply 3 and Thanks!, below
        // the request and the previous row.
        waitUntil(() -> turned.getCount() == 4 && "Thanks!".equals(status(turned, 3)));

        // the header's Back returns the new count as the Back key does
        replies.findViewById(R.id.layoutButtonHeader).performClick();
        assertTrue(replies.isFinishing());
        shadowOf(help).receiveResult(toReplies, shadowOf(replies).getResultCode(), shadowOf(replies).getResultIntent());
        settle(100);
        row = requests.getChildAt(1 - requests.getFirstVisiblePosition());
        assertEquals("4", ((TextView) row.findViewById(R.id.tvCommentCount)).getText().toString());
    }

    @Test
    public void helpRequestTextIsPostedAtOnceAndAnEmptyOneRefused() throws Exception {
        // The manufacturer set here appears in the Platform line that the posted text must end
        // with.
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        RequestHelpActivity help = openHelp();
        ListView list = (ListView) help.findViewById(R.id.listRequestHelp);
        assertOneNoticeAfterARefresh(list, () -> help.doRefresh(null));

        help.doPostRequestHelp(null);
        Intent toPost = nextStarted();
        RequestHelpPostActivity post = launch(RequestHelpPostActivity.class, toPost);
        // With no text, a toast asks for a message and the screen stays open.
        post.doPost(null);
        settle(100);
        assertEquals("Please write a message.", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());

        ((EditText) post.findViewById(R.id.etTextPost)).setText("My phone will not pair");
        post.doPost(null);
        waitUntil(post::isFinishing);
        shadowOf(help).receiveResult(toPost, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitUntil(() -> list.getHeaderViewsCount() == 1 && list.getCount() == 2);
        // The posted text gets a block appended after three newlines: a dashed line, then UserId
        // and further lines, ending with the manufacturer and model.
        assertTrue(status(list, 1).startsWith("My phone will not pair\n\n\n------------------------\nUserId= "
                + UserLogin.GetUserId(app) + "\n"));
        assertTrue(status(list, 1).endsWith("Platform= samsung " + Build.MODEL));

        help.doReviewOfReview(list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.layoutCommentCount));
        MarketReviewOfReviewActivity replies = launch(MarketReviewOfReviewActivity.class, nextStarted());
        ListView none = (ListView) replies.findViewById(R.id.listMarketReview);
        // the request above it fills the screen
        waitUntil(() -> none.getHeaderViewsCount() == 2);
        none.setSelection(1);
        assertOneNoticeAfterARefresh(none, () -> replies.doRefresh(null));
    }

    @Test
    public void helpRequestWithAPhotoGoesThroughTheQueueAndShowsOnTop() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        // The file task is started so that photo posts, which go through the queue, are sent.
        PostAsyncUtil.StartCheckFileTask(app);
        RequestHelpActivity help = openHelp();
        ListView list = (ListView) help.findViewById(R.id.listRequestHelp);
        waitUntil(() -> list.getHeaderViewsCount() == 2);

        help.doPostRequestHelp(null);
        Intent toPost = nextStarted();
        // Built through a controller rather than launch so that recreate can be called on it.
        ActivityController<RequestHelpPostActivity> screen = Robolectric.buildActivity(RequestHelpPostActivity.class, toPost).setup();
        pickPhoto(screen.get());
        // the device turns before the post: the screen made again keeps the photo, the 96 x 64 picture picked
        RequestHelpPostActivity post = screen.recreate().get();
        // Width 96 shows the rebuilt screen still holds the picked bitmap.
        assertEquals(96, ((BitmapDrawable) ((ImageView) post.findViewById(R.id.imgSticker)).getDrawable()).getBitmap().getWidth());
        ((EditText) post.findViewById(R.id.etTextPost)).setText("The screen is cracked");
        post.doPost(null);
        // A post with a photo finishes at once, before any upload, unlike a text post, which is
        // waited for.
        assertTrue(post.isFinishing());
        shadowOf(help).receiveResult(toPost, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());

        waitUntil(() -> list.getHeaderViewsCount() == 1 && list.getCount() == 2);
        assertTrue(status(list, 1).startsWith("The screen is cracked\n"));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutPhoto).getVisibility());
        // A non-empty ImageUrl shows that the queued photo reached the server.
        assertFalse(serverGet("api/buzz/f-" + UserLogin.GetUserId(app) + "/list").getJSONObject(0).getString("ImageUrl").isEmpty());
    }

    @Test
    public void aRemovedPhotoLeavesTheHelpRequestAsTextSentAtOnce() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        RequestHelpActivity help = openHelp();
        help.doPostRequestHelp(null);
        RequestHelpPostActivity post = launch(RequestHelpPostActivity.class, nextStarted());
        pickPhoto(post);
        ImageView photo = (ImageView) post.findViewById(R.id.imgSticker);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        photo.performClick();
        // Menu item 3 removes the photo. What is left must not be a bitmap drawable whose bitmap
        // was recycled.
        post.onContextItemSelected(new RoboMenuItem(3));
        assertFalse(photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
        ((EditText) post.findViewById(R.id.etTextPost)).setText("Never mind the photo");
        post.doPost(null);
        waitUntil(post::isFinishing);
        // The posted text comes back in the response_text extra of the result.
        assertTrue(shadowOf(post).getResultIntent().getStringExtra("response_text").contains("Never mind the photo"));
    }

    @Test
    public void reviewWithAPhotoIsQueuedShownOnTopAndOpensInTheViewer() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        chooseCountryAndLogin(1);
        PostAsyncUtil.StartCheckFileTask(app);
        MarketReviewList2Activity reviews = openReviews(103);
        PullToRefreshListView list = (PullToRefreshListView) reviews.findViewById(R.id.listMarketReview);
        waitUntil(() -> list.getCount() == 3);

        reviews.doPostMarketReview(null);
        Intent toPost = nextStarted();
        ActivityController<CampaignPostActivity> screen = Robolectric.buildActivity(CampaignPostActivity.class, toPost).setup();
        pickPhoto(screen.get());
        // the device turns before the post: the screen made again keeps the photo, the 96 x 64 picture picked
        CampaignPostActivity post = screen.recreate().get();
        assertEquals(96, ((BitmapDrawable) ((ImageView) post.findViewById(R.id.imgSticker)).getDrawable()).getBitmap().getWidth());
        ((EditText) post.findViewById(R.id.etTextPost)).setText("Look at this dessert");
        post.doPost(null);
        assertTrue(post.isFinishing());
        shadowOf(reviews).receiveResult(toPost, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitUntil(() -> list.getCount() == 4 && "Look at this dessert".equals(status(list, 1)));

        // Tapping the row's photo starts the viewer with the server's ImageUrl as its image extra.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imgPhotoSmart).performClick();
        Intent toViewer = nextStarted();
        String image = serverGet("api/campaign/103/buzz").getJSONObject(0).getString("ImageUrl");
        assertEquals(image, toViewer.getStringExtra("image"));
        PhotoViewerActivity viewer = launch(PhotoViewerActivity.class, toViewer);
        // The loading spinner is hidden once the viewer has its image.
        waitUntil(() -> viewer.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        Bitmap shown = ((FastBitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageTouch)).getDrawable()).getBitmap();
        // -1 means the shown bitmap was not created from an app resource, so it came from the
        // loaded image.
        assertEquals(-1, shadowOf(shown).getCreatedFromResId());
    }

    // ---------------------------------------------------------------- helpers


    /** "Gallery" in the photo menu, answered with a picture downloaded from the server. */
    private void pickPhoto(Activity post) throws Exception {
        // Tapping the photo view opens its context menu, and item 1 is Gallery.
        post.findViewById(R.id.imgSticker).performClick();
        post.onContextItemSelected(new RoboMenuItem(1));
        ShadowActivity.IntentForResult gallery = shadowOf(post).getNextStartedActivityForResult();
        // The screen must ask for content with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = new File(app.getCacheDir(), "gallery.png");
        try (InputStream in = new URL(server.baseUrl() + "images/blue").openStream()) {
            // REPLACE_EXISTING lets later picks overwrite the cached file left by an earlier one.
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The gallery answers OK with the file's URI as data, as a picker would.
        shadowOf(post).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Opens the campaign's detail screen as a list tap does, then its reviews as "comment" does. */
    private MarketReviewList2Activity openReviews(int campaignId) throws Exception {
        CampaignDetailActivity detail = launch(CampaignDetailActivity.class,
                new Intent(app, CampaignDetailActivity.class).putExtra("campaign_id", campaignId));
        // The detail screen must finish loading, shown by layoutCenter turning visible, before
        // doComment opens its reviews.
        waitUntil(() -> detail.findViewById(R.id.layoutCenter).getVisibility() == View.VISIBLE);
        detail.doComment(null);
        return launch(MarketReviewList2Activity.class, nextStarted());
    }

    /** Opens the help requests from About, as the user does. */
    private RequestHelpActivity openHelp() throws Exception {
        AboutUsActivity about = launch(AboutUsActivity.class, new Intent(app, AboutUsActivity.class));
        about.doRequestHelp(null);
        return launch(RequestHelpActivity.class, nextStarted());
    }

    /** The status text of list position p (position 0 is the pull indicator). */
    private static String status(ListView list, int p) {
        // When a ListView has headers, getAdapter returns a wrapper whose positions count the
        // headers, so position 0 is the indicator.
        View row = list.getAdapter().getView(p, null, list);
        return ((TextView) row.findViewById(R.id.tvStatus)).getText().toString();
    }

    /** What the server holds now, read as the logged-in user. */
    private JSONArray serverGet(String path) throws Exception {
        // The token goes in the query string, as the app's requests send it.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path + "?token="
                + UserLogin.GetTokenBuzzeBees(app)).openConnection();
        try {
            // The \A delimiter makes Scanner read the whole body as one token; an empty body makes
            // next throw.
            return new JSONArray(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } finally {
            c.disconnect();
        }
    }

    /** An empty list shows its notice (under the pull indicator), and still once after the refresh. */
    private static void assertOneNoticeAfterARefresh(ListView list, Runnable refresh) throws Exception {
        // Two headers mean the indicator plus the notice row that viewWithText finds.
        waitUntil(() -> list.getHeaderViewsCount() == 2);
        viewWithText(list, "No review yet.");
        Object shown = list.getAdapter();
        refresh.run();
        // A new adapter reference marks that the refresh has reloaded the list.
        waitUntil(() -> list.getAdapter() != shown);
        // Still two headers after the reload: the notice was not added a second time.
        assertEquals(2, list.getHeaderViewsCount());
    }

    /** The screen as a turn of the phone leaves it: saved, destroyed and made anew from its saved state. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T turn(T shown) throws Exception {
        // The shadow keeps the ActivityController that built the screen in a private field.
        // recreate on it saves the state, destroys the screen and builds a new one.
        Field controller = ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        return ((ActivityController<T>) controller.get(shadowOf(shown))).recreate().get();
    }

    /** A post made straight on the server, as from another device: the data the screens then read. */
    private void serverPost(String path, String token, String message) throws Exception {
        // The message is URL-encoded into the query, and the body is left empty.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path + "?token=" + token
                + "&message=" + URLEncoder.encode(message, "UTF-8")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Opening and closing the output stream sends the empty POST body before the response code
        // is read.
        c.getOutputStream().close();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** A downward drag of the given length from the top of the list, as a finger does. */
    private static void drag(View list, float distance) {
        // All three events share the down time t. For 130 they run from y 10 to y 75 and end at y
        // 140, at a fixed x of 50.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 10 + distance / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
    }
}
