/*
 * Looks up campaigns by numeric ID and lists them. doCampaignID reads the typed ID, and
 * getCampaign sends an async GET to the campaign API. GetCampaignListener parses the JSON into a
 * CampaignView, appends it to gCampaignViews and rebuilds the adapter inside runOnUiThread.
 * Results accumulate, so each lookup adds a row, and tapping a row passes the CampaignView at that
 * position to CampaignDetailActivity. CampaignListAdapter sets each row's color and background by
 * comparing its category with IDs read from the admin config.
 */
package com.pelleren.samsung.af.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.SharedPreferencesUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdminCampaignActivity extends FragmentActivity {

    private final String LOGCAT = "AdminCampaignActivity";
    private Handler mHandler;
    private String TAG = AdminCampaignActivity.class.getName();
    private CampaignListAdapter gAdapter;
    /**
     * The response handler appends to this list, the adapter reads it and the click listener
     * indexes it; this class only ever adds entries, so a row's position is its index here.
     */
    private ArrayList<CampaignView> gCampaignViews = new ArrayList<CampaignView>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.admin_campaign);

        mHandler = new Handler();

        ListView listCampaign = (ListView) findViewById(R.id.listCampaign);

        listCampaign.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {

                    // The position indexes gCampaignViews directly because the adapter wraps that
                    // same list; any exception, such as a bad index, is logged instead of
                    // crashing.
                    CampaignView campaign = gCampaignViews.get(position);
                    Intent intent = new Intent(getApplicationContext(), CampaignDetailActivity.class);
                    intent.putExtra("campaign", campaign);
                    startActivity(intent);

                } catch (Exception ex) {
                    LogUtil.LogI("AdminCampaignActivity", "listCampaign.setOnItemClickListener:" + ex.getMessage());

                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    public void doCampaignID(View v) {
        EditText etCampaignID = (EditText) findViewById(R.id.etCampaignID);
        // The converted value goes straight into the request path with no range check of its own.
        int id = BBUtil.CTypeInteger(etCampaignID.getText().toString());
        getCampaign(id);

    }

    public void doBack(View v) {
        finish();

    }

    private void getCampaign(int id) {
        String url = "";
        // The id is placed in the path and the token and format are query parameters; for example,
        // id 42 gives ".../api/campaign/42?token=...&format=json".
        url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + id + "?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext()) + "&format=json";
        // the token is left out of the log
        LogUtil.LogI("AdminCampaignActivity", "url=" + AppSetting.API_URL_BUZZEBEES + "api/campaign/" + id);
        AsyncHttpClient client = new AsyncHttpClient();
        // Each lookup uses a new client, so repeated taps send separate requests, and each success
        // appends its own row.
        client.get(getApplicationContext(), url, new GetCampaignListener());

    }

    public class GetCampaignListener extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI("AdminCampaignActivity", "response_code=" + statusCode + ",response_text=" + response_text);

            // Computed once so both error branches can choose a detailed or plain message; if the
            // check throws, the flag stays false and the plain text is shown.
            boolean blnIsAdmin = false;
            try {
                if (UserLogin.IS_ADMIN(getApplicationContext())) {
                    blnIsAdmin = true;
                }
            } catch (Exception ex) {
                LogUtil.LogI(TAG, "Exception := " + ex.toString());

            }

            if (statusCode == 200) {
                try {
                    // A JSON or CampaignView parsing error jumps to the catch below before the
                    // list is changed.
                    JSONObject jsonRoot = new JSONObject(response_text);
                    CampaignView campaign = new CampaignView(jsonRoot);
                    // Duplicates are kept, so looking up the same ID twice shows two rows.
                    gCampaignViews.add(campaign);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ListView listCampaign = (ListView) findViewById(R.id.listCampaign);
                            // Each success builds a new adapter instead of notifying the old one;
                            // right after the add the list has at least one entry, so setAdapter
                            // gets the adapter.
                            gAdapter = new CampaignListAdapter(getApplicationContext(), gCampaignViews);

                            if (gCampaignViews != null && gCampaignViews.size() > 0) {
                                listCampaign.setAdapter(gAdapter);

                            } else {
                                listCampaign.setAdapter(null);
                            }

                        }
                    });

                } catch (Exception ex) {
                    if (blnIsAdmin) {
                        showToast("Invalid campaign data format!\r\n" + ex.getMessage());

                    } else {
                        showToast("Invalid campaign data format!");

                    }
                }

            } else {
                // Reached for a 2xx status other than 200; admins also see the status and the raw
                // body.
                if (blnIsAdmin) {
                    showToast("Can not get campaign data!\r\n" + statusCode + "\r\n" + response_text);

                } else {
                    showToast("Can not get campaign data!");

                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Failures go to the shared dialog helper rather than to showToast.
            DialogUtil.showDialogHttpFailure(AdminCampaignActivity.this, statusCode, headers, responseBody, error);
        }
    }

    private void showToast(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(AdminCampaignActivity.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    class CampaignListAdapter extends BaseAdapter {
        private LayoutInflater gInflater;
        private ArrayList<CampaignView> data;
        private Typeface font;

        public CampaignListAdapter(Context c, ArrayList<CampaignView> d) {
            gInflater = (LayoutInflater) c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = d;
            // The font is loaded for each new adapter, and a new adapter is built on every
            // successful lookup, so each lookup loads the font again.
            font = Typeface.createFromAsset(c.getAssets(), "fonts/calibri.ttf");

        }

        @Override
        public int getCount() {
            return data.size();

        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the CampaignView, so callers that need the campaign
            // index gCampaignViews, as the click listener does.
            return position;

        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final CampaignView campaign = data.get(position);
            ViewHolderMarketPlaceRow holder;
            int bg_color = R.color.cat_all;
            int resource_back = R.drawable.listitem_bg1;

            // Inflates a row and caches its child views only when there is no recycled view with a
            // holder tag; otherwise the cached holder is reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = gInflater.inflate(R.layout.campaign_list_row, parent, false);

                holder = new ViewHolderMarketPlaceRow();
                holder.imgCampaign = (ImageView) convertView
                        .findViewById(R.id.imgCampaign);

                holder.tvAgencyName = (TextView) convertView
                        .findViewById(R.id.tvAgencyName);

                holder.tvCampaignName = (TextView) convertView
                        .findViewById(R.id.tvCampaignName);

                holder.tvRemaining = (TextView) convertView
                        .findViewById(R.id.tvRemaining);

                holder.imageNew = (ImageView) convertView.findViewById(R.id.imageNew);

                try {
                    holder.tvAgencyName.setTypeface(font);
                    holder.tvCampaignName.setTypeface(font);
                    holder.tvRemaining.setTypeface(font);

                } catch (Exception ex) {

                }

                convertView.setTag(holder);

            } else {
                holder = (ViewHolderMarketPlaceRow) convertView.getTag();
            }

            // Category IDs are read from the admin config on every bind. The first match wins, and
            // an unmatched category falls back to the "all" color and the first background. Every
            // branch replaces the resource ID first stored in bg_color with a resolved color
            // value.
            if (campaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getApplicationContext(), "GIFT_CAT_RESTAURANT"))) {
                bg_color = getResources().getColor(R.color.cat_restaurant);
                resource_back = R.drawable.listitem_bg2;

            } else if (campaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getApplicationContext(), "GIFT_CAT_DESSERTS"))) {
                bg_color = getResources().getColor(R.color.cat_desserts);
                resource_back = R.drawable.listitem_bg3;

            } else if (campaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getApplicationContext(), "GIFT_CAT_BEAUTY"))) {
                bg_color = getResources().getColor(R.color.cat_beauty);
                resource_back = R.drawable.listitem_bg4;

            } else if (campaign.CategoryID.equals(SharedPreferencesUtil.GetAdminConfig(getApplicationContext(), "GIFT_CAT_MUSIC"))) {
                bg_color = getResources().getColor(R.color.cat_music);
                resource_back = R.drawable.listitem_bg5;

            } else {
                bg_color = getResources().getColor(R.color.cat_all);

                resource_back = R.drawable.listitem_bg1;
            }

            try {
                convertView.setBackgroundResource(resource_back);
            } catch (Exception ex) {

            }

            holder.tvAgencyName.setTextColor(bg_color);
            holder.tvAgencyName.setText(campaign.AgencyName);

            holder.tvCampaignName.setText(campaign.Name);

            // Only admins see the remaining quantity, with thousands separators, so 1234567 shows
            // as 1,234,567.
            if (UserLogin.IS_ADMIN(getApplicationContext())) {
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                holder.tvRemaining.setText(getString(R.string.campaign_remain) + " " + formatter.format(campaign.Qty));
                holder.tvRemaining.setVisibility(View.VISIBLE);
            } else {
                holder.tvRemaining.setVisibility(View.GONE);
            }

            // "new" badge for recent campaigns that are not sold out
            double dblRemain = Double.valueOf(campaign.Quantity) - Double.valueOf(campaign.ItemCountSold);
            // For example, Quantity 100 with ItemCountSold 100 leaves 0, which hides the badge
            // even when DayProceed is 1.
            if (campaign.DayProceed <= 2 && dblRemain > 0) {
                holder.imageNew.setVisibility(View.VISIBLE);

            } else {
                holder.imageNew.setVisibility(View.GONE);
            }

            String img_url = campaign.FullImageUrlMedium();
            // Glide shows the placeholder until the image loads and, with DiskCacheStrategy.ALL,
            // keeps both the source and the resized image on disk.
            Glide.with(getApplicationContext()).load(img_url)
                    .placeholder(R.drawable.loading_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imgCampaign);

            return convertView;
        }

        /**
         * Stored as the row's tag so recycled rows skip the findViewById lookups.
         */
        class ViewHolderMarketPlaceRow {
            public ImageView imgCampaign;
            public TextView tvAgencyName;
            public TextView tvCampaignName;
            public TextView tvRemaining;
            public ImageView imageNew;
        }
    }
}
