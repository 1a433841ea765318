/*
 * Hosts a swipeable campaign-category screen that also handles reward redemption from NFC tags, a
 * queue of server popups, a welcome tutorial and a polled points label. onCreate builds the layout
 * and shows categories from the SD cache, then fetches fresh ones; the pager is rebuilt only when
 * the list actually changed. Each onResume restarts point polling, serves the popup queue, handles
 * an NDEF intent once per instance and then runs initialParamQR. initialParamQR marks a cached
 * redemption as used, shows its serial dialog and syncs the history cache with the server. Popup
 * dialogs share the gIsShowingMessage gate, so one shows at a time and closing one pulls the next.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.BBEnum;
import com.pelleren.samsung.af.MainActivity;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.activity.pager.CategoryFragmentDynamicAdapter;
import com.pelleren.samsung.af.bean.CampaignCategoryDynamic;
import com.pelleren.samsung.af.bean.MainMenuItemModel;
import com.pelleren.samsung.af.bean.MessagePopup;
import com.pelleren.samsung.af.bean.NFCPlan;
import com.pelleren.samsung.af.bean.NFCResult;
import com.pelleren.samsung.af.bean.NFCTag;
import com.pelleren.samsung.af.bean.Purchasing;
import com.pelleren.samsung.af.bean.PurchasingSync;
import com.pelleren.samsung.af.newconcepts.utils.ConnectionDetector;
import com.pelleren.samsung.af.util.AnimationBadge;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.NfcUtils;
import com.pelleren.samsung.af.util.ResumeUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignListActivity extends FragmentActivity
{
    private final String LOGCAT = "CampaignListActivity";
    private final String LOGCATLC = "CampaignListActivity.lc";
    private String TAG = CampaignListActivity.class.getName();
    /**
     * Rebuilt only inside processJsonCategory when the category list differs. The change check
     * there treats an adapter count equal to the parsed category count plus two as the same size.
     */
    private CategoryFragmentDynamicAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Tag read from the nfc_tag extra in onCreate. initialParamQR consumes it on the next resume
     * and then nulls it, so later resumes do not reopen the serial dialog for the same tag.
     */
    private NFCTag paramNFCTag;
    private boolean isResumed = false;
    /**
     * Main-thread handler used for toasts and delayed dialog steps. It is also handed to NfcUtils
     * and DialogUtil so their work can post back to this screen.
     */
    private Handler gHandler;
    private Typeface gFont;
    private boolean gIsUseSmallWelcome = false;
    private RelativeLayout gLayoutMyPoint;
    private TextView gTvPoint;
    private TextView gTvPointP;
    private TextView gTvPointCaption;
    private LinearLayout contentQT;
    private TextView gTvNotiUnread;
    private long gLastResumeTime = 0;
    /**
     * Set once the NDEF intent has been handled. Because getIntent keeps returning the launch
     * intent, this flag is what stops later resumes, and a recreated instance restored from the
     * bundle, from running the tag's actions again.
     */
    private boolean gIsNFCRedeem = false;
    /**
     * Gate for the popup queue: true while a popup dialog, badge or tutorial is on screen. Every
     * dismiss path that clears it also calls checkAndShowDialogMessagePopup, which is how the
     * queue advances one popup at a time.
     */
    public boolean gIsShowingMessage = false;
    /**
     * Last decoded server answer for an encrypted NFC token. onCreateContextMenu and
     * onContextItemSelected read its prompt plans, so it must be set before the context menu is
     * opened.
     */
    private NFCResult gNfcResult = null;
    /**
     * Campaign id from the launch intent. initialParamQR compares history entries with "" +
     * paramCampaignID, so a missing extra is compared as the text null and matches no normal id.
     */
    private String paramCampaignID = "";
    /**
     * True on every new instance, so onCreate reads the nfc_tag extra exactly once per creation.
     */
    boolean isQR = true;
    /**
     * Context-menu item ids for promotion plans. Id n selects planes_promp index n minus one, so
     * at most ten plans can be offered.
     */
    private int MENU_PLAN_1 = 1;
    private int MENU_PLAN_2 = 2;
    private int MENU_PLAN_3 = 3;
    private int MENU_PLAN_4 = 4;
    private int MENU_PLAN_5 = 5;
    private int MENU_PLAN_6 = 6;
    private int MENU_PLAN_7 = 7;
    private int MENU_PLAN_8 = 8;
    private int MENU_PLAN_9 = 9;
    private int MENU_PLAN_10 = 10;
    /**
     * Resource ids of the welcome tutorial images, filled in initialLayout. The tutorial pager
     * shows one extra blank page after them, and its dots array is one longer to match.
     */
    Integer[] arrImg;
    /**
     * Volatile because the polling thread started in getPoints reads it while GetPointsListener
     * sets it on another thread. Setting it to true stops the loop.
     */
    volatile boolean isGetPoints = false;
    /**
     * Identifies the current polling runnable. A loop keeps running only while this still points
     * at itself, so onPause (which nulls it) or a later getPoints call (which replaces it) ends
     * the old loop within about one second.
     */
    private volatile Runnable gGetPointsRunnable = null;

    /**
     * Order matters here. gFont is created before initialLayout applies it to the points labels.
     * The saved bundle is restored before onResume, so a handled NFC intent is not replayed after
     * recreation. Cached categories are drawn before the network request so the pager has content
     * offline.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.market_place_4_fragment);
        AppSetting.gCampaignListActivity = this;
        AppSetting.M_ACTIVITY = this;
        LanguageSetting.SetLanguage(getApplicationContext());
        gHandler = new Handler();
        gFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

        this.initScreenSize();
        this.initialLayout();
        if (savedInstanceState != null)
        {
            this.restoreInstanceState(savedInstanceState);
        }
        Intent intent = getIntent();

        // isQR starts true on every instance, so the tag is taken from the intent once and then
        // locked out for this instance.
        if(isQR) {
            this.paramNFCTag = (NFCTag) intent.getSerializableExtra("nfc_tag");
            isQR = false;
        }

        // Builds the pager from cache first. initialParam runs after it, but paramCampaignID is
        // not read until onResume reaches initialParamQR.
        this.loadCampaignCategoryFromCatch();
        this.initialParam();

    }

    /**
     * Reads the category JSON cached under the app id and locale. If the cache is non-empty it is
     * rendered, and a fresh copy is always requested afterwards. An empty cache string skips
     * straight to the request.
     */
    private void loadCampaignCategoryFromCatch() {
        String catch_category_gift = LocalFileHelper.readCatchFromSD("category_gift_" + UserLogin.GetAppID(getApplicationContext()) + "_" + UserLogin.GetLocale(getApplicationContext()), getApplicationContext());
        if(!catch_category_gift.equals("")) {
            this.processJsonCategory(catch_category_gift ,true);
        }

        this.loadCampaignCategory();
    }
    /**
     * Requests the category menu for the user's category group, sponsor and locale.
     * GetCampaignCategoryListener stores the reply in the cache and renders it.
     */
    private void loadCampaignCategory() {
        String url = AppSetting.API_URL_BUZZEBEES + "api/campaigncat/full_menu_sponsor?catgrp=" + UserLogin.GetCATGRP(getApplicationContext()) + "&sponsorId=" + UserLogin.GetSponsorID(getApplicationContext()) + "&has_bzbs=false&device_locale=" + UserLogin.GetLocale(getApplicationContext());
        LogUtil.LogI(TAG, "(loadCampaignCategory)url=" + url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getApplicationContext(), url , null , new GetCampaignCategoryListener());
    }

    /**
     * Only status 200 is used. Failures are ignored, so whatever the cache already rendered stays
     * on screen.
     */
    private class GetCampaignCategoryListener extends AsyncHttpResponseHandler
    {
        public void onSuccess(final int statusCode, Header[] arrHeader, byte[] responseBody)
        {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(TAG, "(GetCampaignCategoryListener|onComplete)response={" + statusCode + "}:" + response_text);
            if(statusCode == 200)
            {
                // processJsonCategory touches views, so rendering is moved onto the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try{
                            //save catch
                            LocalFileHelper.saveCatchToSD("category_gift_" + UserLogin.GetAppID(getApplicationContext()) + "_" + UserLogin.GetLocale(getApplicationContext()), response_text, getApplicationContext());
                            processJsonCategory(response_text, false);
                        }catch(Exception ex){

                        }
                    }

                });
            }
        }

        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, final Throwable error)
        {
        }
    }

    /**
     * Parses a JSON array of categories, dropping entries whose id is all or hot, and rebuilds the
     * pager only when the list changed. A malformed array yields an empty list, and a malformed
     * entry is skipped on its own. Cache and network input both come through here. When the
     * network copy matches the cached one, the pager, its current page and its fragments are left
     * untouched.
     */
    private void processJsonCategory(String response_text, boolean is_from_cache) {
        ArrayList <CampaignCategoryDynamic> listCats = new ArrayList();


        try
        {
            JSONArray jsonRoot = new JSONArray(response_text);
            CampaignCategoryDynamic objCat;
            JSONObject jsonItem;
            for(int i=0; i<jsonRoot.length(); i++)
            {
                try{
                    jsonItem = jsonRoot.getJSONObject(i);
                    String id = JsonUtil.getString(jsonItem, "id");
                    // These two ids are left out; every other category becomes a
                    // CampaignCategoryDynamic for the adapter.
                    if(id.equals("all") || id.equals("hot")) {

                    } else {
                        objCat = new CampaignCategoryDynamic(jsonItem);
                        listCats.add(objCat);
                    }

                } catch (Exception ex) {
                }
            }
        }catch(Exception ex)
        {
        }

        // A refresh is needed when there is no adapter yet, when the counts differ, when the new
        // list is empty, or when any position changes its cat value or name. Example: an adapter
        // with 7 pages matches 5 parsed categories by size; if the third category has a new name,
        // the loop breaks and sets the refresh flag.
        boolean isRefreshAdapter = false;
        try{
            if(mAdapter != null) {
                if( mAdapter.getCount() == listCats.size() + 2 && listCats.size() > 0) {
                    CampaignCategoryDynamic catOld;
                    CampaignCategoryDynamic catNew;
                    for(int i =0; i< listCats.size(); i++) {
                        catOld = mAdapter.mListCats.get(i);
                        catNew = listCats.get(i);
                        LogUtil.LogI(TAG, "CHECK:" + catNew.cat + " == " + catOld.cat + "," + catNew.name + " == " + catOld.name);
                        if(catNew.cat != catOld.cat || !catNew.name.equals(catOld.name)) {
                            isRefreshAdapter = true;
                            break;
                        }
                    }

                } else {
                    isRefreshAdapter = true;
                }
            } else {
                isRefreshAdapter = true;
            }

            if(isRefreshAdapter) {
                mAdapter = new CategoryFragmentDynamicAdapter(CampaignListActivity.this,getSupportFragmentManager(), listCats);
                mPager = (ViewPager) findViewById(R.id.pager_category);
                mPager.setAdapter(mAdapter);
                // Keeps every category fragment alive while swiping instead of recreating it.
                mPager.setOffscreenPageLimit(listCats.size());
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
                PagerTitleStrip indicator = (PagerTitleStrip) findViewById(R.id.indicator_category);
                // The children of PagerTitleStrip at 0, 1 and 2 are the previous, current and next
                // titles. All three get the font, and only the current one gets the highlighted
                // background and full height.
                TextView prevText = (TextView) indicator.getChildAt(0);
                TextView currText = (TextView) indicator.getChildAt(1);
                TextView nextText = (TextView) indicator.getChildAt(2);
                prevText.setTypeface(tf);
                currText.setTypeface(tf);
                nextText.setTypeface(tf);
                currText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                currText.setBackgroundResource(R.drawable.bg_h3);

                // A non-empty category_noti extra (a category id) wins over category_no.
                // category_no defaults to 1, and a negative value jumps to the last page.
                Intent intent = getIntent();
                String categoryNoti = intent.getStringExtra("category_noti");

                if(categoryNoti != null && !categoryNoti.equals("") ) {
                    switchPagerByCat(categoryNoti);
                }else {
                    int categoryNo = intent.getIntExtra("category_no", 1);
                    if (categoryNo < 0)
                        mPager.setCurrentItem(mAdapter.getCount() - 1);
                    else
                        mPager.setCurrentItem(categoryNo);
                }


                mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        try{
                            // Selecting page 0 asks the registered main-menu fragment, if there is
                            // one, to reload history from its cache. Any exception from that call
                            // is swallowed.
                            if(position == 0) {
                                if(AppSetting.M_MainMenuFragment != null){
                                    AppSetting.M_MainMenuFragment.getHistoryByCatch();
                                }
                            }
                        }catch (Exception e) {

                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
            }
        }catch (Exception ex) {

        }
    }
    /**
     * Restarts with the same intent after removing the extras that pick a page, carry an NFC tag
     * or name a campaign, so the new instance opens on defaults. finish is called before
     * startActivity.
     */
    public void restartActivity(){
        Intent intent = getIntent();
        intent.removeExtra("category_noti");
        intent.removeExtra("category_no");
        intent.removeExtra("nfc_tag");
        intent.removeExtra("campaign_id");
        finish();
        startActivity(intent);
    }

    /**
     * Leaves paramCampaignID null when the extra is absent.
     */
    private void initialParam() {
        this.paramCampaignID  = getIntent().getStringExtra("campaign_id");
    }
    /**
     * Handles a tag delivered through nfc_tag. It finds the first cached redemption for
     * paramCampaignID that is unused or still inside its validity window, marks an unused one as
     * used now, rewrites the history cache and shows the serial dialog with the minutes left. With
     * no tag it only clears the field and syncs. The sync runs whenever there is a connection, so
     * local used-marks are posted first and the cache is then replaced from the server.
     */
    private void initialParamQR() {
        if (this.paramNFCTag != null) {
            Intent intent = getIntent();
            int categoryNo = intent.getIntExtra("category_no", 1);
            // Only an explicit category_no of 0 moves the pager here; the default of 1 leaves the
            // current page alone.
            if (categoryNo == 0)
                mPager.setCurrentItem(categoryNo);

            String catch_history = LocalFileHelper.readCatchFromSD("history_redeem", getApplicationContext());
            ArrayList<MainMenuItemModel> items = new ArrayList();
            ArrayList<Purchasing> purchasings = new ArrayList();
            int position = 0;
            int timeLeft = 0; // in seconds; the serial dialog takes minutes
            boolean isHave = false;

            if (!catch_history.equals("")) {
                try {
                    JSONArray jsonRoot = new JSONArray(catch_history);
                    JSONObject json_history;
                    Purchasing purchasing;
                    MainMenuItemModel item;
                    Date dateNow = new Date();
                    // local_time is the current time in seconds shifted by 7*60*60 = 25200 seconds
                    // and is passed to the serial dialog as is. local_time2 is the current time in
                    // milliseconds and is the value UsedDate gets stamped with.
                    long local_time = (dateNow.getTime() / 1000) + ((7 * 60 * 60) );
                    long local_time2 = (dateNow.getTime());
                    Log.i("OAT", "local_time2= " + local_time2);


                    for (int i = 0; i < jsonRoot.length(); i++) {
                        json_history = jsonRoot.getJSONObject(i);
                        purchasing = new Purchasing(json_history);
                        item = new MainMenuItemModel();
                        item.type = 3;
                        item.history_purchasing = purchasing;
                        item.history_id = purchasing.RedeemKey;
                        item.history_campaign_id = purchasing.ID;
                        item.history_cat_id = purchasing.CategoryID;
                        item.history_type = purchasing.Type;
                        item.history_detail = purchasing.Name;
                        item.history_location_agency_id = purchasing.LocationAgencyId;
                        item.history_agencyid = purchasing.AgencyID;
                        item.history_agencyname = purchasing.AgencyName;
                        item.history_serial = purchasing.Serial;
                        item.history_barcode = purchasing.Barcode;
                        item.history_redeem_date = purchasing.RedeemDate;
                        item.history_minutes_valid_after_used = purchasing.MinutesValidAfterUsed;
                        item.history_privilege_message = purchasing.PrivilegeMessage;
                        item.history_current_date = purchasing.CurrentDate;
                        Log.i("OAT", "purchasing.ID= " + item.history_campaign_id + ", paramCampaignID= " + paramCampaignID + ", IsUsed= " + item.history_purchasing.IsUsed);

                        // The first match wins. An unused entry for the campaign is consumed now:
                        // its UsedDate is set to the millisecond clock and it gets its full
                        // validity, converted from minutes to seconds (10 minutes gives 600).
                        if (item.history_campaign_id.equals("" + paramCampaignID) && !item.history_purchasing.IsUsed && !isHave) {
                            //show
                            isHave = true;
                            item.history_purchasing.IsUsed = true;
                            purchasing.IsUsed = true;
                            purchasing.UsedDate = local_time2;
                            position = i;
                            timeLeft = (int) (item.history_minutes_valid_after_used * 60);

                        } else if (item.history_campaign_id.equals("" + paramCampaignID) && !isHave) {
                            // UsedDate may have fewer digits than the millisecond clock, and the
                            // digit difference gives a power of ten that rescales it. Example: a
                            // 13-digit now and a 10-digit UsedDate give power 3, so UsedDate is
                            // multiplied by 1000. If that leaves 300 seconds elapsed against 10
                            // valid minutes (600 s), timeLeft is 300 and the dialog gets 5
                            // minutes. A UsedDate of 0 scales to 0, so the elapsed time is the
                            // whole clock and the entry is not chosen.
                            int power = Long.toString(local_time2)
                                    .length() - Long.toString(purchasing.UsedDate)
                                    .length();
                            long time_used = (long) Math.pow(10, power);
                            Log.i("OAT",time_used + ", Time left= " + ((local_time2 - (purchasing.UsedDate * time_used)) / 1000) + " to " + (item.history_minutes_valid_after_used * 60));
                            if (((local_time2 - (purchasing.UsedDate * time_used)) / 1000) < (item.history_minutes_valid_after_used * 60)) {
                                isHave = true;
                                position = i;
                                timeLeft = (int) ((item.history_minutes_valid_after_used * 60) - ((local_time2 - (purchasing.UsedDate * time_used)) / 1000));
                            }
                        }
                        // Every entry is kept, matched or not, so the rewrite below preserves the
                        // whole history with only the consumed entry changed.
                        items.add(item);
                        purchasings.add(purchasing);
                    }

                    Gson gson = new Gson();
                    String json = gson.toJson(purchasings);
                    // The cache is rewritten even when nothing matched. syncHistory later reads
                    // this updated copy, so the used-mark reaches the server.
                    LocalFileHelper.saveCatchToSD("history_redeem", json, getApplicationContext());

                    if (isHave) {
                        mPager.setCurrentItem(0);
                        MainMenuItemModel gMenuItem = items.get(position);
                        long currentDate = gMenuItem.history_current_date;
                        // timeLeft is in seconds and is divided by 60 with integer truncation, so
                        // 119 seconds become 1 minute.
                        DialogUtil.showDialogSerial(CampaignListActivity.this, gHandler, null, gMenuItem.history_campaign_id, gMenuItem.history_agencyid, gMenuItem.history_agencyname, gMenuItem.history_location_agency_id, gMenuItem.history_type, gMenuItem.history_serial, gMenuItem.history_barcode, gMenuItem.history_privilege_message, currentDate, timeLeft / 60, gMenuItem.history_cat_id, currentDate, local_time, paramNFCTag);
                    } else {
                        showToast("No data found");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Clear old NFC Tag
        this.paramNFCTag = null;

        // Sync needs a connection. Offline, the locally marked entries stay in the cache until a
        // later resume syncs them.
        boolean isInternetPresent = (new ConnectionDetector(getApplicationContext())).isConnectingToInternet();
        if (isInternetPresent) {
            this.syncHistory();
        }



    }

    /**
     * Runs on every return to the screen. It re-registers this instance in AppSetting, restarts
     * point polling and decides whether to serve the popup queue. It then handles an NDEF intent
     * once and finally runs initialParamQR. The order puts NFC handling before the QR/tag flow and
     * its history sync.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppSetting.gCampaignListActivity = this;
        AppSetting.M_ACTIVITY = this;

        this.isResumed = true;
        AppSetting.APP_CONTEXT = getApplicationContext();
        this.getPoints();
        ResumeUtil.callResume(getApplicationContext(), this, false);

        // With a complete profile the popup queue is served at once. With an incomplete profile in
        // device login mode, the first resume only records that the user was asked, and later
        // resumes serve the queue. Other login modes always serve it.
        if(!UserLogin.GetFirstName(getApplicationContext()).equals("") && !UserLogin.GetLastName(getApplicationContext()).equals("") && !UserLogin.GetGender(getApplicationContext()).equals("")){
            checkAndShowDialogMessagePopup();
        }else{
            if(UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)){
                if(UserLogin.GetIsAskUserEnterProfile(getApplicationContext())) {
                    checkAndShowDialogMessagePopup();
                }else{
                    UserLogin.SetIsAskUserEnterProfile(getApplicationContext(), true);
                }
            }else{
                checkAndShowDialogMessagePopup();
            }

        }


        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            // Handling a tag needs a stored user token; without one the user is logged out
            // instead.
            if(UserLogin.GetTokenBuzzeBees(getApplicationContext()).equals("")) {
                UserLogin.Logout(CampaignListActivity.this, false);
            }else {
                // Only the first record of the first NDEF message is read, and its payload is
                // decoded with the platform default charset.
                NdefMessage msg = NfcUtils.getNdefMessages(getIntent())[0];
                NdefRecord record = msg.getRecords()[0];
                byte[] payload = record.getPayload();
                String strTasks = new String(payload);
                // Skipped entirely once set, so this intent's actions run once per activity
                // instance.
                if (!gIsNFCRedeem) {
                    gIsNFCRedeem = true;
                    ArrayList<NFCTag> gArrayNFCTag = new ArrayList();
                    boolean blnIsAdmin = false;
                    try {
                        blnIsAdmin = UserLogin.IS_ADMIN(getApplicationContext());
                    } catch (Exception ex) {
                        Log.i(TAG, "Exception := " + ex.toString());
                    }
                    try {
                        // A payload that is a JSON array becomes one NFCTag per object. A bad
                        // object shows a toast, with the parser message added for admins, and is
                        // skipped. A payload that is not an array is only logged and leaves the
                        // list empty.
                        JSONArray jsonRoot = new JSONArray(strTasks);
                        for (int i = 0; i < jsonRoot.length(); i++) {
                            try {
                                JSONObject jsonAction = jsonRoot.getJSONObject(i);
                                gArrayNFCTag.add(new NFCTag("nfc", jsonAction));
                            } catch (JSONException e) {
                                if (blnIsAdmin) {
                                    this.showToast("Invalid NFC Action:" + strTasks + "\r\n" + e.getMessage());
                                } else {
                                    this.showToast("Invalid NFC Action:" + strTasks);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.i(LOGCAT, "Invalid NFC Task:" + strTasks);
                    }
                    Log.i("OAT", "gArrayNFCTag.size()= " + gArrayNFCTag.size());
                    Gson gsonNFC = new Gson();
                    String jsonNFC = gsonNFC.toJson(gArrayNFCTag);
                    Log.i("OAT", "gArrayNFCTag.value()= " + jsonNFC);

                    // An empty list means the payload is treated as a token. Quotes are stripped
                    // and it is posted to the nfc endpoint, and PostNFCEncyptListener turns the
                    // answer into plans.
                    if(gArrayNFCTag.size() == 0) {
                        //encrypt
                        strTasks = strTasks.replace("\"", "");
                        String url = AppSetting.API_URL_BUZZEBEES + "api/nfc?nfc_token=" + strTasks + "&token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
                        Log.i(LOGCAT, "url=" + AppSetting.API_URL_BUZZEBEES + "api/nfc");
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.post(getApplicationContext(), url, null, new PostNFCEncyptListener());
                    } else {
                        // Runs the tags in order, dispatching on ActionName compared
                        // case-insensitively.
                        for(int index =0; index < gArrayNFCTag.size(); index++) {
                            final NFCTag objNFCTag = gArrayNFCTag.get(index);
                            NFCTag objNFCTagReDeem = null;
                            NFCTag objNFCTagPrev  = null;
                            Log.i("OAT", "objNFCTag.ActionName.toLowerCase()= " + objNFCTag.ActionName.toLowerCase());
                            boolean isSkip = false;
                            // A ReDeem that directly follows a Share is skipped here, because the
                            // Share branch already handed it to Action_Share.
                            if(index > 0) {
                                if(objNFCTag.ActionName.toLowerCase().equals("ReDeem".toLowerCase())) {
                                    objNFCTagPrev = gArrayNFCTag.get(index - 1);
                                    if (objNFCTagPrev.ActionName.toLowerCase().equals("Share".toLowerCase())) {
                                        isSkip = true;

                                    }
                                }
                            }

                            if (!isSkip) {
                                if (objNFCTag.ActionName.toLowerCase().equals("Status".toLowerCase())) {
                                    NfcUtils.Action_Status(objNFCTag, CampaignListActivity.this, gHandler);
                                } else if (objNFCTag.ActionName.toLowerCase().equals("Share".toLowerCase())) {
                                    // The next tag goes along only if it is a ReDeem. A missing
                                    // next index is caught and leaves objNFCTagReDeem null, so
                                    // Action_Share gets null.
                                    int nextIndex = (index + 1);
                                    try {
                                        objNFCTagReDeem = gArrayNFCTag.get(nextIndex);
                                        if (objNFCTagReDeem != null && !objNFCTagReDeem.ActionName.toLowerCase().equals("ReDeem".toLowerCase())) {
                                            objNFCTagReDeem = null;
                                        }
                                    } catch (Exception ex) {

                                    }

                                    NfcUtils.Action_Share(objNFCTag, objNFCTagReDeem, CampaignListActivity.this, gHandler);
                                } else if (objNFCTag.ActionName.toLowerCase().equals("CheckIn".toLowerCase())) {
                                    NfcUtils.Action_CheckIn(objNFCTag, CampaignListActivity.this, gHandler);
                                } else if (objNFCTag.ActionName.toLowerCase().equals("ReDeem".toLowerCase())) {
                                    // Whatever tag follows a ReDeem is attached as its NextNFCTag.
                                    // The loop breaks after Action_ReDeem, so no later tag is run
                                    // from this loop.
                                    int nextIndex = (index + 1);
                                    try {
                                        if (nextIndex <= (gArrayNFCTag.size() - 1)) {
                                            NFCTag objNFCTagNext = gArrayNFCTag.get((index + 1));
                                            if (objNFCTagNext != null) {
                                                objNFCTag.NextNFCTag = objNFCTagNext;
                                            }
                                        }
                                    } catch (Exception ex) {

                                    }
                                    NfcUtils.Action_ReDeem(objNFCTag, CampaignListActivity.this);
                                    break;

                                } else if (objNFCTag.ActionName.toLowerCase().equals("Used".toLowerCase())) {
                                    // Used repeats the history matching of initialParamQR, but
                                    // against the tag's Used_CampaignID. The first unused entry is
                                    // consumed now, or else the first used one still inside its
                                    // validity window is shown with its remaining minutes.
                                    String catch_history = LocalFileHelper.readCatchFromSD("history_redeem", getApplicationContext());
                                    ArrayList<MainMenuItemModel> items = new ArrayList();
                                    ArrayList<Purchasing> purchasings = new ArrayList();
                                    int position = 0;
                                    int timeLeft = 0; // in seconds; the serial dialog takes minutes
                                    boolean isHave = false;
                                    if (!catch_history.equals("")) {
                                        try {
                                            Date dateNow = new Date();
                                            long local_time = (dateNow.getTime() / 1000) + ((7 * 60 * 60));
                                            long local_time2 = (dateNow.getTime());
                                            Log.i("OAT", "local_time2= " + local_time2);
                                            JSONArray jsonRoot = new JSONArray(catch_history);
                                            JSONObject json_history = null;
                                            Purchasing purchasing = null;
                                            MainMenuItemModel item = null;
                                            for (int i = 0; i < jsonRoot.length(); i++) {
                                                json_history = jsonRoot.getJSONObject(i);
                                                purchasing = new Purchasing(json_history);
                                                item = new MainMenuItemModel();
                                                item.type = 3;
                                                item.history_purchasing = purchasing;
                                                item.history_id = purchasing.RedeemKey;
                                                item.history_campaign_id = purchasing.ID;
                                                item.history_cat_id = purchasing.CategoryID;
                                                item.history_type = purchasing.Type;
                                                item.history_detail = purchasing.Name;
                                                item.history_location_agency_id = purchasing.LocationAgencyId;
                                                item.history_agencyid = purchasing.AgencyID;
                                                item.history_agencyname = purchasing.AgencyName;
                                                item.history_serial = purchasing.Serial;
                                                item.history_barcode = purchasing.Barcode;
                                                item.history_redeem_date = purchasing.RedeemDate;
                                                item.history_minutes_valid_after_used = purchasing.MinutesValidAfterUsed;
                                                item.history_privilege_message = purchasing.PrivilegeMessage;
                                                item.history_current_date = purchasing.CurrentDate;
                                                Log.i("OAT", "purchasing.ID= " + item.history_campaign_id + ", paramCampaignID= " + objNFCTag.Used_CampaignID + ", IsUsed= " + item.history_purchasing.IsUsed);

                                                if (item.history_campaign_id.equals(objNFCTag.Used_CampaignID) && !item.history_purchasing.IsUsed && !isHave) {
                                                    //show
                                                    isHave = true;
                                                    item.history_purchasing.IsUsed = true;
                                                    purchasing.IsUsed = true;
                                                    purchasing.UsedDate = local_time2;

                                                    position = i;
                                                    timeLeft = (int) (item.history_minutes_valid_after_used * 60);
                                                } else if (item.history_campaign_id.equals(objNFCTag.Used_CampaignID) && !isHave) {
                                                    // Same digit-count rescaling as in initialParamQR: a
                                                    // 10-digit UsedDate against a 13-digit clock is
                                                    // multiplied by 1000 before the elapsed seconds are
                                                    // computed.
                                                    int power = Long.toString(local_time2).length() - Long.toString(purchasing.UsedDate)
                                                            .length();
                                                    long time_used = (long) Math.pow(10, power);
                                                    if (((local_time2 - (purchasing.UsedDate * time_used)) / 1000) < (item.history_minutes_valid_after_used * 60)) {
                                                        isHave = true;
                                                        position = i;
                                                        timeLeft = (int) ((item.history_minutes_valid_after_used * 60) - ((local_time2 - (purchasing.UsedDate * time_used)) / 1000));
                                                    }
                                                }
                                                items.add(item);
                                                purchasings.add(purchasing);
                                            }

                                            Gson gson = new Gson();
                                            String json = gson.toJson(purchasings);
                                            // The cache is rewritten here with the new used-mark.
                                            // The sync follows from initialParamQR, which runs
                                            // right after this NFC block.
                                            LocalFileHelper.saveCatchToSD("history_redeem", json, getApplicationContext());

                                            if (isHave) {
                                                mPager.setCurrentItem(0);
                                                MainMenuItemModel gMenuItem = items.get(position);
                                                long currentDate = gMenuItem.history_current_date;
                                                DialogUtil.showDialogSerial(CampaignListActivity.this, gHandler, null, gMenuItem.history_campaign_id, gMenuItem.history_agencyid, gMenuItem.history_agencyname, gMenuItem.history_location_agency_id, gMenuItem.history_type, gMenuItem.history_serial, gMenuItem.history_barcode, gMenuItem.history_privilege_message, currentDate, timeLeft / 60, gMenuItem.history_cat_id, currentDate, local_time, paramNFCTag);
                                            } else {
                                                showToast("No data found");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // Unknown action names only produce a toast, and the loop
                                    // continues with the next tag.
                                    this.showToast("Invalid NFC ActionName:" + objNFCTag.ActionName);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs after the NFC block on every resume, so a tag from nfc_tag and a history sync are
        // handled even when no NDEF intent arrived.
        this.initialParamQR();


    }

    /**
     * Re-serialises the cached history as PurchasingSync objects and posts them in the content
     * form field together with the stored user token. An empty or unparsable cache sends an empty
     * string. Whatever the reply, PostSubmitListener then calls getHistory, so the server copy
     * replaces the cache.
     */
    private void syncHistory()
    {
        String json = "";
        String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(getApplicationContext());
        String catch_history = LocalFileHelper.readCatchFromSD("history_redeem", getApplicationContext());
        ArrayList <PurchasingSync> purchasingSyncs = new ArrayList();
        if(!catch_history.equals("")){
            try
            {
                JSONArray jsonRoot = new JSONArray(catch_history);
                JSONObject json_history = null;
                PurchasingSync purchasing = null;
                for (int i = 0; i < jsonRoot.length(); i++)
                {
                    json_history = jsonRoot.getJSONObject(i);
                    purchasing = new PurchasingSync(json_history);
                    purchasingSyncs.add(purchasing);
                }

                Gson gson = new Gson();
                json = gson.toJson(purchasingSyncs);
                Log.i(LOGCAT, "jsonSync= " + json);

            }catch(JSONException e) {
                e.printStackTrace();
            }
        }

        String url = AppSetting.API_URL_BUZZEBEES + "api/main/sync_code?token=" + strTokenBuzzeBees;
        Log.i(LOGCAT, "urlSync= " + AppSetting.API_URL_BUZZEBEES + "api/main/sync_code");
        RequestParams params = new RequestParams();
        params.put("content", json);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getApplicationContext(), url, params , new PostSubmitListener());
    }
    /**
     * Success and failure both go on to getHistory, so even a failed sync refreshes the local
     * history from the server.
     */
    public class PostSubmitListener extends AsyncHttpResponseHandler
    {
        public void onSuccess(final int statusCode, Header[] arrHeader, byte[] responseBody)
        {
            final String response_text = StringUtil.NewString(responseBody);
            Log.i(LOGCAT, "(PostSubmitListener|onComplete)response={" + statusCode + "}:" + response_text);
            getHistory();
        }

        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, final Throwable error)
        {
            onSuccess(statusCode, headers, responseBody);
        }
    }
    /**
     * Overwrites the history cache with the raw response body on status 200. Other statuses and
     * failures keep the current cache.
     */
    class GetHistoryListener extends AsyncHttpResponseHandler
    {

        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody)
        {
            final String response_text = StringUtil.NewString(responseBody);
            Log.i(LOGCAT, "(GetHistoryListener|onComplete)response={" + statusCode + "}:" + response_text);
            if(statusCode == 200) {
                //save catch
                LocalFileHelper.saveCatchToSD("history_redeem", response_text, getApplicationContext());
            }
        }

        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, final Throwable error)
        {

        }
    }

    /**
     * Skipped without a stored token, so the history cache is not refreshed for a logged-out user.
     */
    private void getHistory() {
        String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(getApplicationContext().getApplicationContext());
        if(strTokenBuzzeBees != null && (!strTokenBuzzeBees.equals(""))) {
            String url = AppSetting.API_URL_BUZZEBEES + "api/redeem?token=" + strTokenBuzzeBees + "&sponsorId="+ UserLogin.GetSponsorID(getApplicationContext()) + "&mode=gift2&format=json";
            Log.i(LOGCAT, "url=" + AppSetting.API_URL_BUZZEBEES + "api/redeem?sponsorId=" + UserLogin.GetSponsorID(getApplicationContext()) + "&mode=gift2&format=json");
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(getApplicationContext(), url , null , new GetHistoryListener());
        }
    }

    /**
     * Nulling the runnable makes the points polling loop exit on its next check, at most about one
     * second later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.isResumed = false;
        this.gGetPointsRunnable = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.paramNFCTag = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i(LOGCATLC, "public void onSaveInstanceState(Bundle savedInstanceState) {");

        savedInstanceState.putBoolean("onSaveInstanceState", true);
        savedInstanceState.putLong("gLastResumeTime", this.gLastResumeTime);
        savedInstanceState.putBoolean("gIsNFCRedeem", this.gIsNFCRedeem);
        savedInstanceState.putBoolean("gIsShowingMessage", this.gIsShowingMessage);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(LOGCATLC, "public void onRestoreInstanceState(Bundle savedInstanceState) {");

    }

    /**
     * Called from onCreate only with a non-null bundle. Restoring gIsNFCRedeem is what keeps a
     * recreated activity from running the same NFC actions again.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        Log.i(LOGCATLC, "private void restoreInstanceState(Bundle savedInstanceState) {");
        if (savedInstanceState.containsKey("onSaveInstanceState")) {
            this.gLastResumeTime = savedInstanceState.getLong("gLastResumeTime");
            this.gIsNFCRedeem = savedInstanceState.getBoolean("gIsNFCRedeem");
            this.gIsShowingMessage = savedInstanceState.getBoolean("gIsShowingMessage");
        }
    }

    /**
     * Builds one item per prompt plan of gNfcResult, using ids 1 to 10 in group 1 with the plan's
     * PlanDetail as the title. Plans past the tenth are not offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu cm, View v,ContextMenu.ContextMenuInfo cminf)
    {
        cm.clear();
        if(gNfcResult.planes_promp.size() > 0){
            cm.setHeaderTitle(getString(R.string.nfc_select_promotion));
            if(gNfcResult.planes_promp.size() >= 1) {
                cm.add(1, MENU_PLAN_1, MENU_PLAN_1, gNfcResult.planes_promp.get(0).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 2) {
                cm.add(1, MENU_PLAN_2, MENU_PLAN_2, gNfcResult.planes_promp.get(1).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 3) {
                cm.add(1, MENU_PLAN_3, MENU_PLAN_3, gNfcResult.planes_promp.get(2).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 4) {
                cm.add(1, MENU_PLAN_4, MENU_PLAN_4, gNfcResult.planes_promp.get(3).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 5) {
                cm.add(1, MENU_PLAN_5, MENU_PLAN_5, gNfcResult.planes_promp.get(4).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 6) {
                cm.add(1, MENU_PLAN_6, MENU_PLAN_6, gNfcResult.planes_promp.get(5).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 7) {
                cm.add(1, MENU_PLAN_7, MENU_PLAN_7, gNfcResult.planes_promp.get(6).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 8) {
                cm.add(1, MENU_PLAN_8, MENU_PLAN_8, gNfcResult.planes_promp.get(7).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 9) {
                cm.add(1, MENU_PLAN_9, MENU_PLAN_9, gNfcResult.planes_promp.get(8).PlanDetail);
            }
            if(gNfcResult.planes_promp.size() >= 10) {
                cm.add(1, MENU_PLAN_10, MENU_PLAN_10, gNfcResult.planes_promp.get(9).PlanDetail);
            }
        }

    }

    /**
     * Maps an item id back to a plan index (id minus one) and runs that plan. Every selection is
     * reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi){
        if(mi.getItemId() == MENU_PLAN_1) {
            doActionNFC(gNfcResult.planes_promp.get(0), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_2) {
            doActionNFC(gNfcResult.planes_promp.get(1), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_3) {
            doActionNFC(gNfcResult.planes_promp.get(2), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_4) {
            doActionNFC(gNfcResult.planes_promp.get(3), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_5) {
            doActionNFC(gNfcResult.planes_promp.get(4), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_6) {
            doActionNFC(gNfcResult.planes_promp.get(5), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_7) {
            doActionNFC(gNfcResult.planes_promp.get(6), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_8) {
            doActionNFC(gNfcResult.planes_promp.get(7), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_9) {
            doActionNFC(gNfcResult.planes_promp.get(8), gNfcResult);
        } else if(mi.getItemId() == MENU_PLAN_10) {
            doActionNFC(gNfcResult.planes_promp.get(9), gNfcResult);
        }
        return true;
    }

    /**
     * Handles the nfc endpoint reply, and onFailure routes through the same status branching.
     * Status 200 decodes an NFCResult. With no plans of either kind a message is shown, preferring
     * the server's alert_no_plan text. Exactly one prompt plan is run directly; otherwise the user
     * picks from a context menu. Action plans then all run, whichever branch was taken. Negative
     * codes show a generic error with the code, and other codes show the server's error message.
     */
    public class PostNFCEncyptListener extends AsyncHttpResponseHandler {
        public void onSuccess(final int statusCode, Header[] arrHeader, byte[] responseBody) {
            final String response_text=StringUtil.NewString(responseBody);
            // No dialogs or actions are started once the activity is finishing.
            if(!CampaignListActivity.this.isFinishing()) {
                Log.i(LOGCAT, "(PostNFCEncyptListener|onComplete):response_code=" + statusCode + ",response_text=" + response_text);
                if (statusCode == 200) {
                    try {
                        JSONObject jsonRoot = new JSONObject(response_text);
                        gNfcResult = new NFCResult(jsonRoot);

                        final String message;
                        message = CampaignListActivity.this.getString(R.string.nfc_not_found_plan);
                        final String message_final;
                        if(gNfcResult.alert_no_plan != null && !gNfcResult.alert_no_plan.equals("")) {
                            message_final = gNfcResult.alert_no_plan;
                        } else {
                            message_final = message;
                        }

                        if(gNfcResult.planes_promp.size() == 0 && gNfcResult.planes_action.size() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run(){
                                    DialogUtil.showDialogMessage(CampaignListActivity.this, message_final);
                                }
                            });

                        } else if(gNfcResult.planes_promp.size() == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run(){
                                    doActionNFC(gNfcResult.planes_promp.get(0), gNfcResult);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run(){
                                    // A context menu needs a registered view to open on, so the
                                    // points layout is registered just for this call and
                                    // unregistered right after. onCreateContextMenu builds the
                                    // items from gNfcResult.
                                    CampaignListActivity.this.registerForContextMenu(gLayoutMyPoint);
                                    CampaignListActivity.this.openContextMenu(gLayoutMyPoint);
                                    CampaignListActivity.this.unregisterForContextMenu(gLayoutMyPoint);
                                }
                            });
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                // Posted after the prompt branch, so with a single prompt plan
                                // that plan runs before the action plans.
                                for(int i = 0; i< gNfcResult.planes_action.size(); i++) {
                                    doActionNFC(gNfcResult.planes_action.get(i), gNfcResult);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        Log.e(LOGCAT, "(PostNFCEncyptListener|onComplete|JSONException):" + e.getMessage());
                    }
                } else if (statusCode < 0) {
                    String message;
                    message = "code:" + statusCode + "\r\n";
                    message = message + CampaignListActivity.this.getString(R.string.error_unknow_rq);
                    final String message_final = message;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            DialogUtil.showDialogMessage(CampaignListActivity.this, message_final);
                        }
                    });
                } else {
                    String message;
                    try {
                        // Takes error.message from a JSON body. If parsing fails the exception
                        // text is used, and an empty message falls back to the raw body.
                        JSONObject jsonRoot = new JSONObject(response_text);
                        JSONObject jsonError = jsonRoot.getJSONObject("error");
                        message = JsonUtil.getString(jsonError, "message");
                    } catch (Exception ex) {
                        message = ex.getMessage();
                    }


                    if (message.equals(""))
                        message = response_text;
                    final String message_final = message;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            DialogUtil.showDialogMessage(CampaignListActivity.this, message_final);
                        }
                    });
                }
            }
        }

        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, final Throwable error) {
            onSuccess(statusCode, headers, responseBody);
        }
    }

    /**
     * Dispatches a plan by the lowercase prefix of its Type: checkin, post, share, openapp, link,
     * video, campaign or redeem. link and video both open a URL, and campaign and redeem both
     * redeem. Each action gets a new NFCTag built from the plan and the whole result. Any other
     * type shows a toast.
     */
    private void doActionNFC(NFCPlan nfcPlan, NFCResult nfcResult)
    {
        Log.i("OAT", "nfcPlan.Type.toLowerCase()=" + nfcPlan.Type.toLowerCase());
        if (nfcPlan.Type.toLowerCase().startsWith("checkin")) {
            Log.i(LOGCAT, "NFCType=" + "checkin");
            NfcUtils.Action_CheckIn(new NFCTag(getApplicationContext(), "nfc", nfcPlan, nfcResult), CampaignListActivity.this, gHandler);
        } else if (nfcPlan.Type.toLowerCase().startsWith("post")) {
            Log.i(LOGCAT, "NFCType=" + "post");
            NfcUtils.Action_Status(new NFCTag(getApplicationContext(), "nfc", nfcPlan, nfcResult), CampaignListActivity.this, gHandler);
        } else if (nfcPlan.Type.toLowerCase().startsWith("share")) {
            Log.i(LOGCAT, "NFCType=" + "share");
            NFCTag objNFCTag = new NFCTag(getApplicationContext(), "nfc", nfcPlan, nfcResult);
            NFCTag objNFCTagReDeem = null;
            // For a share, the next tag is passed along only when its ActionName is exactly
            // ReDeem. This check is case-sensitive, unlike the NDEF loop in onResume.
            if(objNFCTag.NextNFCTag != null ) {
                if(objNFCTag.NextNFCTag.ActionName.equals("ReDeem")) {
                    objNFCTagReDeem = objNFCTag.NextNFCTag;
                }
            }

            NfcUtils.Action_Share(objNFCTag, objNFCTagReDeem, CampaignListActivity.this, gHandler);
        } else if (nfcPlan.Type.toLowerCase().startsWith("openapp")) {
            Log.i(LOGCAT, "NFCType=" + "openapp");
            NfcUtils.Action_OpenApp(new NFCTag(getApplicationContext(), "nfc", nfcPlan, nfcResult), CampaignListActivity.this);
        } else if (nfcPlan.Type.toLowerCase().startsWith("link")) {
            Log.i(LOGCAT, "NFCType=" + "link");
            NfcUtils.Action_OpenUrl(new NFCTag(getApplicationContext(), "nfc", nfcPlan, nfcResult), CampaignListActivity.this);
        } else if (nfcPlan.Type.toLowerCase().startsWith("video")) {
            Log.i(LOGCAT, "NFCType=" + "video");
            NfcUtils.Action_OpenUrl(new NFCTag(getApplicationContext(), "nfc", nfcPlan, nfcResult), CampaignListActivity.this);
        } else if (nfcPlan.Type.toLowerCase().startsWith("campaign")) {
            Log.i(LOGCAT, "NFCType=" + "campaign");
            NfcUtils.Action_ReDeem(new NFCTag(getApplicationContext(), "nfc", nfcPlan, nfcResult), CampaignListActivity.this);
        } else if (nfcPlan.Type.toLowerCase().startsWith("redeem")) {
            Log.i(LOGCAT, "NFCType=" + "redeem");
            NfcUtils.Action_ReDeem(new NFCTag(getApplicationContext(), "nfc", nfcPlan, nfcResult), CampaignListActivity.this);
        } else {
            this.showToast("Invalid NFC Type:" + nfcPlan.Type);
        }
    }


    /**
     * Flags small-screen devices from the screen-size bits of the configuration and stores the
     * result in gIsUseSmallWelcome.
     */
    private void initScreenSize()
    {
        Display display = getWindowManager().getDefaultDisplay();
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            gIsUseSmallWelcome = true;
        }
    }


    /**
     * Opens profile settings after a one-second delay posted on the points layout.
     */
    private void gotoProfileSetting()
    {
        final RelativeLayout layoutMyPoint = (RelativeLayout) findViewById(R.id.layoutMyPoint);
        layoutMyPoint.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(getApplicationContext(), ProfileSettingActivity.class);
                startActivity(intent);
            }
        }, 1000);
    }

    private void showMessageFromServer()
    {
        Log.i(LOGCATLC, "private void showMessageFromServer() {");
    }

    /**
     * Takes the head of the shared popup queue, if there is one, and hands it to
     * showDialogMessagePopup. Exceptions from the queue or the dialog are swallowed so the
     * caller's flow continues.
     */
    public void checkAndShowDialogMessagePopup() {
        try {
            if(AppSetting.QUEUE_MESSAGEPOPUPS.size() > 0) {
                final MessagePopup messagePopup = AppSetting.QUEUE_MESSAGEPOPUPS.remove();
                if(messagePopup!=null){
                    showDialogMessagePopup(CampaignListActivity.this,messagePopup);
                }
            }

        } catch (Exception ex) {
        }
    }
    /**
     * Shows one queued popup after a one-second delay, but only when the activity is alive and no
     * other popup is showing. Message popups pick a dialog by message_id. Badge popups animate a
     * badge unless it is Newbie, which is skipped and the queue advanced. Welcome popups reveal
     * the tutorial pager. Unknown types just release the gate.
     */
    public void showDialogMessagePopup(final Context activityContext, final MessagePopup messagePopup)
    {
        if(!((Activity)activityContext).isFinishing()){
            AnimationBadge.objCampaignListActivity = CampaignListActivity.this;
            if(gIsShowingMessage==false) {
                gIsShowingMessage = true;
                final RelativeLayout layoutMyPoint = (RelativeLayout) findViewById(R.id.layoutMyPoint);
                layoutMyPoint.postDelayed(new Runnable() {
                    public void run() {
                        if(messagePopup.message_type.equals("message")){
                            if(messagePopup.message_id!=null && !messagePopup.message_id.equals("")){
                                if(messagePopup.message_id.equals("2043")){//connect facebook
                                    showDialogConfirmLoginFacebook(activityContext, messagePopup.message_text, true);
                                }else if(messagePopup.message_id.equals("2045")){//transfer point
                                    showDialogPointTransfer(activityContext, messagePopup.message_text);
                                }else{
                                    showDialogMessage(activityContext, messagePopup.message_text);
                                }
                            }else{
                                showDialogMessage(activityContext, messagePopup.message_text);
                            }

                        }else if(messagePopup.message_type.equals("badge")){
                            if (!messagePopup.badgeAlert.name.equals("Newbie"))
                                AnimationBadge.showToastBadge(messagePopup.badgeAlert, gHandler, CampaignListActivity.this);
                            else {
                                CampaignListActivity.this.gIsShowingMessage=false;
                                checkAndShowDialogMessagePopup();
                            }
                        }else if(messagePopup.message_type.equals("welcome")){
                            contentQT.setVisibility(View.VISIBLE);
                        }else{
                            // Releases the gate without pulling the next popup. The queue advances
                            // again on the next resume or on the next dismissal.
                            CampaignListActivity.this.gIsShowingMessage=false;
                        }

                    }

                }, 1000);
            }
        }
    }

    /**
     * Confirm dialog for linking an external login. OK logs out after 500 ms, passing
     * is_auto_login_fb on to UserLogin.Logout, and leaves the popup gate set. No releases the gate
     * and shows the next queued popup. When is_auto_login_fb is true, the OK label is replaced
     * with the connect text.
     */
    public void showDialogConfirmLoginFacebook(final Context activityContext, final String message, final boolean is_auto_login_fb)
    {

        if(!((Activity)activityContext).isFinishing()){
            final Dialog dialogConfirm = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogConfirm.setContentView(R.layout.dialog_login_facebook);
            final TextView tvHeader = (TextView) dialogConfirm.findViewById(R.id.tvHeader);
            TextView tvMessage = (TextView) dialogConfirm.findViewById(R.id.tvMessage);
            final ImageView imgOk = (ImageView) dialogConfirm.findViewById(R.id.imgOk);
            TextView tvOk = (TextView) dialogConfirm.findViewById(R.id.tvOk);
            final ImageView imgNo = (ImageView) dialogConfirm.findViewById(R.id.imgNo);
            TextView tvNo = (TextView) dialogConfirm.findViewById(R.id.tvNo);
            final Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvHeader.setTypeface(font);
            tvMessage.setTypeface(font);
            tvOk.setTypeface(font);
            tvNo.setTypeface(font);
            tvMessage.setText(message);
            if(is_auto_login_fb) {
                tvOk.setText(activityContext.getString(R.string.string_dialog_fb_connect));
            }
            imgOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialogConfirm.dismiss();
                    gHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            UserLogin.Logout(activityContext, is_auto_login_fb);
                        }
                    }, 500);
                }
            });
            imgNo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialogConfirm.dismiss();
                    gIsShowingMessage = false;
                    checkAndShowDialogMessagePopup();
                }
            });
            WindowManager.LayoutParams WMLP = dialogConfirm.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogConfirm.getWindow().setAttributes(WMLP);
            dialogConfirm.show();
        }
    }

    /**
     * First step of the point-transfer prompt. OK opens showDialogPointTransferConfirm a second
     * later while the gate stays set. No releases the gate and moves on to the next popup.
     */
    public void showDialogPointTransfer(final Context activityContext, final String message)
    {
        if(!((Activity)activityContext).isFinishing()){
            final Dialog dialogPoint = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogPoint.setContentView(R.layout.dialog_point_transfer);
            final TextView tvHeader = (TextView) dialogPoint.findViewById(R.id.tvHeader);
            TextView tvMessage = (TextView) dialogPoint.findViewById(R.id.tvMessage);
            final ImageView imgOk = (ImageView) dialogPoint.findViewById(R.id.imgOk);
            TextView tvOk = (TextView) dialogPoint.findViewById(R.id.tvOk);
            final ImageView imgNo = (ImageView) dialogPoint.findViewById(R.id.imgNo);
            TextView tvNo = (TextView) dialogPoint.findViewById(R.id.tvNo);
            final Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvHeader.setTypeface(font);
            tvMessage.setTypeface(font);
            tvOk.setTypeface(font);
            tvNo.setTypeface(font);
            tvMessage.setText(message);
            imgOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialogPoint.dismiss();
                    gHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showDialogPointTransferConfirm(activityContext);
                        }
                    }, 1000);
                }
            });
            imgNo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialogPoint.dismiss();
                    gIsShowingMessage = false;
                    checkAndShowDialogMessagePopup();
                }
            });
            WindowManager.LayoutParams WMLP = dialogPoint.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogPoint.getWindow().setAttributes(WMLP);
            dialogPoint.show();
        }
    }

    /**
     * Second step, reusing the transfer layout with confirm texts. Each button posts the transfer
     * decision, isTransfer true or false, with the stored token. The gate is released at once,
     * without waiting for the DialogUtil listener.
     */
    public void showDialogPointTransferConfirm(final Context activityContext)
    {
        if(!((Activity)activityContext).isFinishing()){
            final Dialog dialogPoint = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogPoint.setContentView(R.layout.dialog_point_transfer);
            final TextView tvHeader = (TextView) dialogPoint.findViewById(R.id.tvHeader);
            TextView tvMessage = (TextView) dialogPoint.findViewById(R.id.tvMessage);
            final ImageView imgOk = (ImageView) dialogPoint.findViewById(R.id.imgOk);
            TextView tvOk = (TextView) dialogPoint.findViewById(R.id.tvOk);
            final ImageView imgNo = (ImageView) dialogPoint.findViewById(R.id.imgNo);
            TextView tvNo = (TextView) dialogPoint.findViewById(R.id.tvNo);
            final Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvHeader.setTypeface(font);
            tvMessage.setTypeface(font);
            tvOk.setTypeface(font);
            tvNo.setTypeface(font);

            tvMessage.setText(activityContext.getString(R.string.string_point_transfer_confirm));
            tvOk.setText(activityContext.getString(R.string.string_confirm));
            tvNo.setText(activityContext.getString(R.string.string_no));
            imgOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialogPoint.dismiss();
                    // The stored token is sent in the query string, and only the URL without it is
                    // logged.
                    String url = AppSetting.API_URL_BUZZEBEES + "api/auth/transfer?isTransfer=true&token=" + UserLogin.GetTokenBuzzeBees(activityContext);
                    Log.i(LOGCAT, "transfer_yes=" + AppSetting.API_URL_BUZZEBEES + "api/auth/transfer?isTransfer=true");
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(getApplicationContext(), url, null, new DialogUtil.TransferListener(activityContext));
                    gIsShowingMessage = false;
                    checkAndShowDialogMessagePopup();
                }
            });
            imgNo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialogPoint.dismiss();
                    String url = AppSetting.API_URL_BUZZEBEES + "api/auth/transfer?isTransfer=false&token=" + UserLogin.GetTokenBuzzeBees(activityContext);
                    Log.i(LOGCAT, "transfer_no=" + AppSetting.API_URL_BUZZEBEES + "api/auth/transfer?isTransfer=false");
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(getApplicationContext(), url, null, new DialogUtil.NotTransferListener(activityContext));
                    gIsShowingMessage = false;
                    checkAndShowDialogMessagePopup();
                }
            });
            WindowManager.LayoutParams WMLP = dialogPoint.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogPoint.getWindow().setAttributes(WMLP);
            dialogPoint.show();
        }
    }

    /**
     * Plain message dialog. Its close button is the only way out, and it releases the gate and
     * shows the next queued popup.
     */
    public void showDialogMessage(final Context activityContext, final String message)
    {
        if(!((Activity)activityContext).isFinishing()){
            final Dialog dialogMessage = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialogMessage.setContentView(R.layout.dialog_message);
            final TextView tvHeader = (TextView) dialogMessage.findViewById(R.id.tvHeader);
            TextView tvMessage = (TextView) dialogMessage.findViewById(R.id.tvMessage);
            final ImageView imgClose = (ImageView) dialogMessage.findViewById(R.id.imgClose);
            TextView tvClose = (TextView) dialogMessage.findViewById(R.id.tvClose);

            final Typeface font = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
            tvHeader.setTypeface(font);
            tvMessage.setTypeface(font);
            tvClose.setTypeface(font);
            tvMessage.setText(message);

            imgClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dialogMessage.dismiss();
                    gIsShowingMessage = false;
                    checkAndShowDialogMessagePopup();
                }
            });
            WindowManager.LayoutParams WMLP = dialogMessage.getWindow().getAttributes();
            WMLP.gravity = Gravity.CENTER;
            dialogMessage.getWindow().setAttributes(WMLP);
            dialogMessage.show();
        }
    }

    /**
     * Binds the points header and the welcome tutorial. The points layout is visible when
     * BBUtil.IsSamsungMobile is true or the user is an admin, and hidden otherwise. The tutorial
     * gets five images for a Newbie launch and four otherwise, plus one dot per page, including a
     * final blank page. Swiping onto that blank page hides the tutorial and releases the popup
     * gate.
     */
    private void initialLayout()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        gLayoutMyPoint = (RelativeLayout) findViewById(R.id.layoutMyPoint);
        gTvPoint = (TextView)findViewById(R.id.tvPoint);
        gTvPointP = (TextView)findViewById(R.id.tvPointP);
        gTvPointCaption = (TextView)findViewById(R.id.tvPointCaption);
        gTvNotiUnread  =(TextView)findViewById(R.id.tvNotiUnread);
        gTvPoint.setTypeface(gFont);
        gTvPointP.setTypeface(gFont);
        gTvPointCaption.setTypeface(gFont);



        if(BBUtil.IsSamsungMobile()){
            gLayoutMyPoint.setVisibility(View.VISIBLE);
        } else{
            if(UserLogin.IS_ADMIN(getApplicationContext())) {
                gLayoutMyPoint.setVisibility(View.VISIBLE);
            } else {
                gLayoutMyPoint.setVisibility(View.GONE);
            }
        }

        // Groups thousands with commas, so 1234567 shows as 1,234,567. Zero or a negative value
        // keeps the layout's own text until polling answers.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        long points = UserLogin.GetPoints(getApplicationContext());
        if(points > 0){
            gTvPoint.setText(formatter.format(points));
        }

        contentQT = (LinearLayout)findViewById(R.id.contentQT);
        // Setting a null click listener still marks the tutorial overlay clickable, so taps on it
        // do not reach the views underneath.
        contentQT.setOnClickListener(null);
        LinearLayout linCircle = (LinearLayout)findViewById(R.id.linCircle);
        gTvPointCaption.measure(0, 0);
        LinearLayout.LayoutParams params_circle = new LinearLayout.LayoutParams(GetPixelFromDips(10), GetPixelFromDips(10));
        params_circle.setMargins(GetPixelFromDips(3), GetPixelFromDips(3), GetPixelFromDips(3), GetPixelFromDips(3));
        Intent intent = getIntent();
            // Newbie launch: qt_img1 to qt_img5 in order.
            if(intent.getStringExtra("msg_newbie")!= null && intent.getStringExtra("msg_newbie").equals("Newbie")){
            arrImg = new Integer[5];
            for(int index=0; index<5; index++) {
                int ResID = getResources().getIdentifier("qt_img" + (index+1), "drawable", getPackageName());
                arrImg[index] = ResID;
            }
        } else {
            // Otherwise qt_img2 is left out and the later images shift down one slot. Index 0
            // gives qt_img1, then indexes 2, 3 and 4 fill slots 1, 2 and 3 with qt_img3, qt_img4
            // and qt_img5.
            arrImg = new Integer[4];
            for(int index=0; index<5; index++) {
                if(index != 1) {
                    if(index > 1) {
                        int ResID = getResources().getIdentifier("qt_img" + (index+1), "drawable", getPackageName());
                        arrImg[index-1] = ResID;
                    } else {
                        int ResID = getResources().getIdentifier("qt_img" + (index+1), "drawable", getPackageName());
                        arrImg[index] = ResID;
                    }
                }
            }
        }


        // One dot per tutorial page, including the blank last page. The first dot starts selected.
        ImageView[] imgCircle = new ImageView[arrImg.length + 1];
        for(int i=0; i<arrImg.length + 1; i++){
            imgCircle[i] = new ImageView(getApplicationContext());
            imgCircle[i].setLayoutParams(params_circle);
            if(i == 0)
                imgCircle[i].setImageResource(R.drawable.rounded_circle_selected);
            else
                imgCircle[i].setImageResource(R.drawable.rounded_circle);

            linCircle.addView(imgCircle[i]);
        }

        ViewPager pager = (ViewPager)findViewById(R.id.vpQT);
        pager.setOffscreenPageLimit(0);
		pager.setAdapter(new QTPagerAdapter(arrImg));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Position arrImg.length is the blank last page of QTPagerAdapter. Reaching it
                // closes the tutorial and lets the next queued popup show.
                if(position == arrImg.length) {
                    contentQT.setVisibility(View.GONE);
                    gIsShowingMessage = false;
                    checkAndShowDialogMessagePopup();
                }


                // Moves the highlight to the dot of the newly selected image page.
                for(int i=0; i<arrImg.length; i++){
                    if(i == position)
                        imgCircle[i].setImageResource(R.drawable.rounded_circle_selected);
                    else
                        imgCircle[i].setImageResource(R.drawable.rounded_circle);
                }


            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }


        });



    }

    /**
     * Writes the count padded with spaces, for example 3 as " 3 ", and anything zero or below as "
     * 0 ". The view is set GONE in both branches.
     */
    public void setNotiUnread(int count){

        if(gTvNotiUnread != null) {
            if (count > 0) {
                gTvNotiUnread.setText(" " + count+ " ");
                gTvNotiUnread.setVisibility(View.GONE);
            } else {
                gTvNotiUnread.setText(" " + 0 + " ");
                gTvNotiUnread.setVisibility(View.GONE);
            }
        }
    }
	

    /**
     * The six-argument ScaleAnimation takes absolute pixel pivots, so the popup grows from the
     * screen centre. A 1080 by 1920 screen gives a pivot of 540, 960.
     */
    private Animation smallToBig1Animation()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        Animation smallToBig = new ScaleAnimation(0.0f,1.0f,0.0f,1.0f,centerX,centerY);
        smallToBig.setDuration(500);
        smallToBig.setInterpolator(new AccelerateInterpolator());
        return smallToBig;
    }

    /**
     * Mirror of smallToBig1Animation: it shrinks to nothing around the screen centre in half the
     * time, 250 ms.
     */
    private Animation bigToSmallAnimation()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        Animation bigToSmall = new ScaleAnimation(1.0f,0.0f,1.0f,0.0f,centerX,centerY);
        bigToSmall.setDuration(250);
        bigToSmall.setInterpolator(new AccelerateInterpolator());
        return bigToSmall;
    }

    /**
     * Starts a background loop that posts a points request to the UI thread once a second while a
     * stored token exists. It keeps going until GetPointsListener sets isGetPoints, or until the
     * runnable is replaced or nulled. Several requests can therefore be in flight before the first
     * answer lands. With no token the loop just sleeps and checks again.
     */
    public void getPoints()
    {
        // Cleared before the new runnable is published, so the new loop runs until a fresh
        // successful answer.
        isGetPoints = false;
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The identity check lets only the most recently started runnable keep looping.
                while(isGetPoints != true && gGetPointsRunnable == this){

                    try
                    {
                        String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(getApplicationContext());
                        if(strTokenBuzzeBees != null && (!strTokenBuzzeBees.equals("")))
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run(){
                                    String url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/point?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
                                    Log.i(LOGCAT, "getPoints=" + AppSetting.API_URL_BUZZEBEES + "api/profile/me/point");
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    client.get(getApplicationContext(), url, null, new GetPointsListener());
                                }
                            });

                        }
                    }catch(Exception ex)
                    {
                        Log.w(LOGCAT, "(Exception|getPoints):" + ex.getMessage());
                    }

                    try
                    {
                        // The one-second sleep sets both the request rate and how quickly onPause
                        // stops the loop.
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                        Log.w(LOGCAT, "(InterruptedException|getPoints):" + e.getMessage());
                    }
                }
            }
        };
        gGetPointsRunnable = runnable;
        new Thread(runnable).start();
    }
    class GetPointsListener extends AsyncHttpResponseHandler
    {
        /**
         * isGetPoints is set before parsing, so any 200 reply ends polling. A numeric body is
         * stored through UserLogin.SetPoints and shown with comma grouping on the UI thread.
         */
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody)
        {
            final String response_text = StringUtil.NewString(responseBody);
            Log.i("CampaignListActivity", "(GetPointsListener|onComplete)response={" + statusCode + "}:" + response_text);
            if(statusCode == 200)
            {
                try
                {
                    isGetPoints = true;
                    long points = Long.parseLong(response_text);
                    UserLogin.SetPoints(getApplicationContext(), points);
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    final String strPoints = formatter.format(points);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            gTvPoint.setText(strPoints);
                        }
                    });
                }catch(Exception ex)
                {
                    Log.e("CampaignListActivity", "(GetPointsListener|Exception):" + ex.getMessage());
                }

            }
        }

        public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, final Throwable error){
        }
    }


    /**
     * Posts through gHandler so callers on any thread can show a long toast.
     */
    private void showToast(final String msg)
    {
        this.gHandler.post(new Runnable()
        {
            public void run()
            {
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Back opens the exit dialog when the screen was launched from a notification, when no pager
     * exists yet, or on pages 0 and 1. On any later page it returns to page 1. The back key is
     * always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            boolean is_from_noti = getIntent().getBooleanExtra("from_noti", false);
            if(is_from_noti){
                showDialogExit("Do you want to exit?", "Click \"Yes\" to exit.");
            }else {

                if (mPager == null || mPager.getCurrentItem () == 0 || mPager.getCurrentItem () == 1)
                {
                    showDialogExit("Do you want to exit?", "Click \"Yes\" to exit.");

                } else
                {
                    gotoDashboard ();
                }
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Yes relaunches MainActivity with EXIT set and FLAG_ACTIVITY_CLEAR_TOP, then exits the
     * process. No only closes the dialog. The dialog cannot be cancelled with back or by tapping
     * outside.
     */
    private void showDialogExit(String header, String message){
        if(!isFinishing()){
            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(header);
                builder.setMessage(message).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface p_dialog, int id)
                    {
                        p_dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("EXIT", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        System.exit(0);
                        try
                        {
                            int pid = android.os.Process.myPid();
                            android.os.Process.killProcess(pid);
                        } catch (Exception ex)
                        {

                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface p_dialog, int id)
                    {
                        p_dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }catch(Exception ex){
                Log.i("buzzebees.login", "Unable to showDialogHasNewVersion():" + ex.getMessage());
            }
        }
    }

    /**
     * Opens the points popup. The image grows from the screen centre over 500 ms, and fillAfter
     * keeps it at full size. The content becomes visible when the animation ends. The touch
     * listener returns true, so touches on the overlay never reach the screen below.
     */
    public void doMyPoint(View v) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int heightPixels = displayMetrics.heightPixels;
        final int widthPixels = displayMetrics.widthPixels;
        final RelativeLayout layoutPopupMyPoint = (RelativeLayout) findViewById(R.id.layoutPopupMyPoint);
        final ImageView imagePopupMyPoint = (ImageView) findViewById(R.id.imagePopupMyPoint);
        final LinearLayout contentMyPoint = (LinearLayout) findViewById(R.id.contentMyPoint);
        layoutPopupMyPoint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Animation smallToBig1 = smallToBig1Animation();
        smallToBig1.setFillEnabled(true);
        smallToBig1.setFillAfter(true);
        smallToBig1.setDuration(500);
        imagePopupMyPoint.startAnimation(smallToBig1);
        layoutPopupMyPoint.setVisibility(View.VISIBLE);
        smallToBig1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentMyPoint.setVisibility(View.VISIBLE);
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imagePopupMyPoint.setVisibility(View.VISIBLE);
                    }
                });

            }

        });
    }

    /**
     * Reverse of doMyPoint. The content hides as the 250 ms shrink starts, and the overlay and
     * image are set GONE when it ends. fillAfter false lets the image return to its normal
     * transform for the next opening.
     */
    public void doMyPointClose(View v) {
        final RelativeLayout layoutPopupMyPoint = (RelativeLayout) findViewById(R.id.layoutPopupMyPoint);
        final ImageView imagePopupMyPoint = (ImageView) findViewById(R.id.imagePopupMyPoint);
        final LinearLayout contentMyPoint = (LinearLayout) findViewById(R.id.contentMyPoint);
        Animation bigToSmall = bigToSmallAnimation();
        bigToSmall.setFillEnabled(true);
        bigToSmall.setFillAfter(false);
        bigToSmall.setDuration(250);
        imagePopupMyPoint.startAnimation(bigToSmall);
        bigToSmall.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutPopupMyPoint.setVisibility(View.GONE);
                        imagePopupMyPoint.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentMyPoint.setVisibility(View.GONE);
                    }
                });

            }

        });
    }

    public void doMenu (View v)
    {
        gotoMenu();
    }


    public void gotoMenu() {
        mPager.setCurrentItem(0);
    }

    /**
     * Sets AppSetting.IS_AUTO_GOTO_HISTORY before switching to page 0.
     */
    public void gotoMenuHistory() {
        AppSetting.IS_AUTO_GOTO_HISTORY = true;
        mPager.setCurrentItem(0);
    }

    /**
     * Page 1 is also where back returns from any later category page.
     */
    public void gotoDashboard()
    {
        mPager.setCurrentItem(1);
    }

    /**
     * After 50 ms, maps a content position to a pager page by adding one, so position 0 opens page
     * 1. A negative position opens the last page.
     */
    public void switchPagerContent(final int position) {
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                int categoryNo = position;
                if (categoryNo< 0)
                    mPager.setCurrentItem(mAdapter.getCount() - 1);
                else
                    mPager.setCurrentItem(categoryNo + 1);
            }


        }, 50);
    }
    /**
     * After 50 ms, selects the first page whose category cat equals cat parsed as an integer. A
     * failure at one index, including a non-numeric cat, is swallowed and the search moves on.
     * With no match the page stays unchanged.
     */
    public void switchPagerByCat(final String cat) {
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                try{
                    if(mPager != null && mAdapter != null) {
                        for(int i =0; i< mAdapter.getCount(); i++) {
                            try{
                                final CampaignCategoryDynamic objCat = mAdapter.mListCats.get(i);
                                if(objCat.cat == Integer.valueOf(cat)) {
                                    mPager.setCurrentItem(i);
                                    break;
                                }
                            } catch (Exception ex) {

                            }
                        }
                    }
                }catch(Exception ex){
                }
            }


        }, 50);
    }

    /**
     * Example: 10 dips at density 2.0 give 20.5, which is truncated to 20. The added 0.5 makes the
     * truncation round to the nearest pixel.
     */
    public int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Tutorial pager adapter. It has one page per image plus a final page with the image hidden,
     * and the activity uses the selection of that last page to close the tutorial.
     */
    private class QTPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private Integer[] arrImg;


        QTPagerAdapter(Integer[] arrImg) {
            inflater = getLayoutInflater();
            this.arrImg = arrImg;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return arrImg.length + 1;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Each page is freshly inflated and returned as its own key object. isViewFromObject
            // compares against it, and destroyItem removes it.
            View imageLayout = inflater.inflate(R.layout.qt_content, view, false);
            ImageView imgGiftWelcome = (ImageView) imageLayout.findViewById(R.id.imgGiftWelcome);
            if(position < arrImg.length) {
                imgGiftWelcome.setVisibility(View.VISIBLE);
                imgGiftWelcome.setImageResource(arrImg[position]);
            } else {
                imgGiftWelcome.setVisibility(View.GONE);
            }

            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, so pages are rebuilt from arrImg after recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
