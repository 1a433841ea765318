/*
 * Shows a dashboard of three promotional tiles, six category tiles and one extra tile, whose
 * pictures, names and click targets come from a JSON array fetched over HTTP. onActivityCreated
 * starts the request for one of three country endpoints. The listener parses the reply with
 * ProcessJsonSamsungGift, caches the raw text, and posts setSamsungGiftUI to the main-thread
 * handler to fill the tiles. onResume replays the cached text through the same parser, so tiles
 * can fill before the network reply arrives. Positions in the array decide placement: items 0–2
 * and 9 with an empty Cat go to the promo and extra tiles, while items 3–8 define the category
 * keys that setSamsungGiftUI matches against; promo taps go through handleDashboardItem and
 * category taps ask the host CampaignListActivity to switch its pager page.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.CampaignCategory;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.ResumeUtil;
import com.pelleren.samsung.af.util.SharedPreferencesUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state lives in three places: the view fields set by onCreateView, the promo items chosen by
 * setSamsungGiftUI, and the parsed list that onSaveInstanceState stores.
 */
public class DashboardFragment extends Fragment {

    /**
     * Log tag used by most messages here; the per-item parse error in ProcessJsonSamsungGift logs
     * under a different tag.
     */
    private static String LOGCAT = "dashboard";

    /**
     * Set in onAttach and read only by showToast, so a toast needs the fragment to have been
     * attached at least once.
     */
    private Context gContext;
    /**
     * Each tile has a large view and a Thumb view. setSamsungGiftUI decides which of the two is
     * visible, and the layout listeners in onCreateView give both the same size.
     */
    private ImageView gImgCampaignPromo1,gImgCampaignPromo1Thumb,gImgCampaignPromo2,gImgCampaignPromo2Thumb,gImgCampaignPromo3,gImgCampaignPromo3Thumb;
    private ImageView gImgCampaignCat1,gImgCampaignCat1Thumb,gImgCampaignCat2,gImgCampaignCat2Thumb,gImgCampaignCat3,gImgCampaignCat3Thumb;
    private ImageView gImgCampaignCat4,gImgCampaignCat4Thumb,gImgCampaignCat5,gImgCampaignCat5Thumb,gImgCampaignCat6,gImgCampaignCat6Thumb;
    private ImageView gImgCampaignBzBs,gImgCampaignBzBsThumb;
    /**
     * Caption views for the tiles; onCreateView gives their backgrounds partial alpha and sets the
     * calibri typeface.
     */
    private TextView gTvCampaignPromo1,gTvCampaignPromo2,gTvCampaignPromo3;
    private TextView gTvCampaignCat1,gTvCampaignCat2,gTvCampaignCat3,gTvCampaignCat4,gTvCampaignCat5,gTvCampaignCat6;
    private TextView gTvCampaignBzBs;

    /**
     * Created in onCreate on the main thread, so runnables that ProcessJsonSamsungGift and
     * showToast post to it run on that thread's looper.
     */
    private Handler mHandler;
    /**
     * Parsed dashboard items in array order. setSamsungGiftUI reads meaning from positions, so the
     * order must match the server's array. The list goes into the saved-state bundle, which needs
     * CampaignCategory to be Serializable.
     */
    private ArrayList<CampaignCategory> gArraySamsungGift;
    /**
     * Null until setSamsungGiftUI fills the matching promo slot; the promo click listeners check
     * for null, so a tap before data arrives does nothing.
     */
    private CampaignCategory gCampaignPromo1,gCampaignPromo2,gCampaignPromo3;
    /**
     * Filled from item 9 when that item's Cat is empty.
     */
    private CampaignCategory gCampaignBzBs;

    /**
     * Request code for CampaignDetailActivity launches; onActivityResult acts only on results
     * carrying this code.
     */
    private int RC_CAMPAIGN_DETAIL = 10;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay public and take no arguments.
     */
    public DashboardFragment() {


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for showToast; an Activity is a Context.
        gContext=activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so onCreate runs once per instance and
        // fields such as mHandler survive a rotation. onCreateView and onActivityCreated still
        // rerun for each new activity.
        setRetainInstance(true);

        if(getActivity() != null){

            // Runs in onCreate, before onCreateView inflates the layout, so whatever
            // LanguageSetting applies is already in place when the layout and strings load.
            if(getActivity() != null)
                LanguageSetting.SetLanguage(getActivity().getApplicationContext());

            // A no-argument Handler binds to the looper of the calling thread, here the main
            // thread running onCreate.
            mHandler = new Handler();

            // Only a recreation from saved state passes a bundle here; it brings back the list
            // stored in onSaveInstanceState.
            if(savedInstanceState != null)
                restoreInstanceState(savedInstanceState);
        }

    }

