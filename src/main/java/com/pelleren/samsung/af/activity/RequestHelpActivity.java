/*
 * Shows a pull-to-refresh list of help-request posts, stored as MarketReview objects, and lets the
 * user like them, post new ones and open their comment threads. On creation any cached JSON array
 * read through LocalFileHelper is parsed into gRequestHelp, and then the first page is always
 * requested from the server. Scrolling to the bottom requests the next page, keyed by the last
 * row's RowKey. The gLoading flag lets only one list request run at a time, and gIsHaveMoreData
 * stops paging once a page comes back with no rows. Likes update the row on screen first and then
 * call the server; ProcessActionLikeListener retries or reverts the change when the call fails.
 * Results from the post screen and the comment screen either reload the list or copy the new
 * counts into the matching row.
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
import com.pelleren.samsung.af.bean.MarketReview;
import com.pelleren.samsung.af.bean.Sticker;
import com.pelleren.samsung.af.bean.TagLikeMarketReview;
import com.pelleren.samsung.af.control.PullToRefreshListView;
import com.pelleren.samsung.af.control.RelativeLayoutButton;
import com.pelleren.samsung.af.event.PostEvents;
import com.pelleren.samsung.af.util.AnimationPoint;
import com.pelleren.samsung.af.util.BBUtil;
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

/**
 * gRequestHelp is the shared model here: the adapter, both HTTP listeners, the post-event listener
 * and onActivityResult all read or change it, and every change is followed by notifyDataSetChanged
 * or a new adapter.
 */
public class RequestHelpActivity extends FragmentActivity
{
	private final String LOGCAT = "RequestHelpActivity";

	/**
	 * Created in onCreate on the main thread, so anything posted to it runs on the UI thread;
	 * toasts and delayed like requests go through it.
	 */
	private Handler gHandler;
	
	// Loading Stream
	private PullToRefreshListView gListRequestHelp;
	/**
	 * Replaced by a new instance on every first-page load, so code that changes rows must notify
	 * whichever instance is current at that moment.
	 */
	private RequestHelpAdapter gAdapter;
	/**
	 * Loading footer; it is added when a next-page load starts and removed by setLayoutByReview
	 * once the response has been applied.
	 */
	private View footerListView;
		
	/**
	 * Empty-list message view, inflated once and reused; it is attached as a list header only
	 * while there are no rows.
	 */
	private View header_no_review_ListView;

	// Loading...
	private boolean gIsHaveMoreData;
	private String TAG = RequestHelpActivity.class.getName();
	
	/**
	 * The list the adapter is built on. A first-page load swaps in a new list, and
	 * setLayoutByReview then builds a new adapter around it, so the old adapter never sees the new
	 * rows.
	 */
	private ArrayList<MarketReview> gRequestHelp = new ArrayList<MarketReview>();

	// Retain State
	private int RC_REVIEW_POST = 10;
	private int RC_REVIEW_OF_REVIEW = 20;
	/**
	 * Bundle keys for the scroll state written in onSaveInstanceState and read in
	 * restoreInstanceState.
	 */
	private static final String LIST_STATE_KEY = "listState";
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String ITEM_POSITION_KEY = "itemPosition";

	/**
	 * Scroll state waiting to be applied; it is filled from the bundle or by the last save, and
	 * used in onResume.
	 */
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;

