/*
 * Static helpers for Android version checks, stream copying, and loading a photo file as a
 * downsampled bitmap turned upright by its EXIF orientation. showImage passes the path to
 * decodeFile, which reads the orientation, measures the image, picks a power-of-two sample size,
 * then decodes and rotates; caught failures give null.
 */
package com.pelleren.samsung.af.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import com.pelleren.samsung.af.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /**
     * True from API 9 (Gingerbread) on.
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * True from API 8 (Froyo) on.
     */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Copies 1 KB at a time until read returns -1. Neither stream is closed, and an error ends the
     * copy quietly, leaving the output partial.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            while (true) {
                int count = is.read(bytes, 0, 1024);
                if (count == -1) {
                    return;
                }
                os.write(bytes, 0, count);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Exceptions from decodeFile become null here too, so callers only need a null check.
     */
    public static Bitmap showImage(String path) {
        Bitmap bitmap = null;
        try {
            File file = new File(path);
            bitmap = decodeFile(file);
            return bitmap;
        } catch (Exception e) {
            return bitmap;
        }
    }

    private static Bitmap decodeFile(File f) {
        try {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // These options serve only the bounds read; the real decode gets o2 with the
                // computed scale.
                o.inSampleSize = 8;
                o.inDither = false;
                o.inPurgeable = true;
                o.inInputShareable = true;
                o.inTempStorage = new byte[32768];
                // A missing tag reads as normal; only the three plain rotations are handled, so
                // mirrored orientations also give angle 0.
                int orientation = new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int angle = 0;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                }
                Matrix mat = new Matrix();
                mat.postRotate(angle);
                InputStream boundsStream = new FileInputStream(f);
                try {
                    BitmapFactory.decodeStream(boundsStream, null, o);
                } finally {
                    boundsStream.close();
                }
                // Doubles the scale while halving again keeps both sides at least 50. For reported
                // bounds of 400x300 the checks see 200x150 and then 100x75, both passing, then
                // 50x37, which stops the loop at scale 4. Failed bounds report -1 and leave the
                // scale at 1.
                int scale = 1;
                while (true) {
                    if (o.outWidth / scale / 2 < 50 || o.outHeight / scale / 2 < 50) {
                        break;
                    }
                    scale *= 2;
                }
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                InputStream imageStream = new FileInputStream(f);
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(imageStream, null, o2);
                    // If decodeStream returned null, getWidth throws, and showImage turns that
                    // into null.
                    bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
                } catch (OutOfMemoryError e) {
                    // An out-of-memory error while decoding or rotating is only logged, leaving
                    // bitmap null.
                    LogUtil.LogI("MyLog", "Utils|decodeFile|Error in OutOfMemoryError|" + e.toString());
                } finally {
                    imageStream.close();
                }
            } catch (FileNotFoundException e) {
                LogUtil.LogI("MyLog", "Utils|decodeFile|Error in FileNotFoundException|" + e.toString());
                bitmap = null;
            } catch (IOException e) {
                LogUtil.LogI("MyLog", "Utils|decodeFile|Error in IOException|" + e.toString());
                bitmap = null;
            } catch (OutOfMemoryError e) {
                LogUtil.LogI("MyLog", "Utils|decodeFile|Error in OutOfMemoryError|" + e.toString());
                bitmap = null;
            }
            return bitmap;
        } catch (Throwable th) {
            throw th;
        }
    }
}
