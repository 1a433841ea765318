/*
 * Groups a MarketReview with its like image, progress bar, text, layout and root views, plus
 * retry_count starting at zero; nothing here changes them.
 */
package com.pelleren.samsung.af.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TagLikeMarketReview {
    public MarketReview marketReview;
    public ImageView imgLike;
    public ProgressBar pbImgLike;
    public TextView tvLike;
    public RelativeLayout layoutLike;
    public View viewRoot;
    public int retry_count = 0;
}
