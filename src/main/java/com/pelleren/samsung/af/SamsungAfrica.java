/*
 * Sets up the application at start and offers static helpers that send Google Analytics events,
 * screen views and timings. onCreate initializes the Facebook SDK, makes kit55p.ttf the default
 * Calligraphy font, loads the same file as fontBold and keeps this instance in static fields. The
 * send helpers pass that stored context to getDefaultTracker, which lazily builds one shared
 * Tracker, so onCreate has to run before any helper is called. Each helper catches every exception
 * and only logs it, so an exception from analytics does not reach the caller.
 */
package com.pelleren.samsung.af;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;

import com.pelleren.samsung.af.util.LogUtil;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SamsungAfrica extends MultiDexApplication {
    /**
     * Groups thousands with commas and keeps at most two decimals, e.g. 1234567.891 formats as
     * "1,234,567.89".
     */
    public static DecimalFormat formatter = new DecimalFormat("#,###,###.##");
    public static Typeface fontBold;
    public static Application application;
    /**
     * Shared tracker, built on first use by getDefaultTracker and cleared by resetTracker.
     */
    public static Tracker mTracker;
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();

        SamsungAfrica.application = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/kit55p.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        fontBold = Typeface.createFromAsset(this.getAssets(), "fonts/kit55p.ttf");

        // Stored for the static analytics helpers, which have no context of their own.
        mContext = this;
    }


    public static void resetTracker() {
        // The next getDefaultTracker call reads the app id again and builds a new tracker.
        mTracker = null;
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker.
     */
    public static synchronized Tracker getDefaultTracker(Context mContext) {
        if (mTracker == null) {
            try {
                // Retrieve tracker object
                GoogleAnalytics.getInstance(mContext);
                GoogleAnalytics analytics = GoogleAnalytics
                        .getInstance(mContext);

                // Hits are queued on the device and sent in batches every 300 seconds.
                analytics.setLocalDispatchPeriod(300);

                // Pick the tracking id that belongs to the configured app id
                if (UserLogin.GetAppID(mContext).equals(AppSetting.APP_ID_FACEBOOK1)) {
                    mTracker = analytics.newTracker(AppSetting.GA_TRACKING_ID_1);
                } else if (UserLogin.GetAppID(mContext).equals(AppSetting.APP_ID_FACEBOOK2)) {
                    mTracker = analytics.newTracker(AppSetting.GA_TRACKING_ID_2);
                } else if (UserLogin.GetAppID(mContext).equals(AppSetting.APP_ID_FACEBOOK3)) {
                    mTracker = analytics.newTracker(AppSetting.GA_TRACKING_ID_3);
                } else {
                    throw new RuntimeException("Unknow application.");
                }

                // Exception reporting, advertising id collection and automatic activity tracking
                // are all off, so screens are recorded only through sendAnalyticsScreen.
                mTracker.enableExceptionReporting(false);
                mTracker.enableAdvertisingIdCollection(false);
                mTracker.enableAutoActivityTracking(false);

            } catch (Exception e) {
                // Every failure above, including an unmatched app id, is rethrown with this fixed
                // message and without the original exception as its cause; for an unmatched app id
                // mTracker stays null, so the next call tries again.
                throw new RuntimeException("init context not null");
            }
        }
        return mTracker;
    }

    public static void sendAnalyticsEvent(String category, String action,
                                          String label, Long value) {
        // Any exception, including the one getDefaultTracker throws, is logged with the event
        // fields instead of propagating.
        try {
            getDefaultTracker(mContext).send(
                    new HitBuilders.EventBuilder().setCategory(category)
                            .setAction(action).setLabel(label).setValue(value)
                            .build());
            LogUtil.LogI("GAAnalytics", "category=" + category + "|action="
                    + action + "|label=" + label + "|value=" + value);
        } catch (Exception ex) {
            LogUtil.LogE("GAAnalytics", "ERROR(" + ex.getMessage()
                    + "):category=" + category + "|action=" + action + "|label="
                    + label + "|value=" + value);
        }
    }

    public static void sendAnalyticsEvent(String category, String action,
                                          String label) {
        try {
            // Same as the four-argument form but with no value on the event.
            getDefaultTracker(mContext).send(
                    new HitBuilders.EventBuilder().setCategory(category)
                            .setAction(action).setLabel(label).build());

            LogUtil.LogI("GAAnalytics", "category=" + category + "|action="
                    + action + "|label=" + label);
        } catch (Exception ex) {
            LogUtil.LogE("GAAnalytics", "ERROR(" + ex.getMessage()
                    + "):category=" + category + "|action=" + action + "|label="
                    + label);
        }
    }

    public static void sendAnalyticsEvent(String category, String action) {
        try {
            getDefaultTracker(mContext).send(
                    new HitBuilders.EventBuilder().setCategory(category)
                            .setAction(action).build());

            LogUtil.LogI("GAAnalytics", "category=" + category + "|action="
                    + action);
        } catch (Exception ex) {
            LogUtil.LogE("GAAnalytics", "ERROR(" + ex.getMessage()
                    + "):category=" + category + "|action=" + action);
        }
    }

    public static void sendAnalyticsScreen(String screen) {
        try {
            Tracker t = getDefaultTracker(mContext);
            // The screen name stays set on the shared tracker, so later hits from any helper also
            // carry it.
            t.setScreenName(screen);
            t.send(new HitBuilders.AppViewBuilder().build());

            LogUtil.LogI("GAAnalytics", "screen=" + screen);
        } catch (Exception ex) {
            LogUtil.LogE("GAAnalytics", "ERROR(" + ex.getMessage() + "):screen="
                    + screen);
        }

    }

    public static void sendAnalyticsTiming(String category, String name, String label, long spent_time) {
        try {
            // Sends spent_time as the timing value and name as its variable.
            getDefaultTracker(mContext).send(
                    new HitBuilders.TimingBuilder()
                            .setCategory(category)
                            .setValue(spent_time)
                            .setVariable(name)
                            .setLabel(label)
                            .build()
            );

            LogUtil.LogI("GAAnalytics", "Timing:category=" + category + "|name=" + name + "|label=" + label + "|spent_time=" + spent_time);
        } catch (Exception ex) {
            LogUtil.LogE("GAAnalytics", "ERROR(" + ex.getMessage() + "):Timing:category=" + category + "|name=" + name + "|label=" + label + "|spent_time=" + spent_time);
        }
    }
}
