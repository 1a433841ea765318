/*
 * Shows one campaign's reviews in a pull-to-refresh list that loads more pages on scroll, and lets
 * the user like reviews, expand long messages, open photos and post a new review. The campaign
 * comes from the intent or is fetched by ID through GetCampaignListener, after which
 * setLayoutByCatch reads any locally cached reviews and calls loadMarketReview.
 * GetMarketReviewRequestListener then replaces or appends to gMarketReviews and calls
 * setLayoutByReview to bind MarketReviewAdapter. gLoading keeps fetches from overlapping, and
 * gIsHaveMoreData decides whether reaching the bottom requests the page after the last RowKey.
 * Likes change on screen first through processLikeAction, then actionLike sends the request, and
 * ProcessActionLikeListener retries or reverts on failure.
 */
package com.pelleren.samsung.af.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.PostData;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.bean.BadgeAlert;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.bean.MarketReview;
import com.pelleren.samsung.af.bean.Sticker;
import com.pelleren.samsung.af.bean.TagLikeMarketReview;
import com.pelleren.samsung.af.control.PullToRefreshListView;
import com.pelleren.samsung.af.control.RelativeLayoutButton;
import com.pelleren.samsung.af.event.PostEvents;
import com.pelleren.samsung.af.util.AnimationPoint;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.StickerUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketReviewList2Activity extends FragmentActivity {

	private final String LOGCAT = "MarketReviewList2Activity";

	private String TAG = MarketReviewList2Activity.class.getName();

	private PullToRefreshListView gListMarketReview;
	/**
	 * Backing list shared with the adapter. A full refresh swaps in a new list, so the adapter
	 * must be rebuilt then, while load-more appends to the same list the adapter already holds.
	 */
	private ArrayList<MarketReview> gMarketReviews = new ArrayList<MarketReview>();
	private MarketReviewAdapter gAdapter;
	private View footerListView;
	/**
	 * True only when the last page returned at least one parsed review. It starts false, so
	 * scrolling cannot trigger load-more before the first response arrives.
	 */
	private boolean gIsHaveMoreData;
	private Handler gHandler;
	private View header_no_review_ListView;
	private static final String LIST_STATE_KEY = "listState";
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String ITEM_POSITION_KEY = "itemPosition";
	private int RC_PERMISSIONS_WALL = 33;
	/**
	 * Request code for CampaignPostActivity, matched again in onActivityResult.
	 */
	private int RC_REVIEW_POST = 10;
	/**
	 * Scroll state saved in onSaveInstanceState and re-applied in onResume. mItemPosition is the
	 * pixel top of the first visible child, used as the offset for setSelectionFromTop.
	 */
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;

	/**
	 * Set by loadMarketReview and cleared only at the end of
	 * GetMarketReviewRequestListener.onSuccess, which onFailure also calls.
	 */
	private boolean gLoading = false;
	private CampaignView paramCampaign;
	/**
	 * Read only when the intent carried no CampaignView object.
	 */
	private String paramCampaignID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			LogUtil.LogI("buzzebees.MarketReview", "public void onCreate(Bundle savedInstanceState != null) {");
		} else {
			LogUtil.LogI("buzzebees.MarketReview", "public void onCreate(Bundle savedInstanceState == null) {");
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.market_review_list);
		LanguageSetting.SetLanguage(getApplicationContext());
		gHandler = new Handler();
		// initialParam must run before initialLayout, because initialLayout reads paramCampaign
		// for the header caption.
		initialParam();
		initialLayout();
		// A fresh start either uses the campaign passed in the intent or fetches it by ID first. A
		// restored instance loads the reviews of the saved campaign the same way.
		if (savedInstanceState == null) {
			if(paramCampaign != null){
				setLayoutByCatch();
			} else {
				getCampaign(paramCampaignID);
			}
		} else {
			restoreInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.LogI("buzzebees.MarketReview", "public void onStart() {");
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.LogI("buzzebees.MarketReview", "public void onResume() {");
		// Registered here and cleared in onPause, so post events only update this screen while it
		// is in the foreground.
		PostEvents.addPostListener(new FBPostListener());
		try {
			if (mListState != null)
				gListMarketReview.onRestoreInstanceState(mListState);
			// Restores the first visible row and its pixel offset. Any exception is ignored, for
			// example when no adapter is set yet.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				gListMarketReview.setSelectionFromTop(mListPosition, mItemPosition);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.LogI("buzzebees.MarketReview", "public void onPause() {");
		PostEvents.clearPostListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.LogI("buzzebees.MarketReview", "public void onStop() {");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.LogI("buzzebees.MarketReview", "public void onRestart() {");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.LogI("buzzebees.MarketReview", "public void onDestroy() {");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		LogUtil.LogI("buzzebees.MarketReview", "public void onSaveInstanceState(Bundle savedInstanceState) {");
		// Marker key that restoreInstanceState checks before it trusts the rest of the bundle.
		savedInstanceState.putBoolean("onSaveInstanceState", true);
		savedInstanceState.putSerializable("paramCampaign", paramCampaign);
		try {
			mListState = gListMarketReview.onSaveInstanceState();
			savedInstanceState.putParcelable(LIST_STATE_KEY, mListState);
			mListPosition = gListMarketReview.getFirstVisiblePosition();
			savedInstanceState.putInt(LIST_POSITION_KEY, mListPosition);
			View itemView = gListMarketReview.getChildAt(0);
			// An empty list has no child, so the offset falls back to 0.
			mItemPosition = itemView == null ? 0 : itemView.getTop();
			savedInstanceState.putInt(ITEM_POSITION_KEY, mItemPosition);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtil.LogI("buzzebees.MarketReview", "public void onRestoreInstanceState(Bundle savedInstanceState) {");
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		LogUtil.LogI("buzzebees.MarketReview", "private void restoreInstanceState(Bundle savedInstanceState) {");
		// A saved campaign reloads its reviews directly. If it is null, the campaign is fetched
		// again using the ID that initialParam read from the intent earlier in onCreate.
		if (savedInstanceState.containsKey("onSaveInstanceState")) {
			paramCampaign = (CampaignView)savedInstanceState.getSerializable("paramCampaign");
			if(paramCampaign != null){
				setLayoutByCatch();
			} else {
				getCampaign(paramCampaignID);
			}
			// Only stores the scroll values here; onResume applies them after the list exists.
			try {
				mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
				mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
				mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
			} catch (Exception ex) {
			}
		}
	}

	public void showToast(final String msg) {
		// Posting through gHandler lets HTTP callbacks and background threads call this, because
		// the toast is always shown on the handler's thread.
		gHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(MarketReviewList2Activity.this, msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	private void initialParam(){
		// The intent supplies either a full CampaignView under "campaign" or only its ID under
		// "campaignID".
		paramCampaign = (CampaignView) getIntent().getSerializableExtra("campaign");
		if(paramCampaign == null){
			paramCampaignID =  (String) getIntent().getSerializableExtra("campaignID");
		}
	}

	private void getCampaign(String id){
		// Fetches the campaign by ID with the user's token. GetCampaignListener builds
		// paramCampaign from the reply and continues with setLayoutByCatch.
		String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + id + "?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext()) + "&format=json";
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(getApplicationContext(), url, new GetCampaignListener());
	}

	private void initialLayout() {
		TextView tvHeaderCaption = (TextView) findViewById(R.id.tvHeaderCaption);
		if(tvHeaderCaption != null) {
			try {
				Typeface font = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
				tvHeaderCaption.setTypeface(font);
			} catch (Exception ex) {
			}
		}
		// The agency name is shown only when the campaign came with the intent. A campaign fetched
		// by ID later does not set the caption here.
		if(paramCampaign != null) {
			tvHeaderCaption.setText(paramCampaign.AgencyName);
		}
		gListMarketReview = (PullToRefreshListView) findViewById(R.id.listMarketReview);
		// Empty-state header, inflated once and added to the list only when a load returns no
		// reviews.
		header_no_review_ListView = getLayoutInflater().inflate(R.layout.header_no_review, null);

		TextView tvInfo = (TextView) header_no_review_ListView.findViewById(R.id.tvInfo);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
		tvInfo.setTypeface(tf);

		// Loading footer, added during load-more and removed again by setLayoutByReview after each
		// response.
		footerListView = getLayoutInflater().inflate(R.layout.wall_list_footer, null);

		gListMarketReview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads the first page and replaces the whole list.
				doRefresh(null);
			}
		});
		gListMarketReview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The bottom is reached when first visible plus visible count equals the total,
				// which includes header and footer rows. For example, 10 + 5 against a total of 15
				// triggers a load.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if (lastInScreen == totalItemCount) {
					try {
						if (!gLoading) {
							if (gIsHaveMoreData) {// if do not this, Loading More when there is no more data
								// The thread only hops back to the UI thread, where the footer is
								// added at most once and the next page is requested.
								Runnable r = new Runnable() {
									public void run() {
										runOnUiThread(new Runnable() {
											public void run() {
												if (gListMarketReview.getFooterViewsCount() == 0) {
													gListMarketReview.addFooterView(footerListView);
												}
												loadMarketReview(true);
											}
										});
									}
								};
								Thread t = new Thread(null, r, "MagentoBackground");
								t.start();
							}
						}
					} catch (Exception ex) {
						LogUtil.LogI("buzzebees.MarketReview", "Error While Load More Wall Stream...:" + ex.getMessage());
					}
				}
			}
		});
	}

	private void setLayoutByCatch() {
		// Cache entries are keyed by "MarketReview_" plus the campaign ID. Malformed items are
		// skipped one by one, and an unparseable file is logged without stopping the load.
		String catch_MarketReview = LocalFileHelper.readCatchFromSD("MarketReview_" + paramCampaign.ID, getApplicationContext());
		if (!catch_MarketReview.equals("")) {
			try {
				JSONArray jsonArray = new JSONArray(catch_MarketReview);
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject json_market_review = jsonArray.getJSONObject(i);
						gMarketReviews.add(new MarketReview(json_market_review));
					} catch (JSONException ex) {
						// in case data is wrong format
						LogUtil.LogI("buzzebees.MarketReview", "(GetMarketReviewRequestListener|onComplete|for|JSONException):" + ex.getMessage());
					}
				}
			} catch (Exception ex) {
				LogUtil.LogI("buzzebees.MarketReview", "(initialLayoutByCatch|step1):" + ex.getMessage());
			}
			// Both branches make a full load. Its response replaces gMarketReviews with a new
			// list.
			loadMarketReview(false);
		} else {
			loadMarketReview(false);
		}
	}

	/**
	 * For load-more, only the existing adapter is notified. Otherwise a new adapter is built over
	 * the current list: with rows, the empty header is removed and the adapter is set; with none,
	 * the adapter is cleared and the header is removed before being added, so it never appears
	 * twice. The footer is removed in both cases, and any exception leaves the list with no
	 * adapter.
	 */
	private void setLayoutByReview(boolean pLoadMore) {
		try {
			if (pLoadMore) {
				gAdapter.notifyDataSetChanged();
			} else {
				gAdapter = new MarketReviewList2Activity.MarketReviewAdapter(gMarketReviews);
				if (gMarketReviews != null && gMarketReviews.size() > 0) {
					try {
						if (header_no_review_ListView != null)
							gListMarketReview.removeHeaderView(header_no_review_ListView);
					} catch (Exception ex) {
					}
					gListMarketReview.setAdapter(gAdapter);
				} else {
					gListMarketReview.setAdapter(null);
					try {
						if (header_no_review_ListView != null) {
							gListMarketReview.removeHeaderView(header_no_review_ListView);
							gListMarketReview.addHeaderView(header_no_review_ListView);
						}
					} catch (Exception ex) {
					}
				}
			}
			gListMarketReview.removeFooterView(footerListView);
		} catch (Exception ex) {
			LogUtil.LogI("buzzebees.MarketReview", "Error While Load Market Review...:" + ex.getMessage());
			gListMarketReview.setAdapter(null);
		}
	}

	/**
	 * Ignored while a fetch is in flight, so repeated scroll events or refreshes never stack
	 * requests. paramCampaign must already be set.
	 */
	private void loadMarketReview(boolean pLoadMore){
		if(gLoading) {
			LogUtil.LogI("buzzebees.MarketReview", "loadMarketReview --> can not load, because the current loading is not finish...");
		} else {
			gLoading = true;
			String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + paramCampaign.ID + "/buzz?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext()) + "&format=json";
			if(pLoadMore){
				// Paging continues after the last loaded review. With 20 rows loaded, the RowKey
				// of index 19 is sent as lastRowKey.
				if(gMarketReviews.size() > 0){
					url += "&lastRowKey=" + gMarketReviews.get(gMarketReviews.size() - 1).RowKey;
				}
			}
			// the token is masked so it does not end up in the log
			LogUtil.LogI("buzzebees.MarketReview", "loadMarketReview --> " + url.replaceAll("token=[^&]*", "token=***"));
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(getApplicationContext(), url, new GetMarketReviewRequestListener(pLoadMore));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful returns from CampaignPostActivity are handled. The list is reloaded
		// first, then points and rank are read from the "buzzebees" object of the reply.
		if (resultCode == RESULT_OK) {
			if (requestCode == RC_REVIEW_POST) {
				try {
					String response_text = data.getStringExtra("response_text");
					if (response_text != null && !response_text.equals("")) {
						doRefresh(null);
						try {
							JSONObject object = new JSONObject(response_text);
							JSONObject json_buzzebees = null;
							try {
								json_buzzebees = object.getJSONObject("buzzebees");

								// Separate try blocks let a missing points value still allow the
								// rank update, and the other way round.
								try {
									int points = JsonUtil.getInt(json_buzzebees, "points");
									if (points > 0) {
										AppSetting.QUEUE_POINTS.add(points);
										AnimationPoint.showToastPointsGift(points, "comment", gHandler, MarketReviewList2Activity.this);
									}
								} catch (Exception ex) {
								}

								try {
									JSONObject objUserRank = json_buzzebees.getJSONObject("new_user_rank");
									String rank = JsonUtil.getString(objUserRank, "rank");
									UserLogin.SetRank(getApplicationContext(), rank);
								} catch (Exception ex) {
								}
							} catch (Exception ex) {
							}
						} catch (JSONException ex) {
							LogUtil.LogI("buzzebees.wall4", "(JSONException|ProcessActionLikeListener|onComplete):" + ex.getMessage());
						}
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * These public methods take a View so they can serve as click handlers. The argument is not
	 * used, and doRefresh is also called with null.
	 */
	public void doBack(View v) {
		finish();
	}

	public void doRefresh(View v) {
		loadMarketReview(false);
	}

	public void doPostMarketReview(View v){
		// Posting is allowed only when the BBUtil device check passes or the user is an admin.
		// Everyone else gets the error toast.
		if(BBUtil.IsSamsungMobile() || UserLogin.IS_ADMIN(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), CampaignPostActivity.class);
			intent.putExtra("campaign", paramCampaign);
			startActivityForResult(intent, RC_REVIEW_POST);
		} else {
			showToast(getString(R.string.campaign_redeem_error_samsung));
		}
	}

	public void doLikeAnimation(final View v) {
		if(BBUtil.IsSamsungMobile() || UserLogin.IS_ADMIN(getApplicationContext())) {
			// The tag is the TagLikeMarketReview that getView attached to layoutLike. liked is the
			// new state, computed before processLikeAction flips the review.
			final TagLikeMarketReview tagLike = (TagLikeMarketReview) v.getTag();
			final boolean liked = !tagLike.marketReview.IsLiked;
			// Liking plays a 400 ms animation with the button disabled, then flips the count,
			// sends the request and plays a 100 ms step that re-enables it. Unliking skips the
			// animation.
			if (!tagLike.marketReview.IsLiked) {
				final RelativeLayout layoutLike = tagLike.layoutLike;
				Animation likeClickAnimation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.like_review_step_1);
				likeClickAnimation1.setFillEnabled(true);
				likeClickAnimation1.setFillAfter(true);
				likeClickAnimation1.setDuration(400);
				layoutLike.startAnimation(likeClickAnimation1);
				likeClickAnimation1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						layoutLike.setEnabled(false);
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						processLikeAction(tagLike);
						doLike(liked, tagLike);

						Animation likeClickAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.like_review_step_2);
						likeClickAnimation2.setFillEnabled(true);
						likeClickAnimation2.setFillAfter(true);
						likeClickAnimation2.setDuration(100);
						layoutLike.startAnimation(likeClickAnimation2);
						likeClickAnimation2.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								layoutLike.setEnabled(true);
							}
						});
					}
				});
			} else {
				processLikeAction(tagLike);
				doLike(liked, tagLike);
			}
		} else {
			showToast(getString(R.string.campaign_redeem_error_samsung));
		}
	}

	/**
	 * Toggles IsLiked and moves Likes by one, never below zero, then redraws the count and icon.
	 * Calling it twice restores the first state: 5 unliked becomes 6 liked, then 5 again. The
	 * listener relies on this to revert a failed request.
	 */
	private void processLikeAction(final TagLikeMarketReview pTagLike) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (pTagLike.marketReview.IsLiked == true) {
					pTagLike.marketReview.Likes--;
					pTagLike.marketReview.IsLiked = false;
				} else {
					pTagLike.marketReview.Likes++;
					pTagLike.marketReview.IsLiked = true;
				}
				if (pTagLike.marketReview.Likes < 0) {
					pTagLike.marketReview.Likes = 0;
				}
				pTagLike.tvLike.setText(BBUtil.formatK(pTagLike.marketReview.Likes));
				if (pTagLike.marketReview.IsLiked) {
					pTagLike.imgLike.setImageResource(R.drawable.like_48);
					pTagLike.tvLike.setBackgroundResource(R.drawable.back_border_like);
				} else {
					pTagLike.imgLike.setImageResource(R.drawable.like_b_48);
					pTagLike.tvLike.setBackgroundResource(R.drawable.back_border_like_b);
				}
			}
		});
	}

	/**
	 * The tag is the row position set in getView. Marking the review fully shown makes the next
	 * bind print the whole message and hide See more.
	 */
	public void doSeeMore(View v){
		try{
			int position = (Integer)v.getTag();
			MarketReview data = gMarketReviews.get(position);
			data.is_text_show_all = true;
			gAdapter.notifyDataSetChanged();
		} catch(Exception ex){
			LogUtil.LogI("buzzebees.MarketReview", "(Exception|doSeeMore):" + ex.getMessage());
		}
	}

	/* class MarketReviewAdapter */
	class MarketReviewAdapter extends BaseAdapter {
		/**
		 * Holds the same list object it was given, so rows appended to gMarketReviews appear after
		 * notifyDataSetChanged.
		 */
		private ArrayList<MarketReview> data;
		public MarketReviewAdapter(ArrayList<MarketReview> reviews) {
			data = reviews;
		}
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the review. Callers read rows through
			// gMarketReviews.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MarketReview review = data.get(position);
			View view = convertView;
			ViewHolderMarketReviewRow holder;
			// A recycled row is reused only if it carries a holder tag. Otherwise a fresh row is
			// inflated and its views are cached in a new holder.
			if (((convertView == null)) || (view.getTag() == null)) {
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.market_review_row, parent, false);
				holder = new ViewHolderMarketReviewRow();
				holder.tvTempForPhoto = (TextView) view.findViewById(R.id.tvTempForPhoto);
				holder.layoutBackWhite = (RelativeLayout) view.findViewById(R.id.layoutBackWhite);
				holder.imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
				holder.tvDisplayName = (TextView) view.findViewById(R.id.tvDisplayName);
				holder.layoutPhoto = (RelativeLayout) view.findViewById(R.id.layoutPhoto);
				holder.pbLoadingPhotoSmart = (ProgressBar) view.findViewById(R.id.pbLoadingPhotoSmart);
				holder.imgPhotoSmart = (ImageView) view.findViewById(R.id.imgPhotoSmart);
				holder.tvLocationNamePhoto = (TextView) view.findViewById(R.id.tvLocationNamePhoto);
				holder.imgCreateTimePhoto = (ImageView) view.findViewById(R.id.imgCreateTimePhoto);
				holder.tvCreateTimePhoto = (TextView) view.findViewById(R.id.tvCreateTimePhoto);
				holder.layoutCreateTime = (RelativeLayout) view.findViewById(R.id.layoutCreateTime);
				holder.imgCreateTime = (ImageView) view.findViewById(R.id.imgCreateTime);
				holder.tvCreateTime = (TextView) view.findViewById(R.id.tvCreateTime);
				holder.layoutStatus = (RelativeLayout) view.findViewById(R.id.layoutStatus);
				holder.tvStatus = (TextView) view.findViewById(R.id.tvStatus);
				holder.tvSeeMore = (TextView) view.findViewById(R.id.tvSeeMore);
				holder.layoutSeeMore = (RelativeLayoutButton) view.findViewById(R.id.layoutSeeMore);
				holder.layoutBarPhoto = (RelativeLayout) view.findViewById(R.id.layoutBarPhoto);
				holder.layoutLike = (RelativeLayout) view.findViewById(R.id.layoutLike);
				holder.imgBarLike = (ImageView) view.findViewById(R.id.imgBarLike);
				holder.imgLike = (ImageView) view.findViewById(R.id.imgLike);
				holder.tvLike = (TextView) view.findViewById(R.id.tvLike);
				holder.progressBarLoadingIcon = (ProgressBar) view.findViewById(R.id.progressBarLoadingIcon);
				holder.imgReviewIcon = (ImageView) view.findViewById(R.id.imgReviewIcon);
				view.setTag(holder);
			} else {
				holder = (ViewHolderMarketReviewRow) view.getTag();
			}
			// The font is loaded from assets on every bind.
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
			holder.tvDisplayName.setTypeface(tf);
			holder.tvLocationNamePhoto.setTypeface(tf);
			holder.tvCreateTimePhoto.setTypeface(tf);
			holder.tvCreateTime.setTypeface(tf);
			holder.tvStatus.setTypeface(tf);
			holder.tvSeeMore.setTypeface(tf);
			holder.tvLike.setTypeface(tf);

			boolean isPhotoLayout = false;
			// A non-empty ImageUrl selects the photo layout with place name and time. Otherwise
			// only the time bar is shown. ImageUrl must not be null.
			if (!review.ImageUrl.equals("")) {// Photo
				isPhotoLayout = true;
			}
			if (isPhotoLayout) {// Photo
				holder.tvTempForPhoto.setVisibility(View.VISIBLE);
				holder.layoutPhoto.setVisibility(View.VISIBLE);
				holder.layoutCreateTime.setVisibility(View.GONE);
			} else {
				holder.tvTempForPhoto.setVisibility(View.VISIBLE);
				holder.layoutPhoto.setVisibility(View.GONE);
				holder.layoutCreateTime.setVisibility(View.VISIBLE);
			}
			// profile
			String profile_src = AppSetting.API_URL_BUZZEBEES + "api/profile/" + review.UserId + "/picture";
			// The profile picture is loaded from the profile endpoint using the review's UserId,
			// with a placeholder until it arrives.
			Glide.with(getApplicationContext()).load(profile_src).placeholder(R.drawable.image_profile_fb_m).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imgProfile);
			holder.tvDisplayName.setText(review.Name);
			// photo
			if (isPhotoLayout) {// Photo

				holder.tvLocationNamePhoto.setText(review.PlaceName);
				Glide.with(getApplicationContext()).load(review.ImageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imgPhotoSmart);
				holder.imgPhotoSmart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doViewPhotoSmart(review.ImageUrl);
					}
				});
			} else {
				// Clears any photo left in a recycled row.
				holder.imgPhotoSmart.setImageDrawable(null);
			}

			// For admins, tapping the profile picture shows the sticker sets as a toast.
			if (UserLogin.IS_ADMIN(getApplicationContext())) {
				holder.imgProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showToast(StickerUtil.GetStickerSets(getApplicationContext()));
					}
				});
			}

			if (isPhotoLayout) {// Photo
				holder.tvCreateTimePhoto.setText(BBUtil.CDateToTime(review.CreatedTime));
			} else {
				holder.tvCreateTime.setText(BBUtil.CDateToTime(review.CreatedTime));
			}
			// status
			if (!review.Message.equals("")) {
				// Messages over 100 characters show the first 100 plus "..." and a See more button
				// until is_text_show_all is set. A 150-character message shows 103 characters,
				// while one of 100 or fewer is marked fully shown.
				review.text_show_all = review.Message;
				if (review.Message.length() > 100) {
					review.text_show_trim = review.Message.substring(0, 100) + "...";
				} else {
					review.text_show_trim = review.Message;
					review.is_text_show_all = true;
				}
				if(review.is_text_show_all){
					holder.tvStatus.setText(review.text_show_all);
					holder.layoutSeeMore.setVisibility(View.GONE);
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
				holder.layoutSeeMore.setVisibility(View.GONE);
			}
			// Read back by doSeeMore to find which review to expand.
			holder.layoutSeeMore.setTag(position);
			// like
			if (review.Likes < 0) {
				// Clamps a negative count before display, as processLikeAction does.
				review.Likes = 0;
			}
			holder.tvLike.setText(BBUtil.formatK(review.Likes));
			if (review.IsLiked) {
				holder.imgLike.setImageResource(R.drawable.like_48);
				holder.tvLike.setBackgroundResource(R.drawable.back_border_like);
			} else {
				holder.imgLike.setImageResource(R.drawable.like_b_48);
				holder.tvLike.setBackgroundResource(R.drawable.back_border_like_b);
			}
			// The like-bar icon cycles through six drawables by position. For example, position 7
			// gives 7 % 6 = 1, the second icon, while 0, 6 and 12 give the first.
			if (position > 0) {
				switch (position % 6) {
				case 0: {
					holder.imgBarLike.setImageResource(R.drawable.icon_like_review_01);
				}
				break;
				case 1: {
					holder.imgBarLike.setImageResource(R.drawable.icon_like_review_02);
				}
				break;
				case 2: {
					holder.imgBarLike.setImageResource(R.drawable.icon_like_review_03);
				}
				break;
				case 3: {
					holder.imgBarLike.setImageResource(R.drawable.icon_like_review_04);
				}
				break;
				case 4: {
					holder.imgBarLike.setImageResource(R.drawable.icon_like_review_05);
				}
				break;
				case 5: {
					holder.imgBarLike.setImageResource(R.drawable.icon_like_review_06);
				}
				break;
				default: {
					holder.imgBarLike.setImageResource(R.drawable.icon_like_review_01);
				}
				break;
				}
			} else {
				holder.imgBarLike.setImageResource(R.drawable.icon_like_review_01);
			}
			// Shows the sticker image when the review's Sticker text maps to a known sticker.
			setMessageIcon(review.Sticker, holder.progressBarLoadingIcon, holder.imgReviewIcon);
			// A fresh tag is made on each bind so that a recycled row's like button acts on the
			// review it shows now, not the one it showed before.
			TagLikeMarketReview tagLike = new TagLikeMarketReview();
			tagLike.viewRoot = view;
			tagLike.marketReview = review;
			tagLike.layoutLike = holder.layoutLike;
			tagLike.imgLike = holder.imgLike;
			tagLike.tvLike = holder.tvLike;
			holder.layoutLike.setTag(tagLike);
			return view;
		}

		/**
		 * Looks the message up in the sticker mapping and shows the image only when the mapped
		 * sticker's Text equals it exactly. Otherwise both icon views are hidden. Returns whether
		 * a sticker was shown.
		 */
		public boolean setMessageIcon(final String message, ProgressBar progressBarLoadingIcon, ImageView imgReviewIcon) {
			boolean hasSticker = false;
			Sticker sticker = StickerUtil.STICKERS_MAPPING(getApplicationContext()).get(message);
			if(sticker != null){
				if( message.equals(sticker.Text) ){
					hasSticker = true;
					progressBarLoadingIcon.setVisibility(View.VISIBLE);
					Glide.with(getApplicationContext()).load(sticker.PictureUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgReviewIcon);
					imgReviewIcon.setVisibility(View.VISIBLE);
				} else {
					progressBarLoadingIcon.setVisibility(View.GONE);
					imgReviewIcon.setVisibility(View.GONE);
				}
			} else {
				progressBarLoadingIcon.setVisibility(View.GONE);
				imgReviewIcon.setVisibility(View.GONE);
			}
			return hasSticker;
		}

		/**
		 * Caches a row's child views so findViewById runs only when a row is first inflated.
		 */
		class ViewHolderMarketReviewRow {
			public RelativeLayout layoutBackWhite;
			public ImageView imgProfile;
			public TextView tvDisplayName;
			public RelativeLayout layoutPhoto;
			public TextView tvTempForPhoto;

			public ProgressBar pbLoadingPhotoSmart;
			public ImageView imgPhotoSmart;
			public TextView tvLocationNamePhoto;
			public ImageView imgCreateTimePhoto;
			public TextView tvCreateTimePhoto;
			public RelativeLayout layoutCreateTime;
			public ImageView imgCreateTime;
			public TextView tvCreateTime;
			public RelativeLayout layoutStatus;
			public TextView tvStatus;
			public TextView tvSeeMore;
			public RelativeLayoutButton layoutSeeMore;
			public RelativeLayout layoutBarPhoto;
			public RelativeLayout layoutLike;
			public ImageView imgBarLike;
			public ImageView imgLike;
			public TextView tvLike;
			public ProgressBar progressBarLoadingIcon;
			public ImageView imgReviewIcon;
		}

		/**
		 * Opens the full-size photo viewer with the image URL under "image". Failures are logged.
		 */
		private void doViewPhotoSmart(String photo_src) {
			try {
				Intent intent = new Intent(getBaseContext(), PhotoViewerActivity.class);
				intent.putExtra("image", photo_src);
				startActivity(intent);
			} catch (Exception ex) {
				LogUtil.LogI("buzzebees.wall4", "(Exception|doViewPhotoSmart):" + ex.getMessage());
			}
		}
	}

	/**
	 * Every callback posts its work to gHandler, so list and toast updates run on that handler's
	 * thread.
	 */
	private class FBPostListener implements PostEvents.PostListener{
		@Override
		public void onPostBegin() {
			gHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		@Override
		public void onPostReviewSucceed(final JSONObject jsonRoot, final int points, final ArrayList<BadgeAlert> badgeAlerts ) {
			gHandler.post(new Runnable() {
				@Override
				public void run() {
					if (jsonRoot != null && !jsonRoot.equals("")) {
						// A new review is inserted only after a list load has created gAdapter. It
						// goes at the top, and an empty list gets a new adapter because an empty
						// load left the list with none.
						if (gMarketReviews != null && gAdapter != null) {
							try {
								if (header_no_review_ListView != null)
									gListMarketReview.removeHeaderView(header_no_review_ListView);
							} catch (Exception ex) {
							}
							if (gMarketReviews.size() > 0) {
								gMarketReviews.add(0, new MarketReview(jsonRoot));
								gAdapter.notifyDataSetChanged();
							} else {
								gMarketReviews.add(0, new MarketReview(jsonRoot));
								gAdapter = new MarketReviewList2Activity.MarketReviewAdapter(gMarketReviews);
								gListMarketReview.setAdapter(gAdapter);
							}
						}
					}
					try {

						if (points > 0) {
							AppSetting.QUEUE_POINTS.add(points);
							AnimationPoint.showToastPointsGift(points, "", gHandler, MarketReviewList2Activity.this);
						}
						// A null badgeAlerts throws here, and the catch silently skips the badge
						// queueing.
						if (badgeAlerts.size() > 0) {
							AppSetting.QUEUE_BADGEALERTS.addAll(badgeAlerts);
						}
					} catch (Exception ex) {
					}
				}
			});
		}

		@Override
		public void onPostSucceed(String buzzKey, final int points, final ArrayList<BadgeAlert> badgeAlerts ) {
			gHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (points > 0) {
							AppSetting.QUEUE_POINTS.add(points);
							AnimationPoint.showToastPointsGift(points, "", gHandler, MarketReviewList2Activity.this);
						}
						if (badgeAlerts.size() > 0) {
							AppSetting.QUEUE_BADGEALERTS.addAll(badgeAlerts);
						}
					} catch (Exception ex) {
					}
				}
			});
		}
		@Override
		public void onPostFail(final String error, final PostData postData) {
			gHandler.post(new Runnable() {
				@Override
				public void run() {
					// Post errors are shown only to admins, and other users see nothing.
					boolean blnIsAdmin = false;
					try {
						if (UserLogin.IS_ADMIN(getApplicationContext()))
							blnIsAdmin = true;
						else
							blnIsAdmin = false;
					} catch (Exception ex) {
						LogUtil.LogI(TAG, "Exception := " + ex.toString());
					}
					if (blnIsAdmin) {
						showToast("POST ERROR " + error);
					}
				}
			});
		}
	};

	/**
	 * Sends after 100 ms on gHandler. Retries also come back through here, so each retry waits the
	 * same delay.
	 */
	public void doLike(final boolean isLike, final TagLikeMarketReview tagLike) {
		gHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				actionLike(isLike, tagLike);
			}
		}, 100);
	}

	/**
	 * Liking and unliking both POST to the buzz's like endpoint with a null body. Unlike adds
	 * method=delete to the query.
	 */
	private void actionLike(boolean isLike, TagLikeMarketReview tagLike) {
		if (isLike) {
			String url = AppSetting.API_URL_BUZZEBEES + "api/buzz/" + tagLike.marketReview.BuzzKey + "/like?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(getApplicationContext(), url, null, new ProcessActionLikeListener(isLike, tagLike));
		} else {
			String url = AppSetting.API_URL_BUZZEBEES + "api/buzz/" + tagLike.marketReview.BuzzKey + "/like?method=delete&token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(getApplicationContext(), url, null, new ProcessActionLikeListener(isLike, tagLike));
		}
	}

	/**
	 * Keeps the like direction and tag so a failed request can undo the change that was already
	 * shown.
	 */
	public class ProcessActionLikeListener extends AsyncHttpResponseHandler {

		private boolean gIsLike;
		private TagLikeMarketReview gTagLike;

		public ProcessActionLikeListener(boolean isLike, TagLikeMarketReview tagLike) {
			gIsLike = isLike;
			gTagLike = tagLike;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response_text = StringUtil.NewString(responseBody);
			LogUtil.LogI("buzzebees.MarketReview", "(ProcessActionLikeListener|onComplete)response={" + statusCode + "}:" + response_text);
			if (statusCode == 200) {
				// A body of exactly "true" needs nothing more. Any other 200 body is read as JSON
				// for points and the user's new rank.
				if (!response_text.equals("true")) {
					try {
						JSONObject jsonRoot = new JSONObject(response_text);
						boolean result = JsonUtil.getBoolean(jsonRoot, "result");
						JSONObject json_buzzebees = null;
						try {
							json_buzzebees = jsonRoot.getJSONObject("buzzebees");

							try {
								int points = JsonUtil.getInt(json_buzzebees, "points");
								if (points > 0) {
									AppSetting.QUEUE_POINTS.add(points);
									AnimationPoint.showToastPointsGift(points, "like", gHandler, MarketReviewList2Activity.this);
								}
							} catch (Exception ex) {
							}

							try {
								JSONObject objUserRank = json_buzzebees.getJSONObject("new_user_rank");
								String rank = JsonUtil.getString(objUserRank, "rank");
								UserLogin.SetRank(getApplicationContext(), rank);
							} catch (Exception ex) {
							}
						} catch (Exception ex) {
						}
					} catch (JSONException ex) {
						LogUtil.LogI("buzzebees.wall4", "(JSONException|ProcessActionLikeListener|onComplete):" + ex.getMessage());
					}
				}
			} else {
				// A failed like whose body contains OAuthException after the first character is
				// reverted with a permission toast. Other failed likes retry until retry_count
				// exceeds 3. If it starts at 0, that gives four retries before the like is
				// reverted. A failed unlike is reverted at once.
				if (gIsLike) {
					if (response_text.indexOf("OAuthException") > 0) {
						showToast("You don't have permission to like this post!");
						processLikeAction(gTagLike);
					} else {
						if (gTagLike.retry_count > 3) {
							showToast("Review Like Error!");
							processLikeAction(gTagLike);
						} else {
							gTagLike.retry_count++;
							doLike(gIsLike, gTagLike);
						}
					}
				} else {
					showToast("Review UnLike Error!");
					processLikeAction(gTagLike);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Routes failures through the same status checks, so any non-200 code takes the retry
			// and revert path.
			onSuccess(statusCode, headers, responseBody);
		}
	}

	private class GetMarketReviewRequestListener extends AsyncHttpResponseHandler {
		private boolean gLoadMore;

		public GetMarketReviewRequestListener(boolean pLoadMore) {
			gLoadMore = pLoadMore;
		}

		/**
		 * Parses the whole body as a JSON array first. A body that is not an array is only logged,
		 * and the list stays as it was.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response_text = StringUtil.NewString(responseBody);
			if (statusCode == 200) {
				try {
					final JSONArray jsonArray = new JSONArray(response_text);
					MarketReviewList2Activity.this.runOnUiThread(new Runnable() {
						public void run() {
							// A full load starts a new list, so the cached rows added by
							// setLayoutByCatch are dropped. Load-more appends to the current list.
							if (!gLoadMore) {
								gMarketReviews = new ArrayList<MarketReview>();
							}
							boolean isFoundStream = false;
							for (int i = 0; i < jsonArray.length(); i++) {
								try {
									JSONObject json_market_review = jsonArray.getJSONObject(i);
									gMarketReviews.add(new MarketReview(json_market_review));
									isFoundStream = true;
								} catch (JSONException ex) {
									// in case data is wrong format
									LogUtil.LogI("buzzebees.MarketReview", "(GetMarketReviewRequestListener|onComplete|for|JSONException):" + ex.getMessage());
								}
							}
							// Any parsed row keeps load-more enabled. An empty or fully malformed
							// page stops further paging until the next full load.
							if (isFoundStream) {
								gIsHaveMoreData = true;
								LogUtil.LogI("buzzebees.MarketReview", "gIsHaveMoreData = true;");
							} else {
								gIsHaveMoreData = false;
								LogUtil.LogI("buzzebees.MarketReview", "gIsHaveMoreData = false;");
							}
							setLayoutByReview(gLoadMore);
						}
					});
				} catch (JSONException ex) {
					LogUtil.LogI("buzzebees.MarketReview", "(JSONException|GetMarketReviewRequestListener|onComplete): " + ex.getMessage());
				}
			} else {// in case Connection Error
				showToast("Connection Error!");
			}
			// The pull-to-refresh indicator is cleared one second later, whether the load
			// succeeded or not.
			gListMarketReview.postDelayed(new Runnable() {
				public void run() {
					gListMarketReview.onRefreshComplete();
				}
			}, 1000);
			// Cleared on every path through this method, including error status codes and JSON
			// errors, so the next load can start.
			gLoading = false;
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable ex) {
			onSuccess(statusCode, headers, responseBody);
		}
	}

	/**
	 * On a 200 reply, builds paramCampaign from the JSON and starts loading reviews. A parse error
	 * or any other status shows a retry-later toast, and a transport failure opens the shared HTTP
	 * failure dialog.
	 */
	public class GetCampaignListener extends AsyncHttpResponseHandler {


		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response_text = StringUtil.NewString(responseBody);
			if (statusCode == 200) {
				try {
					JSONObject jsonRoot = new JSONObject(response_text);
					paramCampaign = new CampaignView(jsonRoot);
					setLayoutByCatch();
				} catch (Exception ex) {
					showToast("Can not open campaign review at this time, please try again later...");
				}
			} else {
				showToast("Can not open campaign review at this time, please try again later...");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			DialogUtil.showDialogHttpFailure(MarketReviewList2Activity.this, statusCode, headers, responseBody, error);
		}
	}
}
