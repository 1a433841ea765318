/*
 * Static fields that the whole app reads and writes: font asset paths (all three point to the same
 * file), numbered Facebook, GA and GCM ids, partner and category codes, API base paths, shared
 * Activity and fragment handles, and queues of pending point, badge and popup events. Nothing here
 * runs any logic. Each value is what its last assignment left, so code that reads a mutable field
 * depends on whoever set it first.
 */
package com.pelleren.samsung.af;

import android.app.Activity;
import android.content.Context;

import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.activity.MainMenuFragment;
import com.pelleren.samsung.af.bean.BadgeAlert;
import com.pelleren.samsung.af.bean.MessagePopup;

import java.util.LinkedList;
import java.util.Queue;

/*
 * เก็บค่าตัวแปรที่ใช้งานร่วมกันทั้งแอพ
 * */
public class AppSetting {

    public static final String FONTS_DEFAULT = "fonts/calibri.ttf";
    public static final String FONTS_DEFAULT_HEADER = "fonts/calibri.ttf";
    public static final String FONTS_DEFAULT_LOGO = "fonts/calibri.ttf";

    /**
     * Unlike the numbered constants below, these two start empty and can be reassigned.
     * GCMIntentService passes NOTIFICATION_ID_APP to its superclass in its constructor, so the
     * field has to be set before the service is created. Otherwise the base class receives the
     * empty string.
     */
    public static String APP_ID_FACEBOOK = "";
    public static String NOTIFICATION_ID_APP = "";

    public static final String APP_ID_FACEBOOK1 = "YOUR_FACEBOOK_APP_ID_1";
    public static final String APP_ID_FACEBOOK2 = "YOUR_FACEBOOK_APP_ID_2";
    public static final String APP_ID_FACEBOOK3 = "YOUR_FACEBOOK_APP_ID_3";


    public static final String GA_TRACKING_ID_1 = "YOUR_GA_TRACKING_ID_1";
    public static final String GA_TRACKING_ID_2 = "YOUR_GA_TRACKING_ID_2";
    public static final String GA_TRACKING_ID_3 = "YOUR_GA_TRACKING_ID_3";

    public static final String NOTIFICATION_ID_1 = "YOUR_GCM_SENDER_ID_1";
    public static final String NOTIFICATION_ID_2 = "YOUR_GCM_SENDER_ID_2";
    public static final String NOTIFICATION_ID_3 = "YOUR_GCM_SENDER_ID_3";

    /**
     * Being static, these references stay reachable until something reassigns them or sets them to
     * null.
     */
    public static Activity M_ACTIVITY;
    public static MainMenuFragment M_MainMenuFragment;


    public static final String  IMEI_INVALID     = "004999010640000";

    public static final String SAVE_CATCH_MODE    = "PREF";

    public static int gIntDifferenceInXMoreThanInY = 30;

    public static int RESUME_TIME = 600;
    public static boolean IS_DISPLAY_LOG  = true;
    public static boolean IS_AUTO_GOTO_HISTORY  = false;

    /*===Sponser ID===*/

    public static String SPONSOR_PAGES = "";

    public static CampaignListActivity gCampaignListActivity;

    public static String SPONSOR_ID_1 = "6";
    public static String SPONSOR_ID_2 = "4";
    public static String SPONSOR_ID_3 = "2";
    public static String CATGRP_1 = "8";
    public static String CATGRP_2 = "10";
    public static String CATGRP_3 = "9";

    public static String PATH_ROOT_BUZZEBEES = "SamsungAfrica";
    public static String AUTH_BUZZEBEES_PREFIX = "samsung_africa";
    public static String UriPlayStoreGift = "com.pelleren.samsung.af";

    public static String API_URL_BUZZEBEES = "https://api.example/"; //path request api
    public static String API_URL_BZBS_BLOB	       = "https://storage.example/"; //path storage on cloud


    /**
     * These are unbounded FIFO queues: offer or add appends at the tail and poll takes from the
     * head. Poll returns null once a queue is empty. LinkedList is not synchronized, so producers
     * and consumers on different threads have to coordinate their access.
     */
    public static Queue<Integer> QUEUE_POINTS=new LinkedList<Integer>();
    public static Queue<BadgeAlert> QUEUE_BADGEALERTS=new LinkedList<BadgeAlert>();
    public static Queue<MessagePopup> QUEUE_MESSAGEPOPUPS=new LinkedList<MessagePopup>();
    public static String gLastUpdate="";
    public static Context APP_CONTEXT;


}
