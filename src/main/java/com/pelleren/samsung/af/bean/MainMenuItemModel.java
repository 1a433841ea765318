/*
 * Model for one menu row. The name and title constructors always set type to 1, while the no-arg
 * constructor leaves type and newCount at 0. The noti_ and history_ groups are not set by any
 * constructor; callers fill whichever group the row needs.
 */
package com.pelleren.samsung.af.bean;

public class MainMenuItemModel {
    public int type;
    public String header = "";
    public String name = "";
    public String title = "";
    public String title2 = "";
    public int newCount;

    public String noti_id = "";
    public String noti_cat_id = "";
    public String noti_detail = "";
    public String noti_agency_id = "";
    public boolean noti_play_animation = false;

    public Purchasing history_purchasing = null;
    public String history_id = "";
    public String history_campaign_id = "";
    public String history_cat_id = "";
    public String history_type = "";
    public String history_detail = "";
    public String history_agencyid = "";
    public String history_agencyname = "";
    public String history_serial = "";
    public String history_barcode = "";
    public String history_privilege_message = "";
    public long history_redeem_date;
    public long history_current_date;
    public int history_minutes_valid_after_used;
    public int history_location_agency_id;
    public boolean history_play_animation = false;

    public MainMenuItemModel() {
    }

    /**
     * Delegates to the four-argument constructor with a count of 0, so the row gets type 1 like
     * any named row.
     */
    public MainMenuItemModel(String name, String title, String title2) {
        this(name, title, title2, 0);
    }

    public MainMenuItemModel(String name, String title, String title2, int newCount) {
        type = 1;
        this.name = name;
        this.title = title;
        this.title2 = title2;
        this.newCount = newCount;
    }

    public void setCount(int newCount) {
        this.newCount = newCount;
    }
}
