/*
 * Shows a paged, pull-to-refresh list of campaigns fetched as a JSON array over HTTP, filtered
 * either by a category code from the fragment arguments or, for "nearby", by the device's
 * coordinates. On a fresh start it shows the list cached on local storage for that filter and then
 * asks the server again; a pull reloads from page one, and scrolling to the last row requests the
 * next page by raising the $skip offset. loadCampaign builds and sends each request,
 * GetCampaignListener hands the body to ProcessJsonCampaign, and that method appends items, moves
 * the paging counters and posts setCampaignUI to rebuild the adapter and restore the scroll
 * position on the main thread. The gIsLoading flag allows one request at a time and is cleared by
 * the response handler or by whichever location path ends the lookup. For "nearby" without
 * coordinates, getLocation waits for a location update and after ten seconds turns to GPSTracker,
 * and both routes start the load themselves.
 */
package com.pelleren.samsung.af.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.control.PullToRefreshListView;
import com.pelleren.samsung.af.newconcepts.utils.ConnectionDetector;
import com.pelleren.samsung.af.newconcepts.utils.GPSTracker;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.SharedPreferencesUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignListPullToRefresh extends Fragment {

    private final String TAG = CampaignListPullToRefresh.class.getName();
    /**
     * Static, so one field is shared by all instances of this class; onCreateView overwrites it
     * with the inflater's context, and the adapter, the detail intent and showToast all read it.
     */
    private static Context gContext;

    /**
     * Pull-to-refresh list; its click positions run one ahead of the index into gCampaignViews, as
     * onItemClick shows.
     */
    private PullToRefreshListView gListAward;
    /**
     * Footer row kept between pages; ProcessJsonCampaign adds it after a full page and removes it
     * after a short one, so it shows only while more data may follow.
     */
    private View footerListView;
    private CampaignListAdapter gAdapter;
    /**
     * Items of every page loaded since the last first load, in server order. Refresh and a 200
     * first-load response set it to null, and ProcessJsonCampaign makes a new list when it finds
     * null; the adapter is given this same list object.
     */
    private ArrayList<CampaignView> gCampaignViews = new ArrayList<CampaignView>();

    /**
     * Filter sent with each request and used in the cache name: empty adds no category parameter,
     * "nearby" sends the coordinates as center, and any other value is sent as cat.
     */
    private String gCurrentFilterCategory = "";
    private int RC_CAMPAIGN_DETAIL = 10;

    /**
     * True from the moment loadCampaign builds a request until setCampaignUI has rebuilt the list;
     * while true, reaching the end of the list queues no further page.
     */
    private boolean gIsLoadingMore = false;
    /**
     * Set false when a response holds zero items, which stops scroll paging and keeps that
     * response out of the cache; any non-empty response sets it back to true.
     */
    private boolean gIsHasData = true;
    /**
     * Page size the code assumes the server returns: each non-empty page adds this much to the
     * offset, a page with fewer items drops the footer, and scroll paging starts only once the
     * list has more rows than this.
     */
    private int gListPerPage = 25;
    /**
     * Value sent as $skip. It grows by 25 for each non-empty page whatever its real size, so after
     * two non-empty pages the next request carries &$skip=50; a first load sets it back to 0.
     */
    private int gSumListPerPage = 0;

    private Runnable gRunnable;
    /**
     * Bound to the looper of the thread that builds the fragment; the JSON and toast paths post
     * view work here and rely on that being the main thread.
     */
    private Handler mHandler = new Handler();
    private static final String LIST_STATE_KEY = "listState";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";
    /**
     * Scroll snapshot (list state, first visible position and that row's pixel offset) taken on
     * each scroll and on save; setCampaignUI applies it after each adapter swap so appending a
     * page keeps the user's place.
     */
    private Parcelable mListState = null;
    private int mListPosition = 0;
    private int mItemPosition = 0;
    private ProgressBar gPbLoadingMap;
    private TextView gTvLoadingMap;
    /**
     * Set by the location listener on its first update; the ten-second timer in getLocation reads
     * it to decide whether to fall back to GPSTracker.
     */
    private boolean gFoundLocation = false;
    private boolean isConBzBs;
    private String mCategoryCode;
    private ConnectionDetector cd;
    /**
     * Guard for loadCampaign: while true, every further call only logs. Whoever finishes a request
     * or a location lookup must clear it.
     */
    private boolean gIsLoading = false;
    /**
     * Number of load-more pages since the last first load, used as the suffix of their cache
     * names; for filter 5 the second extra page is saved as campaign_5-2.
     */
    private int gLoadMoreCount = 0;

    /**
     * Zero for both means no location yet: loadCampaign then starts a lookup for "nearby" instead
     * of a request, and onRefresh zeroes them so each pull on that filter looks up the position
     * again.
     */
    private double gCurrentLat;
    private double gCurrentLon;
    private GPSTracker gps;
    /**
     * Created lazily on the getLocation worker thread and reused by later lookups; onDestroy and
     * the GPS fallback remove the listener's updates through it.
     */
    protected LocationManager lm;
    protected MyLocationListener locationListener;

    protected ListView gListNearBy;
    /**
     * Created in onCreate and bound to that thread's looper; the location threads post all their
     * view changes through it.
     */
    private Handler gHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment object outlives configuration changes, so fields such as the list and
        // paging counters keep their values while the views are built again.
        setRetainInstance(true);

        if (getActivity() != null) {
            // Applied before any view is inflated so the layouts load strings in the chosen
            // language.
            LanguageSetting.SetLanguage(getActivity().getApplicationContext());
        }

        gHandler = new Handler();

        cd = new ConnectionDetector(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // getArguments must be set by the caller; a missing or empty category_code keeps the
        // current filter, which starts empty.
        mCategoryCode = getArguments().getString("category_code");

        if (mCategoryCode != null && !mCategoryCode.equals(""))
            gCurrentFilterCategory = mCategoryCode;

        gContext = inflater.getContext();

        View view = inflater.inflate(R.layout.campaign_list, container, false);
        gListAward = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // Inflated once per view but not attached here; ProcessJsonCampaign decides whether it is
        // shown.
        footerListView = getActivity().getLayoutInflater().inflate(R.layout.wall_list_footer, null);

        gPbLoadingMap = (ProgressBar) view.findViewById(R.id.pbLoadingMap);
        gTvLoadingMap = (TextView) view.findViewById(R.id.tvLoadingMap);

        gListAward.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtil.LogI(TAG, "gListAward:onRefresh");
                // Clearing the list, adapter and coordinates makes the next response replace
                // everything, and for "nearby" forces a new location lookup. If a request is
                // already running, loadCampaign only logs and that request's handler ends the
                // pull.
                gSumListPerPage = 0;
                gCampaignViews = null;
                gAdapter = null;
                gCurrentLat = 0;
                gCurrentLon = 0;
                loadCampaign(true, gCurrentFilterCategory);
            }
        });

        gListAward.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (gCampaignViews != null && gCampaignViews.size() > 0) {
                    // totalItemCount counts every row of the list, header and footer included.
                    // Example: with 27 rows, first visible row 17 and 10 rows on screen,
                    // lastInScreen is 27, equal to the total, so the next page is requested.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // load the next page once the last row becomes visible
                    if ((totalItemCount > gListPerPage) && (lastInScreen == totalItemCount) && ((!gIsLoadingMore) && gIsHasData)) {
                        try {
                            gRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    LogUtil.LogI(TAG, "gListAward:onScroll");
                                    loadCampaign(false, gCurrentFilterCategory);
                                }
                            };
                            // loadCampaign runs on the main thread: the HTTP client refuses a
                            // response handler made on a thread without a looper.
                            mHandler.post(gRunnable);
                        } catch (Exception ex) {
                            LogUtil.LogI(TAG, "Error While Load More Campaign...:" + ex.getMessage());
                        }

                    }

                    // Taken on every scroll event, so the values setCampaignUI restores are those
                    // of the last scroll before a page was appended.
                    mListState = gListAward.onSaveInstanceState();
                    mListPosition = gListAward.getFirstVisiblePosition();
                    View v = gListAward.getChildAt(0);
                    mItemPosition = (v == null) ? 0 : v.getTop();
                }
            }
        });

        gListAward.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                try {
                    // Position 0 and any position past the last item give an index out of range;
                    // the empty catch then ignores the click.
                    CampaignView campaign = gCampaignViews.get(position - 1);

                    Intent intentDetail = new Intent(gContext, CampaignDetailActivity.class);
                    intentDetail.putExtra("campaign", campaign);
                    // Started from the fragment so the result comes back to this fragment's
                    // onActivityResult under RC_CAMPAIGN_DETAIL.
                    startActivityForResult(intentDetail, RC_CAMPAIGN_DETAIL);
                } catch (Exception e) {

                }

            }
        });

        // Delayed 100 ms and run after the view is returned; the getActivity check skips the work
        // if the fragment has been detached by then. A fresh start loads cache then server, a
        // restored one rebuilds from the bundle without any request.
        gListAward.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getActivity() != null) {

                    if (savedInstanceState == null) {
                        gSumListPerPage = 0;
                        gCampaignViews = null;
                        gAdapter = null;
                        loadCampaignByCatch(gCurrentFilterCategory);
                    } else {
                        restoreInstanceState(savedInstanceState);
                    }

                }
            }
        }, 100);

        return view;

    }

    private void ResetFilter() {
        gCurrentFilterCategory = "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a fix after this would reload a list that no screen shows
        if (locationListener != null) {
            lm.removeUpdates(locationListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The marker key lets restoreInstanceState tell a bundle written here from one that is
        // not. The list is stored whole, so a restore needs no network call.
        super.onSaveInstanceState(outState);

        outState.putBoolean("onSaveInstanceState", true);
        outState.putSerializable("gCampaignViews", gCampaignViews);
        outState.putString("gCurrentFilterCategory", gCurrentFilterCategory);
        outState.putBoolean("gIsLoadingMore", gIsLoadingMore);
        outState.putBoolean("gIsHasData", gIsHasData);
        outState.putInt("gSumListPerPage", gSumListPerPage);

        // Wrapped because gListAward is null if no view was ever created; the scroll values are
        // then simply not written.
        try {
            mListState = gListAward.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, mListState);
            mListPosition = gListAward.getFirstVisiblePosition();
            outState.putInt(LIST_POSITION_KEY, mListPosition);
            View v = gListAward.getChildAt(0);
            mItemPosition = (v == null) ? 0 : v.getTop();
            outState.putInt(ITEM_POSITION_KEY, mItemPosition);
        } catch (Exception e) {

        }

    }

    /**
     * Applies a bundle only if it carries the marker key from onSaveInstanceState; fields then
     * come back as saved and setCampaignUI rebuilds the adapter and scroll position, which also
     * clears gIsLoadingMore.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState.containsKey("onSaveInstanceState")) {
            gCampaignViews = (ArrayList<CampaignView>) savedInstanceState.getSerializable("gCampaignViews");
            gCurrentFilterCategory = savedInstanceState.getString("gCurrentFilterCategory");
            gIsLoadingMore = savedInstanceState.getBoolean("gIsLoadingMore");
            gIsHasData = savedInstanceState.getBoolean("gIsHasData");
            gSumListPerPage = savedInstanceState.getInt("gSumListPerPage");

            try {
                mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
                mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
                mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
            } catch (Exception e) {

            }

            setCampaignUI();
        }
    }

    /**
     * Handles only RESULT_OK from the detail screen; the result from the location settings screen
     * uses request code 0 and matches nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_CAMPAIGN_DETAIL) {

                // Redraws the current rows from the same list.
                gAdapter.notifyDataSetChanged();

                try {
                    // Without a redirect extra getStringExtra returns null and equals throws,
                    // which the catch logs; with "history" the hosting CampaignListActivity
                    // switches to its history menu.
                    if (data.getStringExtra("redirect").equals("history")) {
                        if (getActivity() != null) {
                            if (getActivity() instanceof CampaignListActivity) {

                                ((CampaignListActivity) getActivity()).gotoMenuHistory();
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.LogE(TAG, "Error while back from review post:" + e.getMessage());
                }

            }
        }
    }

    /**
     * For "nearby" no cache is read, since results depend on position. Otherwise
     * ProcessJsonCampaign on the cached page moves the offset to 25, and loadCampaign's first load
     * resets it to 0 and fetches page one again, whose 200 response replaces the cached items.
     */
    private void loadCampaignByCatch(String filter_category_id) {
        if (filter_category_id.equals("nearby")) {
            loadCampaign(true, filter_category_id);
        } else {
            // show the cached list first, then refresh from the server
            String catch_campaign = LocalFileHelper.readCatchFromSD("campaign_" + filter_category_id, getActivity());
            // An empty string means nothing is cached for this filter.
            if (!catch_campaign.equals("")) {
                ProcessJsonCampaign(catch_campaign, true);
                loadCampaign(true, filter_category_id);
            } else {
                loadCampaign(true, filter_category_id);
            }
        }
    }

    /**
     * Starts one campaign request at a time. gIsLoading stays true until GetCampaignListener
     * finishes. A first load resets paging; any other call fetches the next page. For "nearby"
     * with no coordinates yet, it asks for a location instead and leaves gIsLoading set, so
     * whoever gets the location must clear it before calling again; where no location can come,
     * the lookup clears it and ends the pull, so the next pull loads again.
     */
    private void loadCampaign(boolean is_first_load, String filter_category_id) {

        if (gIsLoading) {
            LogUtil.LogI(TAG, "loadCampaign --> can not load, because the current loading is not finish...");
        } else {
            gIsLoading = true;
            AsyncHttpClient client;
            if (filter_category_id.equals("nearby") && (gCurrentLat == 0 && gCurrentLon == 0)) {
                getLocation();
            } else {

                // Only paging counters are reset here; the old items stay on screen until a 200
                // response arrives and GetCampaignListener drops them.
                if (is_first_load) {
                    gLoadMoreCount = 0;
                    gSumListPerPage = 0;
                } else {
                    gLoadMoreCount = gLoadMoreCount + 1;
                }

                // Token and sponsor come from the stored login; the token travels as a query
                // parameter.
                String token = UserLogin.GetTokenBuzzeBees(getActivity().getApplicationContext());
                String url = AppSetting.API_URL_BUZZEBEES + "api/campaign?token=" + token;
                url = url + "&sponsorId=" + UserLogin.GetSponsorID(getActivity().getApplicationContext()) + "&type=dashboard&visibility=0&format=json";

                if (filter_category_id.equals("nearby")) {
                    url = url + "&center=" + String.valueOf(gCurrentLat) + "," + String.valueOf(gCurrentLon);
                } else if (!filter_category_id.equals("")) {
                    url = url + "&cat=" + filter_category_id;
                }

                // Set before sending, so scroll events during the request cannot queue another
                // page.
                gIsLoadingMore = true;

                // Example URL tail for filter 5 on the second page: &format=json&cat=5&$skip=25.
                url = url + "&$skip=" + String.valueOf(gSumListPerPage);

                // Matches the name loadCampaignByCatch reads, e.g. campaign_5; with no filter it
                // is campaign_.
                String cache_name = "campaign_" + filter_category_id;

                // the token is masked in the log
                LogUtil.LogI(TAG, "url=" + (token != null && !token.isEmpty() ? url.replace(token, "***") : url));
                client = new AsyncHttpClient();
                // The handler keeps this call's first-load flag and cache name for when the
                // response arrives.
                client.get(getActivity(), url, new GetCampaignListener(is_first_load, cache_name));


            }
        }
    }

    /**
     * Parses one page, the top-level JSON array, and appends its items to gCampaignViews. A body
     * that is not an array throws before anything changes, and only a log line results; elements
     * that cannot be read as objects are logged and skipped one by one.
     */
    private void ProcessJsonCampaign(String response_text, boolean is_catch) {

        try {
            JSONArray jsonArray = new JSONArray(response_text);

            if (gCampaignViews == null) {
                gCampaignViews = new ArrayList<CampaignView>();
            }

            // The offset moves by a whole page even for a short one: a page of 10 items still adds
            // 25.
            if (jsonArray.length() > 0) {
                gSumListPerPage = gSumListPerPage + gListPerPage;
            }

            if (jsonArray.length() > 0) {
                gIsHasData = true;
            } else {
                gIsHasData = false;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json_campaign;
                try {
                    json_campaign = jsonArray.getJSONObject(i);
                    if (gCampaignViews != null) {
                        gCampaignViews.add(new CampaignView(json_campaign));
                    }
                } catch (JSONException e) {
                    LogUtil.LogI(TAG, "(GetCampaignListener|onComplete|for|JSONException):" + e.getMessage());
                }
            }
            // Copied to a final local for the posted runnable.
            final int count_item = jsonArray.length();

            // a short page means there is nothing more to load, so the footer goes
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (count_item < gListPerPage) {
                        try {
                            gListAward.removeFooterView(footerListView);
                        } catch (Exception e) {
                            LogUtil.LogI(TAG, "Error while gListAward.removeFooterView(footerListView);");
                        }
                    } else {
                        try {
                            // Checked so the footer is added once even after many full pages.
                            if (gListAward.getFooterViewsCount() == 0) {
                                gListAward.addFooterView(footerListView);
                            }
                        } catch (Exception e) {
                            LogUtil.LogI(TAG, "Error while gListAward.addFooterView(footerListView);");
                        }
                    }
                }
            });

            // Posted after the footer runnable on the same handler, so the footer change lands
            // before the adapter is rebuilt.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setCampaignUI();
                }
            });


        } catch (JSONException e) {
            LogUtil.LogI(TAG, "(GetCampaignListener|onComplete|JSONException):" + e.getMessage());
        }
    }

    /**
     * Whether or not an adapter exists, a new one wraps the current list; a null or empty list
     * leaves the list with no adapter, so nothing shows. The saved list state is reapplied, and on
     * Lollipop and later the saved first position and pixel offset too. Clearing gIsLoadingMore
     * last opens scroll paging again.
     */
    private void setCampaignUI() {

        if (gAdapter == null) {
            gAdapter = new CampaignListAdapter(gContext, gCampaignViews);
            if (gCampaignViews != null && gCampaignViews.size() > 0) {
                gListAward.setAdapter(gAdapter);
            } else {
                gListAward.setAdapter(null);
            }
        } else {
            gAdapter = new CampaignListAdapter(gContext, gCampaignViews);
            if (gCampaignViews != null && gCampaignViews.size() > 0) {
                gListAward.setAdapter(gAdapter);
            } else {
                gListAward.setAdapter(null);
            }
        }

        LogUtil.LogI(TAG, "mListPosition=" + mListPosition);
        LogUtil.LogI(TAG, "mItemPosition=" + mItemPosition);
        if (mListState != null) {
            gListAward.onRestoreInstanceState(mListState);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gListAward.setSelectionFromTop(mListPosition, mItemPosition);
        }

        gIsLoadingMore = false;
    }

    /**
     * Posts to mHandler, so the location threads can call it; the toast uses gContext.
     */
    public void showToast(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(gContext, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * On Android 6 and later with neither location permission granted, it ends the pull, clears
     * gIsLoading and returns. Otherwise the lookup runs on a new thread that prepares a looper,
     * since the dialog it may build needs one on its own thread, and Looper.loop then keeps that
     * thread processing messages.
     */
    private void getLocation() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gIsLoading = false;
            gListAward.onRefreshComplete();
            return;
        }
        if (getActivity() != null) {
            if (!getActivity().isFinishing()) {


                LogUtil.LogI(TAG, "public void getLocation() {");

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        gHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // View changes are posted to gHandler because this code runs on
                                // the worker thread.
                                gTvLoadingMap.setText(" " + getString(R.string.gps_get_location) + " ");
                                gTvLoadingMap.setVisibility(View.VISIBLE);
                                gPbLoadingMap.setVisibility(View.VISIBLE);
                            }
                        });

                        if (lm == null) {
                            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        }

                        if (locationListener == null) {
                            locationListener = new MyLocationListener();
                        }

                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        // With enabledOnly true, getBestProvider returns null when no enabled
                        // provider is found; that case ends the lookup and offers the settings
                        // screen.
                        String provider = lm.getBestProvider(criteria, true);
                        if (provider == null || !lm.isProviderEnabled(provider)) {

                            gIsLoading = false;
                            gHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    gTvLoadingMap.setVisibility(View.GONE);
                                    gPbLoadingMap.setVisibility(View.GONE);
                                    gListAward.onRefreshComplete();
                                }
                            });
                            showToast(getString(R.string.gps_enable));

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.gps_enable_title)
                                    .setMessage(getString(R.string.gps_enable))
                                    .setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Request code 0 brings the settings result to
                                            // onActivityResult, which ignores it; a new pull is
                                            // what retries the lookup.
                                            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            builder.show();

                        } else {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                // Updates come at most every 60000 ms with no distance limit and
                                // are delivered on the main looper, so onLocationChanged runs on
                                // the main thread.
                                lm.requestLocationUpdates(provider, 60000, 0, locationListener, Looper.getMainLooper());
                            } else {
                                gIsLoading = false;
                                return;
                            }
                            // fall back to the GPS tracker if no location arrives within 10 seconds
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {

                                    // Sleeping on its own thread keeps the looper thread free; the
                                    // fallback is posted so it runs on gHandler's thread.
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e) {
                                        LogUtil.LogI(TAG, "(Exception|getLocation|try):" + e.getMessage());
                                    }
                                    try {
                                        if (!gFoundLocation) {
                                            gHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getLocationByGPS();
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        String error = getString(R.string.gps_get_location_error);
                                        if (UserLogin.IS_ADMIN(getActivity().getApplicationContext())) {
                                            error = error + error + "\r\n" + e.getMessage();
                                        }
                                        showToast(error);
                                    }
                                }
                            };
                            Thread thread = new Thread(null, runnable, "MagentoBackground");
                            thread.start();
                        }
                        Looper.loop();
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * One-shot fallback through GPSTracker, in place of the listener, which stops. It loads the
     * nearby list if a position is available; otherwise it shows the tracker's settings alert.
     */
    public void getLocationByGPS() {

        if (getActivity() != null) {
            try {

                gHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gTvLoadingMap.setText(" " + getString(R.string.gps_get_location_gps) + " ");
                        gTvLoadingMap.setVisibility(View.VISIBLE);
                        gPbLoadingMap.setVisibility(View.VISIBLE);
                    }
                });


                gps = new GPSTracker(getActivity());
                // Stops the listener so a late update cannot start a second nearby load; lm and
                // locationListener exist because getLocation created them first.
                lm.removeUpdates(locationListener);
                gHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gTvLoadingMap.setVisibility(View.GONE);
                        gPbLoadingMap.setVisibility(View.GONE);
                    }
                });

                // gIsLoading is still set from the call that started the lookup, so each branch
                // clears it. If the tracker reports 0,0, loadCampaign treats that as no location
                // and starts a new lookup.
                if (gps.canGetLocation()) {

                    gCurrentLat = gps.getLatitude();
                    gCurrentLon = gps.getLongitude();
                    LogUtil.LogI(TAG, "gCurrentLat " + gCurrentLat);
                    LogUtil.LogI(TAG, "gCurrentLon " + gCurrentLon);

                    gIsLoading = false;
                    loadCampaign(true, "nearby");

                    gps.stopUsingGPS();
                } else {
                    gIsLoading = false;
                    gListAward.onRefreshComplete();
                    gps.stopUsingGPS();
                    // The tracker's own alert is shown after the pull has ended.
                    gps.showSettingsAlert();
                }

            } catch (Exception e) {
                String error = getString(R.string.gps_get_location_gps_error);
                if (UserLogin.IS_ADMIN(getActivity().getApplicationContext())) {
                    error = error + error + "\r\n" + e.getMessage();
                }
                showToast(error);

                gHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gTvLoadingMap.setVisibility(View.GONE);
                        gPbLoadingMap.setVisibility(View.GONE);
                    }
                });

            }
        }
    }


    /**
     * Receives the updates requested in getLocation, on the main looper.
     */
    class MyLocationListener implements LocationListener {

        /**
         * The first non-null update sets gFoundLocation so the timer skips the fallback, stores
         * the coordinates, clears gIsLoading and starts the nearby load, then removes itself so
         * later updates start nothing.
         */
        @Override
        public void onLocationChanged(Location loc) {
            LogUtil.LogI("buzzebees.places", "public void onLocationChanged(Location loc) {");
            if (loc != null) {
                gFoundLocation = true;
                gCurrentLat = loc.getLatitude();
                gCurrentLon = loc.getLongitude();

                gHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gTvLoadingMap.setText(" " + getString(R.string.gps_get_location_success) + " ");
                        gTvLoadingMap.setVisibility(View.GONE);
                        gPbLoadingMap.setVisibility(View.GONE);
                    }
                });

                gIsLoading = false;
                loadCampaign(true, "nearby");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    lm.removeUpdates(this);
            }
        }

        /**
         * Provider changes are only logged; the ten-second fallback still runs if no update
         * arrives.
         */
        @Override
        public void onProviderDisabled(String provider) {
            LogUtil.LogI(TAG, "public void onProviderDisabled(String provider) {");
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogUtil.LogI(TAG, "public void onProviderEnabled(String provider) {");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogUtil.LogI(TAG, "public void onStatusChanged(String provider, int status, Bundle extras) {");
        }
    }


    /**
     * Rows for gCampaignViews; setCampaignUI builds a new one for each page, so the font is loaded
     * from assets each time.
     */
    class CampaignListAdapter extends BaseAdapter {

        class ViewHolderMarketPlaceRow {

            public ImageView imgCampaign;
            public ImageView imageNew;
            public TextView tvAgencyName;
            public TextView tvCampaignName;
            public TextView tvRemaining;

        }

        /**
         * The same list object as gCampaignViews when built, not a copy.
         */
        private ArrayList<CampaignView> data;

        private LayoutInflater gInflater;

        private Typeface font;

        public CampaignListAdapter(Context context, ArrayList<CampaignView> d) {

            gInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            data = d;

            font = Typeface.createFromAsset(context.getAssets(), "fonts/calibri.ttf");
        }

        /**
         * setCampaignUI attaches the adapter to the list only when data is non-empty.
         */
        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Returns the position rather than the item; onItemClick reads gCampaignViews directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolderMarketPlaceRow holder;

            CampaignView item = data.get(position);

            // A recycled view without a holder tag is inflated again rather than reused.
            if (convertView == null || convertView.getTag() == null) {

                convertView = gInflater.inflate(R.layout.campaign_list_row, parent, false);

                holder = new ViewHolderMarketPlaceRow();

                holder.imgCampaign = (ImageView) convertView.findViewById(R.id.imgCampaign);
                holder.tvAgencyName = (TextView) convertView.findViewById(R.id.tvAgencyName);
                holder.tvCampaignName = (TextView) convertView.findViewById(R.id.tvCampaignName);
                holder.tvRemaining = (TextView) convertView.findViewById(R.id.tvRemaining);
                holder.imageNew = (ImageView) convertView.findViewById(R.id.imageNew);

                try {
                    holder.tvAgencyName.setTypeface(font);
                    holder.tvCampaignName.setTypeface(font);
                    holder.tvRemaining.setTypeface(font);

                } catch (Exception e) {

                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderMarketPlaceRow) convertView.getTag();
            }

            int resource_back = R.drawable.listitem_bg1;

            getResources().getColor(R.color.cat_other);

            if (item.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(), "GIFT_CAT_RESTAURANT"))) { //Restaurant
            } else if (item.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(), "GIFT_CAT_DESSERTS"))) { //Cafe
            } else if (item.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(), "GIFT_CAT_BEAUTY"))) { //Beauty
            } else if (item.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getActivity().getApplicationContext(), "GIFT_CAT_MUSIC"))) { //Music
            }

            try {
                convertView.setBackgroundResource(resource_back);
            } catch (Exception e) {

            }

            holder.tvAgencyName.setText(item.AgencyName);
            holder.tvCampaignName.setText(item.Name);

            // Remaining stock is shown to admins only, with digit grouping: Qty 1234567 reads as
            // the campaign_remain text followed by 1,234,567. The else branches hide the text so a
            // recycled row does not keep it.
            if (getActivity() != null) {
                if (UserLogin.IS_ADMIN(getActivity().getApplicationContext())) {
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    String strCampaign_remain = "";
                    try {
                        strCampaign_remain = getActivity().getString(R.string.campaign_remain) + " " + formatter.format(item.Qty);
                    } catch (Exception e) {
                        LogUtil.LogI(TAG, "getView|Exception := " + e.toString());
                    }

                    holder.tvRemaining.setText(strCampaign_remain);
                    holder.tvRemaining.setVisibility(View.VISIBLE);
                } else {
                    holder.tvRemaining.setVisibility(View.GONE);
                }
            } else {
                holder.tvRemaining.setVisibility(View.GONE);
            }

            // "new" badge for recent campaigns that still have stock
            double dblRemain = Double.valueOf(item.Quantity) - Double.valueOf(item.ItemCountSold);
            // Example: Quantity 100 and ItemCountSold 40 leave 60, so the badge shows if
            // DayProceed is 2 or less; 100 sold leaves 0 and hides it.
            if (item.DayProceed <= 2 && dblRemain > 0) {
                holder.imageNew.setVisibility(View.VISIBLE);
            } else {
                holder.imageNew.setVisibility(View.GONE);
            }

            final String img_url = item.FullImageUrlMedium();
            // Glide ties the request to the activity, shows the placeholder until the image loads,
            // and caches on disk both the downloaded image and its resized form.
            Glide.with(getActivity())
                    .load(img_url)
                    .placeholder(R.drawable.loading_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imgCampaign);

            return convertView;

        }

    }

    /**
     * Handles one campaign request, keeping its first-load flag and cache name.
     */
    public class GetCampaignListener extends AsyncHttpResponseHandler {

        private boolean gIsFirstLoad = false;
        private String gCacheName = "";

        public GetCampaignListener(boolean is_first_load, String cache_name) {
            this.gIsFirstLoad = is_first_load;
            this.gCacheName = cache_name;
        }

        /**
         * Only a 200 response changes the list: a first load drops the old items so the page
         * replaces them. The page is cached only when it held items; a first page overwrites the
         * base file read at startup, later pages go to files such as campaign_5-1. Any status ends
         * the pull after one second and clears gIsLoading at once.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            String response_text = StringUtil.NewString(responseBody);

            if (statusCode == 200) {

                if (gIsFirstLoad) {
                    gCampaignViews = null;
                }
                ProcessJsonCampaign(response_text, false);
                if (gIsHasData) {
                    if (gCacheName != null && !gCacheName.equals("")) {
                        if (gIsFirstLoad) {
                            LocalFileHelper.clearCatchInSD(this.gCacheName, getActivity());
                            LocalFileHelper.saveCatchToSD(this.gCacheName, response_text, getActivity());
                        } else {
                            LocalFileHelper.saveCatchToSD(this.gCacheName + "-" + gLoadMoreCount, response_text, getActivity());
                        }
                    }
                }

            }

            gListAward.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gListAward.onRefreshComplete();
                }
            }, 1000);

            gIsLoading = false;
        }

        /**
         * Failures run the same code; with a status other than 200 only the pull end and the
         * gIsLoading clear happen.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            onSuccess(statusCode, headers, responseBody);
        }
    }

}
