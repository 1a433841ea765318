/*
 * Shows one campaign's detail screen and lets the user like, share and redeem it. At startup the
 * screen reads the intent, draws any locally cached copy of the campaign through initialLayout,
 * then fetches the campaign from the API, and after it the campaign's places. It redraws from the
 * fresh answer and rewrites the cache only when the text differs. A redeem passes through
 * checkRedeemError and is then POSTed; the response handler shows a serial, dials a code, opens a
 * website or starts an NFC write-back, then refreshes points and the campaign. Three slide-up tabs
 * (info, map, gallery) share a string state machine, so only one moves or stays open at a time.
 */
package com.pelleren.samsung.af.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.BBEnum;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.SamsungAfrica;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.bean.NFCTag;
import com.pelleren.samsung.af.bean.PlaceNewDetail;
import com.pelleren.samsung.af.bean.PurchasingSync;
import com.pelleren.samsung.af.control.PullToRefreshListView;
import com.pelleren.samsung.af.newconcepts.utils.ConnectionDetector;
import com.pelleren.samsung.af.util.AnimationPoint;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.DeviceHelper;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.NfcUtils;
import com.pelleren.samsung.af.util.ResumeUtil;
import com.pelleren.samsung.af.util.SharedPreferencesUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are shared between UI-thread runnables and the HTTP response handlers below.
 * paramCampaign is replaced with a new object each time a campaign response is parsed, so most
 * handlers read the newest copy rather than the copy that started their request;
 * RedeemAsyncHttpResponseHandler keeps its own reference as well.
 */
