/*
 * Loads images from URLs into zoomable image views on one background thread. DisplayImage shows
 * the stub at once and queues the request, dropping any older pending request for the same view,
 * and starts the worker on first use. The worker pops the newest request and downloads it at half
 * size. If the view's tag still equals the URL, it posts the image to the UI thread through the
 * view's Activity. The request stack is shared with the worker and every change to it happens
 * under its own lock, whose notifyAll wakes a waiting worker.
 */
package com.pelleren.samsung.af.util.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ProgressBar;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.util.LogUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchOld;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Stack;

public class PhotoTouchLoader {
    /**
     * Fallback for failed downloads and decodes, decoded once from the pixel100 resource rather
     * than from the stub.
     */
    private Bitmap gBitmapError;
    private Context gContext;
    public ProgressBar ProgressBarLoading = null;
    /**
     * Placeholder shown while loading and when the result is null; the constructor overrides this
     * default.
     */
    private int stub_id = R.drawable.pixel100;
    /**
     * Pending requests, pushed by callers and popped by the worker.
     */
    PhotosQueue photosQueue = new PhotosQueue();
    /**
     * A Thread starts only once, so after stopThread ends it, requests still queue but nothing
     * loads.
     */
    PhotosLoader photoLoaderThread = new PhotosLoader();

    public PhotoTouchLoader(Context context, int image_stub) {
        this.gContext = context;
        this.stub_id = image_stub;
        // Just below Thread.NORM_PRIORITY (5).
        this.photoLoaderThread.setPriority(4);
        this.gBitmapError = BitmapFactory.decodeResource(this.gContext.getResources(), R.drawable.pixel100);
    }

    /**
     * Callers must set the view's tag to url beforehand, or the worker drops the result and the
     * stub stays.
     */
    public void DisplayImage(String url, ImageViewTouch imageViewTouch) {
        queuePhoto(url, imageViewTouch);
        imageViewTouch.setImageResource(this.stub_id);
    }

    public void DisplayImage(String url, ImageViewTouchOld imageViewTouch) {
        queuePhoto(url, imageViewTouch);
        imageViewTouch.setImageResource(this.stub_id);
    }

    /**
     * Dropping this view's earlier requests first means only its latest URL loads. notifyAll must
     * run under the stack's lock, and the worker is started only from state NEW.
     */
    private void queuePhoto(String url, ImageViewTouch imageViewTouch) {
        PhotoToLoad p = new PhotoToLoad(url, imageViewTouch);
        synchronized (this.photosQueue.photosToLoad) {
            this.photosQueue.Clean(imageViewTouch);
            this.photosQueue.photosToLoad.push(p);
            this.photosQueue.photosToLoad.notifyAll();
        }
        if (this.photoLoaderThread.getState() == Thread.State.NEW) {
            this.photoLoaderThread.start();
        }
    }

    /**
     * Same as above, matching requests by their ImageViewTouchOld field.
     */
    private void queuePhoto(String url, ImageViewTouchOld imageViewTouch) {
        PhotoToLoad p = new PhotoToLoad(url, imageViewTouch);
        synchronized (this.photosQueue.photosToLoad) {
            this.photosQueue.Clean(imageViewTouch);
            this.photosQueue.photosToLoad.push(p);
            this.photosQueue.photosToLoad.notifyAll();
        }
        if (this.photoLoaderThread.getState() == Thread.State.NEW) {
            this.photoLoaderThread.start();
        }
    }

