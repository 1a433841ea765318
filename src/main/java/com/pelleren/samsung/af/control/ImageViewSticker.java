/*
 * Image view that also holds one Sticker object, stored and read through a plain setter and
 * getter, so code handling the view can find its sticker.
 */
package com.pelleren.samsung.af.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelleren.samsung.af.bean.Sticker;

public class ImageViewSticker extends ImageView {
    public ImageViewSticker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}

	public ImageViewSticker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewSticker(Context context) {
		super(context);
	}
	
	/**
	 * Stays null until setSticker is called; the view itself never reads it.
	 */
	private Sticker sticker;
	
	public void setSticker(Sticker s)
	{
		sticker = s;
	}
	
	public Sticker getSticker()
	{
		return sticker;
	}

}