public class CampaignDetailActivity extends FragmentActivity {
    /**
     * Points label, set in initialLayout; GetPointsListener looks it up itself when a points
     * answer arrives before the layout has been filled.
     */
    private TextView gTvPoint;
    private final String LOGCAT = "campaign.detail";
    private CallbackManager callbackManager;
    private String TAG = CampaignDetailActivity.class.getName();
    /**
     * Campaign id from the intent's campaign_id extra; 0 selects the path that reads a serialized
     * campaign object from the intent instead.
     */
    private int paramCampaignID = 0;
    private CampaignView paramCampaign;
    /**
     * NFC tag the screen was opened with, or one built by GetCampaignListener when RedeemMedia is
     * 2 and no tag exists. Its presence adds NFC parameters to the redeem URL and changes the
     * media check in checkRedeemError.
     */
    private NFCTag paramNFCTag;
    /**
     * False only when the intent carried both a campaign id and an NFC tag; checkRedeemError uses
     * it to decide how a RedeemMedia 2 campaign is treated.
     */
    private boolean paramFromList;
    private Handler gHandler;
    private ConnectionDetector cd;
    /**
     * Rows of the branch list: first one row per line of the campaign's Location text, later
     * replaced by the parsed places response.
     */
    private ArrayList<PlaceNewDetail> gCampaignBranches = new ArrayList<PlaceNewDetail>();
    /**
     * Read only by PlayAnimationFinish: while it is false, finish() runs at once instead of
     * waiting for the slide-out animation to end.
     */
    private boolean gIsPlayDetailAnimation = false;
    /**
     * RC_BEAM is the request code for the NFC write-back screen started by the redeem handler;
     * RC_WEBVIEW_CUSTOMINPUT is matched in onActivityResult for a result carrying bzbs_return_url.
     */
    private int RC_BEAM = 10, RC_WEBVIEW_CUSTOMINPUT = 20;
    private ProgressDialog gDialog;
    /**
     * Redeem response with < and > escaped, written by the redeem handler before it posts its UI
     * runnable, which parses this text as JSON.
     */
    private String response_text_final = "";
    private CampaignBranchAdapter gAdapter;
    private TextView tvRedeem;
    /**
     * Set once the large campaign image has been requested, so the repeated calls of initialLayout
     * (cache, then server) do not load it again.
     */
    private boolean gIsLoadImaged = false;
    /**
     * Blocks a second redeem while one is in progress. Every early exit of doRedeem, the close
     * button of showDialogInfo and the end of the redeem handler set it back to false.
     */
    private boolean doRedeeming = false;
    /**
     * True while a redeem resumes from a custom-input return URL; it is saved with the instance
     * state and restored with it.
     */
    private boolean isContinueUrl = false;
    /**
     * Tab name (Info, Map or Gallery) to open as soon as the currently open tab finishes hiding;
     * each Hide handler reads it, opens that tab and clears it.
     */
    private String gShowTab = null;
    private Typeface gFont;
    /**
     * Each tab state moves GONE, SHOWING, VISIBLE, HIDING and back to GONE. The SHOWING and HIDING
     * values make isPlayingAnimation refuse new tab taps while a panel is sliding.
     */
    private String gStateShowInfo = "GONE";
    private String gStateShowMap = "GONE";
    private String gStateShowGallery = "GONE";
    /**
     * Raw cached campaign JSON. GetCampaignListener compares the server text with it and skips
     * rewriting the cache file when both are equal.
     */
    private String gCacheCampaign = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            LogUtil.LogI("buzzebees.market", "public void onCreate(Bundle savedInstanceState != null) {");
        } else {
            LogUtil.LogI("buzzebees.market", "public void onCreate(Bundle savedInstanceState == null) {");
        }
        // The window feature has to be requested before setContentView; the platform rejects it
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LanguageSetting.SetLanguage(getApplicationContext());
        setContentView(R.layout.campaign_detail);
        callbackManager = CallbackManager.Factory.create();
        gHandler = new Handler();
        cd = new ConnectionDetector(getApplicationContext());
        this.gFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
        // gListBranch is assigned before initialParam because initialParam can reach initialLayout
        // and doInitialBranch, which set the list's adapter.
        gListBranch = (PullToRefreshListView) findViewById(R.id.listBranch);
        initialFont();
        // initialParam already starts the campaign fetch with the intent's values.
        // restoreInstanceState only overwrites the fields afterwards, so a restored Bundle does
        // not change the request that was sent.
        initialParam();
        //determind to restore instance
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Back first closes whichever tab is VISIBLE, checking info, then map, then gallery, and
     * returns false in that case. With no tab VISIBLE, including while one is still sliding, the
     * default handling runs and the screen closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (gStateShowInfo != null && gStateShowInfo.equals("VISIBLE")) {
                HideTabInfo();
            } else if (gStateShowMap != null && gStateShowMap.equals("VISIBLE")) {
                HideTabMap();
            } else if (gStateShowGallery != null && gStateShowGallery.equals("VISIBLE")) {
                HideTabGallery();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.LogI("buzzebees.market", "public void onStart() {");

    }

    /**
     * Points are fetched again on every resume, so a balance changed on another screen is shown
     * after returning here.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPoints();
        ResumeUtil.callResume(getApplicationContext(), this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.LogI("buzzebees.market", "public void onPause() {");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.LogI("buzzebees.market", "public void onStop() {");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.LogI("buzzebees.market", "public void onRestart() {");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.LogI("buzzebees.market", "public void onDestroy() {");
    }

    /**
     * Saves the campaign, the NFC tag and the redeem flags. The onSaveInstanceState marker key
     * lets restoreInstanceState tell a Bundle written here from one that lacks these keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogUtil.LogI("buzzebees.market", "public void onSaveInstanceState(Bundle savedInstanceState) {");
        savedInstanceState.putBoolean("onSaveInstanceState", true);
        savedInstanceState.putSerializable("paramCampaign", paramCampaign);
        savedInstanceState.putSerializable("paramNFCTag", paramNFCTag);
        savedInstanceState.putInt("paramCampaignID", paramCampaignID);
        savedInstanceState.putBoolean("paramFromList", paramFromList);
        savedInstanceState.putBoolean("doRedeeming", doRedeeming);
        savedInstanceState.putBoolean("isContinueUrl", isContinueUrl);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.LogI("buzzebees.market", "public void onRestoreInstanceState(Bundle savedInstanceState) {");
    }

    /**
     * Copies the saved values back only when the marker key is present; a Bundle without it leaves
     * the values read from the intent.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        LogUtil.LogI("buzzebees.market", "private void restoreInstanceState(Bundle savedInstanceState) {");
        if (savedInstanceState.containsKey("onSaveInstanceState")) {
            paramCampaign = (CampaignView) savedInstanceState.getSerializable("paramCampaign");
            paramNFCTag = (NFCTag) savedInstanceState.getSerializable("paramNFCTag");
            paramCampaignID = savedInstanceState.getInt("paramCampaignID");
            paramFromList = savedInstanceState.getBoolean("paramFromList");
            doRedeeming = savedInstanceState.getBoolean("doRedeeming");
            isContinueUrl = savedInstanceState.getBoolean("isContinueUrl");
        }
    }

    /**
     * Chooses the startup path from the intent. A positive campaign_id fetches that campaign, with
     * or without an NFC tag. Otherwise a serialized campaign is drawn at once and then refreshed
     * by its ID. With neither present nothing is fetched and the content layouts stay hidden.
     */
    private void initialParam() {
        Intent intent = getIntent();
        // A missing campaign_id extra gives 0, which sends control to the serialized-campaign
        // branch below.
        paramCampaignID = Integer.valueOf(intent.getIntExtra("campaign_id", 0));
        paramNFCTag = (NFCTag) intent.getSerializableExtra("nfc_tag");
        paramFromList = true;
        if (paramCampaignID > 0) {
            if (paramNFCTag != null) {
                // Arriving with an NFC tag marks the screen as not opened from the list; for a
                // RedeemMedia 2 campaign, checkRedeemError then lets the redeem through.
                paramFromList = false;
                getCampaign(paramCampaignID, paramNFCTag);
                // Track the view event
                SamsungAfrica.sendAnalyticsEvent("campaign", "view", String.valueOf(paramCampaignID), 0L);

            } else {
                getCampaign(paramCampaignID, null);
                // Track the view event
                SamsungAfrica.sendAnalyticsEvent("campaign", "view", String.valueOf(paramCampaignID), 0L);
            }
        } else {
            // The passed campaign is drawn as if it came from the cache, then refreshed from the
            // server using its ID converted by BBUtil.CTypeInteger.
            paramCampaign = (CampaignView) intent.getSerializableExtra("campaign");
            if (paramCampaign != null) {
                initialLayout(true);
                getCampaign(BBUtil.CTypeInteger(paramCampaign.ID), null);
                // Track the view event
                SamsungAfrica.sendAnalyticsEvent("campaign", "view", paramCampaign.ID, 0L);
            }
        }
    }

    /**
     * Applies the asset font to the labels and hides the centre and menu layouts until
     * initialLayout has data. All the font calls sit in one try block, so a missing view stops the
     * remaining font calls without failing onCreate.
     */
    private void initialFont() {
        RelativeLayout layoutCenter = (RelativeLayout) findViewById(R.id.layoutCenter);
        layoutCenter.setVisibility(View.GONE);
        LinearLayout layoutMenu = (LinearLayout) findViewById(R.id.layoutMenu);
        layoutMenu.setVisibility(View.GONE);
        TextView tvHeaderCaption = (TextView) findViewById(R.id.tvHeaderCaption);
        TextView tvPoint = (TextView) findViewById(R.id.tvPoint);
        TextView tvPointP = (TextView) findViewById(R.id.tvPointP);
        TextView tvPointCaption = (TextView) findViewById(R.id.tvPointCaption);
        TextView tvCampaignName = (TextView) findViewById(R.id.tvCampaignName);
        TextView tvCampaignDesc = (TextView) findViewById(R.id.tvCampaignDesc);
        TextView tvCampaignCondition0 = (TextView) findViewById(R.id.tvCampaignCondition0);
        TextView tvCampaignCondition = (TextView) findViewById(R.id.tvCampaignCondition);
        TextView tvLike = (TextView) findViewById(R.id.tvLike);
        TextView tvComment = (TextView) findViewById(R.id.tvComment);
        TextView tvError = (TextView) findViewById(R.id.tvError);
        TextView tvRedeem = (TextView) findViewById(R.id.tvRedeem);
        TextView tvRedeemWarning = (TextView) findViewById(R.id.tvRedeemWarning);

        TextView tvInfoAgency = (TextView) findViewById(R.id.tvAgency);
        TextView tvInfoCampaignName = (TextView) findViewById(R.id.tvCampaignName);
        TextView tvClaim0 = (TextView) findViewById(R.id.tvClaim0);
        TextView tvClaim = (TextView) findViewById(R.id.tvClaim);
        TextView tvPeriod0 = (TextView) findViewById(R.id.tvPeriod0);
        TextView tvPeriod = (TextView) findViewById(R.id.tvPeriod);
        TextView tvCondition0 = (TextView) findViewById(R.id.tvCondition0);
        TextView tvCondition = (TextView) findViewById(R.id.tvCondition);

        TextView tvMapAgency = (TextView) findViewById(R.id.tvAgency);
        TextView tvMapCampaignName = (TextView) findViewById(R.id.tvCampaignName);
        TextView tvMapMessage = (TextView) findViewById(R.id.tvMapMessage);

        TextView tvGalleryAgency = (TextView) findViewById(R.id.tvAgency);
        TextView tvGalleryCampaignName = (TextView) findViewById(R.id.tvCampaignName);

        TextView tvButtonHome = (TextView) findViewById(R.id.tvButtonHome);
        TextView tvButtonInfo = (TextView) findViewById(R.id.tvButtonInfo);
        TextView tvButtonMap = (TextView) findViewById(R.id.tvButtonMap);
        TextView tvButtonGallery = (TextView) findViewById(R.id.tvButtonGallery);
        try {
            tvHeaderCaption.setTypeface(gFont);
            tvPoint.setTypeface(gFont);
            tvPointP.setTypeface(gFont);
            tvPointCaption.setTypeface(gFont);
            tvCampaignName.setTypeface(gFont);
            tvCampaignDesc.setTypeface(gFont);
            tvCampaignCondition0.setTypeface(gFont);
            tvCampaignCondition.setTypeface(gFont);
            tvLike.setTypeface(gFont);
            tvComment.setTypeface(gFont);
            tvError.setTypeface(gFont);
            tvRedeem.setTypeface(gFont);
            tvRedeemWarning.setTypeface(gFont);

            tvInfoAgency.setTypeface(gFont);
            tvInfoCampaignName.setTypeface(gFont);
            tvClaim0.setTypeface(gFont);
            tvClaim.setTypeface(gFont);
            tvPeriod0.setTypeface(gFont);
            tvPeriod.setTypeface(gFont);
            tvCondition0.setTypeface(gFont);
            tvCondition.setTypeface(gFont);

            tvMapAgency.setTypeface(gFont);
            tvMapCampaignName.setTypeface(gFont);
            tvMapMessage.setTypeface(gFont);

            tvGalleryAgency.setTypeface(gFont);
            tvGalleryCampaignName.setTypeface(gFont);

            tvButtonHome.setTypeface(gFont);
            tvButtonInfo.setTypeface(gFont);
            tvButtonMap.setTypeface(gFont);
            tvButtonGallery.setTypeface(gFont);
        } catch (Exception e) {
        }

        RelativeLayout layoutMyPoint = (RelativeLayout) findViewById(R.id.layoutMyPoint);
        // The points box is visible only when the BBUtil device check passes or the user is an
        // admin; checkRedeemError gates redeeming on the same two tests.
        if (BBUtil.IsSamsungMobile() == true) {
            layoutMyPoint.setVisibility(View.VISIBLE);
        } else if (UserLogin.IS_ADMIN(getApplicationContext())) {
            layoutMyPoint.setVisibility(View.VISIBLE);
        } else {
            layoutMyPoint.setVisibility(View.GONE);
        }

    }

    /**
     * Fills every view from paramCampaign. It runs with isFromCache true for cached or intent data
     * and with false after a fresh server answer, so it must be safe to repeat. paramCampaign must
     * be non-null on entry, since its fields are read without checks.
     */
    private void initialLayout(boolean isFromCache) {
        initialFontColor();
        final ImageView imgCampaignBig = (ImageView) findViewById(R.id.imgCampaignBig);
        final ImageView imgCampaignSmart = (ImageView) findViewById(R.id.imgCampaignSmart);
        TextView tvHeaderCaption = (TextView) findViewById(R.id.tvHeaderCaption);
        TextView tvCampaignName = (TextView) findViewById(R.id.tvCampaignName);
        TextView tvCampaignDesc = (TextView) findViewById(R.id.tvCampaignDesc);
        TextView tvCampaignCondition = (TextView) findViewById(R.id.tvCampaignCondition);
        final TextView tvLike = (TextView) findViewById(R.id.tvLike);
        final ImageView imgLike = (ImageView) findViewById(R.id.imgLike);
        TextView tvComment = (TextView) findViewById(R.id.tvComment);
        ImageView imgRedeem = (ImageView) findViewById(R.id.imgRedeem);
        RelativeLayout layoutError = (RelativeLayout) findViewById(R.id.layoutError);
        TextView tvError = (TextView) findViewById(R.id.tvError);
        tvRedeem = (TextView) findViewById(R.id.tvRedeem);
        TextView tvRedeemWarning = (TextView) findViewById(R.id.tvRedeemWarning);
        RelativeLayout layoutLike = (RelativeLayout) findViewById(R.id.layoutLike);
        RelativeLayout layoutComment = (RelativeLayout) findViewById(R.id.layoutComment);
        ImageView imgFacebookShare = (ImageView) findViewById(R.id.imgFacebookShare);

        final ImageView imgInfoCampaignInfoSmart = (ImageView) findViewById(R.id.imgCampaignInfoSmart);
        TextView tvInfoAgency = (TextView) findViewById(R.id.tvAgency);
        TextView tvInfoCampaignName = (TextView) findViewById(R.id.tvCampaignName);
        TextView tvPeriod = (TextView) findViewById(R.id.tvPeriod);
        TextView tvCondition = (TextView) findViewById(R.id.tvCondition);

        final ImageView imgInfoCampaignMapSmart = (ImageView) findViewById(R.id.imgCampaignMapSmart);
        TextView tvMapAgency = (TextView) findViewById(R.id.tvAgency);
        TextView tvMapCampaignName = (TextView) findViewById(R.id.tvCampaignName);

        final ImageView imgInfoCampaignGallerySmart = (ImageView) findViewById(R.id.imgCampaignGallerySmart);
        final ImageView imgGallery01 = (ImageView) findViewById(R.id.imgGallery01);
        final ImageView imgGallery02 = (ImageView) findViewById(R.id.imgGallery02);
        final ImageView imgGallery03 = (ImageView) findViewById(R.id.imgGallery03);
        final ImageView imgGallery04 = (ImageView) findViewById(R.id.imgGallery04);
        final ImageView imgGallery05 = (ImageView) findViewById(R.id.imgGallery05);
        TextView tvGalleryAgency = (TextView) findViewById(R.id.tvAgency);
        TextView tvGalleryCampaignName = (TextView) findViewById(R.id.tvCampaignName);

        ViewTreeObserver vto = imgCampaignBig.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the image size is set
                // once per call of initialLayout instead of on every later layout.
                imgCampaignBig.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int gLayoutImageWidth = imgCampaignBig.getMeasuredWidth();
                // Height keeps a 600:337 ratio to the measured width; for example a width of 1080
                // gives 1080 * 337 / 600 = 606 after integer division.
                int gLayoutImageHeight = gLayoutImageWidth * 337 / 600;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        gLayoutImageWidth, gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                imgCampaignBig.setLayoutParams(params);
            }
        });

        tvHeaderCaption.setText(paramCampaign.AgencyName);
        tvCampaignName.setText(paramCampaign.AgencyName);
        tvCampaignDesc.setText(paramCampaign.Name);
        // Detail is parsed as HTML only when it contains a <br> tag; text without one is set
        // as-is, so any other markup in it shows literally.
        if (paramCampaign.Detail.contains("<br>")) {
            tvCampaignCondition.setText(Html.fromHtml(paramCampaign.Detail));
        } else {
            tvCampaignCondition.setText(paramCampaign.Detail);
        }
        tvLike.setText(BBUtil.formatK(paramCampaign.PeopleLike));
        tvComment.setText(BBUtil.formatK(paramCampaign.Buzz));
        if (paramCampaign.IsLike) {
            imgLike.setImageResource(R.drawable.like_48);
            tvLike.setBackgroundResource(R.drawable.back_border_like);
        } else {
            imgLike.setImageResource(R.drawable.like_b_48);
            tvLike.setBackgroundResource(R.drawable.back_border_like_b);
        }


        // Type "0" campaigns get the draw caption and every other type gets the redeem caption; a
        // non-empty Caption below overrides either.
        if (paramCampaign.Type.equals("0")) {
            tvRedeem.setText(getString(R.string.campaign_redeem_draw_press));
        } else {
            tvRedeem.setText(getString(R.string.campaign_redeem_press));
        }
        // Caption holds up to two variants split on the first semicolon: "A;B" shows A for a Thai
        // locale ("th") and B otherwise, "A;B;C" splits into "A" and "B;C", and text with no
        // semicolon is shown whole.
        if (paramCampaign.Caption != null && !paramCampaign.Caption.equals("")) {
            String[] arrCaption = paramCampaign.Caption.split(";", 2);
            if (arrCaption.length == 2) {
                if (LanguageSetting.GetLocale(getApplicationContext()).getLanguage().equalsIgnoreCase("th")) {
                    tvRedeem.setText(arrCaption[0]);
                } else {
                    tvRedeem.setText(arrCaption[1]);
                }
            } else {
                tvRedeem.setText(paramCampaign.Caption);
            }
        }

        // Cached data cannot tell whether a redeem is allowed now, so here the redeem controls
        // depend only on connectivity. With a connection they stay hidden until the server answer
        // redraws the screen with isFromCache false.
        if (isFromCache) {
            if (!cd.isConnectingToInternet()) {
                if (paramCampaign != null && paramCampaign.Type.equals("0")) {
                    imgRedeem.setVisibility(View.GONE);
                    layoutError.setVisibility(View.GONE);
                    tvRedeem.setVisibility(View.GONE);
                    tvRedeemWarning.setVisibility(View.GONE);
                    imgFacebookShare.setVisibility(View.GONE);
                } else {
                    imgRedeem.setVisibility(View.VISIBLE);
                    layoutError.setVisibility(View.GONE);
                    tvRedeem.setVisibility(View.VISIBLE);
                    tvRedeemWarning.setVisibility(View.GONE);
                    imgFacebookShare.setVisibility(View.GONE);
                    // A ReferenceCode containing {serial} needs a serial issued by the server
                    // before it can be dialled, so offline such campaigns show the need-connection
                    // error instead of the QR Code button.
                    int serialIndex = paramCampaign.ReferenceCode.indexOf("{serial}");
                    if (serialIndex > -1) {
                        tvRedeem.setVisibility(View.GONE);
                        imgRedeem.setVisibility(View.GONE);
                        layoutError.setVisibility(View.VISIBLE);
                        tvError.setText(getString(R.string.campaign_no_internet_need_connect));

                    } else {
                        tvRedeem.setVisibility(View.VISIBLE);
                        imgRedeem.setVisibility(View.VISIBLE);
                        layoutError.setVisibility(View.GONE);
                        tvError.setText("");
                    }
                    tvRedeem.setText("QR Code");

                }
            } else {
                imgRedeem.setVisibility(View.GONE);
                layoutError.setVisibility(View.GONE);
                tvRedeem.setVisibility(View.GONE);
                tvRedeemWarning.setVisibility(View.GONE);
                imgFacebookShare.setVisibility(View.GONE);
                if (paramCampaign.Type.equals("0")) {
                    tvRedeem.setText(getString(R.string.campaign_redeem_draw_press));
                } else {
                    tvRedeem.setText(getString(R.string.campaign_redeem_press));
                }
            }
        } else {
            //check error
            String strRedeemError = checkRedeemError(true);
            if (paramCampaign.Type.equals("0")) {
                tvRedeem.setText(getString(R.string.campaign_redeem_draw_press));
            } else {
                tvRedeem.setText(getString(R.string.campaign_redeem_press));
            }

            // An empty string from checkRedeemError(true) means every rule passed. Any other text
            // hides the redeem button and warning and shows that text in the error panel.
            if (strRedeemError != null && !strRedeemError.equals("")) {
                imgRedeem.setVisibility(View.GONE);
                tvRedeem.setVisibility(View.GONE);
                tvRedeemWarning.setVisibility(View.GONE);
                tvError.setText(strRedeemError);
                layoutError.setVisibility(View.VISIBLE);
            } else {
                imgRedeem.setVisibility(View.VISIBLE);
                tvRedeem.setVisibility(View.VISIBLE);
                tvRedeemWarning.setVisibility(View.VISIBLE);
                layoutError.setVisibility(View.GONE);

                // Points per unit are formatted with up to two decimals and thousands separators:
                // 1500.5 becomes "1,500.5", and 1.0 becomes "1", which alone switches the unit to
                // the singular " point.".
                if (BBUtil.CTypeDouble(paramCampaign.PointPerUnit) > 0) {
                    NumberFormat formatterHasDigi = new DecimalFormat("###,###,###.##");
                    String strPoint = formatterHasDigi.format(BBUtil.CTypeDouble(paramCampaign.PointPerUnit));
                    String strPointUnit = " points.";
                    if (strPoint.equals("1")) {
                        strPointUnit = " point.";
                    }

                    // For non-draw campaigns with a validity window, 60 minutes uses the single
                    // fixed warning string; any other value builds the sentence from three parts
                    // around the minute count, for example 30 between warning_1 and warning_2.
                    if (!paramCampaign.Type.equals("0") && paramCampaign.MinutesValidAfterUsed != 0) {
                        if (paramCampaign.MinutesValidAfterUsed == 60) {
                            tvRedeemWarning.setText(getString(R.string.campaign_redeem_warning) + " " + getString(R.string.campaign_point_use) + " " + strPoint + strPointUnit);
                        } else {
                            String strWarning = getString(R.string.campaign_redeem_warning_1) + " " + paramCampaign.MinutesValidAfterUsed + " " + getString(R.string.campaign_redeem_warning_2) + " " + getString(R.string.campaign_redeem_warning_3);
                            tvRedeemWarning.setText(strWarning + " " + getString(R.string.campaign_point_use) + " " + strPoint + strPointUnit);
                        }
                    } else {
                        tvRedeemWarning.setText(getString(R.string.campaign_point_use) + " " + strPoint + strPointUnit);
                    }
                } else {
                    if (!paramCampaign.Type.equals("0") && paramCampaign.MinutesValidAfterUsed != 0) {
                        if (paramCampaign.MinutesValidAfterUsed == 60) {
                            tvRedeemWarning.setText(getString(R.string.campaign_redeem_warning));
                        } else {
                            String strWarning = getString(R.string.campaign_redeem_warning_1) + " " + paramCampaign.MinutesValidAfterUsed + " " + getString(R.string.campaign_redeem_warning_2) + " " + getString(R.string.campaign_redeem_warning_3);
                            tvRedeemWarning.setText(strWarning);
                        }
                    } else {
                        tvRedeemWarning.setText(getString(R.string.campaign_point_use) + " 0 point.");
                    }
                }
            }

            imgFacebookShare.setVisibility(View.GONE);
        }

        imgFacebookShare.setVisibility(View.VISIBLE);

        tvInfoAgency.setText(paramCampaign.AgencyName);
        tvInfoCampaignName.setText(paramCampaign.Name);

        gTvPoint = (TextView) findViewById(R.id.tvPoint);
        gTvPoint.setTypeface(gFont);
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        // The stored balance is shown only when above zero; for zero the label keeps its current
        // text until GetPointsListener answers.
        long points = UserLogin.GetPoints(getApplicationContext());
        if (points > 0) {
            gTvPoint.setText(formatter.format(points));
        }

        TimeZone tz = Calendar.getInstance().getTimeZone();
        // StartDate is in seconds. The device's raw offset (without daylight saving) is subtracted
        // before converting to milliseconds, so formatting in the local zone shows the UTC
        // calendar date. For example, 86400 at UTC+2 becomes 79200, which is 1 Jan 22:00 UTC,
        // shown locally as 02 Jan 1970.
        String strStartDate = new SimpleDateFormat("dd MMM yyyy", LanguageSetting.GetLocale(getApplicationContext())).format(new Date((BBUtil.CTypeLong(paramCampaign.StartDate) - (long) (tz.getRawOffset() / 1000)) * 1000));
        String strExpireDate = new SimpleDateFormat("dd MMM yyyy", LanguageSetting.GetLocale(getApplicationContext())).format(new Date((BBUtil.CTypeLong(paramCampaign.ExpireDate) - (long) (tz.getRawOffset() / 1000)) * 1000));
        tvPeriod.setText(strStartDate + " - " + strExpireDate);
        if (paramCampaign.Condition.contains("<br>")) {
            tvCondition.setText(Html.fromHtml(paramCampaign.Condition));
        } else {
            tvCondition.setText(paramCampaign.Condition);
        }

        tvMapAgency.setText(paramCampaign.AgencyName);
        tvMapCampaignName.setText(paramCampaign.Name);

        tvGalleryAgency.setText(paramCampaign.AgencyName);
        tvGalleryCampaignName.setText(paramCampaign.Name);

        layoutLike.setVisibility(View.VISIBLE);
        layoutComment.setVisibility(View.VISIBLE);

        String img_campaign_agency;
        //Set Image
        img_campaign_agency = AppSetting.API_URL_BUZZEBEES + "api/agency/" + paramCampaign.LocationAgencyId + "/picture";
        if (img_campaign_agency != null && !img_campaign_agency.equals("")) {
            Glide.with(this.getApplicationContext()).load(img_campaign_agency).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgCampaignSmart);
            Glide.with(this.getApplicationContext()).load(img_campaign_agency).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgInfoCampaignInfoSmart);
            Glide.with(this.getApplicationContext()).load(img_campaign_agency).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgInfoCampaignMapSmart);
            Glide.with(this.getApplicationContext()).load(img_campaign_agency).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgInfoCampaignGallerySmart);
        }

        String img_gallery;
        String urlPrefix = AppSetting.API_URL_BUZZEBEES;
        // The trailing slash is dropped so that joining the prefix with an ImageUrl starting with
        // / gives a single slash.
        if (urlPrefix.endsWith("/")) {
            urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
        }

        // Up to five gallery entries fill the five fixed gallery views in list order; fewer
        // entries leave the remaining views untouched.
        if (paramCampaign.MarketGalleryView.size() >= 1) {
            img_gallery = urlPrefix + paramCampaign.MarketGalleryView.get(0).ImageUrl;
            Glide.with(this.getApplicationContext()).load(img_gallery).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgGallery01);
        }
        if (paramCampaign.MarketGalleryView.size() >= 2) {
            img_gallery = urlPrefix + paramCampaign.MarketGalleryView.get(1).ImageUrl;
            Glide.with(this.getApplicationContext()).load(img_gallery).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgGallery02);
        }
        if (paramCampaign.MarketGalleryView.size() >= 3) {
            img_gallery = urlPrefix + paramCampaign.MarketGalleryView.get(2).ImageUrl;
            Glide.with(this.getApplicationContext()).load(img_gallery).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgGallery03);
        }
        if (paramCampaign.MarketGalleryView.size() >= 4) {
            img_gallery = urlPrefix + paramCampaign.MarketGalleryView.get(3).ImageUrl;
            Glide.with(this.getApplicationContext()).load(img_gallery).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgGallery04);
        }
        if (paramCampaign.MarketGalleryView.size() >= 5) {
            img_gallery = urlPrefix + paramCampaign.MarketGalleryView.get(4).ImageUrl;
            Glide.with(this.getApplicationContext()).load(img_gallery).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgGallery05);
        }



        if (!gIsLoadImaged) {
            //Set Image
            String img_campaign_thumbnail = paramCampaign.FullImageUrlThumb();
            String img_campaign_large = paramCampaign.FullImageUrlLarge();

            // When a sixth gallery entry exists, it replaces the campaign's own images for the
            // main picture, with ?type=thumbnail or ?type=large appended to its URL.
            if (paramCampaign.MarketGalleryView.size() >= 6) {
                img_campaign_thumbnail = urlPrefix + paramCampaign.MarketGalleryView.get(5).ImageUrl + "?type=thumbnail";
                img_campaign_large = urlPrefix + paramCampaign.MarketGalleryView.get(5).ImageUrl + "?type=large";
            }

            LogUtil.LogI(LOGCAT, "img_campaign_thumbnail=" + img_campaign_thumbnail);
            LogUtil.LogI(LOGCAT, "img_campaign_large=" + img_campaign_large);

            Glide.with(this.getApplicationContext()).load(img_campaign_large).placeholder(R.drawable.loading_white).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgCampaignBig);

            gIsLoadImaged = true;
        }

        RelativeLayout layoutInfo = (RelativeLayout) findViewById(R.id.layoutInfo);
        // Each panel consumes every touch, so taps do not reach the views beneath it; a downward
        // slide hides the panel only when its state is VISIBLE, not while it is moving.
        layoutInfo.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (BBUtil.IsSlideToDown(v, event) == true) {
                    if (gStateShowInfo.equals("VISIBLE")) {
                        HideTabInfo();
                    }
                }
                return true;
            }
        });
        RelativeLayout layoutMap = (RelativeLayout) findViewById(R.id.layoutMap);
        layoutMap.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (BBUtil.IsSlideToDown(v, event) == true) {
                    if (gStateShowMap.equals("VISIBLE")) {
                        HideTabMap();
                    }
                }
                return true;
            }
        });
        RelativeLayout layoutGallery = (RelativeLayout) findViewById(R.id.layoutGallery);
        layoutGallery.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (BBUtil.IsSlideToDown(v, event) == true) {
                    if (gStateShowGallery.equals("VISIBLE")) {
                        HideTabGallery();
                    }
                }
                return true;
            }
        });

        // The centre, menu and scroll layouts hidden by initialFont are shown only now that their
        // views have been filled.
        RelativeLayout layoutCenter = (RelativeLayout) findViewById(R.id.layoutCenter);
        ScrollView layoutScrollView = (ScrollView) findViewById(R.id.layoutScrollView);
        LinearLayout layoutMenu = (LinearLayout) findViewById(R.id.layoutMenu);
        layoutMenu.setVisibility(View.VISIBLE);
        layoutCenter.setVisibility(View.VISIBLE);
        layoutScrollView.setVisibility(View.VISIBLE);

        // Branches are first built from the Location text; getCampaignPlaces later replaces them
        // when its answer arrives.
        doInitialBranch();


    }

    /**
     * Every result is passed to the Facebook callback manager so share dialog callbacks fire. Only
     * RESULT_OK results from the NFC write-back screen or the custom-input web view are handled
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == RC_BEAM) {
            NFCTag objNextNFCTag = (NFCTag) data.getSerializableExtra("NextNFCTag");
            if (objNextNFCTag != null) {
                // Action names are compared case-insensitively by lower-casing both sides, so
                // "redeem" and "ReDeem" both go to Action_ReDeem; unknown names are ignored.
                if (objNextNFCTag.ActionName.toLowerCase().equals("Status".toLowerCase())) {
                    NfcUtils.Action_Status(objNextNFCTag, this, gHandler);
                } else if (objNextNFCTag.ActionName.toLowerCase().equals("Share".toLowerCase())) {
                    NfcUtils.Action_Share(objNextNFCTag, null, this, gHandler);
                } else if (objNextNFCTag.ActionName.toLowerCase().equals("CheckIn".toLowerCase())) {
                    NfcUtils.Action_CheckIn(objNextNFCTag, this, gHandler);
                } else if (objNextNFCTag.ActionName.toLowerCase().equals("ReDeem".toLowerCase())) {
                    NfcUtils.Action_ReDeem(objNextNFCTag, this);
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == RC_WEBVIEW_CUSTOMINPUT) {
            String return_url = data.getStringExtra("bzbs_return_url");
            if (return_url != null && !return_url.equals("")) {
                //do redeem again with custom input url
                isContinueUrl = true;
                showRedeem(return_url);
            }
        }
    }

    /**
     * Slides a view from one parent height above down to its place over 1000 ms; the offsets are
     * fractions of the parent's size.
     */
    private Animation inFromTopAnimation() {

        Animation inFromTop = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromTop.setDuration(1000);
        inFromTop.setInterpolator(new AccelerateInterpolator());
        return inFromTop;
    }

    /**
     * The reverse of inFromTopAnimation: moves a view up by one parent height over 500 ms.
     */
    private Animation outToTopAnimation() {

        Animation outToTop = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f);
        outToTop.setDuration(500);
        outToTop.setInterpolator(new AccelerateInterpolator());
        return outToTop;
    }

    /**
     * Slides the scroll view out to the top and closes the screen when the animation ends;
     * fill-after keeps the content off screen until finish takes effect.
     */
    private void PlayAnimationFinish() {
        ScrollView layoutScrollView = (ScrollView) findViewById(R.id.layoutScrollView);
        Animation outToTop = outToTopAnimation();
        outToTop.setFillEnabled(true);
        outToTop.setFillAfter(true);
        outToTop.setDuration(500);
        layoutScrollView.startAnimation(outToTop);
        outToTop.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                finish();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });

        if (gIsPlayDetailAnimation == false) {
            finish();
        }
    }

    /**
     * Colours the heading labels with cat_other; it does nothing while paramCampaign is null.
     */
    private void initialFontColor() {
        if (paramCampaign != null) {
            TextView tvCampaignName = (TextView) findViewById(R.id.tvCampaignName);
            TextView tvCampaignCondition0 = (TextView) findViewById(R.id.tvCampaignCondition0);
            TextView tvInfoAgency = (TextView) findViewById(R.id.tvAgency);
            TextView tvClaim0 = (TextView) findViewById(R.id.tvClaim0);
            TextView tvPeriod0 = (TextView) findViewById(R.id.tvPeriod0);
            TextView tvCondition0 = (TextView) findViewById(R.id.tvCondition0);
            TextView tvMapAgency = (TextView) findViewById(R.id.tvAgency);
            TextView tvGalleryAgency = (TextView) findViewById(R.id.tvAgency);

            int color = getResources().getColor(R.color.cat_other);
            tvCampaignName.setTextColor(color);
            tvCampaignCondition0.setTextColor(color);
            tvInfoAgency.setTextColor(color);
            tvClaim0.setTextColor(color);
            tvPeriod0.setTextColor(color);
            tvCondition0.setTextColor(color);
            tvMapAgency.setTextColor(color);
            tvGalleryAgency.setTextColor(color);
        }
    }

    // Replaces the token in text meant for the log
    private String hideToken(String text, String token) {
        // A null text or token returns the text unchanged; an empty token is refused too, because
        // replacing "" would insert "***" between every character.
        if (text == null || token == null || token.equals("")) {
            return text;
        }
        return text.replace(token, "***");
    }

    /// <summary>