    /**
     * Has an effect only when the host is CampaignListActivity; under any other host, category
     * taps do nothing. The position goes straight to switchPagerContent, so the numbers in the
     * category listeners must match that activity's page order.
     */
    private void switchPagerFragment(int position){

        if(getActivity() != null && getActivity() instanceof CampaignListActivity){
            CampaignListActivity ca = (CampaignListActivity) getActivity();
            ca.switchPagerContent(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself; attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.dashboard, container, false);

        //Promo
        gImgCampaignPromo1 = (ImageView)view.findViewById(R.id.imgCampaignPromo1);
        gImgCampaignPromo1Thumb = (ImageView)view.findViewById(R.id.imgCampaignPromo1Thumb);
        // Sizes are known only after layout, and getMeasuredWidth returns 0 before the first pass,
        // so the resize waits for the first global layout.
        gImgCampaignPromo1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because setLayoutParams below triggers another layout pass, which
                // would otherwise fire this listener again on every pass.
                gImgCampaignPromo1.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignPromo1.getMeasuredWidth();
                // Keeps a 600:337 aspect ratio in integer math, multiplying before dividing so the
                // fraction isn't lost early: a width of 1080 gives 1080*337 = 363960, and
                // 363960/600 = 606 (606.6 truncated).
                int gLayoutImageHeight = (gLayoutImageWidth*337/600);

                // One LayoutParams object is given to both the large view and the thumbnail, so
                // both get the same size and centring.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignPromo1.setLayoutParams(params);
                gImgCampaignPromo1Thumb.setLayoutParams(params);
            }
        });
        // A tap before the data has arrived finds gCampaignPromo1 null and does nothing. Any
        // exception from handleDashboardItem, such as a failed activity start, becomes an error
        // toast instead of a crash.
        gImgCampaignPromo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    if(gCampaignPromo1 != null)
                        handleDashboardItem(gCampaignPromo1);
                }catch (Exception e){
                    // getActivity() returns null once the fragment is detached, and the string
                    // lookup needs the activity.
                    if(getActivity() != null)
                        showToast(getActivity().getString(R.string.dashboard_campaign_error));
                }

            }
        });
        // The thumbnail is often the visible view of this tile, so it needs the same handler as
        // the large view.
        gImgCampaignPromo1Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    if(gCampaignPromo1 != null)
                        handleDashboardItem(gCampaignPromo1);
                }catch (Exception e){
                    if(getActivity() != null)
                        showToast(getActivity().getString(R.string.dashboard_campaign_error));
                }

            }
        });

        // Second promo slot, wired like the first but bound to gCampaignPromo2.
        gImgCampaignPromo2 = (ImageView)view.findViewById(R.id.imgCampaignPromo2);
        gImgCampaignPromo2Thumb = (ImageView)view.findViewById(R.id.imgCampaignPromo2Thumb);
        gImgCampaignPromo2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignPromo2.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignPromo2.getMeasuredWidth();
                int gLayoutImageHeight = (gLayoutImageWidth*337/600);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignPromo2.setLayoutParams(params);
                gImgCampaignPromo2Thumb.setLayoutParams(params);
            }
        });
        gImgCampaignPromo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    if(gCampaignPromo2 != null)
                        handleDashboardItem(gCampaignPromo2);
                }catch (Exception e){
                    if(getActivity() != null)
                        showToast(getActivity().getString(R.string.dashboard_campaign_error));
                }

            }
        });
        gImgCampaignPromo2Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    if(gCampaignPromo2 != null)
                        handleDashboardItem(gCampaignPromo2);
                }catch (Exception e){
                    if(getActivity() != null)
                        showToast(getActivity().getString(R.string.dashboard_campaign_error));
                }

            }
        });

        // Third promo slot, bound to gCampaignPromo3.
        gImgCampaignPromo3 = (ImageView)view.findViewById(R.id.imgCampaignPromo3);
        gImgCampaignPromo3Thumb = (ImageView)view.findViewById(R.id.imgCampaignPromo3Thumb);
        gImgCampaignPromo3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignPromo3.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignPromo3.getMeasuredWidth();
                int gLayoutImageHeight = (gLayoutImageWidth*337/600);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignPromo3.setLayoutParams(params);
                gImgCampaignPromo3Thumb.setLayoutParams(params);
            }
        });
        gImgCampaignPromo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    if(gCampaignPromo3 != null)
                        handleDashboardItem(gCampaignPromo3);
                }catch (Exception e){
                    if(getActivity() != null)
                        showToast(getActivity().getString(R.string.dashboard_campaign_error));
                }

            }
        });
        gImgCampaignPromo3Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    if(gCampaignPromo3 != null)
                        handleDashboardItem(gCampaignPromo3);
                }catch (Exception e){
                    if(getActivity() != null)
                        showToast(getActivity().getString(R.string.dashboard_campaign_error));
                }

            }
        });

        //Category
        gImgCampaignCat1 = (ImageView)view.findViewById(R.id.imgCampaignCat1);
        // Category banner; a tap opens a pager page instead of a campaign.
        gImgCampaignCat1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignCat1.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignCat1.getMeasuredWidth();
                // Banners are four times as wide as they are tall: a width of 1080 gives 1080*1/4
                // = 270. Integer division drops any remainder, so 1082 also gives 270.
                int gLayoutImageHeight = (gLayoutImageWidth*1/4);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignCat1.setLayoutParams(params);
                // gImgCampaignCat1Thumb is assigned below this registration. This callback runs
                // only after layout, which happens after onCreateView returns, so the field is set
                // by then.
                gImgCampaignCat1Thumb.setLayoutParams(params);
            }
        });
        // Tile 1 switches the pager to page 1; the other tiles map 2→2, 3→3, 4→4, 5→6 and 6→5.
        gImgCampaignCat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(1);
            }
        });
        gImgCampaignCat1Thumb = (ImageView)view.findViewById(R.id.imgCampaignCat1Thumb);
        gImgCampaignCat1Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(1);
            }
        });

        gImgCampaignCat2 = (ImageView)view.findViewById(R.id.imgCampaignCat2);
        gImgCampaignCat2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignCat2.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignCat2.getMeasuredWidth();
                int gLayoutImageHeight = (gLayoutImageWidth*1/4);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignCat2.setLayoutParams(params);
                gImgCampaignCat2Thumb.setLayoutParams(params);
            }
        });
        gImgCampaignCat2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(2);
            }
        });
        gImgCampaignCat2Thumb = (ImageView)view.findViewById(R.id.imgCampaignCat2Thumb);
        gImgCampaignCat2Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(2);
            }
        });

        gImgCampaignCat3 = (ImageView)view.findViewById(R.id.imgCampaignCat3);
        gImgCampaignCat3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignCat3.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignCat3.getMeasuredWidth();
                int gLayoutImageHeight = (gLayoutImageWidth*1/4);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignCat3.setLayoutParams(params);
                gImgCampaignCat3Thumb.setLayoutParams(params);
            }
        });
        gImgCampaignCat3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(3);
            }
        });
        gImgCampaignCat3Thumb = (ImageView)view.findViewById(R.id.imgCampaignCat3Thumb);
        gImgCampaignCat3Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(3);
            }
        });

        gImgCampaignCat4 = (ImageView)view.findViewById(R.id.imgCampaignCat4);
        gImgCampaignCat4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignCat4.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignCat4.getMeasuredWidth();
                int gLayoutImageHeight = (gLayoutImageWidth*1/4);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignCat4.setLayoutParams(params);
                gImgCampaignCat4Thumb.setLayoutParams(params);
            }
        });
        gImgCampaignCat4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(4);
            }
        });
        gImgCampaignCat4Thumb = (ImageView)view.findViewById(R.id.imgCampaignCat4Thumb);
        gImgCampaignCat4Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(4);
            }
        });

        gImgCampaignCat5 = (ImageView)view.findViewById(R.id.imgCampaignCat5);
        gImgCampaignCat5.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignCat5.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignCat5.getMeasuredWidth();
                int gLayoutImageHeight = (gLayoutImageWidth*1/4);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignCat5.setLayoutParams(params);
                gImgCampaignCat5Thumb.setLayoutParams(params);
            }
        });
        // Tile 5 opens page 6, and tile 6 below opens page 5.
        gImgCampaignCat5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(6);
            }
        });
        gImgCampaignCat5Thumb = (ImageView)view.findViewById(R.id.imgCampaignCat5Thumb);
        gImgCampaignCat5Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(6);
            }
        });

        gImgCampaignCat6 = (ImageView)view.findViewById(R.id.imgCampaignCat6);
        gImgCampaignCat6.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignCat6.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignCat6.getMeasuredWidth();
                int gLayoutImageHeight = (gLayoutImageWidth*1/4);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignCat6.setLayoutParams(params);
                gImgCampaignCat6Thumb.setLayoutParams(params);
            }
        });
        // Opens page 5.
        gImgCampaignCat6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(5);
            }
        });
        gImgCampaignCat6Thumb = (ImageView)view.findViewById(R.id.imgCampaignCat6Thumb);
        gImgCampaignCat6Thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPagerFragment(5);
            }
        });

        // Extra tile filled from item 9 in setSamsungGiftUI; it uses the same quarter-height
        // sizing as the category banners.
        gImgCampaignBzBs = (ImageView)view.findViewById(R.id.imgCampaignBzBs);
        gImgCampaignBzBs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gImgCampaignBzBs.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //Resize image
                int gLayoutImageWidth = gImgCampaignBzBs.getMeasuredWidth();
                int gLayoutImageHeight = (gLayoutImageWidth*1/4);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gLayoutImageWidth,gLayoutImageHeight);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);

                gImgCampaignBzBs.setLayoutParams(params);
                gImgCampaignBzBsThumb.setLayoutParams(params);
            }
        });
        // Taps on this tile and on its thumbnail run no action.
        gImgCampaignBzBs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        gImgCampaignBzBsThumb = (ImageView)view.findViewById(R.id.imgCampaignBzBsThumb);
        gImgCampaignBzBsThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        gTvCampaignPromo1 = (TextView)view.findViewById(R.id.tvCampaignPromo1);
        gTvCampaignPromo2 = (TextView)view.findViewById(R.id.tvCampaignPromo2);
        gTvCampaignPromo3 = (TextView)view.findViewById(R.id.tvCampaignPromo3);

        gTvCampaignCat1 = (TextView)view.findViewById(R.id.tvCampaignCat1);
        gTvCampaignCat2 = (TextView)view.findViewById(R.id.tvCampaignCat2);
        gTvCampaignCat3 = (TextView)view.findViewById(R.id.tvCampaignCat3);
        gTvCampaignCat4 = (TextView)view.findViewById(R.id.tvCampaignCat4);
        gTvCampaignCat5 = (TextView)view.findViewById(R.id.tvCampaignCat5);
        gTvCampaignCat6 = (TextView)view.findViewById(R.id.tvCampaignCat6);

        gTvCampaignBzBs = (TextView)view.findViewById(R.id.tvCampaignBzBs);

        //Set backgournd alpha
        gTvCampaignPromo1.getBackground().setAlpha(100);
        gTvCampaignPromo2.getBackground().setAlpha(100);
        gTvCampaignPromo3.getBackground().setAlpha(100);

        gTvCampaignCat1.getBackground().setAlpha(100);
        gTvCampaignCat2.getBackground().setAlpha(100);
        gTvCampaignCat3.getBackground().setAlpha(100);
        gTvCampaignCat4.getBackground().setAlpha(100);
        gTvCampaignCat5.getBackground().setAlpha(100);
        gTvCampaignCat6.getBackground().setAlpha(100);

        //Set background alpha.
        gTvCampaignBzBs.getBackground().setAlpha(100);

        //For calibri
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/calibri.ttf");
        gTvCampaignPromo1.setTypeface(tf);
        gTvCampaignPromo2.setTypeface(tf);
        gTvCampaignPromo3.setTypeface(tf);

        gTvCampaignCat1.setTypeface(tf);
        gTvCampaignCat2.setTypeface(tf);
        gTvCampaignCat3.setTypeface(tf);
        gTvCampaignCat4.setTypeface(tf);
        gTvCampaignCat5.setTypeface(tf);
        gTvCampaignCat6.setTypeface(tf);

        gTvCampaignBzBs.setTypeface(tf);

        return view;
    }

    /**
     * Starts the network fetch. It runs each time the host activity is created, which for this
     * retained fragment includes after a rotation, so each recreation sends a new request.
     */
    public void onActivityCreated(Bundle save_instance) {
        super.onActivityCreated(save_instance);

        getSamsungGift();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled results are ignored.
        if(resultCode==Activity.RESULT_OK && requestCode == RC_CAMPAIGN_DETAIL){
            try
            {
                //Redirect to history
                if(data.getStringExtra("redirect").equals("history")){

                    // Only CampaignListActivity provides gotoMenuHistory; under any other host the
                    // redirect is dropped.
                    if(getActivity() != null && getActivity() instanceof CampaignListActivity){
                        CampaignListActivity ra = (CampaignListActivity) getActivity();
                        ra.gotoMenuHistory();
                    }
                }
            }
            catch(Exception e)
            {
                LogUtil.LogE(LOGCAT,"Error while back from review post:"+e.getMessage());
            }
        }
    }

    //---Samsung Gift---//
    private void getSamsungGift(){

        // The endpoint depends on which of three app IDs the user logged in with, one per country
        // config. If the ID matches none of them, url stays empty and the request is sent with it.
        String url="";
        if(UserLogin.GetAppID(getActivity()).equals(AppSetting.APP_ID_FACEBOOK1)){
            url=AppSetting.API_URL_BUZZEBEES+"api/config/dashboard_samsung_africa_cameroon?format=json";
        }
        else if(UserLogin.GetAppID(getActivity()).equals(AppSetting.APP_ID_FACEBOOK2)){
            url=AppSetting.API_URL_BUZZEBEES+"api/config/dashboard_samsung_africa_ivorycoast?format=json";
        }
        else if(UserLogin.GetAppID(getActivity()).equals(AppSetting.APP_ID_FACEBOOK3)){
            url=AppSetting.API_URL_BUZZEBEES+"api/config/dashboard_samsung_africa_ghana?format=json";
        }

        LogUtil.LogI(LOGCAT,"url "+url);
        // A new client for each call. By default AsyncHttpResponseHandler delivers its callbacks
        // on the looper of the thread that created it, here the main thread.
        AsyncHttpClient client = new AsyncHttpClient();
        // Passing the activity as context lets the client group this request under that context.
        client.get(getActivity(), url, new GetSamsungGiftListener());
    }

    /**
     * Handles both outcomes of the dashboard request in onSuccess, since onFailure forwards to it.
     */
    public class GetSamsungGiftListener extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

            // Stays empty when the body is null, as on a failure with no response. A 200 with no
            // body then reaches the JSON parser as an empty string and is logged as a parse error.
            String response_text="";
            if(bytes!=null){
                response_text = StringUtil.NewString(bytes);
                LogUtil.LogI(LOGCAT,"(GetSamsungGiftListener):response_code="+statusCode+",response_text="+response_text);
            }
            // After detach, the reply is dropped without parsing or caching.
            if(getActivity() != null) {

                //Success
                if (statusCode == 200) {

                    // ProcessJsonSamsungGift catches its own JSON errors, so the text below is
                    // cached even when it did not parse, and onResume parses it again on the next
                    // resume.
                    ProcessJsonSamsungGift(response_text);

                    //Save Json Response into SD
                    LocalFileHelper.saveCatchToSD("samsunggift",response_text,getActivity());

                } else {
                    // Any status other than 200, including one forwarded from onFailure, ends here
                    // with a toast instead of a UI update.
                    String err_message = "";
                    try {
                        // Both paths read the same resource; if the lookup throws, it is only
                        // logged and the message stays empty.
                        if(getActivity() != null)
                            err_message = getActivity().getString(R.string.dashboard_loading_error);
                        else{
                            err_message = getString(R.string.dashboard_loading_error);
                        }

                    } catch (Exception e) {
                        LogUtil.LogI(LOGCAT,"GetSamsungGiftListener|Exception:= "+e.toString());
                    }

                    //ADMIN only
                    if(UserLogin.IS_ADMIN(getActivity().getApplicationContext())) {
                        err_message += "\r\n" + response_text;
                    }
                    // showToast posts through mHandler, so it can be called from this callback.
                    showToast(err_message);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            // A failure goes through the same status check as a success. The body is parsed and
            // cached only if the code is 200. Any other code shows err_message in a toast.
            onSuccess(statusCode,headers,bytes);

        }
    }

    /**
     * Replaces gArraySamsungGift with the items parsed from response_text, records the category
     * keys, then schedules setSamsungGiftUI. It is called from the network listener and from
     * onResume with cached text.
     */
    private void ProcessJsonSamsungGift(String response_text){

        if(getActivity()!=null){
            try {
                //Dashboard
                JSONArray jsonArray = new JSONArray(response_text);

                // A fresh list each time, so a second response fully replaces the first instead of
                // adding to it.
                gArraySamsungGift = new ArrayList<CampaignCategory>();

                // Each element has its own try, so one bad element is logged and skipped without
                // dropping the rest. The list then holds one item fewer, and every later item sits
                // one place lower in the list than its index i.
                for (int i = 0; i < jsonArray.length(); i++) {

                    try {
                        JSONObject json_campaign = jsonArray.getJSONObject(i);

                        if (gArraySamsungGift != null) {

                            //Create data object
                            CampaignCategory campaignCategory = new CampaignCategory(json_campaign);

                            //Add it to array
                            gArraySamsungGift.add(campaignCategory);

                            //Store the category keys of items 3 to 8
                            if(i==3){
                                SharedPreferencesUtil.SetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_RESTAURANT",campaignCategory.Cat);
                            }else if(i==4){
                                SharedPreferencesUtil.SetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_DESSERTS",campaignCategory.Cat);
                            }else if(i==5){
                                SharedPreferencesUtil.SetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_BEAUTY",campaignCategory.Cat);
                            }else if(i==6){
                                SharedPreferencesUtil.SetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_MUSIC",campaignCategory.Cat);
                            }else if(i==7){
                                SharedPreferencesUtil.SetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_ETC",campaignCategory.Cat);
                            }else if(i==8){
                                SharedPreferencesUtil.SetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_TRAVEL",campaignCategory.Cat);
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.LogI("buzzebees.markets", "(GetCampaignListener|onComplete|for|JSONException):" + e.getMessage());
                    }
                }//end for

                //Show it on the screen.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSamsungGiftUI();
                    }
                });

            } catch (JSONException e) {
                // Reached when the whole body isn't an array; nothing is posted, so the tiles keep
                // what they showed before.
                LogUtil.LogI(LOGCAT, "(GetCampaignListener|onComplete|JSONException):" + e.getMessage());
            }

        }
    }

    /**
     * Fills the tiles from gArraySamsungGift; it must run on the main thread after onCreateView
     * has set the view fields. An item with an empty Cat is placed by its list position (0, 1, 2
     * or 9). Any other item is placed by matching its Cat against the saved category keys, and
     * items that match nothing are skipped.
     */
    private void setSamsungGiftUI(){

        String urlPrefix=AppSetting.API_URL_BUZZEBEES;
        // Drops one trailing slash, so that joining with an Image_Url that starts with "/" doesn't
        // give "//". The ID-based URLs below still use the untrimmed base.
        if(urlPrefix.endsWith("/"))urlPrefix=urlPrefix.substring(0,urlPrefix.length()-1);

        // Nothing happens for a null or empty list, so the tiles keep their layout defaults until
        // data arrives.
        if(getActivity() != null && gArraySamsungGift != null && gArraySamsungGift.size() > 0) {

            for (int i = 0; i < gArraySamsungGift.size(); i++) {

                CampaignCategory objCampaignCategory = gArraySamsungGift.get(i);

                //Promo
                if(objCampaignCategory.Cat.equals("")) {

                    if (i == 0) {

                        //Get campaign image from api
                        String imgThumb = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + objCampaignCategory.ID + "/picture?type=thumbnail";
                        String imgLarge = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + objCampaignCategory.ID + "/picture?type=large";

                        // A non-empty Image_Url overrides the ID-based URLs. A relative one gets
                        // the trimmed base and both size suffixes. An absolute one starting with
                        // http is used as it stands for the large picture only and clears
                        // imgThumb, which sends control to the no-thumbnail branch below.
                        if(objCampaignCategory.Image_Url!=null && !objCampaignCategory.Image_Url.equals("")){

                            if(objCampaignCategory.Image_Url.startsWith("http")){
                                imgThumb="";
                                imgLarge = objCampaignCategory.Image_Url;
                            }else{
                                imgThumb=urlPrefix + objCampaignCategory.Image_Url + "?type=thumbnail";
                                imgLarge=urlPrefix + objCampaignCategory.Image_Url + "?type=large";
                            }
                        }

                        // With a thumbnail, the thumb view is shown and the large view hidden
                        // while both load; without one, the large view is shown with a loading
                        // placeholder.
                        if (imgThumb != null && !imgThumb.equals("")) {

                            //Thumbnail
                            gImgCampaignPromo1Thumb.setVisibility(View.VISIBLE);
                            // DiskCacheStrategy.ALL keeps downloaded images in Glide's disk cache,
                            // so a later load of the same URL, such as after onResume replays the
                            // cached response, can be served from disk.
                            Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo1Thumb);
                            gImgCampaignPromo1.setVisibility(View.INVISIBLE);

                            //Large--Background
                            Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo1);

                        } else {
                            //Thumbnail
                            gImgCampaignPromo1Thumb.setVisibility(View.INVISIBLE);

                            //Large--Background
                            gImgCampaignPromo1.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(imgLarge).placeholder(R.drawable.loading_white).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo1);
                        }

                        //Name
                        gTvCampaignPromo1.setText(objCampaignCategory.Name);

                        //Save object
                        gCampaignPromo1 = objCampaignCategory;

                    } else if (i == 1) {

                        //Get campaign image from api
                        String imgThumb = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + objCampaignCategory.ID + "/picture?type=thumbnail";
                        String imgLarge = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + objCampaignCategory.ID + "/picture?type=large";

                        if(objCampaignCategory.Image_Url!=null && !objCampaignCategory.Image_Url.equals("")){

                            if(objCampaignCategory.Image_Url.startsWith("http")){
                                imgThumb="";
                                imgLarge = objCampaignCategory.Image_Url;
                            }else{
                                imgThumb=urlPrefix + objCampaignCategory.Image_Url + "?type=thumbnail";
                                imgLarge=urlPrefix + objCampaignCategory.Image_Url + "?type=large";
                            }
                        }

                        // Same thumbnail-or-large choice as slot 1, applied to the second promo
                        // tile.
                        if (imgThumb != null && !imgThumb.equals("")) {

                            //Thumbnail
                            gImgCampaignPromo2Thumb.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo2Thumb);
                            gImgCampaignPromo2.setVisibility(View.INVISIBLE);

                            //Large--Background
                            Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo2);

                        } else {
                            //Thumbnail
                            gImgCampaignPromo2Thumb.setVisibility(View.INVISIBLE);

                            //Large--Background
                            gImgCampaignPromo2.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(imgLarge).placeholder(R.drawable.loading_white).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo2);
                        }

                        //Name
                        gTvCampaignPromo2.setText(objCampaignCategory.Name);

                        //Save object.
                        gCampaignPromo2 = objCampaignCategory;

                    } else if (i == 2) {

                        //Get campaign image from api
                        String imgThumb = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + objCampaignCategory.ID + "/picture?type=thumbnail";
                        String imgLarge = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + objCampaignCategory.ID + "/picture?type=large";

                        if(objCampaignCategory.Image_Url!=null && !objCampaignCategory.Image_Url.equals("")){

                            if(objCampaignCategory.Image_Url.startsWith("http")){
                                imgThumb="";
                                imgLarge = objCampaignCategory.Image_Url;
                            }else{
                                imgThumb=urlPrefix + objCampaignCategory.Image_Url + "?type=thumbnail";
                                imgLarge=urlPrefix + objCampaignCategory.Image_Url + "?type=large";
                            }
                        }

                        // Same choice for the third promo tile.
                        if (imgThumb != null && !imgThumb.equals("")) {

                            //Thumbnail
                            gImgCampaignPromo3Thumb.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo3Thumb);
                            gImgCampaignPromo3.setVisibility(View.INVISIBLE);

                            //Large--Background
                            Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo3);

                        } else {
                            //Thumbnail
                            gImgCampaignPromo3Thumb.setVisibility(View.INVISIBLE);

                            //Large--Background
                            gImgCampaignPromo3.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(imgLarge).placeholder(R.drawable.loading_white).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignPromo3);
                        }

                        //Name
                        gTvCampaignPromo3.setText(objCampaignCategory.Name);

                        //Save object.
                        gCampaignPromo3 = objCampaignCategory;
                    } else if (i == 9) {

                        //Get campaign image from api
                        String imgThumb = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + objCampaignCategory.ID + "/picture?type=thumbnail";
                        String imgLarge = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + objCampaignCategory.ID + "/picture?type=large";

                        if(objCampaignCategory.Image_Url!=null && !objCampaignCategory.Image_Url.equals("")){

                            if(objCampaignCategory.Image_Url.startsWith("http")){
                                imgThumb="";
                                imgLarge = objCampaignCategory.Image_Url;
                            }else{
                                imgThumb=urlPrefix + objCampaignCategory.Image_Url + "?type=thumbnail";
                                imgLarge=urlPrefix + objCampaignCategory.Image_Url + "?type=large";
                            }
                        }

                        if (imgThumb != null && !imgThumb.equals("")) {

                            //Thumbnail
                            gImgCampaignBzBsThumb.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignBzBsThumb);
                            gImgCampaignBzBs.setVisibility(View.INVISIBLE);

                            //Large--Background
                            Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignBzBs);

                        } else {
                            //Thumbnail
                            gImgCampaignBzBsThumb.setVisibility(View.INVISIBLE);

                            //Large--Background
                            gImgCampaignBzBs.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(imgLarge).placeholder(R.drawable.loading_white).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignBzBs);
                        }

                        //Name
                        gTvCampaignBzBs.setText(objCampaignCategory.Name);

                        //Save object.
                        gCampaignBzBs = objCampaignCategory;
                    }
                }else if(objCampaignCategory.Cat.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_RESTAURANT"))){

                    //Thumbnail
                    String imgThumb=gArraySamsungGift.get(i).Image_Url+"?type=thumbnail";
                    String imgLarge=gArraySamsungGift.get(i).Image_Url+"?type=large";

                    //Thumbnail
                    Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat1Thumb);
                    // Only the large view is hidden here; this branch never changes the
                    // thumbnail's visibility.
                    gImgCampaignCat1.setVisibility(View.INVISIBLE);

                    //Large--Background
                    Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat1);

                    //Name
                    gTvCampaignCat1.setText(objCampaignCategory.Name);

                }else if(objCampaignCategory.Cat.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_DESSERTS"))){

                    //Thumbnail
                    String imgThumb=gArraySamsungGift.get(i).Image_Url+"?type=thumbnail";
                    // Dessert key, tile 2, same steps as the restaurant slot.
                    String imgLarge=gArraySamsungGift.get(i).Image_Url+"?type=large";

                    //Thumbnail
                    Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat2Thumb);
                    gImgCampaignCat2.setVisibility(View.INVISIBLE);

                    //Large--Background
                    Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat2);

                    //Name
                    gTvCampaignCat2.setText(objCampaignCategory.Name);

                }else if(objCampaignCategory.Cat.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_BEAUTY"))){

                    //Thumbnail
                    String imgThumb=gArraySamsungGift.get(i).Image_Url+"?type=thumbnail";
                    // Beauty key, tile 3.
                    String imgLarge=gArraySamsungGift.get(i).Image_Url+"?type=large";

                    //Thumbnail
                    Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat3Thumb);
                    gImgCampaignCat3.setVisibility(View.INVISIBLE);

                    //Large--Background
                    Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat3);

                    //Name
                    gTvCampaignCat3.setText(objCampaignCategory.Name);

                }else if(objCampaignCategory.Cat.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_MUSIC"))){

                    //Thumbnail
                    String imgThumb=gArraySamsungGift.get(i).Image_Url+"?type=thumbnail";
                    // Music key, tile 4.
                    String imgLarge=gArraySamsungGift.get(i).Image_Url+"?type=large";

                    //Thumbnail
                    Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat4Thumb);
                    gImgCampaignCat4.setVisibility(View.INVISIBLE);

                    //Large--Background
                    Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat4);

                    //Name
                    gTvCampaignCat4.setText(objCampaignCategory.Name);

                }else if(objCampaignCategory.Cat.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_ETC"))){

                    //Thumbnail
                    String imgThumb=gArraySamsungGift.get(i).Image_Url+"?type=thumbnail";
                    // ETC key goes to tile 5, which opens pager page 6.
                    String imgLarge=gArraySamsungGift.get(i).Image_Url+"?type=large";

                    //Thumbnail
                    Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat5Thumb);
                    gImgCampaignCat5.setVisibility(View.INVISIBLE);

                    //Large--Background
                    Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat5);

                    //Name
                    gTvCampaignCat5.setText(objCampaignCategory.Name);

                }else if(objCampaignCategory.Cat.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(),"GIFT_CAT_TRAVEL"))){

                    //Thumbnail
                    String imgThumb=gArraySamsungGift.get(i).Image_Url+"?type=thumbnail";
                    // Travel key goes to tile 6, which opens pager page 5.
                    String imgLarge=gArraySamsungGift.get(i).Image_Url+"?type=large";

                    //Thumbnail
                    Glide.with(getActivity()).load(imgThumb).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat6Thumb);
                    gImgCampaignCat6.setVisibility(View.INVISIBLE);

                    //Large--Background
                    Glide.with(getActivity()).load(imgLarge).diskCacheStrategy(DiskCacheStrategy.ALL).into(gImgCampaignCat6);

                    //Name
                    gTvCampaignCat6.setText(objCampaignCategory.Name);

                }
            }
        }
    }

    //--- Toast ---
    private void showToast(final String msg){
        // Posting lets callers on any thread show a toast; the toast uses gContext, the activity
        // from onAttach.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast= Toast.makeText(gContext, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * This override and the other empty lifecycle overrides below only call through to Fragment.
     */
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        //SamsungGift
        String catch_samsunggift = LocalFileHelper.readCatchFromSD("samsunggift",getActivity());
        if (!catch_samsunggift.equals("")) {

            ProcessJsonSamsungGift(catch_samsunggift);

        }

        if(getActivity() != null){
            // Runs after the cache replay and only while attached.
            ResumeUtil.callResume(getActivity().getApplicationContext(),getActivity(),false);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Saves the parsed list so that restoreInstanceState can bring it back when onCreate receives
     * this bundle.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        LogUtil.LogI(LOGCAT, "public void onSaveInstanceState(Bundle savedInstanceState) {");

        // Marker key that restoreInstanceState checks before it reads the list.
        savedInstanceState.putBoolean("onSaveInstanceState", true);

        // Stored even when null, as before the first response arrives; restoring then yields null
        // until the next parse.
        savedInstanceState.putSerializable("gArraySamsungGift",gArraySamsungGift);
    }


    /**
     * Reached only from onCreate, with a non-null bundle.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {

        LogUtil.LogI(LOGCAT, "private void restoreInstanceState(Bundle savedInstanceState) {");

        if (savedInstanceState.containsKey("onSaveInstanceState")) {
            // Unchecked cast; the bundle holds whatever onSaveInstanceState put there, an
            // ArrayList of CampaignCategory or null.
            gArraySamsungGift = (ArrayList<CampaignCategory>) savedInstanceState.getSerializable("gArraySamsungGift");
        }
    }

    /**
     * Chooses the action for a promo item from its Type string. Any exception thrown here, such as
     * from a null Type or an activity start that fails, propagates to the click listener, which
     * shows an error toast.
     */
    private void handleDashboardItem(CampaignCategory pCampaignCategory){

        // Type matching is exact and case-sensitive; unknown types fall to the last branch and
        // open campaign detail.
        if(pCampaignCategory.Type.equals("campaign")){
            Intent intent =  new Intent(getActivity().getApplicationContext(),CampaignDetailActivity.class);
            // Sent as an Integer extra under "campaign_id"; the detail screen's result comes back
            // through onActivityResult with RC_CAMPAIGN_DETAIL.
            intent.putExtra("campaign_id",Integer.valueOf(pCampaignCategory.ID));
            startActivityForResult(intent, RC_CAMPAIGN_DETAIL);
        }else if(pCampaignCategory.Type.equals("bzbs_market") || pCampaignCategory.Type.equals("bzbs_campaign") || pCampaignCategory.Type.equals("bzbs_campaign_ads") || pCampaignCategory.Type.equals("friend")){

            //Nothing to do for these types
        }else if(pCampaignCategory.Type.equals("my_profile")){

            // Opened without a request code, so no result comes back here.
            Intent intent =  new Intent(getActivity().getApplicationContext(),ProfileSettingActivity.class);
            startActivity(intent);

        }else if(pCampaignCategory.Type.equals("link")){

            // Url goes to whichever app handles ACTION_VIEW for it; with no handler, startActivity
            // throws ActivityNotFoundException, which reaches the click listener's catch.
            Intent openUrlIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(pCampaignCategory.Url));
            startActivity(openUrlIntent);
        }else if (pCampaignCategory.Type.equals("open_app")){

            try{
                // Ns holds a package name. getLaunchIntentForPackage returns null when the package
                // isn't installed or has no launcher entry, and starting a null intent throws,
                // which moves control to the store fallback below.
                Intent LaunchApp = getActivity().getPackageManager().getLaunchIntentForPackage(pCampaignCategory.Ns);
                startActivity(LaunchApp);
            }catch (Exception e){

                // The market scheme is handled by the Play Store app when one is present;
                // otherwise ActivityNotFoundException falls through to the web page.
                try{
                    // Now try to open the app's detail page on Google Play
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + pCampaignCategory.Ns)));
                }
                // No Play Store app on the device
                catch (ActivityNotFoundException anfe) {
                    // Ns is reused as the id query parameter of the browser page. If no browser is
                    // available either, this call throws to the click listener.
                    final String appPackageName = pCampaignCategory.Ns;

                    // Show the app's detail page on Google Play in a browser
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + appPackageName)));
                }
            }
        }else{
            //Default go to campaign detail
            Intent intent =  new Intent(getActivity().getApplicationContext(),CampaignDetailActivity.class);
            // Any Type not listed above, including an empty one, opens campaign detail just as
            // "campaign" does.
            intent.putExtra("campaign_id",Integer.valueOf(pCampaignCategory.ID));
            startActivityForResult(intent, RC_CAMPAIGN_DETAIL);
        }
    }

}
