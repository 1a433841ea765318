/*
 * Shows one image full screen with touch zoom. It takes the image source from the intent extra
 * "image" and hands it to a PhotoTouchLoader along with the layout's progress bar.
 */
package com.pelleren.samsung.af.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.util.image.PhotoTouchLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouchOld;

public class PhotoViewerActivity extends Activity{
	
	private String paramImage;
        private ProgressDialog gProgressDialog = null;
	
	private ImageViewTouchOld mImageView;
	private ProgressBar gPbLoading;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_viewer);
                
                // The progress dialog is dismissed as soon as InitialImage returns, so it covers
                // only this setup, not any loading that finishes later.
                gProgressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving data ...", true);

		initialParam();
		
		InitialImage();

        gProgressDialog.dismiss();
		
	}

    public void onResume(){
        super.onResume();
    }

    private void initialParam() {

        paramImage = getIntent().getStringExtra("image");
	}
	
	/**
	 * setContentView calls onContentChanged, so the views are bound here before initialParam and
	 * InitialImage use them.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();

		mImageView  = (ImageViewTouchOld) findViewById(R.id.imageTouch);
		gPbLoading  = (ProgressBar) findViewById(R.id.pbLoading);
	}
	
	public void InitialImage(){

        PhotoTouchLoader photoTouchLoader = new PhotoTouchLoader(getApplicationContext(),R.drawable.pixel100);
        try {
            // The view starts fully transparent and is tagged with the image source; nothing in
            // this class raises the alpha again. Any exception is shown as a long toast.
            mImageView.setAlpha(0);
            mImageView.setTag(paramImage);
            photoTouchLoader.ProgressBarLoading = gPbLoading;
            photoTouchLoader.DisplayImage(paramImage, mImageView);
        }catch(Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
	}
}