	/**
	 * True from the moment a list request is sent until its response handler finishes; while it is
	 * set, loadRequestHelp does nothing, so a pull and a scroll can't start two requests at once.
	 */
	private boolean gLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) LogUtil.LogI(LOGCAT, "public void onCreate(Bundle savedInstanceState != null) {");
		else LogUtil.LogI(LOGCAT, "public void onCreate(Bundle savedInstanceState == null) {");

		// Android requires window features to be requested before setContentView, so this order
		// must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.requesthelp_list);
		LanguageSetting.SetLanguage(getApplicationContext());
		// The handler has to exist before initialLayout and any load, because toasts and response
		// handling post through it.
		this.gHandler = new Handler();

		// The list view and its listeners must be set up before the cache load, because
		// setLayoutByReview and the scroll listener use gListRequestHelp.
		initialLayout();

		if (savedInstanceState == null) {
			this.setLayoutByCatch();
		} else {
			// On recreation gRequestHelp is the fresh empty field value, so the rows are loaded
			// again; only the scroll state is read from the bundle.
			this.restoreInstanceState(savedInstanceState);
		}
	}



	///////////////////////// Activity Life Cycle //////////////////////////////////

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.LogI(LOGCAT, "public void onStart() {");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		LogUtil.LogI(LOGCAT, "public void onResume() {");

		// Registered on each resume and cleared in onPause, so post events only reach this screen
		// while it is in the foreground.
		PostEvents.addPostListener(new FBPostListener());
		
		try {

			// On the first resume after a restore this holds the list state taken from the bundle;
			// on later resumes it holds the last saved state.
			if (mListState != null) {
				gListRequestHelp.onRestoreInstanceState(mListState);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Restores both the first visible row and its pixel offset. For example, a save
				// with row 5 at a top of -40 scrolls back to row 5, shifted up by 40 pixels.
				gListRequestHelp.setSelectionFromTop(mListPosition, mItemPosition);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.LogI(LOGCAT, "public void onPause() {");
		PostEvents.clearPostListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.LogI(LOGCAT, "public void onStop() {");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.LogI(LOGCAT, "public void onRestart() {");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.LogI(LOGCAT, "public void onDestroy() {");		
	}	

	
	///////////////////////// Function for saving, restore state, arrangement //////////////////////////////////

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		LogUtil.LogI(LOGCAT, "public void onSaveInstanceState(Bundle savedInstanceState) {");
		// Marker that restoreInstanceState looks for before it reloads the list and reads the
		// scroll keys.
		savedInstanceState.putBoolean("onSaveInstanceState", true);
		
		try {
			mListState = gListRequestHelp.onSaveInstanceState();
			savedInstanceState.putParcelable(LIST_STATE_KEY, mListState);

			mListPosition = gListRequestHelp.getFirstVisiblePosition();
			savedInstanceState.putInt(LIST_POSITION_KEY, mListPosition);

			View itemView = gListRequestHelp.getChildAt(0);
			// getChildAt(0) is the first row on screen; its top edge is usually zero or negative
			// when that row is partly scrolled off. An empty list has no child, so the offset
			// falls back to 0.
			mItemPosition = itemView == null ? 0 : itemView.getTop();
			savedInstanceState.putInt(ITEM_POSITION_KEY, mItemPosition);

		} catch (Exception ex) {
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtil.LogI(LOGCAT, "public void onRestoreInstanceState(Bundle savedInstanceState) {");
	}

	private void restoreInstanceState(Bundle savedInstanceState){
		LogUtil.LogI(LOGCAT, "private void restoreInstanceState(Bundle savedInstanceState) {");
		// Without the marker the bundle is ignored, and no list load starts from this path.
		if(savedInstanceState.containsKey("onSaveInstanceState")) { 
			this.setLayoutByCatch();

			try {
				mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
				mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
				mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
			} catch (Exception ex) {
			}
		}
	}	


	///////////////////////// Functions relate to layout information //////////////////////////////////

	public void showToast(final String msg) 
	{
		// Posting through the handler lets HTTP callbacks and other background code show a toast
		// safely from any thread.
		gHandler.post(new Runnable() 
		{
			public void run() 
			{
				Toast toast = Toast.makeText(RequestHelpActivity.this, msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
		
	private void initialLayout() 
	{
		TextView tvHeaderCaption = (TextView) findViewById(R.id.tvHeaderCaption);
		if (tvHeaderCaption != null) {
			try {									
				// A failure to load the font for the caption is ignored, and the caption keeps its
				// default typeface.
				Typeface font = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
				tvHeaderCaption.setTypeface(font);
			} catch (Exception ex) {
			}
		}

		gListRequestHelp = (PullToRefreshListView)findViewById(R.id.listRequestHelp);

		// Inflated with no parent so it can be added to and removed from the list as a header
		// again and again.
		header_no_review_ListView = getLayoutInflater().inflate(R.layout.header_no_review, null);
		TextView tvInfo = (TextView)header_no_review_ListView.findViewById(R.id.tvInfo);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");			
		tvInfo.setTypeface(tf);			
				
		footerListView = getLayoutInflater().inflate(R.layout.wall_list_footer, null);

		gListRequestHelp.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull on the list always reloads the first page, never the next one.
                doRefresh(null);
            }
        });

		// Detect When User Scroll List To Bottom ...
		gListRequestHelp.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Nothing To Do...
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Check Detect Scroll List To Bottom 
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if (lastInScreen == totalItemCount) {
					try {
						// This fires on every scroll event at the bottom, but loadRequestHelp sets
						// gLoading at once, so later events are skipped until the response resets
						// it.
						if (!gLoading && gIsHaveMoreData) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The footer is added only once; setLayoutByReview removes it
									// again after the response.
									if (gListRequestHelp.getFooterViewsCount() == 0) {
										gListRequestHelp.addFooterView(footerListView);
									}

									loadRequestHelp(true);
								}
							});

						}
					} catch (Exception ex) {
						LogUtil.LogI(LOGCAT, "Error While Load More Wall Stream...:" + ex.getMessage());
					}
				}
			}
		});
	}

	private void setLayoutByCatch() 
	{	
		// Reads the cached JSON array text stored under the name RequestHelp; an empty string
		// means there is no cache, and parsing is skipped.
		String catch_RequestHelp = LocalFileHelper.readCatchFromSD("RequestHelp", getApplicationContext());
		if (!catch_RequestHelp.equals("")) {
			try {
				JSONArray jsonArray = new JSONArray(catch_RequestHelp);
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject json_market_review = jsonArray.getJSONObject(i);
						// A row that fails to parse is logged and skipped, and the remaining rows
						// are still added.
						gRequestHelp.add(new MarketReview(json_market_review));
					} catch (JSONException ex) {
						LogUtil.LogI(LOGCAT, "(GetMarketReviewRequestListener|onComplete|for|JSONException):" + ex.getMessage());
					}
				}
			} catch (Exception ex) {
				LogUtil.LogI(LOGCAT, "(initialLayoutByCatch|step1):" + ex.getMessage());
			}
			// Both branches go on to the same first-page network load.
			this.loadRequestHelp(false);
		} else {
			this.loadRequestHelp(false);
		}
	}

	private void setLayoutByReview(boolean pLoadMore) 
	{			
		try 
		{			
			if(pLoadMore)
			{			
				// Next-page rows were appended to the list the adapter already holds, so a notify
				// is enough.
				gAdapter.notifyDataSetChanged();
			}
			else
			{
				gAdapter = new RequestHelpAdapter(gRequestHelp);
				if (gRequestHelp != null && gRequestHelp.size() > 0) {					
					try {
						if (header_no_review_ListView != null) {
							// With rows present, the empty-list header is removed before the
							// adapter is set.
							gListRequestHelp.removeHeaderView(header_no_review_ListView);
						}
					}
					catch(Exception ex){						
					}
					gListRequestHelp.setAdapter(gAdapter);
				} else {
					// With no rows the list has no adapter. The header is removed before it is
					// added, so a repeated empty load leaves one header, not two.
					gListRequestHelp.setAdapter(null);
					
					try {
						if (header_no_review_ListView != null) {
							gListRequestHelp.removeHeaderView(header_no_review_ListView);
							gListRequestHelp.addHeaderView(header_no_review_ListView);
						}
					}
					catch(Exception ex){						
					}
				}
			}
			
			// The footer is removed after both paging and full loads.
			gListRequestHelp.removeFooterView(footerListView);
			
		} catch (Exception ex) {
			LogUtil.LogI(LOGCAT, "Error While Load Market Review...:" + ex.getMessage());
			// If binding fails the list is left with no adapter rather than a partly bound one.
			gListRequestHelp.setAdapter(null);
		}
	}	

	private void loadRequestHelp(boolean pLoadMore)
	{
		if(gLoading)
		{
			LogUtil.LogI(LOGCAT, "loadMarketReview --> can not load, because the current loading is not finish...");
		}
		else
		{
			gLoading = true;
			// The list URL is built from the stored user id and token.
			String url = AppSetting.API_URL_BUZZEBEES + "api/buzz/f-" + UserLogin.GetUserId(getApplicationContext()) + "/list?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext()) + "&format=json";
			if(pLoadMore == true && gRequestHelp.size() > 0){
				// Paging sends the RowKey of the last row loaded; for example, with 20 rows it
				// sends the key of row index 19.
				url = url + "&lastRowKey=" + gRequestHelp.get(gRequestHelp.size()-1).RowKey;			
			}

			LogUtil.LogI(LOGCAT, "loadMarketReview --> loadMore=" + pLoadMore);

			AsyncHttpClient client = new AsyncHttpClient();			
			// GetRequestHelpRequestListener applies the response and resets gLoading.
			client.get(getApplicationContext(), url, new GetRequestHelpRequestListener(pLoadMore));
		}			 
	}	


	///////////////////////// Category :: Functions related to intent request /////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);
		// The post screen returns its server response as response_text; a non-empty value triggers
		// a reload, and then points and rank are read from the buzzebees object in that response.
		if (resultCode == RESULT_OK && requestCode == RC_REVIEW_POST)
		{
			try {
				String response_text = data.getStringExtra("response_text");
				if (response_text != null && !response_text.equals("")) 
				{
					this.doRefresh(null);
					
					try {						
						// BuzzeBeesProcess
						JSONObject buzzebees = null;
						try {
							JSONObject jsonRoot = new JSONObject(response_text);
							try {
								buzzebees = jsonRoot.getJSONObject("buzzebees");
								try {
									int points = JsonUtil.getInt(buzzebees, "points");
									// Points above zero are queued in AppSetting.QUEUE_POINTS and
									// shown with an animation. A missing or bad field throws, and
									// the catch leaves the points unchanged.
									if (points > 0) {
										AppSetting.QUEUE_POINTS.add(points);
										AnimationPoint.showToastPointsGift(points, "comment", gHandler, this);
									}
								} catch (Exception ex) {
								}

								try {
									// The user's new rank is stored only if the response carries
									// new_user_rank; otherwise the exception is swallowed.
									JSONObject new_user_rank = buzzebees.getJSONObject("new_user_rank");
									String rank = JsonUtil.getString(new_user_rank, "rank");																		
									UserLogin.SetRank(getApplicationContext(), rank);
								} catch (Exception ex) {
								}

							} catch (Exception ex) {
							}
						} catch (JSONException ex) {
							LogUtil.LogI("buzzebees.wall4", "(JSONException|ProcessActionLikeListener|onComplete):" + ex.getMessage());
						}

					} catch (Exception ex) {}
				}

			} catch (Exception ex) {
				LogUtil.LogE(LOGCAT, "Error while back from review post:" + ex.getMessage());
			}
		}

		// The comment screen returns the updated post. Only the first row with the same BuzzKey
		// gets the new comment and like counts.
		if (resultCode == RESULT_OK && requestCode == RC_REVIEW_OF_REVIEW)
		{
			try {
				LogUtil.LogI(TAG, "Back from review of review.");
				MarketReview marketReview = (MarketReview) data.getSerializableExtra("review");
				if (marketReview != null) {
					LogUtil.LogI(TAG, "Found review:" + marketReview.CommentCount);
					for (int j = 0; j < gRequestHelp.size(); j++) {
						MarketReview reviewBinding = gRequestHelp.get(j);
						if (reviewBinding.BuzzKey.equals(marketReview.BuzzKey)) {
							reviewBinding.CommentCount = marketReview.CommentCount;
							reviewBinding.Likes = marketReview.Likes;
							LogUtil.LogI(TAG, "Swap object...");
							gAdapter.notifyDataSetChanged();
							break;
						}
					}
				} else {
					LogUtil.LogI(TAG, "Not found review!");
				}
			} catch (Exception ex) {
				LogUtil.LogE(TAG, "Error while back from review of review:" + ex.getMessage());
			}
		}
	}
	
	public void doBack(View v) 
	{
		this.finish();
	}
	
	public void doRefresh(View v) 
	{
		this.loadRequestHelp(false);
	}
	
	public void doPostRequestHelp(View v) 
	{	
		// Posting is allowed only if BBUtil's device check passes or the user is an admin;
		// everyone else gets a toast.
		if (!BBUtil.IsSamsungMobile() && !UserLogin.IS_ADMIN(getApplicationContext())){
			showToast(getString(R.string.campaign_redeem_error_samsung));
		} else {
			Intent intent = new Intent(getApplicationContext(), RequestHelpPostActivity.class);
			startActivityForResult(intent, RC_REVIEW_POST);
		}		
	}
	
	public void doLikeAnimation(View v)
	{
		if (!BBUtil.IsSamsungMobile() && !UserLogin.IS_ADMIN(getApplicationContext())){
			showToast(getString(R.string.campaign_redeem_error_samsung));
		} else {
		
			// getView puts the TagLikeMarketReview on layoutLike, so v must be that view.
			final TagLikeMarketReview tagLike = (TagLikeMarketReview)v.getTag();
			final boolean isLike;
			// isLike records the direction before processLikeAction flips IsLiked, so the server
			// call matches what the user tapped.
			if(!tagLike.marketReview.IsLiked)
			{
				isLike = true;
			}
			else
			{
				isLike = false;
			}
			
			// Only liking plays the two-step animation; unliking updates the row and calls the
			// server at once.
			if(!tagLike.marketReview.IsLiked)
			{
				final RelativeLayout layoutLike = tagLike.layoutLike;
				Animation likeClickAnimation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.like_review_step_1);
		    	likeClickAnimation1.setFillEnabled(true);
		    	likeClickAnimation1.setFillAfter(true);
		    	likeClickAnimation1.setDuration(400);
		    	layoutLike.startAnimation(likeClickAnimation1);
		    	likeClickAnimation1.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation arg0) {
						// The row is updated optimistically, and the server request is sent when
						// the first animation step ends.
						processLikeAction(tagLike);
						doLike(isLike, tagLike);
						
				    	Animation likeClickAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.like_review_step_2);
				    	likeClickAnimation2.setFillEnabled(true);
				    	likeClickAnimation2.setFillAfter(true);
				    	likeClickAnimation2.setDuration(100);
				    	layoutLike.startAnimation(likeClickAnimation2);
						likeClickAnimation2.setAnimationListener(new Animation.AnimationListener(){
							@Override
							public void onAnimationEnd(Animation arg0) {
								// The button is turned back on only after both steps have run (400
								// ms and then 100 ms), so it can't be tapped again mid-animation.
								layoutLike.setEnabled(true);
							}

							@Override
							public void onAnimationRepeat(Animation arg0) {
							}

							@Override
							public void onAnimationStart(Animation arg0) {
							}});
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
						// Turning the button off here blocks a second tap while the first
						// animation runs.
						layoutLike.setEnabled(false);	
					}});
			}
			else
			{
				processLikeAction(tagLike);
				doLike(isLike, tagLike);
			}
		}
	}
	
	private void processLikeAction(final TagLikeMarketReview pTagLike)
	{
		// Toggles IsLiked and the like count, then redraws the icon and count. It is used both for
		// the optimistic change and to undo it after a server error.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	if(pTagLike.marketReview.IsLiked)
				{
		    		--pTagLike.marketReview.Likes;
		    		pTagLike.marketReview.IsLiked = false;
				}
				else
				{
					++pTagLike.marketReview.Likes;
					pTagLike.marketReview.IsLiked = true;
				}
		    	
		    	// The count never drops below zero; for example, Likes=0 with IsLiked=true becomes
		    	// -1 and is then set back to 0.
		    	if(pTagLike.marketReview.Likes < 0) pTagLike.marketReview.Likes = 0;
		    	pTagLike.tvLike.setText(BBUtil.formatK(pTagLike.marketReview.Likes));
				if(pTagLike.marketReview.IsLiked)
		   		{
		   			pTagLike.imgLike.setImageResource(R.drawable.like_48);
		   			pTagLike.tvLike.setBackgroundResource(R.drawable.back_border_like);
		   		}
		   		else
		   		{
		   			pTagLike.imgLike.setImageResource(R.drawable.like_b_48);
		   			pTagLike.tvLike.setBackgroundResource(R.drawable.back_border_like_b);
		   		}
		    }
		});
	}
	
	public void doSeeMore(View v)
	{
		try {
			// The tag holds the row position set in getView; an invalid tag or position is caught
			// and logged.
			int position = (int)v.getTag();
			gRequestHelp.get(position).is_text_show_all = true;
			gAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			LogUtil.LogI(LOGCAT, "(Exception|doSeeMore):" + ex.getMessage());
		}
	}

	public void doReviewOfReview(View v) 
	{
		try {
			int position = (int)v.getTag();
			MarketReview review = gRequestHelp.get(position);
			Intent intent = new Intent(getApplicationContext(), MarketReviewOfReviewActivity.class);
			intent.putExtra("MarketReview", review);
			startActivityForResult(intent, RC_REVIEW_OF_REVIEW);
		} catch (Exception ex) {
			LogUtil.LogI(TAG, "(Exception|doReviewOfReview):" + ex.getMessage());
		}
	}
	
	public void doLike(final boolean isLike, final TagLikeMarketReview tagLike)
	{
		// The request is sent after a 100 ms delay on the UI thread; the same path is used for
		// retries.
		gHandler.postDelayed(new Runnable() 
		{
			@Override
			public void run() {
				actionLike(isLike, tagLike);
			}
		}, 100);
	}
	
	private void actionLike(boolean isLike, TagLikeMarketReview tagLike)
	{
		if(isLike)
		{
			// A like is sent as a POST to the post's like URL.
			String url = AppSetting.API_URL_BUZZEBEES + "api/buzz/" + tagLike.marketReview.BuzzKey + "/like?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(getApplicationContext(), url, null, new ProcessActionLikeListener(isLike, tagLike));
		}
		else
		{
			// An unlike is sent as a POST to the same URL with method=delete in the query.
			String url = AppSetting.API_URL_BUZZEBEES + "api/buzz/" + tagLike.marketReview.BuzzKey + "/like?method=delete&token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(getApplicationContext(), url, null, new ProcessActionLikeListener(isLike, tagLike));		
		}
	}
	
	
    /////////////////////// Subclass That Catch FB Post Event /////////////////////////////////////////
    
    private class FBPostListener implements PostEvents.PostListener
	{
		@Override
		public void onPostBegin()
		{
			// Posts an empty task, so the start of a post changes nothing on this screen.
			gHandler.post(new Runnable() 
			{
				public void run() 
				{
				}
			});
		}

	    @Override
	    public void onPostReviewSucceed(final JSONObject jsonRoot, final int points, final ArrayList<BadgeAlert> badgeAlerts)
	    {
	        gHandler.post(new Runnable() 
	        {
	            public void run() 
	            {
	            	// A row is inserted only once an adapter exists, that is, after at least one
	            	// list response has been bound.
	            	if(jsonRoot != null && !jsonRoot.equals("") 
	            			&& gRequestHelp != null && gAdapter != null)
            		{
		            			            		
	            		try {									
	            			if (header_no_review_ListView != null) {
	            				gListRequestHelp.removeHeaderView(header_no_review_ListView);
	            			}
	            		}
	            		catch(Exception ex){						
	            		}
	            		
	            		if(gRequestHelp.size() > 0)
	            		{
	            			// The new post goes to the top. With existing rows a notify is enough;
	            			// an empty list has no adapter bound (setLayoutByReview set it to
	            			// null), so a new one is created.
	            			gRequestHelp.add(0, new MarketReview(jsonRoot));	            			
		            		gAdapter.notifyDataSetChanged();
	            		}
	            		else
	            		{
	            			gRequestHelp.add(0, new MarketReview(jsonRoot));
	            			
	            			gAdapter = new RequestHelpAdapter(gRequestHelp);
	        				gListRequestHelp.setAdapter(gAdapter);	        				
	            		}	            		
	            		
            		}
	            	
	            	try
	            	{	            	
						if (points > 0) 
						{
							AppSetting.QUEUE_POINTS.add(points);
						}

						
						// A null badgeAlerts throws here and is swallowed by the catch, after any
						// points have already been queued.
						if (badgeAlerts.size() > 0) 
						{
							AppSetting.QUEUE_BADGEALERTS.addAll(badgeAlerts);
						}		            	
	            	}catch(Exception ex){}
	            }
	        });

	    }

	    @Override
		public void onPostSucceed(final String id, final int points, final ArrayList<BadgeAlert> badgeAlerts)
		{
			gHandler.post(new Runnable() 
			{
				public void run() 
				{
					try
					{
		            	try 
		            	{
		            		if (points > 0) 
			            	{
			            		AppSetting.QUEUE_POINTS.add(points);
			            	}
		            		
		            		if (badgeAlerts.size() > 0) 
	            			{
		            			AppSetting.QUEUE_BADGEALERTS.addAll(badgeAlerts);
	            			}
		            	}catch(Exception ex){}		            	
		               
					}catch(Exception ex){}
					
				}
			});
		}

		@Override
		public void onPostFail(final String error, final PostData postData)
		{
			gHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					boolean blnIsAdmin = false;
					try {
						// Post errors are shown only to admins; other users see nothing.
						if(UserLogin.IS_ADMIN(getApplicationContext())) blnIsAdmin = true;
					}catch(Exception ex){
						LogUtil.LogI(TAG, "Exception := " + ex.toString());
					}

					if(blnIsAdmin) showToast("POST ERROR " + error);
				}
			});
		}
	}
    
	
	///////////////////////// ListView Adapter ////////////////////////////////////////////

	class RequestHelpAdapter extends BaseAdapter 
	{
		private ArrayList<MarketReview> data;

		public RequestHelpAdapter(ArrayList<MarketReview> reviews) 
		{
			this.data = reviews;
		}

		public int getCount() {
			return this.data.size();
		}

		/**
		 * Returns the position itself, not the MarketReview; click handlers look rows up in
		 * gRequestHelp by the position stored in view tags.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}		
		
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
            // Get our object for position
            final MarketReview request = data.get(position);
            final View view;

            // A recycled view is reused only if it already carries a holder; otherwise a new row
            // is inflated and its holder is filled.
            if (convertView == null || convertView.getTag() == null) 
            {
            	// Inflate the item layout
            	LayoutInflater inflater = getLayoutInflater();
            	view = inflater.inflate(R.layout.requesthelp_row, parent, false);
            	
            	ViewHolderRequestHelpRow holder = new ViewHolderRequestHelpRow();
            	holder.tvTempForPhoto = (TextView) view.findViewById(R.id.tvTempForPhoto);
            	holder.layoutBackWhite = (RelativeLayout) view.findViewById(R.id.layoutBackWhite);            	
            	holder.imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
            	holder.tvDisplayName = (TextView)view.findViewById(R.id.tvDisplayName);
            	
            	holder.layoutPhoto = (RelativeLayout) view.findViewById(R.id.layoutPhoto);
            	holder.pbLoadingPhotoSmart = (ProgressBar) view.findViewById(R.id.pbLoadingPhotoSmart);
            	holder.imgPhotoSmart = (ImageView)view.findViewById(R.id.imgPhotoSmart);
            	holder.tvLocationNamePhoto = (TextView)view.findViewById(R.id.tvLocationNamePhoto);
            	holder.imgCreateTimePhoto = (ImageView) view.findViewById(R.id.imgCreateTimePhoto);
            	holder.tvCreateTimePhoto = (TextView)view.findViewById(R.id.tvCreateTimePhoto);
            	
            	holder.layoutCreateTime = (RelativeLayout) view.findViewById(R.id.layoutCreateTime);
            	holder.imgCreateTime = (ImageView) view.findViewById(R.id.imgCreateTime);
            	holder.tvCreateTime = (TextView)view.findViewById(R.id.tvCreateTime);
            	
            	holder.layoutStatus = (RelativeLayout) view.findViewById(R.id.layoutStatus);
            	holder.tvStatus = (TextView)view.findViewById(R.id.tvStatus);
            	holder.tvSeeMore = (TextView)view.findViewById(R.id.tvSeeMore);
            	holder.layoutSeeMore = (RelativeLayoutButton)view.findViewById(R.id.layoutSeeMore);
            	
            	holder.layoutBarPhoto = (RelativeLayout) view.findViewById(R.id.layoutBarPhoto);
            	holder.layoutLike = (RelativeLayout)view.findViewById(R.id.layoutLike);
            	holder.imgBarLike = (ImageView) view.findViewById(R.id.imgBarLike);
            	holder.imgLike = (ImageView) view.findViewById(R.id.imgLike);
            	holder.tvLike = (TextView) view.findViewById(R.id.tvLike);            	
            	holder.progressBarLoadingIcon = (ProgressBar)view.findViewById(R.id.progressBarLoadingIcon);
            	holder.imgReviewIcon = (ImageView)view.findViewById(R.id.imgReviewIcon);
            	holder.layoutCommentCount = (RelativeLayout)view.findViewById(R.id.layoutCommentCount);
            	holder.tvCommentCount = (TextView) view.findViewById(R.id.tvCommentCount);
            	view.setTag(holder);
            }
            else
            {
            	view = convertView;
            }
            
            final ViewHolderRequestHelpRow holder = (ViewHolderRequestHelpRow) view.getTag();
            
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");						                        
            
            holder.tvDisplayName.setTypeface(tf);
            holder.tvLocationNamePhoto.setTypeface(tf);
            holder.tvCreateTimePhoto.setTypeface(tf);
            holder.tvCreateTime.setTypeface(tf);
            holder.tvStatus.setTypeface(tf);
            holder.tvSeeMore.setTypeface(tf);
            holder.tvLike.setTypeface(tf);
            
            boolean isPhotoLayout = false;
            // A non-empty ImageUrl selects the photo layout, which shows the photo, place name and
            // its own time field; otherwise only the plain time row is shown.
            if(!request.ImageUrl.equals(""))
            {
            	isPhotoLayout = true;
            }
            
            if(isPhotoLayout)
            {
            	holder.tvTempForPhoto.setVisibility(View.VISIBLE);
            	holder.layoutPhoto.setVisibility(View.VISIBLE);
            	holder.layoutCreateTime.setVisibility(View.GONE);
            }
            else
            {
            	holder.tvTempForPhoto.setVisibility(View.VISIBLE);
            	holder.layoutPhoto.setVisibility(View.GONE);
            	holder.layoutCreateTime.setVisibility(View.VISIBLE);
            }
            
            // Setup Profile Image
            String profile_src = AppSetting.API_URL_BUZZEBEES + "api/profile/" + request.UserId + "/picture";            	
			Glide.with(getApplicationContext()).load(profile_src).placeholder(R.drawable.image_profile_fb_m).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imgProfile);	
			holder.tvDisplayName.setText(request.Name);
			
						
			if(isPhotoLayout)
			{
				holder.tvLocationNamePhoto.setText(request.PlaceName);            					
				Glide.with(getApplicationContext()).load(request.ImageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imgPhotoSmart);
				holder.imgPhotoSmart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						doViewPhotoSmart(request.ImageUrl);
           	    }
				});
			}
			else
			{
				// Clearing the image stops a recycled row from showing the previous row's photo.
				holder.imgPhotoSmart.setImageDrawable(null);
			}
				            
            // Only admins get a click on the profile image, which shows the sticker set
            // information as a toast.
            if (UserLogin.IS_ADMIN(getApplicationContext())) {
            	 holder.imgProfile.setOnClickListener(new View.OnClickListener() {
             		@Override
             	    public void onClick(View v) {
             			showToast(StickerUtil.GetStickerSets(getApplicationContext()));
             		}
             	 });                         	 
            }
            
            // Setup DateTime UI                       
            if(isPhotoLayout)
            {
            	holder.tvCreateTimePhoto.setText(BBUtil.CDateToTime(request.CreatedTime));
            }
            else
            {
            	holder.tvCreateTime.setText(BBUtil.CDateToTime(request.CreatedTime));
            }
            
            // Setup Status ... the full message is always shown
            if (!request.Message.equals("")) 
            {
            	request.text_show_all = request.Message;
            	request.text_show_trim = request.Message;
            	request.is_text_show_all = true;
            
	            if (request.is_text_show_all) {
	            	holder.tvStatus.setText(request.text_show_all);
	            	holder.layoutSeeMore.setVisibility(View.GONE);
	            } else {
	            	holder.tvStatus.setText(request.text_show_trim);
	            	holder.layoutSeeMore.setVisibility(View.VISIBLE);
	            }
	            
	            holder.tvStatus.setVisibility(View.VISIBLE);
	            
            } else {
            	request.text_show_all = "";
            	request.text_show_trim = "";
            	holder.tvStatus.setText("");
            	holder.tvStatus.setVisibility(View.GONE);
            	holder.layoutSeeMore.setVisibility(View.GONE);
            }
                	
            // doSeeMore and doReviewOfReview read this position back from the tag.
            holder.layoutSeeMore.setTag(position);
            holder.layoutCommentCount.setTag(position);
                       
            // Negative counts are set to zero before display, the same as in processLikeAction.
            if(request.Likes < 0) request.Likes = 0;
            holder.tvCommentCount.setText(BBUtil.formatK(request.CommentCount));
            holder.tvLike.setText(BBUtil.formatK(request.Likes));
            
            if(request.IsLiked)
       		{
       			holder.imgLike.setImageResource(R.drawable.like_48);
       			holder.tvLike.setBackgroundResource(R.drawable.back_border_like);
       		}
       		else
       		{
       			holder.imgLike.setImageResource(R.drawable.like_b_48);
       			holder.tvLike.setBackgroundResource(R.drawable.back_border_like_b);
       		}
            
            if(position > 0)
            {
            	// The bar icon cycles through six images by position: position 7 gives 7 % 6 = 1,
            	// which is icon 02, and position 6 gives icon 01, the same as position 0.
            	switch(position % 6)
            	{
            		case 0: holder.imgBarLike.setImageResource(R.drawable.icon_like_review_01);
            				break;
            				
            		case 1: holder.imgBarLike.setImageResource(R.drawable.icon_like_review_02);
            				break;
            				
            		case 2: holder.imgBarLike.setImageResource(R.drawable.icon_like_review_03);
            				break;
            				
            		case 3: holder.imgBarLike.setImageResource(R.drawable.icon_like_review_04);
            				break;
            				
            		case 4: holder.imgBarLike.setImageResource(R.drawable.icon_like_review_05);
            				break;
            				
            		case 5: holder.imgBarLike.setImageResource(R.drawable.icon_like_review_06);
            				break;
            				
        			default: holder.imgBarLike.setImageResource(R.drawable.icon_like_review_01);
        							break;
            	}
            }
            else
            {
            	holder.imgBarLike.setImageResource(R.drawable.icon_like_review_01);
            }
            
            // Shows a sticker image when the row's Sticker text matches a known sticker; otherwise
            // the icon and its progress bar are hidden.
            setMessageIcon(request.Sticker, holder.progressBarLoadingIcon, holder.imgReviewIcon);            
            
            // The tag is rebuilt on every bind, so a recycled layoutLike always points to the row
            // it is showing now.
            final TagLikeMarketReview tagLike = new TagLikeMarketReview();
            tagLike.viewRoot = view;
            tagLike.marketReview = request;
            tagLike.layoutLike = holder.layoutLike;
            tagLike.imgLike = holder.imgLike;
            tagLike.tvLike = holder.tvLike;
            holder.layoutLike.setTag(tagLike);
			
			return view;
		}
		
		public boolean setMessageIcon(String message, ProgressBar progressBarLoadingIcon, ImageView imgReviewIcon)
        { 
	        boolean areSet = false;
	        // The lookup is keyed by sticker text. The image is shown only when a sticker is found
	        // and its Text equals the key; the return value tells whether it was shown.
	        Sticker sticker = StickerUtil.STICKERS_MAPPING(getApplicationContext()).get(message);
	        if(sticker!=null){
	            if(message.equals(sticker.Text)){
	                progressBarLoadingIcon.setVisibility(View.VISIBLE);
	                Glide.with(getApplicationContext()).load(sticker.PictureUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgReviewIcon);
	                imgReviewIcon.setVisibility(View.VISIBLE);
	                areSet = true;
	            }else{
	                progressBarLoadingIcon.setVisibility(View.GONE);
	                imgReviewIcon.setVisibility(View.GONE);
	            }
	        }else{
	            progressBarLoadingIcon.setVisibility(View.GONE);
	            imgReviewIcon.setVisibility(View.GONE);
	        }  
	        return areSet;
        }
		
		private void doViewPhotoSmart(String photo_src)
		{
			try
			{
				// Opens the full-screen viewer with the photo URL passed as the image extra.
				Intent intent = new Intent(getBaseContext(), PhotoViewerActivity.class);
				intent.putExtra("image", photo_src);
				startActivity(intent);
			}
			catch(Exception ex){
				LogUtil.LogI("buzzebees.wall4", "(Exception|doViewPhotoSmart):" + ex.getMessage());
			}
		}
		

		/**
		 * Caches the row's child views, so findViewById runs only when a new row is inflated.
		 */
		class ViewHolderRequestHelpRow
		{
			public RelativeLayout layoutBackWhite;
			
			public TextView tvTempForPhoto;
			
			public RelativeLayout layoutPhoto;
			public RelativeLayout layoutCreateTime;
			
			public ImageView imgProfile;
			public TextView tvDisplayName;
			
			public ProgressBar pbLoadingPhotoSmart;
            public ImageView imgPhotoSmart;
            public TextView tvLocationNamePhoto;
            public ImageView imgCreateTimePhoto;
            public TextView tvCreateTimePhoto;
            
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
            public RelativeLayout layoutCommentCount;
            public TextView tvCommentCount;
		}
	}
	
	public class ProcessActionLikeListener extends AsyncHttpResponseHandler
	{
		private boolean gIsLike;
		private TagLikeMarketReview gTagLike;
		
		public ProcessActionLikeListener(boolean isLike, TagLikeMarketReview tagLike)
		{
			gIsLike = isLike;
			gTagLike = tagLike;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
		{
			String response_text = StringUtil.NewString(responseBody);
			LogUtil.LogI(LOGCAT, "(ProcessActionLikeListener|onComplete)response={" + statusCode + "}:" + response_text);
			
			// On status 200 the like is kept. A body of exactly true needs no more work; any other
			// body is parsed as JSON for points and the new rank.
			if(statusCode==200)
			{
				try
				{
					
					if (!response_text.equals("true")) 
					{
						
						JSONObject jsonRoot = new JSONObject(response_text);
						JsonUtil.getBoolean(jsonRoot, "result");
						
						// BuzzeBeesProcess
						JSONObject buzzebees = null;
						try {
							buzzebees = jsonRoot.getJSONObject("buzzebees");
							try {
								int points = JsonUtil.getInt(buzzebees, "points");
								if (points > 0) {
									AppSetting.QUEUE_POINTS.add(points);
									// A like that earns points queues them and plays the gift
									// animation, as after a post.
									AnimationPoint.showToastPointsGift(points, "like", gHandler, RequestHelpActivity.this);
								}								
							} catch (Exception ex) {
							}

							try {
								JSONObject new_user_rank = buzzebees.getJSONObject("new_user_rank");
								String rank = JsonUtil.getString(new_user_rank, "rank");
								
								UserLogin.SetRank(getApplicationContext(), rank);
								
							} catch (Exception ex) {
							}

						} catch (Exception ex) {
						}
					}
					
				}
				catch(JSONException ex){
					LogUtil.LogI("buzzebees.wall4", "(JSONException|ProcessActionLikeListener|onComplete):" + ex.getMessage());
				}
			}
			else
			{
				if(gIsLike)//Just Liked
    			{
					// If OAuthException appears in the body past its first character, the like is
					// not retried and the optimistic change is undone.
					if(response_text.indexOf("OAuthException") > 0)
					{
						showToast("You don't have permission to like this post!");
						processLikeAction(gTagLike);
					}
					else
					{
						//Retry
						if(gTagLike.retry_count > 3)
						{
	    					showToast("Review Like Error!");
	    					processLikeAction(gTagLike);
	    				}
	    				else
	    				{
	    					++gTagLike.retry_count;
	    					doLike(gIsLike, gTagLike);
	    				}
					}
    			}
    			else//Just UnLiked
    			{
    				// A failed unlike is not retried; the row is flipped back to liked.
    				showToast("Review UnLike Error!");
    				processLikeAction(gTagLike);
    			}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			// Failures reuse the success path, so a failure status other than 200 goes into the
			// error and retry branch.
			this.onSuccess(statusCode, headers, responseBody);
		}
	}

	private class GetRequestHelpRequestListener extends AsyncHttpResponseHandler
	{
		private boolean gLoadMore;
		
		public GetRequestHelpRequestListener(boolean pLoadMore)
		{
			gLoadMore = pLoadMore;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
		{
			
			final String response_text = StringUtil.NewString(responseBody);
			
			if(statusCode == 200)
			{
				try
				{					
					// The body is parsed before switching threads; a parse error skips the UI
					// update but still resets gLoading below.
					final JSONArray jsonArray = new JSONArray(response_text);					
					
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	// A first-page load replaces the list; a next-page load appends to the
					    	// current list.
					    	if(!gLoadMore) gRequestHelp = new ArrayList<MarketReview>();						
							
							boolean isFoundStream = false;
							for(int i=0 ; i<jsonArray.length() ; i++)
							{
								try
								{
									JSONObject json_market_review = jsonArray.getJSONObject(i);
									
									gRequestHelp.add(new MarketReview(json_market_review));
									isFoundStream = true;
								}
								catch(JSONException ex)
								{
									LogUtil.LogI(LOGCAT, "(GetMarketReviewRequestListener|onComplete|for|JSONException):" + ex.getMessage());
								}								
							}
							// Any parsed row keeps paging enabled, and an empty page stops it
							// until the next first-page load.
							if(isFoundStream)
							{
								gIsHaveMoreData = true;
								LogUtil.LogI(LOGCAT, "gIsHaveMoreData = true;");
							}
							else
							{
								gIsHaveMoreData = false;
								LogUtil.LogI(LOGCAT, "gIsHaveMoreData = false;");
							}
							setLayoutByReview(gLoadMore);					    	
					    }
					});
				}
				catch(JSONException ex)
				{
					LogUtil.LogI(LOGCAT, "(JSONException|GetMarketReviewRequestListener|onComplete): " + ex.getMessage());
				}
			}
			else
			{
				// A status other than 200 leaves the rows unchanged and shows a toast.
				showToast("Connection Error!");
			}

			
			// The pull-to-refresh indicator is closed after a one-second delay, on both success
			// and failure.
			gListRequestHelp.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gListRequestHelp.onRefreshComplete();
                }
            }, 1000);
			
			// Reset on every path, so the next refresh or next-page load can start.
			gLoading = false;
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) 
		{
			// Failures go through onSuccess, so they also close the refresh indicator and reset
			// gLoading.
			this.onSuccess(statusCode, headers, responseBody);
		}
	}

}
