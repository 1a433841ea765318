/*
 * Shows one review with its replies as a list and lets the user like it and post a reply. The
 * review itself is drawn as a fixed header row. When it has more than two replies, a "previous"
 * header row loads older ones, and a reply box outside the list posts new ones. The activity
 * starts either with a MarketReview extra, in which case the layout is built at once and replies
 * come from a local cache and then the server, or with only a BuzzKey, in which case the review is
 * fetched first. Replies live in gMarketReviews, which the adapter shares; the HTTP listeners
 * change it on the UI thread and then call setLayoutByReview. gLoading lets only one reply request
 * start at a time, and gIsChanged makes back return the updated review as the result.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.MarketReview;
import com.pelleren.samsung.af.bean.Sticker;
import com.pelleren.samsung.af.bean.TagLikeMarketReview;
import com.pelleren.samsung.af.util.AnimationPoint;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.StickerUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the reply list, the header rows, the reply box and the HTTP listeners that fill
 * them; all list and view changes happen on the UI thread through runOnUiThread or gHandler.
 */
public class MarketReviewOfReviewActivity extends FragmentActivity {

    /**
     * Bundle keys for the list's saved state, its first visible row index and that row's pixel
     * offset; written in onSaveInstanceState and read in restoreInstanceState.
     */
    private static final String ITEM_POSITION_KEY = "itemPosition";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String LIST_STATE_KEY = "listState";
    private String TAG = MarketReviewOfReviewActivity.class.getName();
    private TextView gTvPageHeader;
    private ListView gListMarketReview;
    private ProgressBar gPbLoadingReview;
    private ProgressBar gPbLoadingPrevious;
    private ImageView gIvLoadingPrevious;
    private TextView gTvCommentCount;
    private TextView gTvPreviousReview;
    private TextView gTxtPostComment;
    private Button gBtnPostComment;
    private Typeface gFontDefault;
    private RelativeLayout gLayoutRootPrevious;
    /**
     * Replies in display order. Older pages are inserted at index 0 and posted replies are
     * appended, so index 0 supplies the lastRowKey used for paging. A fresh load replaces this
     * list with a new instance.
     */
    private ArrayList<MarketReview> gMarketReviews = new ArrayList<MarketReview>();
    private MarketReviewOfReviewAdapter gAdapter;
    /**
     * True from the moment loadReviewOfReview sends a request until
     * GetReviewOfReviewRequestListener handles its answer; a second load requested meanwhile is
     * only logged and dropped.
     */
    private boolean gLoading = false;
    private Handler gHandler;
    /**
     * Empty-state row, added as a list header only while there are no replies and removed or
     * hidden once there are.
     */
    private View header_no_review_ListView;
    private View footerListView;
    /**
     * Set by the last reply response: true if it held at least one row. It decides whether the
     * "previous" row stays visible.
     */
    private boolean gIsHaveMoreData;
    /**
     * Reply whose row background was last tapped, set just before the context menu opens for it.
     */
    private MarketReview gCurrentReview;
    /**
     * The review whose replies are shown. Its CommentCount, Likes and IsLiked are changed in place
     * and it is returned in the result intent when gIsChanged is set.
     */
    private MarketReview paramMarketReview;

    /**
     * Set once a reply has been posted; it makes back or the header button return RESULT_OK with
     * the updated review instead of a plain finish.
     */
    private boolean gIsChanged = false;
    /**
     * Scroll state kept up to date by the scroll listener and onSaveInstanceState, and applied in
     * onResume and after an older page is prepended.
     */
    private Parcelable mListState = null;
    private int mListPosition = 0;
    private int mItemPosition = 0;

