/*
 * Shows a centred dialog announcing an earned badge after fetching the badge picture in the
 * background. showToastBadge packs the badge, handler and context into one parameter object and
 * starts DownloadImagesTask. The task's background step downloads and decodes the image, and its
 * post-execute step, on the UI thread, builds the dialog through showDialogBadge. When the static
 * CampaignListActivity reference is set, closing the dialog clears that activity's showing flag
 * and asks it to check for its next popup.
 */
package com.pelleren.samsung.af.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.activity.CampaignListActivity;
import com.pelleren.samsung.af.bean.BadgeAlert;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class AnimationBadge
{
	/**
	 * Bundles everything the task needs into one object, because an AsyncTask takes a single
	 * parameter type.
	 */
	public static class DownloadImagesParam
	{
		public BadgeAlert gBadge;
		public Handler gHandler;
		public Context gContext;
		
		public DownloadImagesParam(BadgeAlert pBadge, Handler pHandler, Context pContext)
		{
			gBadge = pBadge;
			gHandler = pHandler;
			gContext = pContext;
		}
	}
	
	public static class DownloadImagesTask extends AsyncTask<DownloadImagesParam, Void, Bitmap>
	{
		/**
		 * Set in the background step and read in onPostExecute, which runs after it.
		 */
		DownloadImagesParam gObjDownloadImagesParam;
		protected Bitmap doInBackground(DownloadImagesParam... params)
		{
			// params[0] holds the badge whose picture is downloaded
			gObjDownloadImagesParam = params[0];
			// Example: badge id 42 gives the base API URL followed by api/badge/42/picture.
			String image_url = AppSetting.API_URL_BUZZEBEES + "api/badge/" + gObjDownloadImagesParam.gBadge.id + "/picture";
			return download_Image(image_url);
		}

		/**
		 * Returns null when the connection or read throws IOException, or when the stream cannot
		 * be decoded as an image; the dialog is then shown with no picture.
		 */
		private Bitmap download_Image(String url)
		{
	        Bitmap bm = null;
	        try
	        {
	            URL aURL = new URL(url);
	              URLConnection conn = aURL.openConnection();
	              conn.connect();
	              InputStream is = conn.getInputStream();
	              BufferedInputStream bis = new BufferedInputStream(is);
	              bm = BitmapFactory.decodeStream(bis);
	              bis.close();
	              is.close();
	        }
	        catch (IOException e)
	        {
	              LogUtil.LogE("Hub", "Error getting the image from server : " + e.getMessage().toString());
	        }
	        return bm;
		}

		protected void onPostExecute(Bitmap result)
		{
			showDialogBadge(gObjDownloadImagesParam.gContext, gObjDownloadImagesParam.gBadge, result);
		}
	}
	
	/**
	 * Set from outside this class; while it is null, closing the dialog only dismisses it.
	 */
	public static CampaignListActivity objCampaignListActivity = null;
	
	public static void showToastBadge(BadgeAlert pBadge, Handler pHandler, Context pContext)
	{
		DownloadImagesParam objDownloadImagesParam = new DownloadImagesParam(pBadge, pHandler, pContext);
		new DownloadImagesTask().execute(objDownloadImagesParam);
	}
	
	private static void showDialogBadge(Context activityContext, BadgeAlert pBadge, Bitmap bmp)
    {
		final Dialog dialogBadge = new Dialog(activityContext, android.R.style.Theme_Translucent_NoTitleBar);
		dialogBadge.setContentView(R.layout.toast_badge);
		
		RelativeLayout layout = (RelativeLayout)dialogBadge.findViewById(R.id.layoutMarketRoot);
		
		ImageView ivBadge = (ImageView)dialogBadge.findViewById(R.id.ivBadge);
		TextView tvBadgeName = (TextView)dialogBadge.findViewById(R.id.tvBadgeName);
		TextView tvBadgeLevel = (TextView)dialogBadge.findViewById(R.id.tvBadgeLevel);
		TextView tvYouEarned = (TextView)dialogBadge.findViewById(R.id.tvYouEarned);
		TextView tvMarket = (TextView)dialogBadge.findViewById(R.id.tvMarket);
		TextView tvPoint = (TextView)dialogBadge.findViewById(R.id.tvPoint);
		TextView tvClose = (TextView)dialogBadge.findViewById(R.id.tvClose);

		Typeface fontDefault = Typeface.createFromAsset(activityContext.getAssets(), "fonts/calibri.ttf");
		tvBadgeName.setTypeface(fontDefault);
		tvBadgeLevel.setTypeface(fontDefault);
		tvYouEarned.setTypeface(fontDefault);
		tvPoint.setTypeface(fontDefault);
		tvMarket.setTypeface(fontDefault);
		tvClose.setTypeface(fontDefault);
		
		ivBadge.setImageBitmap(bmp);
		tvBadgeName.setText(pBadge.name);
		tvMarket.setText(pBadge.description);
		// Groups digits in thousands: 1234567 points shows as 1,234,567, and level 2 shows as "x2
		// " with a trailing space.
		NumberFormat formatter = new DecimalFormat("###,###,###");
		tvPoint.setText(formatter.format(pBadge.points));
		tvBadgeLevel.setText("x" + formatter.format(pBadge.level) +" ");
		// Level text appears only for level 2 and up; GONE also removes the space it would take in
		// the layout.
		if(pBadge.level > 1) {
			tvBadgeLevel.setVisibility(View.VISIBLE);
		}
		else {
			tvBadgeLevel.setVisibility(View.GONE);
		}
		tvClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the activity's showing flag first, then asks it to check for its next
				// popup.
				if(objCampaignListActivity != null) {
					objCampaignListActivity.gIsShowingMessage = false;
					objCampaignListActivity.checkAndShowDialogMessagePopup();
				}
				dialogBadge.dismiss();
			}
		});
		
		// Centres the dialog window by updating its layout attributes before show.
		WindowManager.LayoutParams WMLP = dialogBadge.getWindow().getAttributes();
		WMLP.gravity = Gravity.CENTER;
		dialogBadge.getWindow().setAttributes(WMLP);
		
		dialogBadge.show();
    }
}
