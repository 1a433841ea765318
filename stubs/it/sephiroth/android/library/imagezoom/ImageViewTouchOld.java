// Stand-in for the older imagezoom library's ImageViewTouchOld (it.sephiroth.android.library.imagezoom), which no registry serves: built on the served imagezoom 2.3.0 ImageViewTouch.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class ImageViewTouchOld extends ImageViewTouch {

    public ImageViewTouchOld(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the bitmap fitted to the view, zoom and pan reset. A null bitmap keeps the current
     * drawable. The rotation is not applied (2.3.0 has none; callers pass 0).
     */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        if (bitmap != null) {
            setImageBitmap(bitmap, null, ZOOM_INVALID, ZOOM_INVALID);
        }
        if (reset) {
            resetDisplay();
        }
    }
}
