/*
 * Drives the home screen, CampaignListActivity, against AppTestCase's per-test backend. It covers
 * the category pager, the dashboard's promos and tiles, a category's pull-to-refresh list with
 * paging, the location-based nearby page, the points header and popup, the login popups and point
 * transfer, the redemption history sync, the new-user tour and the exit prompt. Most tests
 * register a new Cameroon user with registerNewUser and launch the home intent it returns; some
 * first restart the backend on an edited copy of its data. The helpers at the end find fragments
 * and dialogs by polling, drag a finger down a list, and call the backend with the user's token.
 * setDeviceId sets the device id the app reports, which decides the login popups the backend
 * sends.
 */
package com.pelleren.samsung.af;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelleren.samsung.af.activity.CampaignDetailActivity;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.CampaignListPullToRefresh;
import com.pelleren.samsung.af.activity.DashboardFragment;
import com.pelleren.samsung.af.activity.ProfileSettingActivity;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.util.LocalFileHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class HomeJobsTest extends AppTestCase {

    /** The one device the backend keeps points waiting for. */
    private static final String TRANSFER_DEVICE = "356938035643809";

    @Test
    public void pagerIsBuiltFromTheCategoryMenuAndOpensOnTheDashboard() throws Exception {
        final CampaignListActivity home = launch(CampaignListActivity.class, registerNewUser(1));
        final ViewPager pager = (ViewPager) home.findViewById(R.id.pager_category);
        // The pager gets its adapter once the category menu arrives; the backend's Cameroon menu
        // gives nine pages.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 9);
        // The pager opens on page 1, the dashboard. Page 0 is the points page, as the doMenu click
        // on layoutMyPoint below shows.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Restaurants", pager.getAdapter().getPageTitle(2));
        // The menu is also saved to the app's cache under this key, and the saved copy includes
        // the nearby category.
        assertTrue(LocalFileHelper.readCatchFromSD("category_gift_" + AppSetting.APP_ID_FACEBOOK1 + "_1033", app).contains("nearby"));

        home.doMenu(home.findViewById(R.id.layoutMyPoint));
        assertEquals(0, pager.getCurrentItem());

        // asked for a page, the home screen opens on it
        CampaignListActivity onPage = launch(CampaignListActivity.class, new Intent(home.getIntent()).putExtra("category_no", 2));
        assertEquals(2, ((ViewPager) onPage.findViewById(R.id.pager_category)).getCurrentItem());
    }

    @Test
    public void dashboardShowsTheCountrysPromosAndTilesAndOpensThem() throws Exception {
        // the Restaurants tile's picture is served on a secure address
        JsonObject data = JsonParser.parseString(backendData()).getAsJsonObject();
        // The fourth Cameroon dashboard entry (index 3) gets an https picture address. The test
        // checks only the address handed to the image loader.
        data.getAsJsonObject("dashboards").getAsJsonArray("cameroon").get(3).getAsJsonObject()
                .addProperty("image_url", "https://127.0.0.1/images/red");
        // The restart must come before registerNewUser, because a restarted backend forgets
        // earlier sessions, as pointsAreAskedForAgainOnlyWhileTheScreenShows relies on.
        restartBackendOn(data.toString());
        final CampaignListActivity home = launch(CampaignListActivity.class, registerNewUser(1));
        final ViewPager pager = (ViewPager) home.findViewById(R.id.pager_category);
        // A null category code accepts any dashboard fragment that has a view.
        final View board = fragmentView(home, DashboardFragment.class, null);
        waitUntil(() -> "Restaurants".contentEquals(text(board, R.id.tvCampaignCat1)));
        // The dashboard adds ?type=thumbnail to the entry's picture address before loading it.
        assertEquals("https://127.0.0.1/images/red?type=thumbnail", loading(board.findViewById(R.id.imgCampaignCat1Thumb)));
        assertEquals("Lucky draw: win a Galaxy Tab", text(board, R.id.tvCampaignPromo1));
        assertEquals("Complete your profile", text(board, R.id.tvCampaignPromo2));
        assertEquals("More offers", text(board, R.id.tvCampaignCat5));

        board.findViewById(R.id.imgCampaignPromo1).performClick();
        Intent detail = nextStarted();
        assertEquals(CampaignDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The first promo opens campaign 101 by id; the second, below, opens the profile settings.
        assertEquals(101, detail.getIntExtra("campaign_id", 0));

        board.findViewById(R.id.imgCampaignPromo2).performClick();
        assertEquals(ProfileSettingActivity.class.getName(), nextStarted().getComponent().getClassName());

        board.findViewById(R.id.imgCampaignCat1).performClick();
        // A tile click moves the pager. settle runs the looper for 200 ms on both clocks, so that
        // a posted or animated page change has landed.
        settle(200);
        assertEquals("Restaurants", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        board.findViewById(R.id.imgCampaignCat5).performClick();
        settle(200);
        assertEquals("More offers", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void categoryPageListsRefreshesLoadsTheNextPageAndOpensACampaign() throws Exception {
        // With 30 extra offers the list ends with 32 rows, so one page of 25 leaves more to load.
        useCatalogueWithExtraRestaurants(30);
        CampaignListActivity home = launch(CampaignListActivity.class, registerNewUser(1));
        final ListView list = campaignList(home, "32");
        // 25 rows, the pull header and the "more" footer
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25 + 2);

        final ListAdapter before = list.getAdapter();
        // A 300 px drag: the header reads Refreshing... at once, before any new answer arrives.
        pull(list, 300);
        assertEquals("Refreshing...", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
        // A refresh installs a new adapter, so comparing it with the old one tells the refresh
        // apart from the first load. The count is again one page plus header and footer.
        waitUntil(() -> list.getAdapter() != before && list.getAdapter().getCount() == 25 + 2);

        // Selecting the last row, the "more" footer, asks for the next page. Once all 32 rows have
        // come, only the header is added, since nothing is left to load.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> list.getAdapter().getCount() == 32 + 1);

        // Position 1 is the first row after the pull header. The detail intent carries the whole
        // CampaignView, whose Name is checked.
        list.performItemClick(null, 1, 1);
        Intent detail = nextStarted();
        assertEquals(CampaignDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Free dessert with any main course", ((CampaignView) detail.getSerializableExtra("campaign")).Name);
    }

    @Test
    public void nearbyPageListsByTheDevicesLocation() throws Exception {
        // GPS and passive are switched off, and network is not yet on, so every provider is off.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        // The controller is kept so the screen can be paused, stopped and destroyed at the end.
        ActivityController<CampaignListActivity> controller =
                Robolectric.buildActivity(CampaignListActivity.class, registerNewUser(1)).setup();
        final ListView list = campaignList(controller.get(), "nearby");
        // The banner is looked up through the list's parent, the page that holds both.
        final View banner = ((View) list.getParent()).findViewById(R.id.tvLoadingMap);
        // every provider off: the app asks for one; cancelled, the next pull looks again
        final String off = controller.get().getString(R.string.gps_enable_title);
        AlertDialog alert = cancelAlert(off, null);
        // and asks again; that pull ends and its banner goes
        pull(list, 300);
        // Passing the earlier alert makes the wait accept only a new one with the same title, not
        // the one already cancelled.
        alert = cancelAlert(off, alert);
        assertEquals(View.GONE, banner.getVisibility());
        // without the permission a pull looks for nothing and ends
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        pull(list, 300);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // With network on and the permission back, the next pull registers a location listener,
        // which the wait below sees.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        pull(list, 300);
        waitUntil(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // no fix in ten seconds, and none known: the tracker asks for the location too; cancelled,
        // nothing listens any more, the banner goes and the next pull looks again
        alert = cancelAlert(off, alert);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        pull(list, 300);
        waitUntil(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Location yaounde = new Location(LocationManager.NETWORK_PROVIDER);
        yaounde.setLatitude(3.895);
        yaounde.setLongitude(11.508);
        // The fix is handed to the listeners that are registered.
        shadowOf(lm).simulateLocation(yaounde);

        // only Maison Awa has a branch in Yaounde: its two Cameroon offers
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 1);
        assertEquals("Maison Awa", text(list.getAdapter().getView(1, null, list), R.id.tvAgencyName));
        assertEquals("Maison Awa", text(list.getAdapter().getView(2, null, list), R.id.tvAgencyName));
        // the pull ends a second after the list; the screen closed before the next fix: nothing
        // listens for it
        animateUntil(() -> ((ViewGroup) list.getChildAt(0)).getChildAt(0).getVisibility() == View.GONE);
        pull(list, 300);
        waitUntil(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Destroying the screen while a listener waits must remove it, so no fix reaches a closed
        // screen.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pointsShowAndRefreshAfterARedeemAndThePopupOpensAndCloses() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ActivityController<CampaignListActivity> controller =
                Robolectric.buildActivity(CampaignListActivity.class, registerNewUser(1)).setup();
        final CampaignListActivity home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutMyPoint).getVisibility());
        // The 500 is the new user's starting points. The search starts at the decor view so it
        // covers the whole window.
        waitUntil(() -> "500".contentEquals(text(home.getWindow().getDecorView(), R.id.tvPoint)));

        // A redeem made through the backend directly changes the points without the home screen
        // knowing. pause and resume make it read them again: 500 less 50 is 450.
        call("POST", "api/campaign/101/redeem");
        controller.pause().resume();
        waitUntil(() -> "450".contentEquals(text(home.getWindow().getDecorView(), R.id.tvPoint)));

        View popup = home.findViewById(R.id.layoutPopupMyPoint);
        home.doMyPoint(home.findViewById(R.id.layoutMyPoint));
        assertEquals(View.VISIBLE, popup.getVisibility());
        home.doMyPointClose(home.findViewById(R.id.contentMyPoint));
        // Runs the close animation for 600 ms on both clocks before the popup is checked.
        settle(600);
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void pointsAreAskedForAgainOnlyWhileTheScreenShows() throws Exception {
        Intent intent = registerNewUser(1);
        restartBackendOn(backendData()); // the backend knows no such session: the points never come
        // Threads already running CampaignListActivity runnables are taken first, so that
        // newThreadIn finds only the one this launch starts.
        Set<Thread> before = runningIn(CampaignListActivity.class);
        ActivityController<CampaignListActivity> controller = Robolectric.buildActivity(CampaignListActivity.class, intent).setup();
        Thread asking = newThreadIn(CampaignListActivity.class, before);

        controller.pause();
        // Pausing must end the asking thread; waitUntil fails after 30 seconds if the thread keeps
        // running.
        waitUntil(() -> !asking.isAlive());
    }

    @Test
    public void loginPopupsShowOneAfterAnother() throws Exception {
        setDeviceId(TRANSFER_DEVICE);
        CampaignListActivity home = launch(CampaignListActivity.class, registerNewUser(1));
        Dialog offer = nextDialog(null);
        // The offer names 250 points. While it shows, the tour stays hidden, and the tour appears
        // only once the offer is declined.
        assertTrue(text(offer.getWindow().getDecorView(), R.id.tvMessage).toString().contains("250 points"));
        assertEquals(View.GONE, home.findViewById(R.id.contentQT).getVisibility());

        offer.findViewById(R.id.imgNo).performClick();
        animateUntil(() -> home.findViewById(R.id.contentQT).getVisibility() == View.VISIBLE);
    }

    @Test
    public void seededDeviceLoginShowsItsMessage() throws Exception {
        // A device id the backend holds a message for. The login leads to the home screen, which
        // is launched straight from the login's intent.
        setDeviceId("seed-1001");
        launch(CampaignListActivity.class, chooseCountryAndLogin(1));
        Dialog message = nextDialog(null);
        assertEquals("Welcome back, Amina! Maison Awa has a new lunch menu offer for you.",
                text(message.getWindow().getDecorView(), R.id.tvMessage).toString());
    }

    @Test
    public void pointTransferAcceptedMovesThePoints() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        setDeviceId(TRANSFER_DEVICE);
        final CampaignListActivity home = launch(CampaignListActivity.class, registerNewUser(1));
        waitUntil(() -> "500".contentEquals(text(home.getWindow().getDecorView(), R.id.tvPoint)));
        Dialog offer = nextDialog(null);
        offer.findViewById(R.id.imgOk).performClick();
        // Passing the offer makes the wait skip it, so the confirmation cannot be mistaken for it.
        Dialog confirm = nextDialog(offer);
        assertEquals(home.getString(R.string.string_point_transfer_confirm), text(confirm.getWindow().getDecorView(), R.id.tvMessage).toString());
        confirm.findViewById(R.id.imgOk).performClick();

        // Accepting adds the 250 points waiting for this device, 500 to 750, and a success dialog
        // follows.
        waitUntil(() -> "750".contentEquals(text(home.getWindow().getDecorView(), R.id.tvPoint)));
        Dialog done = nextDialog(confirm);
        assertEquals(home.getString(R.string.point_transfer_success), text(done.getWindow().getDecorView(), R.id.tvMessage).toString());
    }

    @Test
    public void declinedTransferIsToldToTheBackend() throws Exception {
        setDeviceId(TRANSFER_DEVICE);
        final CampaignListActivity home = launch(CampaignListActivity.class, registerNewUser(1));
        final TextView points = (TextView) home.findViewById(R.id.tvPoint);
        waitUntil(() -> "500".contentEquals(points.getText()));
        Dialog offer = nextDialog(null);
        offer.findViewById(R.id.imgOk).performClick();
        Dialog confirm = nextDialog(offer);
        // Clearing the text makes the later wait for 500 prove that the points were read again,
        // not left over on screen.
        points.setText("");
        confirm.findViewById(R.id.imgNo).performClick();

        // the answer was taken: the points were read again, and nothing is left to transfer
        waitUntil(() -> "500".contentEquals(points.getText()));
        // A transfer after the decline is answered with 400, so the decline reached the backend.
        assertTrue(call("POST", "api/auth/transfer?isTransfer=true").startsWith("400 "));
        // No dialog follows the confirmation once it is declined.
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void redemptionHistoryIsSyncedAndCached() throws Exception {
        Intent intent = registerNewUser(1);
        // A redeem made before the home screen starts gives the history one unused voucher.
        call("POST", "api/campaign/101/redeem");
        ActivityController<CampaignListActivity> controller = Robolectric.buildActivity(CampaignListActivity.class, intent).setup();
        waitUntil(() -> LocalFileHelper.readCatchFromSD("history_redeem", app).contains("\"IsUsed\":false"));
        assertTrue(LocalFileHelper.readCatchFromSD("history_redeem", app).contains("Lucky draw"));

        // a voucher used on the device is reported to the backend on the next resume
        String history = LocalFileHelper.readCatchFromSD("history_redeem", app);
        // Marks the cached voucher used before the resume, so that the resume has a change to
        // report.
        LocalFileHelper.saveCatchToSD("history_redeem", history.replace("\"IsUsed\":false", "\"IsUsed\":true"), app);
        controller.pause().resume();
        // call appends the token after "&" because this path already has a query.
        waitUntil(() -> call("GET", "api/redeem?sponsorId=6&mode=gift2&format=json").contains("\"IsUsed\":true"));
    }

    @Test
    public void newUserTourShowsAfterRegistrationAndClosesOnTheLastPage() throws Exception {
        // Country 2 here. The tour has five pages plus one more.
        CampaignListActivity home = launch(CampaignListActivity.class, registerNewUser(2));
        View tour = home.findViewById(R.id.contentQT);
        animateUntil(() -> tour.getVisibility() == View.VISIBLE);
        ViewPager pages = (ViewPager) home.findViewById(R.id.vpQT);
        assertEquals(5 + 1, pages.getAdapter().getCount());

        // Moving to page 5, the last, closes the tour at once.
        pages.setCurrentItem(5);
        assertEquals(View.GONE, tour.getVisibility());
    }

    @Test
    public void backAsksToLeaveAndYesExitsThroughMainActivity() throws Exception {
        Intent intent = registerNewUser(1);
        // on the first start, before the categories come (no network here), Back asks too
        AppSetting.API_URL_BUZZEBEES = "http://127.0.0.1:1/";
        launch(CampaignListActivity.class, intent).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Do you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AppSetting.API_URL_BUZZEBEES = server.baseUrl();

        CampaignListActivity home = launch(CampaignListActivity.class, intent);
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(ask).getTitle().toString());

        SecurityManager previous = System.getSecurityManager();
        // A SecurityManager whose checkExit throws turns System.exit into an exception. The
        // previous manager is put back in the finally block.
        System.setSecurityManager(new NoExit());
        try {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The exit can run from a posted task, so the looper is idled. The exception can
            // arrive wrapped, so its cause chain is searched for ExitCalled.
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app did not exit");
        } catch (RuntimeException expected) {
            Throwable t = expected;
            while (!(t instanceof ExitCalled) && t.getCause() != null) {
                t = t.getCause();
            }
            assertEquals(0, ((ExitCalled) t).status);
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting, the app started MainActivity with EXIT set to true.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("EXIT", false));
    }

    // ------------------------------------------------------------------ helpers

    private void setDeviceId(String id) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    /** Restarts the backend on a copy of its data with extra live restaurant offers for every country. */
    private void useCatalogueWithExtraRestaurants(int extra) throws Exception {
        JsonObject data = JsonParser.parseString(backendData()).getAsJsonObject();
        JsonArray campaigns = data.getAsJsonArray("campaigns");
        // Entry 2 is the model; each copy gets a new ID counting up from 301 and a numbered name,
        // and every other field stays the model's.
        JsonObject model = campaigns.get(2).getAsJsonObject();
        for (int i = 0; i < extra; i++) {
            JsonObject c = model.deepCopy();
            c.addProperty("ID", String.valueOf(301 + i));
            c.addProperty("Name", "Restaurant offer " + (i + 1));
            campaigns.add(c);
        }
        restartBackendOn(data.toString());
    }

    /** Calls the backend with the app's token, as another screen of the app would; "status body". */
    private String call(String method, String path) throws Exception {
        String token = UserLogin.GetTokenBuzzeBees(app);
        // The token is joined with "&" when the path already has a query and with "?" otherwise.
        URL url = new URL(server.baseUrl() + path + (path.contains("?") ? "&" : "?") + "token=" + token);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            // Opening and closing the output stream sends a POST with an empty body.
            c.getOutputStream().close();
        }
        int status = c.getResponseCode();
        // 4xx and 5xx bodies come only from getErrorStream, which may be null; the body then stays
        // empty.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // The status code, a space and then the body, so callers can test startsWith("400 ").
        return status + " " + body.toString("UTF-8");
    }

    private static ListView campaignList(FragmentActivity home, String categoryCode) throws Exception {
        return (ListView) fragmentView(home, CampaignListPullToRefresh.class, categoryCode).findViewById(R.id.pull_refresh_list);
    }

    private static View fragmentView(final FragmentActivity activity, final Class<? extends Fragment> cls, final String categoryCode)
            throws Exception {
        final Fragment[] found = new Fragment[1];
        // Every fragment is checked on each turn, and when several match, the last in the
        // manager's list is kept. A fragment counts only once it has a view and, when a code is
        // given, only if its category_code argument equals that code.
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null
                        && (categoryCode == null || categoryCode.equals(f.getArguments().getString("category_code")))) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0].getView();
    }

    /** A finger drag down the list from near its top, by the given pixels, in small steps. */
    private static void pull(View list, int by) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // Every event shares the down time t, and each later one is 1 ms later per pixel moved.
        // For example, a drag of 300 starts at y 10, moves from y 20 to y 300 in 10 px steps, and
        // lifts at y 310.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int dy = 10; dy < by; dy += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, 10 + dy, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + by, MotionEvent.ACTION_UP, x, 10 + by, 0));
    }

    /** Cancels the next alert with the title shown after the given one. */
    private static AlertDialog cancelAlert(final String title, final AlertDialog after) throws Exception {
        // The alert must differ from the one passed in and carry the title; a null passed in
        // accepts any alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != after && ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling dismisses the alert; waiting for that keeps the next search from finding it
        // again.
        waitUntil(() -> !alert.isShowing());
        return alert;
    }

    /** The next dialog shown after the given one. */
    private static Dialog nextDialog(final Dialog after) throws Exception {
        animateUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing dialog that has a tvMessage view counts. animateUntil moves the clock
            // on so the dialog's show animation runs.
            return d != null && d != after && d.isShowing() && d.findViewById(R.id.tvMessage) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The address the image loader was last asked to show in the view. */
    private static Object loading(View view) throws Exception {
        Object request = view.getTag();
        // The image loader keeps its request in the view's tag. The request's private model field
        // holds the address, read by reflection.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    /**
     * A SecurityException is the type checkExit throws; this one also carries the status the app
     * asked for.
     */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /** Turns the app's System.exit into an exception the test catches. */
    private static final class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // Thrown instead of letting the JVM exit, so the test run goes on.
            throw new ExitCalled(status);
        }

        /**
         * Allows every other check, so installing this manager changes nothing else in the test.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }
}