/// getPoints
/// </summary>
    private void getPoints() {
        // Without a stored token no request is sent and the label keeps its current value.
        String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(getApplicationContext());
        if (strTokenBuzzeBees != null && !strTokenBuzzeBees.equals("")) {
            String url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/point?token=" + strTokenBuzzeBees;
            // The token travels in the query string, so the URL is masked with hideToken before it
            // is logged.
            LogUtil.LogI(LOGCAT, "getPoints=" + hideToken(url, strTokenBuzzeBees));
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(getApplicationContext(), url, new GetPointsListener());
        }
    }

    /**
     * Posts to gHandler, which is created in onCreate on the main thread, so the toast can be
     * requested from HTTP callbacks or any other thread.
     */
    private void showToast(final String msg) {
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(CampaignDetailActivity.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public void doBack(View v) {
        finish();
    }


    /**
     * Opens the review list with the whole current campaign object as the campaign extra.
     */
    public void doComment(View v) {
        Intent intent = new Intent(getBaseContext(), MarketReviewList2Activity.class);
        intent.putExtra("campaign", paramCampaign);
        startActivity(intent);
    }


    /**
     * Sends the like state to the API. Callers run processLikeAction first, so
     * paramCampaign.IsLike already holds the new state when this reads it.
     */
    public void doLike(View v) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String token = UserLogin.GetTokenBuzzeBees(getApplicationContext());
                if (token == null || token.equals("")) {
                    return;
                }

                // Because the local state was flipped first, IsLike false here means the user just
                // removed a like, sent as DELETE, and true means a new like, sent as POST. Both
                // hit the same likes URL and only the HTTP method differs.
                if (!paramCampaign.IsLike) {
                    //Unlike
                    String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + paramCampaign.ID + "/likes?token=" + token;
                    LogUtil.LogI(LOGCAT, "(UNLIKE)url=" + hideToken(url, token));
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.delete(getApplicationContext(), url, null, new DoLikeListener(false));
                } else {
                    //Like
                    String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + paramCampaign.ID + "/likes?token=" + token;
                    LogUtil.LogI(LOGCAT, "(LIKE)url=" + hideToken(url, token));
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(getApplicationContext(), url, null, new DoLikeListener(true));
                }
            }
        });
    }


    /**
     * Flips the like locally and redraws the counter and icon. For example 5 likes while liked
     * gives 4 and not liked; calling it a second time restores 5, which DoLikeListener relies on
     * to undo a failed request.
     */
    private void processLikeAction() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (paramCampaign.IsLike) {
                    paramCampaign.PeopleLike--;
                    paramCampaign.IsLike = false;
                } else {
                    paramCampaign.PeopleLike++;
                    paramCampaign.IsLike = true;

                }
                // The count is clamped at zero, so a campaign that arrived with 0 likes while
                // IsLike was true stays at 0 instead of going negative.
                if (paramCampaign.PeopleLike < 0) {
                    paramCampaign.PeopleLike = 0;
                }
                final TextView tvLike = (TextView) findViewById(R.id.tvLike);
                tvLike.setText(BBUtil.formatK(paramCampaign.PeopleLike));

                final ImageView imgLike = (ImageView) findViewById(R.id.imgLike);
                if (paramCampaign.IsLike) {
                    imgLike.setImageResource(R.drawable.like_48);
                    tvLike.setBackgroundResource(R.drawable.back_border_like);
                } else {
                    imgLike.setImageResource(R.drawable.like_b_48);
                    tvLike.setBackgroundResource(R.drawable.back_border_like_b);
                }
            }
        });
    }

    /**
     * Returns at once when the activity is finishing to avoid showing a dialog on a closing
     * window. Closing the dialog is what clears doRedeeming after doRedeem showed a refusal here.
     */
    private void showDialogInfo(String title, String message) {
        if (this.isFinishing()) {
            return;
        }
        final Dialog dialogInfo = new Dialog(this);
        dialogInfo.setContentView(R.layout.dialog_info);
        dialogInfo.setTitle(title);
        TextView tvMessage = (TextView) dialogInfo.findViewById(R.id.tvMessage);
        tvMessage.setTypeface(gFont);

        Button btnClose = (Button) dialogInfo.findViewById(R.id.btnClose);
        tvMessage.setText(message);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogInfo.dismiss();
                doRedeeming = false;
            }
        });
        dialogInfo.show();
    }

    /**
     * Returns the first rule that blocks a redeem, or an empty string when all pass. Order: admin
     * or device gate, NFC-only media, other redeem media, next redeem date, per-person limit, then
     * sold out. isCheckNFC is true when drawing the layout and false when the user presses redeem.
     */
    private String checkRedeemError(boolean isCheckNFC) {
        String strError = "";
        if (UserLogin.IS_ADMIN(getApplicationContext()) || BBUtil.IsSamsungMobile()) {
            // RedeemMedia 2 is handled with the NFC messages. Opened from the list, it returns a
            // message that depends on the adapter: NFC on, NFC off, or no NFC. Opened with a tag,
            // it blocks only the layout check, so pressing redeem continues.
            if (paramCampaign.RedeemMedia == 2) {
                if (paramFromList == true) {
                    try {
                        // SDK 10 is where the NFC manager is first available; lower versions and
                        // any exception report that NFC is required.
                        if (Build.VERSION.SDK_INT >= 10) {
                            NfcManager manager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);
                            NfcAdapter adapter = manager.getDefaultAdapter();

                            if (adapter != null) {
                                if (adapter.isEnabled()) {
                                    return getString(R.string.nfc_campaign_only_nfc);
                                } else {
                                    return getString(R.string.nfc_campaign_require_enable);
                                }
                            } else {
                                return getString(R.string.nfc_campaign_require);
                            }
                        } else {
                            return getString(R.string.nfc_campaign_require);
                        }
                    } catch (Exception ex) {
                        return getString(R.string.nfc_campaign_require);
                    }
                } else if (isCheckNFC) {
                    return getString(R.string.nfc_campaign_only_nfc);
                }
            }

            // Media values other than 0 and 2 return the campaign's ConditionAlert text. The
            // layout check always blocks them; the button check blocks them only when no NFC tag
            // is present.
            try {
                if (isCheckNFC == false) {
                    if (paramNFCTag == null && paramCampaign.RedeemMedia != 0 && paramCampaign.RedeemMedia != 2) {
                        return paramCampaign.ConditionAlert;
                    }
                } else {
                    if (paramCampaign.RedeemMedia != 0 && paramCampaign.RedeemMedia != 2) {
                        return paramCampaign.ConditionAlert;
                    }
                }
            } catch (Exception exRedeemMedia) {
                LogUtil.LogE(LOGCAT, "(Exception|checkRedeemError|paramCampaign.RedeemMedia)");
            }
            try {
                //Case NextRedeemDate
                if (paramCampaign.NextRedeemDate > 0) {
                    Date nextRedeemDate = new Date((paramCampaign.NextRedeemDate - 25200) * 1000);
                    Date currentDate = new Date();
                    if (currentDate.after(nextRedeemDate) == false) {
                        String str_nextredeemdate = getString(R.string.campaign_detail_nextredeemdate);
                        String strNextRedeemDate = new SimpleDateFormat("dd MMM yyyy HH:mm", LanguageSetting.GetLocale(getApplicationContext())).format(new Date((paramCampaign.NextRedeemDate - 25200) * 1000));
                        return str_nextredeemdate + " " + strNextRedeemDate;
                    }
                }
            } catch (Exception ex) {
                LogUtil.LogE(LOGCAT, "(Exception|checkRedeemError|paramCampaign.NextRedeemDate > 0)");
            }
            try {
                //Case RedeemMostPerPerson
                if (paramCampaign.RedeemMostPerPerson > 0 && paramCampaign.RedeemCount >= paramCampaign.RedeemMostPerPerson) {
                    if (paramCampaign.Type.equals("0")) {
                        return getString(R.string.campaign_redeem_error_maxcount_draw);
                    } else {
                        return getString(R.string.campaign_redeem_error_maxcount);
                    }
                }
            } catch (Exception ex) {
                LogUtil.LogE(LOGCAT, "(Exception|checkRedeemError|paramCampaign.RedeemCount >= paramCampaign.RedeemMostPerPerson)");
            }
            try {
                //Case SOLD OUT
                if (paramCampaign.ItemCountSold >= paramCampaign.Quantity) {
                    return getString(R.string.campaign_redeem_error_soldout);
                }
            } catch (Exception ex) {
                LogUtil.LogE(LOGCAT, "(Exception|checkRedeemError|paramCampaign.ItemCountSold >= paramCampaign.Quantity)");
            }
        } else {
            // Users failing both the device check and the admin test get only this message, and
            // none of the other rules are checked.
            strError = getString(R.string.campaign_redeem_error_samsung);
        }

        return strError;
    }

    /// <summary>
