/*
 * Bundles a sticker ImageView with its name, image source and transform state: a current and a
 * saved Matrix, a mode starting at 0, start and mid points, and oldDist starting at 1; nothing
 * here updates them.
 */
package com.pelleren.samsung.af.bean;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.widget.ImageView;

public class StickerLayer {
    public String Name = "";
    public ImageView Sticker;
    public String ImageSrc = "";
    public Matrix matrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public int mode = 0;
    public PointF start = new PointF();
    public PointF mid = new PointF();
    public float oldDist = 1f;

    public StickerLayer(){
        
    }

    public StickerLayer(String name, String image_src, ImageView sticker){
        this.Name = name;
        this.ImageSrc = image_src;
        this.Sticker = sticker;
    }
}
