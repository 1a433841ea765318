/*
 * Relative layout that acts as a pressable button: it shows a light grey background while a touch
 * is held and removes it when the touch ends.
 */
package com.pelleren.samsung.af.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutButton extends RelativeLayout{

	public RelativeLayoutButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}

	public RelativeLayoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutButton(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Down sets grey 204,204,204; up, outside and cancel each clear the background, so a
		// dragged-off or cancelled gesture does not leave it grey.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			setBackgroundColor(Color.rgb(204, 204, 204)); 
		}
		else
			if (event.getAction() == MotionEvent.ACTION_UP)
				setBackgroundDrawable(null); 
			else
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
					setBackgroundDrawable(null); 
				else
					if (event.getAction() == MotionEvent.ACTION_CANCEL)
						setBackgroundDrawable(null); 
		return super.onTouchEvent(event);
	}
}
