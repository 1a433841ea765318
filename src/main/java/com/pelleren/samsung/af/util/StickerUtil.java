/*
 * Keeps sticker sets in two static caches and in private preferences, and refreshes them from the
 * server. loadStickerSet chains two GET requests: the first stores the sticker order through
 * UserLogin, and only then does the second fetch the sets. InitStickerSets orders those sets by
 * the stored order and, when any of them parse, saves them as raw JSON. STICKER_SETS and
 * STICKERS_MAPPING serve the caches and reparse the saved JSON while the set list is empty.
 */
package com.pelleren.samsung.af.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.Sticker;
import com.pelleren.samsung.af.bean.StickerSet;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerUtil {
    /**
     * Name of the private preferences file that holds the sets JSON under the key StickerSets.
     */
    public static String PREF_KEY_STICKER = "Sticker";

    /**
     * Lookup from sticker Text to Sticker, built by InitStickerMapping; it is null before the
     * first build and counts as unbuilt while empty.
     */
    private static HashMap gStickersMapping;
    /**
     * Sets in display order; an empty list counts as not loaded, so STICKER_SETS reparses storage
     * on each call until a set loads.
     */
    private static ArrayList<StickerSet> gStickerSets;

    private final static String LOGCAT = "buzzebees.sticker";

    /**
     * Returns the saved JSON, or an empty string when none is saved; the key must match the one in
     * SetStickerSets.
     */
    public static String GetStickerSets(Context appContext)
    {
        SharedPreferences pref_sticker = appContext.getSharedPreferences(PREF_KEY_STICKER, Context.MODE_PRIVATE);
        String PREF_KEY_STICKER_SETS = "StickerSets";
        return pref_sticker.getString(PREF_KEY_STICKER_SETS, "");
    }

    public static boolean SetStickerSets(Context appContext, String sticker_sets)
    {
        SharedPreferences pref_sticker = appContext.getSharedPreferences(PREF_KEY_STICKER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref_sticker.edit();
        String PREF_KEY_STICKER_SETS = "StickerSets";
        editor.putString(PREF_KEY_STICKER_SETS, sticker_sets);
        return editor.commit();
    }

    /**
     * Serves the cached sets when any exist; otherwise it reparses the stored JSON, leaving the
     * cache empty if nothing is stored. A null context gets a fresh empty list and leaves the
     * cache untouched.
     */
    public static ArrayList<StickerSet> STICKER_SETS(Context appContext)
    {
        if (gStickerSets != null && gStickerSets.size() > 0)
            return gStickerSets;
        else if (appContext != null) {
            gStickerSets = new ArrayList<>();

            String sticker_sets = GetStickerSets(appContext);
            if (sticker_sets != null && !sticker_sets.equals(""))
                InitStickerSets(sticker_sets, appContext);

            return gStickerSets;
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * With a null context nothing is built, so the stale value comes back: null, or an empty map.
     */
    public static HashMap<String, Sticker> STICKERS_MAPPING(Context appContext) {
        if (gStickersMapping != null && gStickersMapping.size() > 0)
            return gStickersMapping;
        else {
            InitStickerMapping(appContext);
            return gStickersMapping;
        }
    }

    /**
     * The cache is replaced first, so invalid JSON or an empty array leaves it empty rather than
     * holding the old sets.
     */
    private static void InitStickerSets(String sticker_sets, Context appContext) {
        try {
            gStickerSets = new ArrayList<>();

            ArrayList<StickerSet> parsedStickerSets = new ArrayList<>();
            ArrayList<StickerSet> orderedStickerSets = new ArrayList<>();
            JSONArray jsonRoot  = new JSONArray(sticker_sets);
            if (jsonRoot.length() > 0) {
                //I. Prepare Local Sticker Order
                String strStickerOrder = UserLogin.GetStickerOrder(appContext);
                // The order is stored as a JSON-style array of names and is flattened here to a
                // comma list, so ["Cats","Dogs"] gives Cats and Dogs. Spaces are kept, so a name
                // matches only when it is equal apart from case. Only an order made of bare commas
                // yields no entries and takes the unordered branch.
                String[] strStickerOrderArray = strStickerOrder.replace("[", "").replace("]", "").replace("\"", "").split(",");
                if (strStickerOrderArray.length > 0) {
                    //II. Prepare Temp Sticker Sets
                    JSONObject json_stickerset;
                    for (int i = 0; i < jsonRoot.length(); i++) {
                        // An element that is not an object is logged and skipped, so one bad entry
                        // does not drop the others.
                        try {
                            json_stickerset = jsonRoot.getJSONObject(i);
                            parsedStickerSets.add(new StickerSet(json_stickerset));
                        }
                        catch (JSONException e) {
                            LogUtil.LogI(LOGCAT, "(InitStickerSets|JSONException|for|1):" + e.getMessage());
                        }
                    }

                    //III. Order Temp Sticker Sets
                    String strOrder;
                    // Walks the order names, not the sets, so the output follows the stored order.
                    // With parsed sets A, B, C and order c,a this gives C, A.
                    for (int i = 0; i < strStickerOrderArray.length; i++) {
                        strOrder = strStickerOrderArray[i];
                        for (int j = 0; j < parsedStickerSets.size(); j++) {
                            StickerSet stickerSet = parsedStickerSets.get(j);
                            if (stickerSet.Name.toLowerCase().equals(strOrder.toLowerCase()))
                                orderedStickerSets.add(stickerSet);
                        }
                    }

                    //IV. Append sets missing from the order
                    for (int i = 0; i < parsedStickerSets.size(); i++) {
                        // Sets missing from the order follow in server order, so the example ends
                        // as C, A, B.
                        StickerSet stickerSet = parsedStickerSets.get(i);
                        boolean blnAdded = false;

                        for (int j = 0; j < orderedStickerSets.size(); j++) {
                            StickerSet orderedSet = orderedStickerSets.get(j);
                            if (orderedSet.Name.toLowerCase().equals(stickerSet.Name.toLowerCase())) {
                                blnAdded = true;

                                break;
                            }
                        }

                        if(!blnAdded)
                            orderedStickerSets.add(stickerSet);
                    }

                    //V. Save Final
                    gStickerSets = orderedStickerSets;
                }
                else {
                    JSONObject json_stickerset;
                    for (int i = 0; i < jsonRoot.length(); i++) {
                        try {
                            json_stickerset = jsonRoot.getJSONObject(i);
                            gStickerSets.add(new StickerSet(json_stickerset));
                        }
                        catch (JSONException e) {
                            LogUtil.LogI(LOGCAT, "(InitStickerSets|JSONException|for|2):" + e.getMessage());
                        }
                    }
                }

                // Rebuilt after every parse that loads a set, so the lookup reflects the sets just
                // loaded. With none, the rebuild would read the stored sets back through
                // STICKER_SETS, which parses again.
                if (gStickerSets.size() > 0)
                    InitStickerMapping(appContext);
            }
        } catch (JSONException e) {
            // Failures are only logged, so gStickerSets keeps what it held when the exception hit:
            // the empty list from the start unless step V already ran.
            LogUtil.LogI(LOGCAT, "(InitStickerSets|JSONException):" + e.getMessage());
        } catch(Exception e) {
            LogUtil.LogI(LOGCAT, "(InitStickerSets|Exception):" + e.getMessage());
        }
    }

    /**
     * Keys are sticker Text, so when two stickers share a Text the one in the later set wins; a
     * sticker that throws is skipped.
     */
    private static void InitStickerMapping(Context appContext) {
        try {
            if (appContext != null) {
                gStickersMapping = new HashMap<String, Sticker>();
                for (int i = 0; i < STICKER_SETS(appContext).size(); i++) {
                    for (int j = 0; j < STICKER_SETS(appContext).get(i).stickers.size(); j++) {
                        try {
                            String key = STICKER_SETS(appContext).get(i).stickers.get(j).Text;
                            Sticker value = STICKER_SETS(appContext).get(i).stickers.get(j);
                            gStickersMapping.put(key, value);
                        } catch (Exception e) {
                            LogUtil.LogI(LOGCAT, "(InitStickerMapping|Exception|skip):" + e.getMessage());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            LogUtil.LogI(LOGCAT, "(InitStickerMapping|Exception):" + e.getMessage());
        }
    }

    /**
     * The order request goes first because parsing the sets reads the stored order; both responses
     * arrive on HTTP callbacks after this method returns.
     */
    public static void loadStickerSet(Context appContext) {
        String url = AppSetting.API_URL_BUZZEBEES + "api/config/samsunggift_sticker";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(appContext, url, new GetStickerOrderListener(appContext));
    }

    private static class GetStickerSetListener extends AsyncHttpResponseHandler {
        private Context gAppContext;
        public GetStickerSetListener(Context appContext) {
            gAppContext = appContext;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(LOGCAT, "(GetStickerSetListener|onComplete)response={" + statusCode + "}:" + response_text);

            // Only status 200 is handled; any other success code leaves the caches and storage
            // unchanged.
            switch (statusCode) {
                case 200:
                    try {
                        InitStickerSets(response_text, gAppContext);

                        // The text is saved only when a set parsed, so an empty or broken response
                        // keeps the old stored JSON, which the now-empty cache reloads on the next
                        // STICKER_SETS call.
                        if (gStickerSets.size() > 0)
                            SetStickerSets(gAppContext, response_text);
                    }
                    catch (Exception e) {
                        LogUtil.LogI(LOGCAT, "(GetStickerSetListener|onComplete|Exception):" + e.getMessage());
                    }
                    break;
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            String response_text = StringUtil.NewString(responseBody);
        }
    }

    private static class GetStickerOrderListener extends AsyncHttpResponseHandler {
        private Context gAppContext;
        public GetStickerOrderListener(Context appContext) {
            gAppContext = appContext;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI("vat_vat", "(GetStickerOrderListener|onComplete)response={" + statusCode + "}:" + response_text);

            switch (statusCode) {
                case 200:
                    try {
                        // A body that is not a JSON object throws here and is logged, so the sets
                        // request is never sent.
                        JSONObject jsonRoot = new JSONObject(response_text);
                        LogUtil.LogI("vat_vat", "JsonUtil.getString(jsonRoot, \"sticker_order\") " + JsonUtil.getString(jsonRoot, "sticker_order"));
                        UserLogin.SetStickerOrder(gAppContext, JsonUtil.getString(jsonRoot, "sticker_order"));

                        String url = AppSetting.API_URL_BUZZEBEES + "api/stickerset";
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.get(gAppContext, url, new GetStickerSetListener(gAppContext));
                    }
                    catch (Exception e) {
                        LogUtil.LogI(LOGCAT, "(GetStickerOrderListener|onComplete|Exception):" + e.getMessage());
                    }
                    break;
            }
        }

        /**
         * A failed request here or in the sets call leaves the stored order and sets as they were.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            String response_text = StringUtil.NewString(responseBody);
        }
    }
}