/// Share
/// </summary>
    public void doShareXXX(View v) {
        // Shares a link post and, when Facebook reports success, sends the post id and the
        // Facebook access token to the feed endpoint. A points value above zero in the response's
        // nested object plays the gift animation and refreshes the balance.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null only when no network is active; that is the one case
        // refused here, and a connected network without internet access passes.
        if (ni == null) {
            DialogUtil.showDialogError(CampaignDetailActivity.this, getString(R.string.no_network_connection));
            return;
        }

        if (paramCampaign != null) {
            ShareDialog shareDialog = new ShareDialog(CampaignDetailActivity.this);
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder().setRef(paramCampaign.ID)
                        .setContentTitle(paramCampaign.AgencyName)
                        .setContentDescription(paramCampaign.Name)
                        .setImageUrl(Uri.parse(paramCampaign.FullImageUrlMedium()))
                        .setContentUrl(Uri.parse("http://play.google.com/store/apps/details?campaign_id=" + paramCampaign.ID + "&id=com.pelleren.samsung.af"))
                        .build();
                LogUtil.LogI(TAG, "paramCampaign.FullImageUrlMedium()=" + paramCampaign.FullImageUrlMedium());
                shareDialog.registerCallback(
                        callbackManager,
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                String post_id = result.getPostId();
                                LogUtil.LogI(TAG, "(doShare)post_id:" + post_id);
                                // When Facebook returns no post id, the current time in
                                // milliseconds is used, so the server call still carries a
                                // non-empty post_id.
                                if (post_id == null || post_id.equals("")) {
                                    Date dateNow = new Date();
                                    post_id = String.valueOf(dateNow.getTime());
                                    LogUtil.LogI(TAG, "(doShare)post_id(time):" + post_id);
                                }
                                if (post_id == null || post_id.equals("")) {
                                    return;
                                }
                                // Without a current Facebook access token the points request is
                                // skipped.
                                final AccessToken token = AccessToken.getCurrentAccessToken();
                                if (token == null) {
                                    return;
                                }

                                RequestParams params = new RequestParams();
                                params.put("token", UserLogin.GetTokenBuzzeBees(getApplicationContext()));
                                params.put("post_id", post_id);
                                params.put("access_token", token.getToken());

                                String strUrl = AppSetting.API_URL_BUZZEBEES + "api/facebook/dialog/feed";
                                LogUtil.LogI(TAG, "(doShareReceivePoint)url:" + strUrl);
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.post(getApplicationContext(), strUrl, params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        String response_text = new String(responseBody);
                                        LogUtil.LogI(TAG, "(doShareReceivePoint|onComplete)response_code=" + statusCode + ",response=" + response_text);
                                        try {
                                            JSONObject jsonRoot = new JSONObject(response_text);
                                            JSONObject jsonObjBuzzebees = jsonRoot.getJSONObject("buzzebees");
                                            int points = JsonUtil.getInt(jsonObjBuzzebees, "points");
                                            if(points > 0)
                                            {
                                                String strFrom = "share";
                                                AnimationPoint.showToastPointsGift(points, strFrom, gHandler, CampaignDetailActivity.this);
                                                getPoints();
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        try {
                                            String response_text = new String(responseBody);
                                            LogUtil.LogE(TAG, "(doShareReceivePoint|onFailure)response_code=" + statusCode + ",response=" + response_text);
                                        } catch (Exception eFailure) {
                                            LogUtil.LogE(TAG, "(doShareReceivePoint|onFailure)response_code=" + statusCode);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                LogUtil.LogE(TAG, "public void onCancel() {");
                            }

                            @Override
                            public void onError(FacebookException e) {
                                LogUtil.LogE(TAG, "public void onError(FacebookException e) {" + e.getMessage());
                            }
                        });
                shareDialog.show(linkContent);
            }
        }
    }

    /// <summary>
/// Share
/// </summary>
    public void doShare(View v) {

        // Opens the Facebook share dialog with a feed post linking to the app's store page and
        // carrying the campaign id. No callback is registered, so no points request follows this
        // share.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            DialogUtil.showDialogError(CampaignDetailActivity.this, getString(R.string.no_network_connection));
            return;
        }

        if (paramCampaign != null) {
            ShareDialog shareDialog = new ShareDialog(CampaignDetailActivity.this);
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareFeedContent feedContent = new ShareFeedContent.Builder()
                        .setLink("http://play.google.com/store/apps/details?campaign_id=" + paramCampaign.ID + "&id=com.pelleren.samsung.af")
                        .setLinkName(paramCampaign.AgencyName)
                        .setLinkCaption(paramCampaign.AgencyName)
                        .setContentUrl(Uri.parse("http://play.google.com/store/apps/details?campaign_id=" + paramCampaign.ID + "&id=com.pelleren.samsung.af"))
                        .setLinkDescription(paramCampaign.Name)
                        .setRef(paramCampaign.ID)
                        .setPicture(paramCampaign.FullImageUrlLarge())
                        .build();
                shareDialog.show(feedContent);
            }
        }
    }

    /**
     * Runs a redeem: it sets the guard, checks the rules, falls back to the QR screen offline,
     * hands custom-input campaigns to a dialog, and otherwise POSTs the redeem. The response
     * handler clears the guard at the end.
     */
    public void doRedeem(View v) {
        // A second tap while a redeem is running is ignored, so only one request and one progress
        // dialog exist at a time.
        if (doRedeeming == true) {
            LogUtil.LogI(LOGCAT, "if (doRedeeming == true) {");
            return;
        } else {
            doRedeeming = true;
        }
        // With isCheckNFC false, a media value other than 0 or 2 blocks the redeem only when no
        // NFC tag is present, and a RedeemMedia 2 campaign opened with a tag passes.
        String strRedeemError = checkRedeemError(false);
        if (strRedeemError != null && !strRedeemError.equals("")) {
            showDialogInfo(paramCampaign.AgencyName, strRedeemError);
        } else {
            //GotoRedeem
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            // Offline, draw campaigns (type "0") only see the toast. Other types show "QR Code" on
            // the button and open the QR landing screen.
            if (!cd.isConnectingToInternet()) {
                showToast("No internet connection!");
                if (paramCampaign != null && paramCampaign.Type.equals("0")) {
                    this.doRedeeming = false;
                } else {
                    //if no internet, we generate QR code
                    doRedeeming = false;
                    tvRedeem.setText("QR Code");
                    Intent intent = new Intent (getApplicationContext(), QRLandingActivity.class);
                    startActivity(intent);
                }
            } else {
                // Without a token the guard is cleared and nothing is sent.
                String token = UserLogin.GetTokenBuzzeBees(getApplicationContext());
                if (token == null || token.equals("")) {
                    doRedeeming = false;
                    return;
                }
                // Campaigns with CustomInput go through a dialog instead; its result comes back
                // through onActivityResult and showRedeem with the return URL appended.
                if (paramCampaign.CustomInput != null && !paramCampaign.CustomInput.equals("")) {
                    DialogUtil.showDialogContinueUrl(CampaignDetailActivity.this, gHandler, paramCampaign, paramNFCTag);
                    doRedeeming = false;
                    return;
                } else {
                    isContinueUrl = false;
                    // This progress dialog cannot be cancelled by the user; the redeem handler
                    // dismisses it when the answer arrives.
                    gDialog = ProgressDialog.show(CampaignDetailActivity.this, "", getString(R.string.please_wait), true, false);
                    String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + paramCampaign.ID + "/redeem?token=" + token;
                    // With an NFC tag the URL adds nfc=write_back or nfc=read, redeem_media=nfc
                    // and, when a scan result exists, its location_id and nfc_info as info1.
                    if (paramNFCTag != null) {
                        if (paramNFCTag.ReDeem_WriteBack == true) {
                            url = url + "&nfc=write_back";
                        } else {
                            url = url + "&nfc=read";
                        }

                        url = url + "&redeem_media=nfc";
                        if (paramNFCTag.objNFCResult != null) {
                            url = url + "&location_id=" + paramNFCTag.objNFCResult.location_id;
                            url = url + "&info1=" + paramNFCTag.objNFCResult.nfc_info;
                        }
                    }
                    LogUtil.LogI(LOGCAT, "(doBuy)url=" + hideToken(url, token));
                    RequestParams params = new RequestParams();
                    // Types "8" and "3" send their result to the website step of the handler;
                    // every other type goes to the serial step.
                    if (paramCampaign.Type.equals("8")) {
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.post(getApplicationContext(), url, params, new RedeemAsyncHttpResponseHandler(paramCampaign, false, true));
                    } else if (paramCampaign.Type.equals("3")) {
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.post(getApplicationContext(), url, params, new RedeemAsyncHttpResponseHandler(paramCampaign, false, true));
                    } else {
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.post(getApplicationContext(), url, params, new RedeemAsyncHttpResponseHandler(paramCampaign, true, false));
                    }
                }
            }
        }
    }

    /**
     * Repeats the redeem with the custom-input query text appended after the token. The dialog
     * here can be cancelled by the user, and the result is handled as a serial redeem.
     */
    private void showRedeem(String pCustomInput) {
        gDialog = ProgressDialog.show(CampaignDetailActivity.this, "", getString(R.string.please_wait), true, true);
        String url = null;
        String token = UserLogin.GetTokenBuzzeBees(getApplicationContext());
        if (pCustomInput != null && !pCustomInput.equals(""))
            url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + paramCampaign.ID + "/redeem?token=" + token + "&" + pCustomInput;

        LogUtil.LogI(TAG, "OK redeem url=" + hideToken(url, token));
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getApplicationContext(), url, params, new RedeemAsyncHttpResponseHandler(paramCampaign, true, false));
    }

    /// <summary>