    /**
     * Builds the screen by one of two paths. If the intent carries a review, the layout is built
     * now. If it carries only a BuzzKey, the review is requested first and the layout waits for
     * the response.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            LogUtil.LogI(TAG, "public void onCreate(Bundle savedInstanceState != null) {");
        } else {
            LogUtil.LogI(TAG, "public void onCreate(Bundle savedInstanceState == null) {");
        }
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.market_review_of_review_list);
        gHandler = new Handler();

        // Font shared by the header row, the reply box and every reply row; it must exist before
        // initialLayout, which calls addHeaderAndFooter.
        gFontDefault = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

        paramMarketReview = (MarketReview) getIntent().getSerializableExtra("MarketReview");

        // No review extra: fetch it by key. The saved state is not read on this path, so a
        // recreated activity fetches again.
        if (paramMarketReview == null) {
            final String paramBuzzKey = getIntent().getStringExtra("BuzzKey");
            loadReviewByBuzzKey(paramBuzzKey);
        } else {
            initialLayout();
            // A first start shows cached replies and loads fresh ones. A recreated activity takes
            // its review, change flag and scroll position from the bundle.
            if (savedInstanceState == null) {
                setLayoutByCatch();
            } else {
                restoreInstanceState(savedInstanceState);
            }
        }
    }

    /**
     * Back with a posted reply finishes with RESULT_OK; every other key, and back with nothing
     * changed, gets the default handling. The header button calls this with a null event, which
     * only the changed branch, which never reads the event, receives.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A changed review is returned as the result, here and from the header button.
            if (gIsChanged) {
                // The Uri is only the intent's data; the updated paramMarketReview, with its
                // raised CommentCount and any like change, goes in the "review" extra.
                Uri uri = Uri.parse("content://someURI");
                Intent intent = new Intent(null, uri);
                intent.putExtra("review", paramMarketReview);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.LogI(TAG, "public void onStart() {");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.LogI(TAG, "public void onResume() {");

        // Reapplies the last known scroll position. On the BuzzKey path before the review has
        // arrived, gListMarketReview is still null and the exception is swallowed here.
        try {
            if (mListState != null) {
                gListMarketReview.onRestoreInstanceState(mListState);
            }
            // Index plus pixel offset: for example position 3 with offset -40 puts row 3 at the
            // top, scrolled 40 pixels up.
            gListMarketReview.setSelectionFromTop(mListPosition, mItemPosition);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.LogI(TAG, "public void onPause() {");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.LogI(TAG, "public void onStop() {");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.LogI(TAG, "public void onRestart() {");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.LogI(TAG, "public void onDestroy() {");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogUtil.LogI(TAG, "public void onSaveInstanceState(Bundle savedInstanceState) {");

        // Marker key: restoreInstanceState only reads the bundle when this key is present.
        savedInstanceState.putBoolean("onSaveInstanceState", true);
        savedInstanceState.putSerializable("paramMarketReview", paramMarketReview);
        savedInstanceState.putBoolean("gIsChanged", gIsChanged);

        try {
            mListState = gListMarketReview.onSaveInstanceState();
            savedInstanceState.putParcelable(LIST_STATE_KEY, mListState);

            mListPosition = gListMarketReview.getFirstVisiblePosition();
            savedInstanceState.putInt(LIST_POSITION_KEY, mListPosition);

            // The first child is the first visible row; its top is negative when that row is
            // partly scrolled off, and 0 is used when the list has no children.
            View itemView = gListMarketReview.getChildAt(0);
            mItemPosition = itemView == null ? 0 : itemView.getTop();

            savedInstanceState.putInt(ITEM_POSITION_KEY, mItemPosition);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Only logs; the bundle is read by restoreInstanceState, called from onCreate after
     * initialLayout has built the views.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.LogI(TAG, "public void onRestoreInstanceState(Bundle savedInstanceState) {");
    }

    /**
     * Takes the review and change flag back from the bundle, reloads cached and fresh replies,
     * then fills the scroll fields so that onResume can restore the position.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        LogUtil.LogI(TAG, "private void restoreInstanceState(Bundle savedInstanceState) {");

        if (savedInstanceState.containsKey("onSaveInstanceState")) {
            paramMarketReview = (MarketReview) savedInstanceState.getSerializable("paramMarketReview");
            gIsChanged = savedInstanceState.getBoolean("gIsChanged");

            setLayoutByCatch();

            try {
                mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
                mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
                mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Looks up the header views, wires the header button and scroll tracking, and builds the
     * review header, reply box, empty-state row and loading footer. It needs paramMarketReview set
     * first, because addHeaderAndFooter reads it.
     */
    private void initialLayout() {

        // Reference
        gTvPageHeader = (TextView) findViewById(R.id.tvPageHeader);
        gPbLoadingReview = (ProgressBar) findViewById(R.id.pbLoadingReview);
        gListMarketReview = (ListView) findViewById(R.id.listMarketReview);

        // With a posted reply the button goes through onKeyDown so the result is returned; without
        // one it finishes with no result.
        findViewById(R.id.layoutButtonHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gIsChanged) {
                    onKeyDown(KeyEvent.KEYCODE_BACK, null);
                } else {
                    MarketReviewOfReviewActivity.this.finish();
                }
            }
        });

        // Keeps the scroll fields current on every scroll so a later load of older replies can put
        // the user back on the same row.
        gListMarketReview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Skipped while there are no replies, so scrolling a list of header rows alone
                // does not overwrite the saved position.
                if (gMarketReviews.size() > 0) {

                    mListState = gListMarketReview.onSaveInstanceState();

                    // save index and top position
                    mListPosition = gListMarketReview.getFirstVisiblePosition();
                    View itemView = gListMarketReview.getChildAt(0);
                    mItemPosition = itemView == null ? 0 : itemView.getTop();

                }
            }
        });

        // Adding header And footer
        addHeaderAndFooter();

        try {
            Typeface font_header = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
            Typeface font_temp = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

            gTvPageHeader.setTypeface(font_header);
        } catch (Exception ex) {
        }

        // Create header no review
        header_no_review_ListView = getLayoutInflater().inflate(R.layout.header_no_review, null);

        // Create footer list view
        footerListView = getLayoutInflater().inflate(R.layout.wall_list_footer, null);
    }

    /**
     * Renders paramMarketReview with the same row layout the replies use and adds it as the first
     * list header. It then adds the "previous" row if needed and puts the reply box into
     * layoutReply. Header views must be added here, before setLayoutByReview sets the adapter,
     * because older platforms reject headers added after that.
     */
    private void addHeaderAndFooter() {

        View headerView = getLayoutInflater().inflate(R.layout.market_review_of_review_row, null);

        TextView tvTempForPhoto = (TextView) headerView.findViewById(R.id.tvTempForPhoto);
        ImageView imgProfile = (ImageView) headerView.findViewById(R.id.imgProfile);
        TextView tvDisplayName = (TextView) headerView.findViewById(R.id.tvDisplayName);
        RelativeLayout layoutPhoto = (RelativeLayout) headerView.findViewById(R.id.layoutPhoto);
        ImageView imgPhotoSmart = (ImageView) headerView.findViewById(R.id.imgPhotoSmart);
        RatingBar ratingBarPhoto = (RatingBar) headerView.findViewById(R.id.ratingBarPhoto);
        TextView tvLocationNamePhoto = (TextView) headerView.findViewById(R.id.tvLocationNamePhoto);
        TextView tvCreateTimePhoto = (TextView) headerView.findViewById(R.id.tvCreateTimePhoto);
        RatingBar ratingBarStatus = (RatingBar) headerView.findViewById(R.id.ratingBarStatus);
        RelativeLayout layoutCreateTime = (RelativeLayout) headerView.findViewById(R.id.layoutCreateTime);
        TextView tvCreateTime = (TextView) headerView.findViewById(R.id.tvCreateTime);
        TextView tvStatus = (TextView) headerView.findViewById(R.id.tvStatus);
        RelativeLayout layoutSeeMore = (RelativeLayout) headerView.findViewById(R.id.layoutSeeMore);

        RelativeLayout layoutLike = (RelativeLayout) headerView.findViewById(R.id.layoutLike);
        ProgressBar pbImgLike = (ProgressBar) headerView.findViewById(R.id.pbImgLike);
        ImageView imgLike = (ImageView) headerView.findViewById(R.id.imgLike);
        TextView tvLike = (TextView) headerView.findViewById(R.id.tvLike);
        ProgressBar progressBarLoadingIcon = (ProgressBar) headerView.findViewById(R.id.progressBarLoadingIcon);
        ImageView imgCommentIcon = (ImageView) headerView.findViewById(R.id.imgCommentIcon);
        gTvCommentCount = (TextView) headerView.findViewById(R.id.tvCommentCount);

        tvDisplayName.setTypeface(gFontDefault);
        tvLocationNamePhoto.setTypeface(gFontDefault);
        tvCreateTimePhoto.setTypeface(gFontDefault);
        tvCreateTime.setTypeface(gFontDefault);
        tvStatus.setTypeface(gFontDefault);
        tvLike.setTypeface(gFontDefault);
        gTvCommentCount.setTypeface(gFontDefault);

        // A review with an image uses the photo layout (photo, place name, photo time); without
        // one, the text layout shows the create-time row instead.
        boolean isPhotoLayout = false;
        if (!paramMarketReview.ImageUrl.equals("")) {
            isPhotoLayout = true;
        }

        if (isPhotoLayout) {
            tvTempForPhoto.setVisibility(View.VISIBLE);
            layoutPhoto.setVisibility(View.VISIBLE);
            ratingBarPhoto.setVisibility(View.VISIBLE);
            ratingBarStatus.setVisibility(View.GONE);
            layoutCreateTime.setVisibility(View.GONE);
        } else {
            tvTempForPhoto.setVisibility(View.VISIBLE);
            layoutPhoto.setVisibility(View.GONE);
            ratingBarPhoto.setVisibility(View.GONE);
            ratingBarStatus.setVisibility(View.VISIBLE);
            layoutCreateTime.setVisibility(View.VISIBLE);
        }
        // Both rating bars end up hidden here whatever the branch above chose.
        ratingBarPhoto.setVisibility(View.GONE);
        ratingBarStatus.setVisibility(View.GONE);

        // Set Profile Image
        if (UserLogin.GetTokenBuzzeBees(getApplicationContext()) != null) {
            String profile_src = AppSetting.API_URL_BUZZEBEES + "api/profile/" + paramMarketReview.UserId + "/picture";

            Glide.with(getApplicationContext()) //
                    .load(profile_src) //
                    .placeholder(R.drawable.image_profile_fb_m) //
                    .diskCacheStrategy(DiskCacheStrategy.ALL) //
                    .into(imgProfile);
        } else {
            String profile_src = AppSetting.API_URL_BUZZEBEES + "api/profile/" + paramMarketReview.UserId + "/picture";
            Glide.with(getApplicationContext()) //
                    .load(profile_src) //
                    .placeholder(R.drawable.image_profile_fb_m) //
                    .diskCacheStrategy(DiskCacheStrategy.ALL) //
                    .into(imgProfile);
        }
        tvDisplayName.setText(paramMarketReview.Name);

        // Set Photo
        if (isPhotoLayout) {
            tvLocationNamePhoto.setText(paramMarketReview.PlaceName);

            Glide.with(getApplicationContext()) //
                    .load(paramMarketReview.ImageUrl) //
                    .diskCacheStrategy(DiskCacheStrategy.ALL) //
                    .into(imgPhotoSmart);

            // Reset to 0 first, so a missing, unparsable or zero rating leaves an empty bar.
            ratingBarPhoto.setRating(0);
            if (paramMarketReview.Rating != null && !paramMarketReview.equals("") && BBUtil.CTypeFloat(paramMarketReview.Rating) != 0) {
                ratingBarPhoto.setRating(BBUtil.CTypeFloat(paramMarketReview.Rating));
            }

            // Final copy captured by the click listener, which opens the full-size photo viewer.
            final String strImageUrl = paramMarketReview.ImageUrl;
            imgPhotoSmart.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    doViewPhotoSmart(strImageUrl);
                }
            });
        } else {
            imgPhotoSmart.setImageDrawable(null);
            ratingBarStatus.setRating(0);
            if (paramMarketReview.Rating != null && !paramMarketReview.equals("") && BBUtil.CTypeFloat(paramMarketReview.Rating) != 0) {
                ratingBarStatus.setRating(BBUtil.CTypeFloat(paramMarketReview.Rating));
            }
        }

        // set CreateTime
        if (isPhotoLayout) {
            tvCreateTimePhoto.setText(BBUtil.CDateToTime(paramMarketReview.CreatedTime));
        } else {
            tvCreateTime.setText(BBUtil.CDateToTime(paramMarketReview.CreatedTime));
        }

        // Message
        if (!paramMarketReview.Message.equals("")) {
            paramMarketReview.text_show_all = paramMarketReview.Message;

            if (paramMarketReview.Message.length() > 100) {
                paramMarketReview.text_show_trim = paramMarketReview.Message;
                paramMarketReview.is_text_show_all = true;
            } else {
                paramMarketReview.text_show_trim = paramMarketReview.Message;
                paramMarketReview.is_text_show_all = true;
            }

            if (paramMarketReview.is_text_show_all) {
                tvStatus.setText(paramMarketReview.text_show_all);
                layoutSeeMore.setVisibility(View.INVISIBLE);
            } else {
                tvStatus.setText(paramMarketReview.text_show_trim);
                layoutSeeMore.setVisibility(View.VISIBLE);
            }

            tvStatus.setVisibility(View.VISIBLE);
        } else {
            paramMarketReview.text_show_all = "";
            paramMarketReview.text_show_trim = "";

            tvStatus.setText("");
            tvStatus.setVisibility(View.GONE);
            layoutSeeMore.setVisibility(View.INVISIBLE);
        }

        // CommentCount
        gTvCommentCount.setText(BBUtil.formatK(paramMarketReview.CommentCount));

        tvLike.setText(BBUtil.formatK(paramMarketReview.Likes));
        // The like area stays enabled either way; only the icon differs, with icon_like_a for
        // liked and icon_like_b for not liked.
        if (!paramMarketReview.IsLiked) {
            layoutLike.setEnabled(true);
            BBUtil.setImageResource(imgLike, R.drawable.icon_like_b, getApplicationContext());
        } else {
            layoutLike.setEnabled(true);
            BBUtil.setImageResource(imgLike, R.drawable.icon_like_a, getApplicationContext());
        }

        setMessageIcon(paramMarketReview.Sticker, progressBarLoadingIcon, imgCommentIcon);

        // Set Tag For Adapter Like
        TagLikeMarketReview tagLike = new TagLikeMarketReview();
        tagLike.marketReview = paramMarketReview;
        tagLike.layoutLike = layoutLike;
        tagLike.pbImgLike = pbImgLike;
        tagLike.imgLike = imgLike;
        tagLike.tvLike = tvLike;

        layoutLike.setTag(tagLike);

        gListMarketReview.addHeaderView(headerView);

        // A fresh load fetches only two replies, so the "previous" row is needed only beyond that:
        // a CommentCount of 5 adds it, a count of 2 does not. Without it, gLayoutRootPrevious and
        // its siblings stay null, which is why later code checks them.
        if (paramMarketReview.CommentCount > 2) {
            View headerViewPrevious = getLayoutInflater().inflate(R.layout.market_review_of_review_previous, null);
            gLayoutRootPrevious = (RelativeLayout) headerViewPrevious.findViewById(R.id.layoutRootPrevious);
            gIvLoadingPrevious = (ImageView) headerViewPrevious.findViewById(R.id.ivLoadingPrevious);
            gPbLoadingPrevious = (ProgressBar) headerViewPrevious.findViewById(R.id.pbLoadingPrevious);
            gTvPreviousReview = (TextView) headerViewPrevious.findViewById(R.id.tvPreviousReview);

            gTvPreviousReview.setTypeface(gFontDefault);

            gTvPreviousReview.setText(" " + getString(R.string.market_review_of_review_previous) + " ");

            gLayoutRootPrevious.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads the page of replies older than the first one shown and prepends it.
                    loadReviewOfReview(true);
                }
            });

            gListMarketReview.addHeaderView(headerViewPrevious);
        }

        // Adding Footer
        View footerViewReview = getLayoutInflater().inflate(R.layout.market_review_of_review_post, null);

        gTxtPostComment = (TextView) footerViewReview.findViewById(R.id.txtPostComment);
        gBtnPostComment = (Button) footerViewReview.findViewById(R.id.btnPostComment);

        gTxtPostComment.setTypeface(gFontDefault);
        gBtnPostComment.setTypeface(gFontDefault);

        gBtnPostComment.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The token travels in the query string; the logging below splits it off.
                String link_message = "api/buzz/" + paramMarketReview.BuzzKey + "/comments?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
                String postCommentURL = AppSetting.API_URL_BUZZEBEES + link_message;

                String message = gTxtPostComment.getText().toString().trim();
                RequestParams params = new RequestParams();
                params.put("message", message);

                // Both stay disabled until PostReviewOfReviewListener re-enables them. Its
                // onFailure goes through onSuccess too, so they come back either way unless the
                // activity is finishing.
                gTxtPostComment.setEnabled(false);
                gBtnPostComment.setEnabled(false);

                // the token is left out of the log
                LogUtil.LogI(TAG, "PostCommentURL=" + postCommentURL.split("\\?token=")[0]);
                LogUtil.LogI(TAG, "message=" + message);

                AsyncHttpClient client = new AsyncHttpClient();
                client.post(getApplicationContext(), postCommentURL, params, new PostReviewOfReviewListener(message));

                // Keeps the soft keyboard hidden once the post has been sent.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        RelativeLayout layoutReply = (RelativeLayout) findViewById(R.id.layoutReply);
        layoutReply.addView(footerViewReview);
    }

    /**
     * Looks the message text up in the sticker mapping. It shows the sticker picture only when the
     * found sticker's Text equals the message, and returns true in that case. In every other case
     * it hides both the progress bar and the icon and returns false. On a match the progress bar's
     * visibility is left as it was.
     */
    public boolean setMessageIcon(String message, ProgressBar progressBarLoadingIcon, ImageView imgReviewIcon) {
        boolean found = false;

        Sticker sticker = StickerUtil.STICKERS_MAPPING(getApplicationContext()).get(message);
        if (sticker != null) {
            if (message.equals(sticker.Text)) {
                Glide.with(getApplicationContext()) //
                        .load(sticker.PictureUrl) //
                        .diskCacheStrategy(DiskCacheStrategy.ALL) //
                        .into(imgReviewIcon);
                imgReviewIcon.setVisibility(View.VISIBLE);
                found = true;
            } else {
                progressBarLoadingIcon.setVisibility(View.GONE);
                imgReviewIcon.setVisibility(View.GONE);
            }
        } else {
            progressBarLoadingIcon.setVisibility(View.GONE);
            imgReviewIcon.setVisibility(View.GONE);
        }

        return found;
    }

    /**
     * Opens PhotoViewerActivity with the URL in the "image" extra; a failure to start it is only
     * logged.
     */
    private void doViewPhotoSmart(String photo_src) {
        try {
            Intent intent = new Intent(getBaseContext(), PhotoViewerActivity.class);
            intent.putExtra("image", photo_src);

            startActivity(intent);
        } catch (Exception ex) {
            LogUtil.LogI(TAG, "(Exception|doViewPhotoSmart):" + ex.getMessage());
        }
    }

    /**
     * Reloads the first page of replies; it does nothing beyond a log line while another load is
     * running.
     */
    public void doRefresh(View v) {
        loadReviewOfReview(false);
    }

    /**
     * The view's tag must be a TagLikeMarketReview, as set on the like areas. Any other tag raises
     * a ClassCastException, which is only logged.
     */
    public void doLike(View v) {
        try {
            TagLikeMarketReview tagLike = (TagLikeMarketReview) v.getTag();

            doLike(tagLike);
        } catch (Exception ex) {
            LogUtil.LogI(TAG, "(Exception|doLike):" + ex.getMessage());
        }
    }

    public void doLike(final TagLikeMarketReview tagLike) {

        // Posted 100 ms later through the header text view, so the toggle runs on the UI thread.
        gTvPageHeader.postDelayed(new Runnable() {

            @Override
            public void run() {
                // As on the list screens: the count and icon flip at once, then the like (or its
                // delete) is sent; a refused request flips them back.
                final boolean isLike = !tagLike.marketReview.IsLiked;
                showLike(tagLike, isLike);
                // A like posts to ".../like?token=..."; an unlike adds "method=delete&" before the
                // token, giving ".../like?method=delete&token=...".
                String url = AppSetting.API_URL_BUZZEBEES + "api/buzz/" + tagLike.marketReview.BuzzKey + "/like?" + (isLike ? "" : "method=delete&") + "token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
                new AsyncHttpClient().post(getApplicationContext(), url, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Reads points from the nested "buzzebees" object of the response. A
                            // positive value is queued in AppSetting.QUEUE_POINTS and animated; a
                            // body that does not parse is ignored.
                            int points = JsonUtil.getInt(new JSONObject(StringUtil.NewString(responseBody)).getJSONObject("buzzebees"), "points");
                            if (points > 0) {
                                AppSetting.QUEUE_POINTS.add(points);
                                AnimationPoint.showToastPointsGift(points, "like", gHandler, MarketReviewOfReviewActivity.this);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Calling showLike with the old state undoes the change: it moves the
                        // count back by one and restores the icon.
                        showToast(isLike ? "Review Like Error!" : "Review UnLike Error!");
                        showLike(tagLike, !isLike);
                    }
                });
            }
        }, 100);
    }

    /**
     * Stores the new state on the review and moves Likes by one, never below 0. For example, 3
     * likes become 4 on a like and 3 again on an unlike, while 0 stays 0 on an unlike.
     */
    private void showLike(TagLikeMarketReview tagLike, boolean isLiked) {
        tagLike.marketReview.IsLiked = isLiked;
        tagLike.marketReview.Likes = Math.max(0, tagLike.marketReview.Likes + (isLiked ? 1 : -1));
        tagLike.tvLike.setText(BBUtil.formatK(tagLike.marketReview.Likes));
        BBUtil.setImageResource(tagLike.imgLike, isLiked ? R.drawable.icon_like_a : R.drawable.icon_like_b, getApplicationContext());
    }

    /**
     * Reads cached replies stored under "ReviewOfReview_" plus the BuzzKey. An empty string means
     * there is no cache. Each JSON object becomes a MarketReview in gMarketReviews; a bad entry is
     * skipped, and a body that is not an array is logged. A fresh first-page load is requested in
     * either case.
     */
    private void setLayoutByCatch() {
        String catch_MarketReview = LocalFileHelper.readCatchFromSD("ReviewOfReview_" + paramMarketReview.BuzzKey, getApplicationContext());
        if (!catch_MarketReview.equals("")) {
            JSONArray jsonMarketReviews;
            try {
                jsonMarketReviews = new JSONArray(catch_MarketReview);

                for (int i = 0; i < jsonMarketReviews.length(); i++) {
                    JSONObject json_market_review;
                    try {
                        json_market_review = jsonMarketReviews.getJSONObject(i);

                        gMarketReviews.add(new MarketReview(json_market_review));
                    } catch (JSONException e) {
                        LogUtil.LogI(TAG, "(GetMarketReviewRequestListener|onComplete|for|JSONException):" + e.getMessage());
                    }
                }
            } catch (Exception ex) {
                LogUtil.LogI(TAG, "(initialLayoutByCatch|step1):" + ex.getMessage());
            }

            loadReviewOfReview(false);
        } else {
            loadReviewOfReview(false);
        }
    }

    /**
     * Called on the UI thread after each reply response. For an older page it only notifies the
     * adapter, which shares the list the rows were prepended to. For a fresh load it adds or hides
     * the empty-state row, builds a new adapter over the new list and sets it. In both cases it
     * then drops the loading footer.
     */
    private void setLayoutByReview(boolean pLoadMore) {

        try {
            // Create List Item
            if (pLoadMore) {
                gAdapter.notifyDataSetChanged();
            } else {

                if (gListMarketReview != null) {
                    // getCount counts header rows as well as replies, so the replies decide
                    // whether the empty-state header goes.
                    if (gListMarketReview.getCount() > 0 && gMarketReviews.size() > 0) {
                        // removeHeaderView may throw; the fallback hides the row's content
                        // instead, so it takes no visible space.
                        try {
                            if (header_no_review_ListView != null)
                                gListMarketReview.removeHeaderView(header_no_review_ListView);
                        } catch (Exception e) {
                            if (header_no_review_ListView != null)
                                header_no_review_ListView.findViewById(R.id.layoutRoot).setVisibility(View.GONE);
                        }
                    } else {
                        if (gMarketReviews.size() > 0) {
                            header_no_review_ListView.findViewById(R.id.layoutRoot).setVisibility(View.GONE);
                        } else {
                            // Removing before adding means repeated fresh loads with no replies
                            // leave one empty-state row, not several.
                            try {
                                if (header_no_review_ListView != null) {
                                    gListMarketReview.removeHeaderView(header_no_review_ListView);
                                    gListMarketReview.addHeaderView(header_no_review_ListView);
                                }
                            } catch (Exception e) {
                                if (header_no_review_ListView != null)
                                    header_no_review_ListView.findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // A new adapter is needed on every fresh load, because the listener has replaced
                // gMarketReviews with a new list and the old adapter still holds the previous one.
                if (getApplicationContext() != null) {
                    if (gAdapter == null) {
                        gAdapter = new MarketReviewOfReviewAdapter(gMarketReviews);

                        if (gMarketReviews != null && gMarketReviews.size() > 0) {
                            gListMarketReview.setVisibility(View.GONE);
                            gListMarketReview.setAdapter(gAdapter);
                            gListMarketReview.setVisibility(View.VISIBLE);
                        } else {
                            gListMarketReview.setVisibility(View.GONE);
                            gListMarketReview.setAdapter(gAdapter);
                            gListMarketReview.setVisibility(View.VISIBLE);
                        }
                    } else {

                        gAdapter = new MarketReviewOfReviewAdapter(gMarketReviews);
                        if (gMarketReviews != null && gMarketReviews.size() > 0) {
                            gListMarketReview.setVisibility(View.GONE);
                            gListMarketReview.setAdapter(gAdapter);
                            gListMarketReview.setVisibility(View.VISIBLE);
                        } else {
                            gListMarketReview.setVisibility(View.GONE);
                            gListMarketReview.setAdapter(gAdapter);
                            gListMarketReview.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Older platforms: show or hide the no-review header by the row count
                if (gListMarketReview != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    // Total rows minus header rows is the reply count: 4 rows with 2 headers means
                    // 2 replies, so the empty-state row is removed.
                    if (gListMarketReview.getCount() - gListMarketReview.getHeaderViewsCount() > 0) {
                        if (gListMarketReview.getHeaderViewsCount() > 0) {
                            try {
                                if (header_no_review_ListView != null)
                                    gListMarketReview.removeHeaderView(header_no_review_ListView);
                            } catch (Exception e) {
                                if (header_no_review_ListView != null)
                                    header_no_review_ListView.findViewById(R.id.layoutRoot).setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Adding a header after setAdapter can throw on these platforms; the
                        // fallback shows the empty-state content instead.
                        try {
                            if (header_no_review_ListView != null)
                                gListMarketReview.addHeaderView(header_no_review_ListView);
                        } catch (Exception e) {
                            if (header_no_review_ListView != null)
                                header_no_review_ListView.findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            try {
                // The footer may not be in the list; if removal throws, its content is hidden
                // instead.
                gListMarketReview.removeFooterView(footerListView);
            } catch (Exception e) {
                footerListView.findViewById(R.id.layoutRoot).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            LogUtil.LogI("buzzebees.MarketReview", "Error While Load Market Review...:" + ex.getMessage());
        }
    }

    /**
     * Requests the review as JSON by its key; GetReviewByBuzzKeyListener builds the layout and
     * starts the reply load once it arrives.
     */
    private void loadReviewByBuzzKey(String pBuzzKey) {
        String api_url = AppSetting.API_URL_BUZZEBEES + "api/buzz/" + pBuzzKey + "?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext()) + "&format=json";
        // Only the part before "?token=" is logged, so the token stays out of the log.
        LogUtil.LogI(TAG, "loadMarketReview --> " + api_url.split("\\?token=")[0]);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getApplicationContext(), api_url, new GetReviewByBuzzKeyListener());
    }

    /**
     * Starts a reply request unless one is running. The loading indicators switch on first, then
     * the URL is built. A fresh load asks for the first two replies. A load-more passes the RowKey
     * of gMarketReviews.get(0) as lastRowKey and falls back to the first page when the list is
     * empty.
     */
    private void loadReviewOfReview(boolean pLoadMore) {
        if (gLoading) {
            LogUtil.LogI(TAG, "loadMarketReview --> can not load, because the current loading is not finish...");
        } else {
            gLoading = true;

            // Called both from click handlers and from the cache path; runOnUiThread runs the
            // block at once when already on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (gIvLoadingPrevious != null)
                        gIvLoadingPrevious.setVisibility(View.INVISIBLE);

                    gPbLoadingReview.setVisibility(View.VISIBLE);

                    if (gPbLoadingPrevious != null)
                        gPbLoadingPrevious.setVisibility(View.VISIBLE);
                    if (gTvPreviousReview != null)
                        gTvPreviousReview.setText(" " + getString(R.string.market_review_of_review_loading) + " ");
                }
            });

            String api_url = AppSetting.API_URL_BUZZEBEES + "api/buzz/" + paramMarketReview.BuzzKey + "/comments?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext()) + "&format=json";

            if (!pLoadMore) {
                // a fresh load shows the top 2 reviews
                api_url += "&$top=2";
            } else {
                // With no replies held there is no RowKey to page from, so the first-page query is
                // used.
                if (gMarketReviews.size() > 0) {
                    api_url += "&lastRowKey=" + gMarketReviews.get(0).RowKey;
                } else {
                    api_url += "&$top=2";
                }
            }

            LogUtil.LogI(TAG, "loadMarketReviewOfReview --> " + api_url.split("\\?token=")[0]);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(getApplicationContext(), api_url, new GetReviewOfReviewRequestListener(pLoadMore));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The clicked view's tag must be the row position Integer set in getView. The flag is set on
     * the stored review and the list is redrawn; a bad tag or position is only logged.
     */
    public void doSeeMore(View v) {
        try {
            int position = (Integer) v.getTag();
            gMarketReviews.get(position).is_text_show_all = true;

            gAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            LogUtil.LogI(TAG, "(Exception|doSeeMore):" + ex.getMessage());
        }
    }

    public void doReviewOfReview(View v) {
    }

    // === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
    // Adapter
    // === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
    class MarketReviewOfReviewAdapter extends BaseAdapter {
        /**
         * The same ArrayList instance as gMarketReviews at construction time, so rows added to
         * that list show up after notifyDataSetChanged.
         */
        private ArrayList<MarketReview> data;

        public MarketReviewOfReviewAdapter(ArrayList<MarketReview> reviews) {
            data = reviews;
        }

        /**
         * Counts replies only; the ListView adds its own header rows in front of these.
         */
        public int getCount() {
            return data.size();
        }

        /**
         * Returns the position, not the review; the rest of the code takes reviews from data
         * directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one reply to a row, reusing the row's holder when possible. The text display
         * fields are worked out on a clone, so the stored review keeps its own values. Click
         * handlers and like tags refer to the stored review in data.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            MarketReview review = null;
            try {
                review = (MarketReview) data.get(position).clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            View view = convertView;

            ViewHolderMarketReviewRow holder;

            // A recycled row already has its holder as its tag; a new row is inflated without
            // attaching it to the parent, and its holder is built once.
            if ((convertView != null) && (view.getTag() != null)) {
                holder = (ViewHolderMarketReviewRow) view.getTag();
            } else {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.market_review_of_review_row, parent, false);

                holder = new ViewHolderMarketReviewRow();

                holder.tvTempForPhoto = (TextView) view.findViewById(R.id.tvTempForPhoto);
                holder.layoutBackWhite = (RelativeLayout) view.findViewById(R.id.layoutBackWhite);
                holder.imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
                holder.tvDisplayName = (TextView) view.findViewById(R.id.tvDisplayName);
                holder.layoutPhoto = (RelativeLayout) view.findViewById(R.id.layoutPhoto);
                holder.pbLoadingPhotoSmart = (ProgressBar) view.findViewById(R.id.pbLoadingPhotoSmart);
                holder.imgPhotoSmart = (ImageView) view.findViewById(R.id.imgPhotoSmart);
                holder.ratingBarPhoto = (RatingBar) view.findViewById(R.id.ratingBarPhoto);
                holder.tvLocationNamePhoto = (TextView) view.findViewById(R.id.tvLocationNamePhoto);
                holder.imgCreateTimePhoto = (ImageView) view.findViewById(R.id.imgCreateTimePhoto);
                holder.tvCreateTimePhoto = (TextView) view.findViewById(R.id.tvCreateTimePhoto);
                holder.ratingBarStatus = (RatingBar) view.findViewById(R.id.ratingBarStatus);
                holder.layoutCreateTime = (RelativeLayout) view.findViewById(R.id.layoutCreateTime);
                holder.imgCreateTime = (ImageView) view.findViewById(R.id.imgCreateTime);
                holder.tvCreateTime = (TextView) view.findViewById(R.id.tvCreateTime);
                holder.layoutStatus = (RelativeLayout) view.findViewById(R.id.layoutStatus);
                holder.tvStatus = (TextView) view.findViewById(R.id.tvStatus);
                holder.layoutSeeMore = (RelativeLayout) view.findViewById(R.id.layoutSeeMore);
                holder.tvSeeMore = (TextView) view.findViewById(R.id.tvSeeMore);
                holder.layoutBarPhoto = (RelativeLayout) view.findViewById(R.id.layoutBarPhoto);

                holder.layoutLike = (RelativeLayout) view.findViewById(R.id.layoutLike);
                holder.pbImgLike = (ProgressBar) view.findViewById(R.id.pbImgLike);
                holder.imgLike = (ImageView) view.findViewById(R.id.imgLike);
                holder.tvLike = (TextView) view.findViewById(R.id.tvLike);
                holder.progressBarLoadingIcon = (ProgressBar) view.findViewById(R.id.progressBarLoadingIcon);
                holder.imgCommentIcon = (ImageView) view.findViewById(R.id.imgCommentIcon);
                holder.layoutCommentCount = (RelativeLayout) view.findViewById(R.id.layoutCommentCount);
                holder.tvCommentCount = (TextView) view.findViewById(R.id.tvCommentCount);

                view.setTag(holder);
            }

            boolean isPhotoLayout = false;
            if (!review.ImageUrl.equals("")) {
                isPhotoLayout = true;
            }

            // Reply rows never show a comment count.
            holder.layoutCommentCount.setVisibility(View.GONE);
            if (isPhotoLayout) {
                holder.tvTempForPhoto.setVisibility(View.VISIBLE);
                holder.layoutPhoto.setVisibility(View.VISIBLE);
                holder.ratingBarPhoto.setVisibility(View.VISIBLE);
                holder.ratingBarStatus.setVisibility(View.GONE);
                holder.layoutCreateTime.setVisibility(View.GONE);
            } else {
                holder.tvTempForPhoto.setVisibility(View.VISIBLE);
                holder.layoutPhoto.setVisibility(View.GONE);
                holder.ratingBarPhoto.setVisibility(View.GONE);
                holder.ratingBarStatus.setVisibility(View.VISIBLE);
                holder.layoutCreateTime.setVisibility(View.VISIBLE);
            }

            holder.tvDisplayName.setTypeface(gFontDefault);
            holder.tvLocationNamePhoto.setTypeface(gFontDefault);
            holder.tvCreateTimePhoto.setTypeface(gFontDefault);
            holder.tvCreateTime.setTypeface(gFontDefault);
            holder.tvStatus.setTypeface(gFontDefault);
            holder.tvSeeMore.setTypeface(gFontDefault);
            holder.tvLike.setTypeface(gFontDefault);

            // Both rating bars end up hidden whatever the branch above chose.
            holder.ratingBarPhoto.setVisibility(View.GONE);
            holder.ratingBarStatus.setVisibility(View.GONE);

            // Set Profile Image
            if (UserLogin.GetTokenBuzzeBees(getApplicationContext()) != null) {
                String profile_src = AppSetting.API_URL_BUZZEBEES + "api/profile/" + review.UserId + "/picture";
                Glide.with(getApplicationContext()) //
                        .load(profile_src) //
                        .placeholder(R.drawable.image_profile_fb_m) //
                        .diskCacheStrategy(DiskCacheStrategy.ALL) //
                        .into(holder.imgProfile);
            } else {
                String profile_src = AppSetting.API_URL_BUZZEBEES + "api/profile/" + review.UserId + "/picture";
                Glide.with(getApplicationContext()) //
                        .load(profile_src) //
                        .placeholder(R.drawable.image_profile_fb_m) //
                        .diskCacheStrategy(DiskCacheStrategy.ALL) //
                        .into(holder.imgProfile);
            }

            // The position is stored in tags so handlers can find the row. doSeeMore reads it from
            // layoutSeeMore. On imgProfile it goes under a key: Glide keeps its request in the
            // plain tag of the views it loads into.
            holder.imgProfile.setTag(R.id.imgProfile, position);

            holder.tvDisplayName.setText(review.Name);

            // Set Photo
            if (isPhotoLayout) {
                holder.tvLocationNamePhoto.setText(review.PlaceName);
                Glide.with(getApplicationContext()) //
                        .load(review.ImageUrl) //
                        .diskCacheStrategy(DiskCacheStrategy.ALL) //
                        .into(holder.imgPhotoSmart);

                holder.ratingBarPhoto.setRating(0);
                if (review.Rating != null && !review.equals("") && BBUtil.CTypeFloat(review.Rating) != 0) {
                    holder.ratingBarPhoto.setRating(BBUtil.CTypeFloat(review.Rating));
                }
                // Captured per bind because holders are reused: each bind replaces the listener,
                // so a tap opens the photo of the review now shown.
                final String strImageUrl = review.ImageUrl;
                holder.imgPhotoSmart.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doViewPhotoSmart(strImageUrl);
                    }
                });
            } else {
                holder.imgPhotoSmart.setImageDrawable(null);
                holder.ratingBarStatus.setRating(0);
                if (review.Rating != null && !review.equals("") && BBUtil.CTypeFloat(review.Rating) != 0) {
                    holder.ratingBarStatus.setRating(BBUtil.CTypeFloat(review.Rating));
                }
            }

            // set CreateTime
            if (isPhotoLayout) {
                holder.tvCreateTimePhoto.setText(BBUtil.CDateToTime(review.CreatedTime));
            } else {
                holder.tvCreateTime.setText(BBUtil.CDateToTime(review.CreatedTime));
            }

            // Message
            if (!review.Message.equals("")) {
                review.text_show_all = review.Message;

                review.text_show_trim = review.Message;
                review.is_text_show_all = true;

                if (review.is_text_show_all) {
                    holder.tvStatus.setText(review.text_show_all);
                    holder.layoutSeeMore.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvStatus.setText(review.text_show_trim);
                    holder.layoutSeeMore.setVisibility(View.VISIBLE);
                }
                holder.tvStatus.setVisibility(View.VISIBLE);
            } else {
                review.text_show_all = "";
                review.text_show_trim = "";

                holder.tvStatus.setText("");
                holder.tvStatus.setVisibility(View.GONE);
                holder.layoutSeeMore.setVisibility(View.INVISIBLE);
            }
            // doSeeMore reads this position back from the clicked view.
            holder.layoutSeeMore.setTag(position);

            holder.tvCommentCount.setText(BBUtil.formatK(review.CommentCount));

            holder.tvLike.setText(BBUtil.formatK(review.Likes));
            if (!review.IsLiked) {
                holder.layoutLike.setEnabled(true);
                BBUtil.setImageResource(holder.imgLike, R.drawable.icon_like_b, getApplicationContext());
            } else {
                holder.layoutLike.setEnabled(true);
                BBUtil.setImageResource(holder.imgLike, R.drawable.icon_like_a, getApplicationContext());
            }

            setMessageIcon(review.Sticker, holder.progressBarLoadingIcon, holder.imgCommentIcon);

            // Tapping the row background records the reply in gCurrentReview and opens this
            // activity's context menu for the view. Registering only around openContextMenu means
            // a long press on the row does not open it.
            holder.layoutBackWhite.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (gAdapter != null) {
                        gCurrentReview = data.get(position);
                        registerForContextMenu(v);
                        openContextMenu(v);
                        unregisterForContextMenu(v);
                    } else {
                        return;
                    }
                }
            });

            // Set Tag For Adapter Like
            TagLikeMarketReview tagLike = new TagLikeMarketReview();
            tagLike.marketReview = data.get(position);
            tagLike.layoutLike = holder.layoutLike;
            tagLike.pbImgLike = holder.pbImgLike;
            tagLike.imgLike = holder.imgLike;
            tagLike.tvLike = holder.tvLike;

            holder.layoutLike.setTag(tagLike);

            return view;
        }

        /**
         * Same lookup as the activity's setMessageIcon: the sticker picture is shown only when the
         * mapped sticker's Text equals the message, and both views are hidden otherwise.
         */
        public boolean setMessageIcon(String message, ProgressBar progressBarLoadingIcon, ImageView imgReviewIcon) {
            boolean found = false;

            Sticker sticker = StickerUtil.STICKERS_MAPPING(getApplicationContext()).get(message);
            if (sticker != null) {
                if (message.equals(sticker.Text)) {
                    Glide.with(getApplicationContext()) //
                            .load(sticker.PictureUrl) //
                            .diskCacheStrategy(DiskCacheStrategy.ALL) //
                            .into(imgReviewIcon);
                    imgReviewIcon.setVisibility(View.VISIBLE);
                    found = true;
                } else {
                    progressBarLoadingIcon.setVisibility(View.GONE);
                    imgReviewIcon.setVisibility(View.GONE);
                }
            } else {
                progressBarLoadingIcon.setVisibility(View.GONE);
                imgReviewIcon.setVisibility(View.GONE);
            }

            return found;
        }

        /**
         * Opens PhotoViewerActivity with the URL in the "image" extra; a failure to start it is
         * only logged.
         */
        private void doViewPhotoSmart(String photo_src) {
            try {

                Intent intent = new Intent(getBaseContext(), PhotoViewerActivity.class);
                intent.putExtra("image", photo_src);

                startActivity(intent);
            } catch (Exception ex) {
                LogUtil.LogI(TAG, "(Exception|doViewPhotoSmart):" + ex.getMessage());
            }
        }

        /**
         * View lookups for one inflated row, stored as the row's tag so a recycled row skips
         * findViewById.
         */
        class ViewHolderMarketReviewRow {
            public TextView tvTempForPhoto;
            public RelativeLayout layoutBackWhite;
            public ImageView imgProfile;
            public TextView tvDisplayName;
            public RelativeLayout layoutPhoto;
            public ProgressBar pbLoadingPhotoSmart;
            public ImageView imgPhotoSmart;
            public RatingBar ratingBarPhoto;
            public TextView tvLocationNamePhoto;
            public ImageView imgCreateTimePhoto;
            public TextView tvCreateTimePhoto;
            public RatingBar ratingBarStatus;
            public RelativeLayout layoutCreateTime;
            public ImageView imgCreateTime;
            public TextView tvCreateTime;
            public RelativeLayout layoutStatus;
            public TextView tvStatus;
            public RelativeLayout layoutSeeMore;
            public TextView tvSeeMore;
            public RelativeLayout layoutBarPhoto;

            public RelativeLayout layoutLike;
            public ProgressBar pbImgLike;
            public ImageView imgLike;
            public TextView tvLike;
            public ProgressBar progressBarLoadingIcon;
            public ImageView imgCommentIcon;
            public RelativeLayout layoutCommentCount;
            public TextView tvCommentCount;
        }

    }

    // === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
    // Listener
    // === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === ===
    private class GetReviewOfReviewRequestListener extends AsyncHttpResponseHandler {
        /**
         * True for an older-page request, false for a fresh first page; it decides between
         * replacing and prepending.
         */
        private boolean gLoadMore;

        public GetReviewOfReviewRequestListener(boolean pLoadMore) {
            gLoadMore = pLoadMore;
        }

        /**
         * Handles every reply response, failures included, since onFailure forwards here. A 200
         * with a JSON array updates the list on the UI thread. Any other status shows "Connection
         * Error!". Indicators are reset and, after a load-more, the scroll position is restored.
         * If the activity is finishing, nothing runs and gLoading stays set.
         */
        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
            String response_text = StringUtil.NewString(responseBody);

            LogUtil.LogI(TAG, "(GetMarketReviewRequestListener|onComplete)response={" + statusCode + "}:" + response_text);

            if (!isFinishing()) {
                if (statusCode == 200) {

                    try {
                        // Parsed on the callback thread; the list itself is only changed inside
                        // the UI runnable.
                        final JSONArray jsonMarketReviews = new JSONArray(response_text);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // A fresh load starts a new list; setLayoutByReview then builds an
                                // adapter over it.
                                if (!gLoadMore) {
                                    gMarketReviews = new ArrayList<MarketReview>();
                                }

                                boolean isFoundStream = false;
                                for (int i = 0; i < jsonMarketReviews.length(); i++) {
                                    JSONObject json_market_review;
                                    try {
                                        json_market_review = jsonMarketReviews.getJSONObject(i);

                                        if (!gLoadMore) {
                                            gMarketReviews.add(new MarketReview(json_market_review));
                                        } else {
                                            // Inserting at i keeps the page's own order in front
                                            // of the existing rows: page [A, B] on [C, D] gives
                                            // [A, B, C, D].
                                            gMarketReviews.add(i + 0, new MarketReview(json_market_review));
                                        }
                                        isFoundStream = true;
                                    } catch (JSONException e) {
                                        LogUtil.LogI(TAG,
                                                "(GetMarketReviewRequestListener|onComplete|for|JSONException):" + e.getMessage());
                                    }
                                }

                                // An empty page sets gIsHaveMoreData false, which hides the
                                // "previous" row below.
                                if (isFoundStream) {
                                    gIsHaveMoreData = true;

                                    if (gLoadMore) {
                                        // Shifts the saved first-visible index by the page size so
                                        // the same row stays in view: index 2 with a 3-row page
                                        // becomes 5.
                                        mListPosition = mListPosition + jsonMarketReviews.length() + 0;
                                    }

                                    LogUtil.LogI(TAG, "gIsHaveMoreData = true;");
                                } else {
                                    gIsHaveMoreData = false;
                                    LogUtil.LogI(TAG, "gIsHaveMoreData = false;");
                                }

                                setLayoutByReview(gLoadMore);
                            }
                        });
                    } catch (JSONException e) {
                        LogUtil.LogI(TAG, "(JSONException|GetMarketReviewRequestListener|onComplete): " + e.getMessage());
                    }
                } else {
                    showToast("Connection Error!");
                }

                // Queued after the list update, so the indicators reset and the scroll position is
                // restored after the new rows are in place; it also runs after a non-200 status.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (gIvLoadingPrevious != null)
                            gIvLoadingPrevious.setVisibility(View.VISIBLE);

                        gPbLoadingReview.setVisibility(View.GONE);

                        if (gPbLoadingPrevious != null)
                            gPbLoadingPrevious.setVisibility(View.GONE);

                        if (gTvPreviousReview != null)
                            gTvPreviousReview.setText(" " + getString(R.string.market_review_of_review_previous) + " ");

                        if (gLayoutRootPrevious != null) {
                            if (gIsHaveMoreData) {
                                gLayoutRootPrevious.setVisibility(View.VISIBLE);
                            } else {
                                gLayoutRootPrevious.setVisibility(View.GONE);
                            }
                        }

                        if (gLoadMore) {
                            if (mListState != null) {
                                gListMarketReview.onRestoreInstanceState(mListState);
                            }
                            gListMarketReview.setSelectionFromTop(mListPosition, mItemPosition);
                        }
                    }
                });

                // Cleared here, once both runnables are queued, whatever the status.
                gLoading = false;
            }

        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
            // The failure status and body go through the same path, so a failed request shows
            // "Connection Error!" and resets the indicators.
            onSuccess(statusCode, headers, responseBody);
        }
    }

    /**
     * Handles the response to loadReviewByBuzzKey, turning it into paramMarketReview and only then
     * building the layout.
     */
    private class GetReviewByBuzzKeyListener extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
            String response_text = StringUtil.NewString(responseBody);

            LogUtil.LogI(TAG, "(GetReviewByBuzzKeyListener|onComplete)response={" + statusCode + "}:" + response_text);

            if (!isFinishing()) {

                if (statusCode == 200) {
                    try {
                        JSONObject jsonRoot = new JSONObject(response_text);

                        // Set on the callback thread before the UI runnable, because initialLayout
                        // reads it.
                        paramMarketReview = new MarketReview(jsonRoot);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                initialLayout();
                                // This path skips the reply cache and goes straight to the server.
                                loadReviewOfReview(false);
                            }
                        });
                    } catch (JSONException e) {
                        LogUtil.LogI(TAG, "(JSONException|GetReviewByBuzzKeyListener|onComplete): " + e.getMessage());
                    }
                } else {
                    showToast("Error while load review!");
                }
            }
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
            // On failure a dialog reports it and the layout is never built.
            DialogUtil.showDialogHttpFailure(MarketReviewOfReviewActivity.this, statusCode, headers, responseBody, error);
        }
    }

    /**
     * Handles the answer to a posted reply. On success it appends the reply, updates the counts
     * and marks the review changed. On error it shows the error code and message. The reply box is
     * re-enabled either way.
     */
    private class PostReviewOfReviewListener extends AsyncHttpResponseHandler {

        /**
         * The text that was posted, stored when the request is made.
         */
        private String gStrText = "";

        public PostReviewOfReviewListener(String pStrText) {
            gStrText = pStrText;
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
            String response_text = StringUtil.NewString(responseBody);

            LogUtil.LogI(TAG, "(PostReviewOfReviewListener|onComplete)response={" + statusCode + "}:" + response_text);

            if (!isFinishing()) {

                if (statusCode == 200) {
                    try {
                        JSONObject jsonRoot = new JSONObject(response_text);
                        final MarketReview marketReview = new MarketReview(jsonRoot);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // The new reply is added to the end, as the newest row. gAdapter
                                // shares this list, so notifying is enough; before the first page
                                // has built gAdapter there is nothing to notify yet.
                                gMarketReviews.add(marketReview);

                                // set Adapter
                                if (gAdapter != null)
                                    gAdapter.notifyDataSetChanged();

                                // A posted reply means the list is no longer empty, so the
                                // empty-state content is hidden.
                                header_no_review_ListView.findViewById(R.id.layoutRoot).setVisibility(View.GONE);

                                // The header's count goes up by one, and the incremented
                                // paramMarketReview is what back returns.
                                paramMarketReview.CommentCount++;
                                gTvCommentCount.setText(BBUtil.formatK(paramMarketReview.CommentCount));
                            }
                        });

                        // Set only when the response parsed as a review, so a failed post leaves
                        // the result unchanged.
                        gIsChanged = true;
                    } catch (JSONException e) {
                        showToast("Error while post!");
                    }
                } else {
                    // Reads code and message from the "error" object and shows "code:message". If
                    // the body does not parse, the exception text is shown with an empty code, as
                    // ":text".
                    String strError = "";
                    String strCode = "";

                    try {
                        JSONObject json_root = new JSONObject(response_text);
                        JSONObject json_error = json_root.getJSONObject("error");

                        strError = JsonUtil.getString(json_error, "message");
                        strCode = JsonUtil.getString(json_error, "code");
                        String strType = JsonUtil.getString(json_error, "type");
                    } catch (Exception ex) {
                        strError = ex.getMessage();
                    }

                    showToast(strCode + ":" + strError);
                }

                // The box is cleared and re-enabled after any response, so a failed post also
                // loses the typed text.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        gTxtPostComment.setText("");

                        gTxtPostComment.setEnabled(true);
                        gBtnPostComment.setEnabled(true);
                    }
                });

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Forwards to onSuccess, so non-200 answers go through its error branch.
            onSuccess(statusCode, headers, responseBody);
        }
    }

    /**
     * Posts through gHandler, which onCreate built on the UI thread, so network callbacks can call
     * this; each message shows for Toast.LENGTH_LONG.
     */
    public void showToast(final String msg) {
        gHandler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(MarketReviewOfReviewActivity.this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