    /**
     * Decodes at inSampleSize 2, so a 2000x1500 image arrives as 1000x750. Any failure while
     * opening or decoding gives gBitmapError, though decodeStream can itself return null for data
     * it cannot decode.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap;
        try {
            InputStream is = new URL(url).openStream();
            try {
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inJustDecodeBounds = false;
                o2.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(is, null, o2);
            } catch (Exception e) {
                LogUtil.LogI("MyLog", "(PhotoLoader|getBitmap|decodeStream|Exception):" + e.getMessage());
                bitmap = this.gBitmapError;
            } finally {
                is.close();
            }
        } catch (Exception ex) {
            LogUtil.LogI("MyLog", "(PhotoLoader|getBitmap|Exception):" + ex.getMessage());
            bitmap = this.gBitmapError;
        }
        return bitmap;
    }

    /**
     * Reads the bounds first, then adds one to the sample size for each halving that keeps both
     * sides at least 512. For 2048x1536, 1024x768 qualifies and 512x384 does not, so inSampleSize
     * is 2. A missing file gives null; decode failures, out of memory included, give gBitmapError.
     */
    private Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            while (width_tmp / 2 >= 512 && height_tmp / 2 >= 512) {
                width_tmp /= 2;
                height_tmp /= 2;
                scale++;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try {
                bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
            } catch (OutOfMemoryError e) {
                LogUtil.LogI("MyLog", "(PhotoLoader|decodeFile|decodeStream|OutOfMemoryError):" + e.getMessage());
                bitmap = this.gBitmapError;
            } catch (Exception e) {
                LogUtil.LogI("MyLog", "(PhotoLoader|decodeFile|decodeStream|Exception):" + e.getMessage());
                bitmap = this.gBitmapError;
            }
        } catch (FileNotFoundException e) {
            LogUtil.LogI("MyLog", "(PhotoLoader|decodeFile|FileNotFoundException):" + e.getMessage());
        }
        return bitmap;
    }

    /**
     * run() ends when interrupted inside sleep() or wait(), or when the interrupt flag is still set
     * at the end of a pass.
     */
    public void stopThread() {
        this.photoLoaderThread.interrupt();
    }

    /**
     * Carries a URL and one target view; the constructor used decides which view field is set, and
     * the other stays null.
     */
    private class PhotoToLoad {
        public ImageViewTouch imageViewTouch;
        public ImageViewTouchOld imageViewTouchOld;
        public String url;

        public PhotoToLoad(String url, ImageViewTouch imageViewTouch) {
            this.url = url;
            this.imageViewTouch = imageViewTouch;
        }

        public PhotoToLoad(String url, ImageViewTouchOld imageViewTouchOld) {
            this.url = url;
            this.imageViewTouchOld = imageViewTouchOld;
        }
    }

    class PhotosLoader extends Thread {
        PhotosLoader() {
        }

        /**
         * Each pass sleeps 100 ms, waits while the stack is empty, then pops the newest request,
         * so the latest queued image loads first. The download runs outside the lock, so callers
         * can keep queuing meanwhile.
         */
        public void run() {
            try {
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (PhotoTouchLoader.this.photosQueue.photosToLoad) {
                        if (PhotoTouchLoader.this.photosQueue.photosToLoad.size() == 0) {
                            // wait releases the lock until queuePhoto calls notifyAll; an
                            // interrupt here throws InterruptedException, which is caught outside
                            // the loop and ends the thread.
                            PhotoTouchLoader.this.photosQueue.photosToLoad.wait();
                        }
                    }
                    if (PhotoTouchLoader.this.photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        synchronized (PhotoTouchLoader.this.photosQueue.photosToLoad) {
                            photoToLoad = PhotoTouchLoader.this.photosQueue.photosToLoad.pop();
                        }
                        Bitmap bmp = PhotoTouchLoader.this.getBitmap(photoToLoad.url);
                        if (photoToLoad.imageViewTouch != null) {
                            String tag_url = (String) photoToLoad.imageViewTouch.getTag();
                            // Drops results for a view that has since been given another URL; a
                            // null tag drops the result too.
                            if (tag_url != null && tag_url.equals(photoToLoad.url)) {
                                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageViewTouch);
                                // The view's context must be an Activity; a failed cast is not
                                // caught and ends the worker.
                                Activity a = (Activity) photoToLoad.imageViewTouch.getContext();
                                a.runOnUiThread(bd);
                            }
                        }
                        if (photoToLoad.imageViewTouchOld != null) {
                            String tag_url = (String) photoToLoad.imageViewTouchOld.getTag();
                            if (tag_url != null && tag_url.equals(photoToLoad.url)) {
                                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageViewTouchOld);
                                Activity a = (Activity) photoToLoad.imageViewTouchOld.getContext();
                                a.runOnUiThread(bd);
                            }
                        }
                    }
                    if (Thread.interrupted()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    class PhotosQueue {
        /**
         * Used newest-first; every change happens while holding this stack's lock, which callers
         * of Clean must already hold.
         */
        private Stack<PhotoToLoad> photosToLoad = new Stack<>();

        PhotosQueue() {
        }

        /**
         * The index advances only when nothing was removed, since removal shifts later entries
         * down; views are compared by identity.
         */
        public void Clean(ImageViewTouch image) {
            int j = 0;
            while (j < this.photosToLoad.size()) {
                if (this.photosToLoad.get(j).imageViewTouch == image) {
                    this.photosToLoad.remove(j);
                } else {
                    j++;
                }
            }
        }

        /**
         * Same removal, keyed on the ImageViewTouchOld field.
         */
        public void Clean(ImageViewTouchOld image) {
            int j = 0;
            while (j < this.photosToLoad.size()) {
                if (this.photosToLoad.get(j).imageViewTouchOld == image) {
                    this.photosToLoad.remove(j);
                } else {
                    j++;
                }
            }
        }
    }

    /**
     * Runs on the UI thread; each constructor sets one view field and leaves the other null, which
     * selects the branch taken in run.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageViewTouch imageViewTouch;
        ImageViewTouchOld imageViewTouchOld;

        public BitmapDisplayer(Bitmap bitmap, ImageViewTouch imageViewTouch) {
            this.bitmap = bitmap;
            this.imageViewTouch = imageViewTouch;
        }

        public BitmapDisplayer(Bitmap bitmap, ImageViewTouchOld imageViewTouchOld) {
            this.bitmap = bitmap;
            this.imageViewTouchOld = imageViewTouchOld;
        }

        /**
         * A null bitmap shows the stub. The shared progress bar is hidden and cleared by the
         * first image shown.
         */
        public void run() {
            if (this.imageViewTouch != null) {
                if (this.bitmap != null) {
                    this.imageViewTouch.setImageBitmap(this.bitmap);
                } else {
                    this.imageViewTouch.setImageResource(PhotoTouchLoader.this.stub_id);
                }
                this.imageViewTouch.resetDisplay();
                if (PhotoTouchLoader.this.ProgressBarLoading != null) {
                    PhotoTouchLoader.this.ProgressBarLoading.setVisibility(View.GONE);
                    PhotoTouchLoader.this.ProgressBarLoading = null;
                }
                // 255 is full opacity on the 0 to 255 scale of ImageView.setAlpha(int).
                this.imageViewTouch.setAlpha(255);
            }
            if (this.imageViewTouchOld != null) {
                if (this.bitmap != null) {
                    this.imageViewTouchOld.setImageBitmap(this.bitmap);
                } else {
                    this.imageViewTouchOld.setImageResource(PhotoTouchLoader.this.stub_id);
                }
                this.imageViewTouchOld.setImageBitmapReset(this.bitmap, 0, true);
                if (PhotoTouchLoader.this.ProgressBarLoading != null) {
                    PhotoTouchLoader.this.ProgressBarLoading.setVisibility(View.GONE);
                    PhotoTouchLoader.this.ProgressBarLoading = null;
                }
                this.imageViewTouchOld.setAlpha(255);
            }
        }
    }
}