/// syncHistory
/// </summary>
    private void syncHistory() {

        // Uploads the locally cached redeem history. Each cached JSON entry becomes a
        // PurchasingSync, the list is serialized with Gson and URL-encoded into the content query
        // parameter. PostSubmitListener then fetches the server history, and GetHistoryListener
        // overwrites the cache with it.
        String json = "";
        String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(getApplicationContext());
        String catch_history = LocalFileHelper.readCatchFromSD("history_redeem", getApplicationContext());
        ArrayList<PurchasingSync> historyItems = new ArrayList<PurchasingSync>();
        // An empty cache or a parse error leaves json as "", so an empty content parameter is
        // still posted.
        if (!catch_history.equals("")) {
            try {
                JSONArray jsonRoot = new JSONArray(catch_history);
                JSONObject json_history;

                for (int i = 0; i < jsonRoot.length(); i++) {
                    json_history = jsonRoot.getJSONObject(i);
                    PurchasingSync purchasing = new PurchasingSync(json_history);
                    historyItems.add(purchasing);
                }
                Gson gson = new Gson();
                json = gson.toJson(historyItems);
                LogUtil.LogI("OAT", "jsonSync= " + json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String param_content = json;

        try {
            // The JSON is URL-encoded because it travels in the query string; if encoding throws,
            // the raw JSON is sent as it is.
            param_content = URLEncoder.encode(json, "utf-8");
        } catch (Exception e) {

        }
        String url = AppSetting.API_URL_BUZZEBEES + "api/main/sync_code?token=" + strTokenBuzzeBees + "&content=" + param_content;
        LogUtil.LogI("OAT", "urlSync= " + hideToken(url, strTokenBuzzeBees));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getApplicationContext(), url, null, new PostSubmitListener());
    }

    /// <summary>
/// getHistory
/// </summary>
    private void getHistory() {

        String url;
        String strTokenBuzzeBees = UserLogin.GetTokenBuzzeBees(getApplicationContext());
        if (strTokenBuzzeBees == null || strTokenBuzzeBees.equals("")) {
            return;
        }
        String strSponsorID = UserLogin.GetSponsorID(getApplicationContext());

        // The history request fixes mode=gift2 and format=json and adds the sponsor id from
        // UserLogin; without a token nothing is requested.
        url = AppSetting.API_URL_BUZZEBEES + "api/redeem?token=" + strTokenBuzzeBees + "&sponsorId=" + strSponsorID + "&mode=gift2&format=json";
        LogUtil.LogI(LOGCAT, "url=" + hideToken(url, strTokenBuzzeBees));
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getApplicationContext(), url, new GetHistoryListener());
    }

    /// <summary>
/// doLikeAnimation
/// </summary>
    public void doLikeAnimation(View v) {
        // Likes only pass the device check; for others a toast is shown and nothing changes.
        // Liking plays a two-step animation, while unliking applies at once.
        if (BBUtil.IsSamsungMobile() == true) {
            if (!paramCampaign.IsLike) {
                final RelativeLayout layoutLike = (RelativeLayout) findViewById(R.id.layoutLike);

                Animation likeClickAnimation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.like_gplus_step_1);
                likeClickAnimation1.setFillEnabled(true);
                likeClickAnimation1.setFillAfter(true);
                likeClickAnimation1.setDuration(400);
                layoutLike.startAnimation(likeClickAnimation1);

                likeClickAnimation1.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // processLikeAction must run before doLike, because doLike picks POST or
                        // DELETE from the already flipped IsLike.
                        processLikeAction();
                        doLike(null);
                        Animation likeClickAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.like_gplus_step_2);
                        likeClickAnimation2.setFillEnabled(true);
                        likeClickAnimation2.setFillAfter(true);
                        likeClickAnimation2.setDuration(200);
                        layoutLike.startAnimation(likeClickAnimation2);
                        likeClickAnimation2.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                layoutLike.setEnabled(true);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }

                        });
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        // The like button is disabled for both animation steps and enabled again
                        // when the second step ends, so a tap during the animation cannot start a
                        // second request.
                        layoutLike.setEnabled(false);
                    }

                });
            } else {
                // Unliking skips the animation but keeps the same flip-then-send order.
                processLikeAction();
                doLike(null);
            }
        } else {
            showToast(getString(R.string.campaign_redeem_error_samsung));
        }
    }

    public void doHome(View v) {
        PlayAnimationFinish();
    }

    public void doInfo(View v) {
        PlayAnimationInfo();
    }

    public void doMap(View v) {
        PlayAnimationMap();
    }

    public void doGallery(View v) {
        PlayAnimationGallery();
    }

    /**
     * Pivot of the popup scale animations, in pixels: the screen centre, recomputed by doMyPoint
     * and doTutorial before they build the animation.
     */
    private float gCenterX = 0;
    private float gCenterY = 0;

    public void doMyPoint(View v) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // On a 1080 x 1920 display the pivot is (540, 960), so the popup grows out of the middle
        // of the screen.
        gCenterX = width / 2f;
        gCenterY = height / 2f;

        final RelativeLayout layoutPopupMyPoint = (RelativeLayout) findViewById(R.id.layoutPopupMyPoint);
        final ImageView imagePopupMyPoint = (ImageView) findViewById(R.id.imagePopupMyPoint);
        final LinearLayout contentMyPoint = (LinearLayout) findViewById(R.id.contentMyPoint);

        // The popup consumes every touch so nothing under it can be tapped while it is open.
        layoutPopupMyPoint.setOnTouchListener(new View.OnTouchListener() {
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
            public void onAnimationEnd(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentMyPoint.setVisibility(View.VISIBLE);
                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imagePopupMyPoint.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    public void doMyPointClose(View v) {
        final RelativeLayout layoutPopupMyPoint = (RelativeLayout) findViewById(R.id.layoutPopupMyPoint);
        final ImageView imagePopupMyPoint = (ImageView) findViewById(R.id.imagePopupMyPoint);
        final LinearLayout contentMyPoint = (LinearLayout) findViewById(R.id.contentMyPoint);

        Animation bigToSmall = bigToSmallAnimation();
        bigToSmall.setFillEnabled(true);
        // Fill-after is off so the image drops back to full scale when the animation ends; by then
        // the end handler has hidden it, ready for the next opening.
        bigToSmall.setFillAfter(false);
        bigToSmall.setDuration(250);
        imagePopupMyPoint.startAnimation(bigToSmall);

        bigToSmall.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutPopupMyPoint.setVisibility(View.GONE);
                        imagePopupMyPoint.setVisibility(View.GONE);
                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentMyPoint.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Opens the tutorial popup with the same grow-from-centre animation as the points popup; the
     * content appears only once the image has finished growing.
     */
    public void doTutorial() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        gCenterX = width / 2f;
        gCenterY = height / 2f;

        final RelativeLayout layoutPopupQT = (RelativeLayout) findViewById(R.id.layoutPopupQT);
        final ImageView imagePopupQT = (ImageView) findViewById(R.id.imagePopupQT);

        final LinearLayout contentTutorial = (LinearLayout) findViewById(R.id.contentTutorial);
        ImageView imagePopupTutorial = (ImageView) findViewById(R.id.imagePopupTutorial);
        if(UserLogin.GetLocale(getApplicationContext()).equals("1036"))
        {
            imagePopupTutorial.setImageResource(R.drawable.tutorial_redeem);
        }
        else
        {
            imagePopupTutorial.setImageResource(R.drawable.tutorial_redeem);
        }

        layoutPopupQT.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        Animation smallToBig1 = smallToBig1Animation();
        smallToBig1.setFillEnabled(true);
        smallToBig1.setFillAfter(true);
        smallToBig1.setDuration(500);
        imagePopupQT.startAnimation(smallToBig1);
        layoutPopupQT.setVisibility(View.VISIBLE);

        smallToBig1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentTutorial.setVisibility(View.VISIBLE);
                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imagePopupQT.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    public void doTutorialClose(View v) {
        final RelativeLayout layoutPopupQT = (RelativeLayout) findViewById(R.id.layoutPopupQT);
        final ImageView imagePopupQT = (ImageView) findViewById(R.id.imagePopupQT);

        final LinearLayout contentTutorial = (LinearLayout) findViewById(R.id.contentTutorial);
        final CheckBox chkDonotshow = (CheckBox) findViewById(R.id.chkDonotshow);

        Animation bigToSmall = bigToSmallAnimation();
        bigToSmall.setFillEnabled(true);
        bigToSmall.setFillAfter(false);
        bigToSmall.setDuration(250);
        imagePopupQT.startAnimation(bigToSmall);

        // The checkbox state is stored through UserLogin.SetIsTutorial on every close, so leaving
        // it unticked writes false again.
        if (chkDonotshow.isChecked()) {
            UserLogin.SetIsTutorial(getApplicationContext(), true);
        } else {
            UserLogin.SetIsTutorial(getApplicationContext(), false);
        }

        bigToSmall.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutPopupQT.setVisibility(View.GONE);
                        imagePopupQT.setVisibility(View.GONE);
                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contentTutorial.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Scales a view from 0 to full size around the gCenter point over 500 ms; the fields must be
     * set before this is built.
     */
    private Animation smallToBig1Animation() {
        Animation smallToBig = new ScaleAnimation(0f, 1f, 0f, 1f, gCenterX, gCenterY);
        smallToBig.setDuration(500);
        smallToBig.setInterpolator(new AccelerateInterpolator());
        return smallToBig;
    }

    /**
     * Reverse of smallToBig1Animation: shrinks to nothing around the same pivot over 250 ms.
     */
    private Animation bigToSmallAnimation() {
        Animation bigToSmall = new ScaleAnimation(1f, 0f, 1f, 0f, gCenterX, gCenterY);
        bigToSmall.setDuration(250);
        bigToSmall.setInterpolator(new AccelerateInterpolator());
        return bigToSmall;
    }

    /**
     * Moves a view left by one parent width over 500 ms.
     */
    private Animation outToLeftAnimation() {

        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(500);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * True while any tab is SHOWING or HIDING; the PlayAnimation methods ignore taps during that
     * time.
     */
    private boolean isPlayingAnimation() {
        if (gStateShowInfo.equals("HIDING") || gStateShowInfo.equals("SHOWING")
                || gStateShowMap.equals("HIDING") || gStateShowMap.equals("SHOWING")
                || gStateShowGallery.equals("HIDING") || gStateShowGallery.equals("SHOWING")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Toggles the info tab. If map or gallery is open, that tab is hidden and "Info" is queued in
     * gShowTab, so the info tab opens from the hide handler once the slide-out ends rather than
     * overlapping it.
     */
    private void PlayAnimationInfo() {
        if (isPlayingAnimation() == false) {
            boolean isHiding = false;
            if (gStateShowMap != null && gStateShowMap.equals("VISIBLE")) {
                isHiding = true;
                HideTabMap();
            }
            if (gStateShowGallery != null && gStateShowGallery.equals("VISIBLE")) {
                isHiding = true;
                HideTabGallery();
            }
            if (isHiding) {
                gShowTab = "Info";
                return;
            }
            if (gStateShowInfo != null) {
                if (gStateShowInfo.equals("GONE")) {
                    ShowTabInfo();
                } else if (gStateShowInfo.equals("VISIBLE")) {
                    HideTabInfo();
                }
            }
        }
    }

    /**
     * Progress bar of the campaign fetch; the tab methods also use it only as a view to post their
     * delayed runnables on.
     */
    private ProgressBar gPbLoadingCampaign;

    /**
     * Starts the slide-up after 100 ms by posting to a view, so the tab is moved on the UI thread
     * after the current layout pass.
     */
    private void ShowTabInfo() {
        gPbLoadingCampaign = (ProgressBar) findViewById(R.id.pbLoadingCampaign);
        gPbLoadingCampaign.postDelayed(new Runnable() {
            public void run() {
                Animation inFromBottom = inFromBottomAnimationSet();
                inFromBottom.setFillEnabled(true);
                inFromBottom.setFillAfter(true);
                // Setting 500 ms on the set replaces the 1000 ms given to its translate animation.
                inFromBottom.setDuration(500);
                final RelativeLayout layoutInfo = (RelativeLayout) findViewById(R.id.layoutInfo);
                layoutInfo.startAnimation(inFromBottom);
                // The panel becomes visible only after its animation has started, so it first
                // appears at the off-screen start position.
                layoutInfo.setVisibility(View.VISIBLE);
                inFromBottom.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // The state becomes VISIBLE only when the slide ends; until then it is
                        // SHOWING, and tab taps and the slide-down gesture are ignored.
                        gStateShowInfo = "VISIBLE";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The info button gets the pressed style, and the divider moves
                                // from the info line to the map line.
                                RelativeLayout layoutButtonInfo = (RelativeLayout) findViewById(R.id.layoutButtonInfo);
                                layoutButtonInfo.setBackgroundResource(R.drawable.style_button_pressed);
                                TextView tvLineInfo = (TextView) findViewById(R.id.tvLineInfo);
                                tvLineInfo.setVisibility(View.GONE);
                                TextView tvLineMap = (TextView) findViewById(R.id.tvLineMap);
                                tvLineMap.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        gStateShowInfo = "SHOWING";

                    }

                });
            }
        }, 100);
    }

    /**
     * Slides the info panel down in 250 ms; fill-after holds it off screen until the end handler
     * sets it GONE and restores the button style and divider.
     */
    private void HideTabInfo() {
        gPbLoadingCampaign = (ProgressBar) findViewById(R.id.pbLoadingCampaign);
        gPbLoadingCampaign.postDelayed(new Runnable() {
            public void run() {
                Animation outToBottom = outToBottomAnimationSet();
                outToBottom.setFillEnabled(true);
                outToBottom.setFillAfter(true);
                outToBottom.setDuration(250);
                final RelativeLayout layoutInfo = (RelativeLayout) findViewById(R.id.layoutInfo);
                layoutInfo.startAnimation(outToBottom);
                outToBottom.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        gStateShowInfo = "GONE";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout layoutButtonInfo = (RelativeLayout) findViewById(R.id.layoutButtonInfo);
                                layoutButtonInfo.setBackgroundResource(R.drawable.style_button);
                                TextView tvLineInfo = (TextView) findViewById(R.id.tvLineInfo);
                                tvLineInfo.setVisibility(View.VISIBLE);
                                TextView tvLineMap = (TextView) findViewById(R.id.tvLineMap);
                                tvLineMap.setVisibility(View.GONE);
                                layoutInfo.setVisibility(View.GONE);

                                // A tab queued by another PlayAnimation method is opened here, and
                                // the queue is cleared so it opens only once.
                                if (gShowTab != null) {
                                    if (gShowTab.equals("Map")) {
                                        ShowTabMap();
                                    } else if (gShowTab.equals("Gallery")) {
                                        ShowTabGallery();
                                    }
                                    gShowTab = null;
                                }
                            }
                        });
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        gStateShowInfo = "HIDING";

                    }

                });
            }
        }, 100);
    }

    /**
     * Same toggle and queue logic as PlayAnimationInfo, for the map tab.
     */
    private void PlayAnimationMap() {
        if (isPlayingAnimation() == false) {
            boolean isHiding = false;
            if (gStateShowInfo != null && gStateShowInfo.equals("VISIBLE")) {
                isHiding = true;
                HideTabInfo();
            }
            if (gStateShowGallery != null && gStateShowGallery.equals("VISIBLE")) {
                isHiding = true;
                HideTabGallery();
            }
            if (isHiding) {
                gShowTab = "Map";
                return;
            }
            if (gStateShowMap != null) {
                if (gStateShowMap.equals("GONE")) {
                    ShowTabMap();
                } else if (gStateShowMap.equals("VISIBLE")) {
                    HideTabMap();
                }
            }
        }
    }

    /**
     * Same slide-up as ShowTabInfo for the map panel; only the map button's background changes, no
     * divider lines.
     */
    private void ShowTabMap() {
        gPbLoadingCampaign = (ProgressBar) findViewById(R.id.pbLoadingCampaign);
        gPbLoadingCampaign.postDelayed(new Runnable() {
            public void run() {
                Animation inFromBottom = inFromBottomAnimationSet();
                inFromBottom.setFillEnabled(true);
                inFromBottom.setFillAfter(true);
                inFromBottom.setDuration(500);
                final RelativeLayout layoutMap = (RelativeLayout) findViewById(R.id.layoutMap);
                layoutMap.startAnimation(inFromBottom);
                layoutMap.setVisibility(View.VISIBLE);
                inFromBottom.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        gStateShowMap = "VISIBLE";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout layoutButtonMap = (RelativeLayout) findViewById(R.id.layoutButtonMap);
                                layoutButtonMap.setBackgroundResource(R.drawable.style_button_pressed);
                            }
                        });
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        gStateShowMap = "SHOWING";

                    }

                });
            }
        }, 100);
    }

    /**
     * Slides the map panel out, then opens a queued info or gallery tab.
     */
    private void HideTabMap() {
        gPbLoadingCampaign = (ProgressBar) findViewById(R.id.pbLoadingCampaign);
        gPbLoadingCampaign.postDelayed(new Runnable() {
            public void run() {
                Animation outToBottom = outToBottomAnimationSet();
                outToBottom.setFillEnabled(true);
                outToBottom.setFillAfter(true);
                outToBottom.setDuration(250);
                final RelativeLayout layoutMap = (RelativeLayout) findViewById(R.id.layoutMap);
                layoutMap.startAnimation(outToBottom);
                outToBottom.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        gStateShowMap = "GONE";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout layoutButtonMap = (RelativeLayout) findViewById(R.id.layoutButtonMap);
                                layoutButtonMap.setBackgroundResource(R.drawable.style_button);
                                layoutMap.setVisibility(View.GONE);

                                if (gShowTab != null) {
                                    if (gShowTab.equals("Info")) {
                                        ShowTabInfo();
                                    } else if (gShowTab.equals("Gallery")) {
                                        ShowTabGallery();
                                    }
                                    gShowTab = null;
                                }
                            }
                        });
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        gStateShowMap = "HIDING";

                    }

                });
            }
        }, 100);
    }

    /**
     * Same toggle and queue logic as PlayAnimationInfo, for the gallery tab.
     */
    private void PlayAnimationGallery() {
        if (isPlayingAnimation() == false) {
            boolean isHiding = false;
            if (gStateShowInfo != null && gStateShowInfo.equals("VISIBLE")) {
                isHiding = true;
                HideTabInfo();
            }
            if (gStateShowMap != null && gStateShowMap.equals("VISIBLE")) {
                isHiding = true;
                HideTabMap();
            }
            if (isHiding) {
                gShowTab = "Gallery";
                return;
            }
            if (gStateShowGallery != null) {
                if (gStateShowGallery.equals("GONE")) {
                    ShowTabGallery();
                } else if (gStateShowGallery.equals("VISIBLE")) {
                    HideTabGallery();
                }
            }
        }
    }

    /**
     * Slides the gallery panel up and, on the next layout pass, resizes the first gallery image.
     */
    private void ShowTabGallery() {
        gPbLoadingCampaign = (ProgressBar) findViewById(R.id.pbLoadingCampaign);
        gPbLoadingCampaign.postDelayed(new Runnable() {
            public void run() {
                Animation inFromBottom = inFromBottomAnimationSet();
                inFromBottom.setFillEnabled(true);
                inFromBottom.setFillAfter(true);
                inFromBottom.setDuration(500);
                final RelativeLayout layoutGallery = (RelativeLayout) findViewById(R.id.layoutGallery);
                layoutGallery.startAnimation(inFromBottom);
                layoutGallery.setVisibility(View.VISIBLE);
                final ImageView imgGallery01 = (ImageView) findViewById(R.id.imgGallery01);
                ViewTreeObserver vto = imgGallery01.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        imgGallery01.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int gLayoutImageWidth = imgGallery01.getMeasuredWidth();
                        LogUtil.LogI("OAT", "gLayoutImageWidth= " + gLayoutImageWidth);
                        // The first gallery image gets a 3:2 box from its measured width; for
                        // example 900 pixels wide gives 900 * 2 / 3 = 600 high.
                        int gLayoutImageHeight = gLayoutImageWidth * 2 / 3;
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                gLayoutImageWidth, gLayoutImageHeight);
                        imgGallery01.setLayoutParams(params);
                    }
                });

                inFromBottom.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        gStateShowGallery = "VISIBLE";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout layoutButtonGallery = (RelativeLayout) findViewById(R.id.layoutButtonGallery);
                                layoutButtonGallery.setBackgroundResource(R.drawable.style_button_pressed);
                                TextView tvLineGallery = (TextView) findViewById(R.id.tvLineGallery);
                                tvLineGallery.setVisibility(View.GONE);
                                TextView tvLineMap2 = (TextView) findViewById(R.id.tvLineMap2);
                                tvLineMap2.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        gStateShowGallery = "SHOWING";
                    }

                });
            }
        }, 100);
    }

    /**
     * Slides the gallery panel out, restores the button and divider lines, then opens a queued
     * info or map tab.
     */
    private void HideTabGallery() {
        gPbLoadingCampaign = (ProgressBar) findViewById(R.id.pbLoadingCampaign);
        gPbLoadingCampaign.postDelayed(new Runnable() {
            public void run() {
                Animation outToBottom = outToBottomAnimationSet();
                outToBottom.setFillEnabled(true);
                outToBottom.setFillAfter(true);
                outToBottom.setDuration(250);
                final RelativeLayout layoutGallery = (RelativeLayout) findViewById(R.id.layoutGallery);
                layoutGallery.startAnimation(outToBottom);
                outToBottom.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        gStateShowGallery = "GONE";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout layoutButtonGallery = (RelativeLayout) findViewById(R.id.layoutButtonGallery);
                                layoutButtonGallery.setBackgroundResource(R.drawable.style_button);
                                TextView tvLineGallery = (TextView) findViewById(R.id.tvLineGallery);
                                tvLineGallery.setVisibility(View.VISIBLE);
                                TextView tvLineMap2 = (TextView) findViewById(R.id.tvLineMap2);
                                tvLineMap2.setVisibility(View.GONE);
                                layoutGallery.setVisibility(View.GONE);

                                if (gShowTab != null) {
                                    if (gShowTab.equals("Info")) {
                                        ShowTabInfo();
                                    } else if (gShowTab.equals("Map")) {
                                        ShowTabMap();
                                    }
                                    gShowTab = null;
                                }
                            }
                        });
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        gStateShowGallery = "HIDING";
                    }

                });
            }
        }, 100);
    }

    /**
     * Moves a view up from one parent height below to its place. The set shares its interpolator
     * with its child, and callers override the 1000 ms duration.
     */
    private AnimationSet inFromBottomAnimationSet() {
        AnimationSet animation = new AnimationSet(true);

        Animation inFromBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromBottom.setDuration(1000);
        inFromBottom.setInterpolator(new AccelerateInterpolator());

        animation.addAnimation(inFromBottom);
        return animation;
    }

    /**
     * Moves a view down by one parent height; used by all three Hide methods.
     */
    private AnimationSet outToBottomAnimationSet() {
        AnimationSet animation = new AnimationSet(true);

        Animation outToBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f);
        outToBottom.setDuration(1000);
        outToBottom.setInterpolator(new AccelerateInterpolator());

        animation.addAnimation(outToBottom);
        return animation;
    }

    private PullToRefreshListView gListBranch;

    /**
     * Builds one name-only row per line of the Location text, split on CRLF; "A\r\nB" gives two
     * rows. An empty or null Location keeps the current list and adapter.
     */
    private void doInitialBranch() {

        if (paramCampaign.Location != null && !paramCampaign.Location.equals("")) {
            gCampaignBranches = new ArrayList<PlaceNewDetail>();
            String[] arrBranches = paramCampaign.Location.split("\r\n");
            for (int i = 0; i < arrBranches.length; i++) {
                String branch = arrBranches[i];
                PlaceNewDetail place = new PlaceNewDetail("");
                place.name = branch;
                gCampaignBranches.add(place);
            }

            gAdapter = new CampaignBranchAdapter(gCampaignBranches);
            if (gCampaignBranches != null && gCampaignBranches.size() > 0) {
                gListBranch.setAdapter(gAdapter);
            } else {
                gListBranch.setAdapter(null);
            }
        }
    }

    /**
     * Draws the cached copy at once when one exists, then fetches the server copy. The cache file
     * is keyed "campaign_detail-" plus the id, and an unreadable file is only logged.
     */
    private void getCampaignFromCatch(int id, NFCTag pNFCTag) {
        String catch_campaign = LocalFileHelper.readCatchFromSD("campaign_detail-" + id, getApplicationContext());
        if (!catch_campaign.equals("")) {
            try {
                JSONObject jsonRoot = new JSONObject(catch_campaign);
                paramCampaign = new CampaignView(jsonRoot);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initialLayout(true);
                    }
                });
                // gCacheCampaign is set only after the cached text parsed, so the comparison in
                // GetCampaignListener only uses text that was actually shown.
                gCacheCampaign = catch_campaign;
            } catch (Exception ex) {
                LogUtil.LogI(LOGCAT, "Error while load cache campaign!" + ex.getMessage());
            }
        }

        // Without a token the screen stays on the cached copy and no request is made.
        String token = UserLogin.GetTokenBuzzeBees(getApplicationContext());
        if (token == null || token.equals("")) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gPbLoadingCampaign = (ProgressBar) findViewById(R.id.pbLoadingCampaign);
                gPbLoadingCampaign.setVisibility(View.VISIBLE);
            }
        });

        String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + id + "?token=" + token + "&format=json";
        LogUtil.LogI(LOGCAT, "url=" + hideToken(url, token));
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getApplicationContext(), url, new GetCampaignListener(id, pNFCTag));
    }

    /**
     * Entry point for loading a campaign; startup and the redeem handler both call it, always
     * through the cache-first path.
     */
    private void getCampaign(int id, NFCTag pNFCTag) {
        getCampaignFromCatch(id, pNFCTag);
    }

/// <summary>
    /// getCampaignPlaces
/// </summary>

    private void getCampaignPlaces() {
        // Shows cached places first, keyed "campaign_places-" plus the campaign ID, then requests
        // the live list from the places endpoint.
        String catch_places = LocalFileHelper.readCatchFromSD("campaign_places-" + paramCampaign.ID, getApplicationContext());
        if (!catch_places.equals("")) {
            processJsonPlaces(catch_places);
        }
        String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + paramCampaign.ID + "/places";
        LogUtil.LogI(LOGCAT, "url=" + url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getApplicationContext(), url, new GetCampaignPlacesListener());
    }

/// <summary>
/// processJsonPlaces
/// </summary>
    private void processJsonPlaces(String jsonText) {
        // Replaces the branch rows with the places in the JSON array and swaps the adapter on the
        // UI thread. An entry that fails to parse is skipped; a text that is not an array leaves
        // the current rows and adapter unchanged.
        try {
            gCampaignBranches = new ArrayList<PlaceNewDetail>();
            JSONArray jsonRoot = new JSONArray(jsonText);
            for (int i = 0; i < jsonRoot.length(); i++) {
                try {
                    JSONObject json_place = jsonRoot.getJSONObject(i);
                    gCampaignBranches.add(new PlaceNewDetail(json_place));
                } catch (Exception eBB) {
                    continue;
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gAdapter = new CampaignBranchAdapter(gCampaignBranches);
                    if (gCampaignBranches != null && gCampaignBranches.size() > 0) {
                        gListBranch.setAdapter(gAdapter);
                    } else {
                        gListBranch.setAdapter(null);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Renders branch rows: a name coloured by campaign category and a tap that opens directions in
     * Google Maps. The distance and people-count views are always hidden.
     */
    class CampaignBranchAdapter extends BaseAdapter {
        private ArrayList<PlaceNewDetail> data;
        private LayoutInflater gInflater;
        private NumberFormat formatter = new DecimalFormat("###,###,###");
        private NumberFormat formatterHasDigi = new DecimalFormat("###,###,###.##");

        public CampaignBranchAdapter(ArrayList<PlaceNewDetail> d) {
            data = d;
            gInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.size();
        }

        /**
         * The row's position is returned instead of the place; the views read the list directly in
         * getView.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderCampaignBranch holder;
            final PlaceNewDetail placeNewDetail = data.get(position);
            View view = convertView;
            // A recycled row without a tag is inflated again, so the holder cast below always
            // meets a ViewHolderCampaignBranch.
            if (convertView == null || view.getTag() == null) {

                view = gInflater.inflate(R.layout.campaign_detail_map_row, parent, false);
                holder = new ViewHolderCampaignBranch();

                holder.layoutMain = (RelativeLayout) view.findViewById(R.id.layoutMain);
                holder.tvBranchName = (TextView) view.findViewById(R.id.tvBranchName);
                holder.tvPeopleCount = (TextView) view.findViewById(R.id.tvPeopleCount);
                holder.tvDistance = (TextView) view.findViewById(R.id.tvDistance);
                holder.imgIconMap = (ImageView) view.findViewById(R.id.imgIconMap);
                try {
                    holder.tvBranchName.setTypeface(gFont);
                    holder.tvPeopleCount.setTypeface(gFont);
                    holder.tvDistance.setTypeface(gFont);
                } catch (Exception e) {
                }

                view.setTag(holder);
            } else {
                holder = (ViewHolderCampaignBranch) view.getTag();
            }

            holder.tvBranchName.setText(placeNewDetail.name);
            holder.tvPeopleCount.setVisibility(View.GONE);
            holder.tvDistance.setVisibility(View.GONE);
            holder.imgIconMap.setVisibility(View.VISIBLE);
            int color = getResources().getColor(R.color.cat_all);
            // The category colour is chosen by comparing the campaign's CategoryID with category
            // ids held in the admin config; no match gives cat_all.
            if (paramCampaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getApplicationContext(), "GIFT_CAT_RESTAURANT"))) {
                color = getResources().getColor(R.color.cat_restaurant);
            } else if (paramCampaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getApplicationContext(), "GIFT_CAT_DESSERTS"))) {
                color = getResources().getColor(R.color.cat_desserts);
            } else if (paramCampaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getApplicationContext(), "GIFT_CAT_BEAUTY"))) {
                color = getResources().getColor(R.color.cat_beauty);
            } else if (paramCampaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getApplicationContext(), "GIFT_CAT_MUSIC"))) {
                color = getResources().getColor(R.color.cat_music);
            } else {
                color = getResources().getColor(R.color.cat_all);
            }
            holder.tvBranchName.setTextColor(color);

            holder.layoutMain.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The directions URL is built from the place's latitude and longitude; a row
                    // built from Location text carries whatever values PlaceNewDetail("") gives
                    // them.
                    String uri = "http://maps.google.com/maps?daddr=" + placeNewDetail.latitude + "," + placeNewDetail.longitude;
                    LogUtil.LogI(TAG, "uri=" + uri);
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                    } catch (Exception ex) {
                        showToast("Can not open google maps application!");
                    }
                }
            });
            return view;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        class ViewHolderCampaignBranch {
            RelativeLayout layoutMain;
            TextView tvBranchName;
            TextView tvPeopleCount;
            TextView tvDistance;
            ImageView imgIconMap;
        }
    }


    /**
     * Handles the campaign fetch. On 200 it parses the campaign, adds an NFC tag if needed,
     * redraws with server data, refreshes the cache and requests the places; any other status only
     * reaches the final step, which hides the spinner.
     */
    public class GetCampaignListener extends AsyncHttpResponseHandler {
        private int gID;
        private NFCTag gNFCTag;

        public GetCampaignListener(int id, NFCTag pNFCTag) {
            gID = id;
            gNFCTag = pNFCTag;
        }

        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(LOGCAT, "response_code=" + statusCode + ",response_text=" + response_text);
            boolean isSameWithCache = false;
            // When the server text equals the cached text, the cache file is not rewritten; the
            // screen is still redrawn.
            if (gCacheCampaign != null && !gCacheCampaign.equals("")) {
                if (gCacheCampaign.equals(response_text)) {
                    isSameWithCache = true;
                }
            }
            if (statusCode == 200) {
                try {
                    JSONObject jsonRoot = new JSONObject(response_text);
                    paramCampaign = new CampaignView(jsonRoot);

                    // A RedeemMedia 2 campaign with no tag gets a synthetic ReDeem tag for
                    // write-back. Auto-redeem below reads the tag passed to this listener, not
                    // this new one, so it does not start an automatic redeem.
                    if (paramCampaign.RedeemMedia == 2 && paramNFCTag == null) {
                        paramNFCTag = new NFCTag("nfc", "ReDeem");
                        paramNFCTag.ReDeem_CampaignID = BBUtil.CTypeInteger(paramCampaign.ID);
                        paramNFCTag.ReDeem_Auto = true;
                        paramNFCTag.ReDeem_WriteBack = true;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initialLayout(false);
                        }
                    });
                    // The cache file is cleared and rewritten only when the text changed.
                    if (paramCampaign != null && isSameWithCache == false) {
                        LocalFileHelper.clearCatchInSD("campaign_detail-" + paramCampaign.ID, getApplicationContext());
                        LocalFileHelper.saveCatchToSD("campaign_detail-" + paramCampaign.ID, response_text, getApplicationContext());
                    }

                    getCampaignPlaces();
                } catch (Exception ex) {
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            // On the UI thread the spinner is hidden, and a tag passed in with ReDeem_Auto
            // triggers doRedeem, but only after a 200 answer.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gPbLoadingCampaign.setVisibility(View.GONE);

                    //try AutoRedeem
                    if (gNFCTag != null && gNFCTag.ReDeem_Auto == true && statusCode == 200) {
                        doRedeem(null);
                    }
                }
            });
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Failure only shows the HTTP error dialog; the spinner shown for this request is left
            // as it is.
            DialogUtil.showDialogHttpFailure(CampaignDetailActivity.this, statusCode, headers, responseBody, error);
        }
    }


    /**
     * On 200 it shows the live places and stores the response text under "campaign_places-" plus
     * the campaign ID; failures are ignored and cached places stay.
     */
    public class GetCampaignPlacesListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(LOGCAT, "response_code=" + statusCode + ",response_text=" + response_text);
            if (statusCode == 200) {
                processJsonPlaces(response_text);
                if (paramCampaign != null) {
                    LocalFileHelper.clearCatchInSD("campaign_places-" + paramCampaign.ID, getApplicationContext());
                    LocalFileHelper.saveCatchToSD("campaign_places-" + paramCampaign.ID, response_text, getApplicationContext());
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }

    }

    /**
     * Handles a redeem answer. isShowSerial selects the serial, dial, NFC or confirmation step;
     * isGotoWebsite opens the campaign website. Failures are routed through onSuccess, so the
     * status code decides which branch runs.
     */
    private class RedeemAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
        private boolean gIsShowSerial = false;
        private boolean gIsGotoWebsite = false;
        private CampaignView gCampaign;

        public RedeemAsyncHttpResponseHandler(CampaignView campaign, boolean isShowSerial, boolean isGotoWebsite) {
            gCampaign = campaign;
            gIsShowSerial = isShowSerial;
            gIsGotoWebsite = isGotoWebsite;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(LOGCAT, "(RedeemListener|onComplete)response={" + statusCode + "}:" + response_text);
            // Reset before checking the status, so a non-200 answer leaves an empty string and
            // never a previous response.
            response_text_final = "";
            if (statusCode == 200) {
                if (paramCampaign.Type.equals("0")) {
                    LocalFileHelper.clearCatchInSD("campaign_detail_redeem-" + paramCampaign.ID, getApplicationContext());
                    LocalFileHelper.saveCatchToSD("campaign_detail_redeem-" + paramCampaign.ID, response_text, getApplicationContext());
                }

                // Angle brackets are escaped before the text is parsed, so values such as the
                // serial or privilege message carry &lt; and &gt; instead of tags.
                response_text_final = response_text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
            }

            // The progress dialog is dismissed before any result dialog or activity is shown.
            if (gDialog != null) {
                gDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (statusCode == 200) {
                            // Points from the response are stored first. Then exactly one step
                            // runs: an NFC write-back screen when NFCWriteBack is set, a phone
                            // call for a {serial} ReferenceCode, the serial dialog for draw
                            // campaigns, or a success message for others.
                            if (gIsShowSerial) {
                                JSONObject jsonRoot = new JSONObject(response_text_final);
                                String serial = JsonUtil.getString(jsonRoot, "Serial");
                                String strPrivilegeMessage = JsonUtil.getString(jsonRoot, "PrivilegeMessage");
                                long currentDate = JsonUtil.getLong(jsonRoot, "CurrentDate");
                                long points = JsonUtil.getLong(jsonRoot, "Points");
                                UserLogin.SetPoints(getApplicationContext(), points);
                                int serialIndex = paramCampaign.ReferenceCode.indexOf("{serial}");
                                LogUtil.LogI("OAT", "RefNum= " + serialIndex);
                                String strNFCWriteBack = JsonUtil.getString(jsonRoot, "NFCWriteBack");
                                if (strNFCWriteBack != null && !strNFCWriteBack.equals("")) {
                                    Intent intent = new Intent(getApplicationContext(), BeamCampaign.class);
                                    intent.putExtra("paramNFCTag", paramNFCTag);
                                    intent.putExtra("NFCWriteBack", strNFCWriteBack);
                                    startActivityForResult(intent, RC_BEAM);
                                } else if (serialIndex > -1) {
                                    int endIndex = paramCampaign.ReferenceCode.indexOf("{serial}");
                                    String head = paramCampaign.ReferenceCode.substring(0, endIndex);
                                    String tail = paramCampaign.ReferenceCode.substring(endIndex + 8, paramCampaign.ReferenceCode.length());
                                    String ussd = Uri.encode("#");
                                    ussd = paramCampaign.ReferenceCode.replace("#", ussd);
                                    ussd = ussd.replace("{serial}", serial);
                                    LogUtil.LogI("OAT", "ReferenceCode= " + paramCampaign.ReferenceCode + ", ussd= " + ussd);
                                    startActivityForResult(new Intent("android.intent.action.CALL", Uri.parse("tel:" + ussd)), 1);
                                } else if (paramCampaign.Type.equals("0")) {
                                    long local_time = new Date().getTime() / 1000 + 25200;
                                    syncHistory();
                                    DialogUtil.showDialogSerial(CampaignDetailActivity.this, gHandler, null, gCampaign.ID, gCampaign.AgencyID, gCampaign.AgencyName, BBUtil.CTypeInteger(gCampaign.LocationAgencyId), gCampaign.Type, serial, gCampaign.Barcode, strPrivilegeMessage, currentDate, gCampaign.MinutesValidAfterUsed, gCampaign.CategoryID, currentDate, local_time, paramNFCTag);
                                } else {
                                    long local_time = new Date().getTime() / 1000 + 25200;
                                    syncHistory();
                                    DialogUtil.showDialogMessageRedeem(CampaignDetailActivity.this, "Redeemed success!", "You can view your privilege in History", gCampaign.ID, gCampaign.AgencyName);
                                }
                            }

                            // Only handlers created with isGotoWebsite, for types "8" and "3",
                            // open the campaign's Website, and only when it is non-empty.
                            if (gIsGotoWebsite && !BBUtil.CtypeString(gCampaign.Website).equals("")) {
                                try {
                                    String url = BBUtil.CtypeString(gCampaign.Website);

                                    try {
                                        // The <uid> and <deviceId> placeholders are replaced
                                        // inside their own try, so a failure there still opens the
                                        // URL with the remaining text.
                                        url = url.replaceAll("<uid>", UserLogin.GetFacebookUID(getApplicationContext()));
                                        DeviceHelper deviceHelper = new DeviceHelper(getApplicationContext());
                                        url = url.replaceAll("<deviceId>", deviceHelper.getDeviceId());
                                    } catch (Exception ex) {
                                    }
                                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                        url = "http://" + url;
                                    }
                                    // Token, return_url and header are appended with & when the
                                    // URL already has a query and with ? otherwise.
                                    if (url.contains("?")) {
                                        url = url + "&token=" + UserLogin.GetTokenBuzzeBeesForBuyPoint(getApplicationContext()) + "&return_url=bzbs_buy_return_url&header=false";
                                    } else {
                                        url = url + "?token=" + UserLogin.GetTokenBuzzeBeesForBuyPoint(getApplicationContext()) + "&return_url=bzbs_buy_return_url&header=false";
                                    }

                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    // Admins see the exception text in the toast; other users get
                                    // only the short message.
                                    boolean blnIsAdmin = false;
                                    try {
                                        if (UserLogin.IS_ADMIN(getApplicationContext())) {
                                            blnIsAdmin = true;
                                        }
                                    } catch (Exception exAdmin) {
                                        LogUtil.LogI(TAG, "Exception := " + exAdmin.toString());
                                    }
                                    if (blnIsAdmin) {
                                        showToast("Can't go to website:"+"\r\n" + ex.toString());
                                    } else {
                                        showToast("Can't go to website");
                                    }
                                }
                            }
                        } else {
                            // Error answers are read from error.id and error.message; a body that
                            // is not JSON falls back to the generic redeem error text.
                            String message = "";
                            try {
                                JSONObject json_result = new JSONObject(response_text);
                                JSONObject json_error = json_result.getJSONObject("error");
                                String id = JsonUtil.getString(json_error, "id");
                                message = JsonUtil.getString(json_error, "message");
                                // Error id 1411 for a device-mode login opens the Facebook login
                                // prompt; every other case shows the server's message.
                                if (id.equals("1411")) {
                                    if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)) {

                                        DialogUtil.showDialogConfirmLoginFacebook(CampaignDetailActivity.this, getString(R.string.string_dialog_fb_msg_fanpage),false);

                                    } else {
                                        DialogUtil.showDialogError(CampaignDetailActivity.this, message);
                                    }
                                } else {
                                    DialogUtil.showDialogError(CampaignDetailActivity.this, message);
                                }
                            } catch (Exception ex) {
                                message = getString(R.string.campaign_redeem_error);
                                DialogUtil.showDialogError(CampaignDetailActivity.this, message);
                            }
                        }
                    } catch (JSONException e) {
                        String message = getString(R.string.campaign_redeem_error);
                        if (UserLogin.IS_ADMIN(getApplicationContext())) {
                            message = message + "\r\n\r\n" + e.getMessage();
                        }
                        DialogUtil.showDialogError(CampaignDetailActivity.this, message);
                    }
                }
            });

            // After every answer, success or failure, points and the campaign are refetched so
            // counters used by checkRedeemError are current. The guard is cleared here even though
            // the UI runnable may not have run yet.
            getPoints();
            getCampaign(BBUtil.CTypeInteger(paramCampaign.ID), null);
            doRedeeming = false;
        }

        /**
         * Failures go through the same code with the failure status, so a non-200 body is still
         * parsed for its error message.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            onSuccess(statusCode, headers, responseBody);
        }
    }

    /**
     * Only logs the sync answer and then downloads the history, so the history cache is replaced
     * after each upload attempt that succeeds.
     */
    public class PostSubmitListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                final String response_text = StringUtil.NewString(responseBody);
                LogUtil.LogI(LOGCAT, "(PostSubmitListener|onComplete)response={" + statusCode + "}:" + response_text);
            } catch (Exception ex) {
                LogUtil.LogI(LOGCAT, "(PostSubmitListener|onComplete)response={" + statusCode + "}");
            }

            getHistory();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(CampaignDetailActivity.this, statusCode, headers, responseBody, error);
        }
    }

    /**
     * A 200 answer overwrites the local history cache that syncHistory reads; any other status
     * shows a toast.
     */
    class GetHistoryListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(LOGCAT, "(GetHistoryListener|onComplete)response={" + statusCode + "}:" + response_text);

            if (statusCode == 200) {
                LocalFileHelper.saveCatchToSD("history_redeem", response_text, getApplicationContext());
            } else {
                showToast("Can't get history!");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(CampaignDetailActivity.this, statusCode, headers, responseBody, error);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Start get points
    ///////////////////////////////////////////////////////////////////////////////////////////////
    class GetPointsListener extends AsyncHttpResponseHandler {
        /**
         * The points endpoint answers with a bare number, which is stored through UserLogin and
         * shown with separators; a body that is not a number is ignored.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI("campaign.detail", "(GetPointsListener|onComplete)response={" + statusCode + "}:" + response_text);
            try {
                if (statusCode == 200) {
                    // For example a body of 1234567 is stored as 1234567 and shown as "1,234,567".
                    long points = Long.parseLong(response_text);
                    UserLogin.SetPoints(getApplicationContext(), points);
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    final String strPoints = formatter.format(points);
                    // The label is looked up here when a points answer arrives before
                    // initialLayout has assigned it.
                    if (gTvPoint == null) {
                        gTvPoint = (TextView) findViewById(R.id.tvPoint);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gTvPoint.setText(strPoints);
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(CampaignDetailActivity.this, statusCode, headers, responseBody, error);
        }
    }

    /**
     * Handles a like or unlike answer. A reward in the response plays the gift animation; a
     * non-200 status or an unparseable body calls processLikeAction again to undo the local flip,
     * and points are refreshed in every case.
     */
    public class DoLikeListener extends AsyncHttpResponseHandler {
        private boolean gIsLike = false;

        public DoLikeListener(boolean pIsLike) {
            gIsLike = pIsLike;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(LOGCAT, "(gIsLike=" + gIsLike + ")response_code=" + statusCode + ",response_text=" + response_text);
            // For example with 5 likes before the tap, the local flip made 6; a failure toggles
            // back to 5 and unliked.
            if (statusCode == 200) {
                try {
                    JSONObject jsonRoot = new JSONObject(response_text);
                    int intLike = JsonUtil.getInt(jsonRoot, "Like");

                    try {
                        JSONObject jsonObjBuzzebees = jsonRoot.getJSONObject("buzzebees");
                        int points = JsonUtil.getInt(jsonObjBuzzebees, "points");
                        if (points > 0) {
                            String strFrom = "like";
                            AnimationPoint.showToastPointsGift(points, strFrom, gHandler, CampaignDetailActivity.this);
                        }
                    } catch(Exception e) {
                        LogUtil.LogW(LOGCAT, "ExceptionLike= " + e);
                    }
                } catch (Exception ex) {
                    showToast("Like campaign error!");
                    processLikeAction();
                }
            } else {
                showToast("Like campaign error!");
                processLikeAction();
            }
            getPoints();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Failures reuse onSuccess, so their non-200 status takes the undo path there.
            onSuccess(statusCode, headers, responseBody);
        }
    }
}
