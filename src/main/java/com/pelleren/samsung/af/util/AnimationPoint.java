/*
 * Shows a custom Toast that announces a points gift. showToastPointsGift posts its work to the
 * given Handler, inflates the toast layout, picks label images from the point count and the source
 * string, and then calls PlayPointAnimationFade. That method lays out up to four digit images,
 * fades their container in, starts each digit's frame animation, and fades the container out.
 * setImageDigitGift gives each digit view a background drawable that the fade-in listener later
 * casts and starts. IS_PLAYING is a static flag shared by every call.
 */
package com.pelleren.samsung.af.util;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelleren.samsung.af.R;

public class AnimationPoint {
    /**
     * Shared by all calls; the only write in this class resets it to false when a fade-out
     * finishes.
     */
    public static boolean IS_PLAYING = false;

    /**
     * Expects a non-negative value: for a negative value such as -5 the string is "-5", and
     * Integer.valueOf("-") throws NumberFormatException.
     */
    public static void PlayPointAnimationFade(int pPoints, final RelativeLayout pLayoutRoot,
                                              final ImageView pImgCash1, final ImageView pImgCash2,
                                              final ImageView pImgCash3, final ImageView pImgCash4,
                                              final ImageView pImgComma1) {
        // The length of the plain decimal string, with no separators, decides how many digit views
        // are visible.
        String str_points = String.valueOf(pPoints);

        // pImgCash1 shows the last digit, pImgCash4 the first
        if (str_points.length() == 1) {
            pImgCash1.setVisibility(View.VISIBLE);
            pImgCash2.setVisibility(View.GONE);
            pImgCash3.setVisibility(View.GONE);
            pImgCash4.setVisibility(View.GONE);
            pImgComma1.setVisibility(View.GONE);

            // Hidden views still get a digit background, because the fade-in end listener casts
            // and starts the background of all four views.
            setImageDigitGift(pImgCash1, pPoints);
            setImageDigitGift(pImgCash2, 0);
            setImageDigitGift(pImgCash3, 0);
            setImageDigitGift(pImgCash4, 0);
        } else if (str_points.length() == 2) {
            pImgCash1.setVisibility(View.VISIBLE);
            pImgCash2.setVisibility(View.VISIBLE);
            pImgCash3.setVisibility(View.GONE);
            pImgCash4.setVisibility(View.GONE);
            pImgComma1.setVisibility(View.GONE);

            // For 47, substring(1, 2) is "7" and goes to pImgCash1, and substring(0, 1) is "4" and
            // goes to pImgCash2.
            setImageDigitGift(pImgCash1, Integer.valueOf(str_points.substring(1, 2)));
            setImageDigitGift(pImgCash2, Integer.valueOf(str_points.substring(0, 1)));
            setImageDigitGift(pImgCash3, 0);
            setImageDigitGift(pImgCash4, 0);
        } else if (str_points.length() == 3) {
            pImgCash1.setVisibility(View.VISIBLE);
            pImgCash2.setVisibility(View.VISIBLE);
            pImgCash3.setVisibility(View.VISIBLE);
            pImgCash4.setVisibility(View.GONE);
            pImgComma1.setVisibility(View.GONE);

            setImageDigitGift(pImgCash1, Integer.valueOf(str_points.substring(2, 3)));
            setImageDigitGift(pImgCash2, Integer.valueOf(str_points.substring(1, 2)));
            setImageDigitGift(pImgCash3, Integer.valueOf(str_points.substring(0, 1)));
            setImageDigitGift(pImgCash4, 0);
        } else {
            pImgCash1.setVisibility(View.VISIBLE);
            pImgCash2.setVisibility(View.VISIBLE);
            pImgCash3.setVisibility(View.VISIBLE);
            pImgCash4.setVisibility(View.VISIBLE);
            pImgComma1.setVisibility(View.VISIBLE);

            // For 1234, pImgCash1 gets 4, pImgCash2 gets 3, pImgCash3 gets 2 and pImgCash4 gets 1.
            setImageDigitGift(pImgCash1, Integer.valueOf(str_points.substring(3, 4)));
            setImageDigitGift(pImgCash2, Integer.valueOf(str_points.substring(2, 3)));
            setImageDigitGift(pImgCash3, Integer.valueOf(str_points.substring(1, 2)));
            setImageDigitGift(pImgCash4, Integer.valueOf(str_points.substring(0, 1)));
        }

        // The fade-in takes one second and slows down toward full opacity.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        final Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // The 2500 ms offset holds the digits fully visible before the one-second fade-out, so the
        // whole sequence runs about 1 + 2.5 + 1 = 4.5 seconds.
        fadeOut.setStartOffset(2500);
        fadeOut.setDuration(1000);

        // The fade-out and the digit frame animations begin only from this end callback, which
        // chains them after the fade-in.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Fill-after keeps the container at alpha 0 once the fade-out ends, so it does not
                // jump back to full opacity.
                fadeOut.setFillEnabled(true);
                fadeOut.setFillAfter(true);
                // Any earlier animation is cleared first so that only the fade-out is attached.
                // setAnimation starts it when the view is next drawn.
                pLayoutRoot.clearAnimation();
                pLayoutRoot.setAnimation(fadeOut);

                // The listener is attached after setAnimation but before the next frame is drawn,
                // so it still receives the end callback that resets IS_PLAYING.
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        IS_PLAYING = false;
                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationStart(Animation animation) {

                    }
                });

                // Each cast needs the point_N_gift background set by setImageDigitGift to be an
                // AnimationDrawable; any other drawable type throws ClassCastException.
                AnimationDrawable frameAnimation1 = (AnimationDrawable) pImgCash1.getBackground();
                frameAnimation1.start();

                AnimationDrawable frameAnimation2 = (AnimationDrawable) pImgCash2.getBackground();
                frameAnimation2.start();

                AnimationDrawable frameAnimation3 = (AnimationDrawable) pImgCash3.getBackground();
                frameAnimation3.start();

                AnimationDrawable frameAnimation4 = (AnimationDrawable) pImgCash4.getBackground();
                frameAnimation4.start();
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }
        });

        // Starts the chain: fade-in, then the frame animations and the delayed fade-out.
        pLayoutRoot.clearAnimation();
        pLayoutRoot.setAnimation(fadeIn);
    }

    /**
     * Maps a digit from 1 to 9 to its gift drawable. Zero and any out-of-range value fall back to
     * point_0_gift. Clearing the bitmap leaves only the background, so the frame animation is what
     * the user sees.
     */
    private static void setImageDigitGift(ImageView pImageDigit, int pPoints) {
        pImageDigit.setImageBitmap(null);
        pImageDigit.setBackgroundResource(R.drawable.point_0_gift);
        if (pPoints == 1) {
            pImageDigit.setBackgroundResource(R.drawable.point_1_gift);
        } else if (pPoints == 2) {
            pImageDigit.setBackgroundResource(R.drawable.point_2_gift);
        } else if (pPoints == 3) {
            pImageDigit.setBackgroundResource(R.drawable.point_3_gift);
        } else if (pPoints == 4) {
            pImageDigit.setBackgroundResource(R.drawable.point_4_gift);
        } else if (pPoints == 5) {
            pImageDigit.setBackgroundResource(R.drawable.point_5_gift);
        } else if (pPoints == 6) {
            pImageDigit.setBackgroundResource(R.drawable.point_6_gift);
        } else if (pPoints == 7) {
            pImageDigit.setBackgroundResource(R.drawable.point_7_gift);
        } else if (pPoints == 8) {
            pImageDigit.setBackgroundResource(R.drawable.point_8_gift);
        } else if (pPoints == 9) {
            pImageDigit.setBackgroundResource(R.drawable.point_9_gift);
        } else {
            pImageDigit.setBackgroundResource(R.drawable.point_0_gift);
        }
    }

    /**
     * Moves the view from one parent height above its place down to its place over one second,
     * speeding up as it goes.
     */
    private static Animation inFromTopAnimation() {
        Animation inFromTop = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromTop.setDuration(1000);
        inFromTop.setInterpolator(new AccelerateInterpolator());
        return inFromTop;
    }

    /**
     * Moves the view from its place down by one parent height.
     */
    private static Animation outToBottomAnimation() {
        Animation outToBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f);
        outToBottom.setDuration(1000);
        outToBottom.setInterpolator(new AccelerateInterpolator());
        return outToBottom;
    }

    /**
     * Moves the view from its place up by one parent height.
     */
    private static Animation outToTopAnimation() {
        Animation outToTop = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        outToTop.setDuration(1000);
        outToTop.setInterpolator(new AccelerateInterpolator());
        return outToTop;
    }

    /**
     * Uses the same deltas as outToTopAnimation, so the view also ends one parent height above its
     * place.
     */
    private static Animation outFromBottomAnimation() {
        Animation outFromBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        outFromBottom.setDuration(1000);
        outFromBottom.setInterpolator(new AccelerateInterpolator());
        return outFromBottom;
    }

    /**
     * The work is posted to pHandler, so all view and Toast calls run on that handler's thread. A
     * null Activity only logs a warning and shows nothing.
     */
    public static void showToastPointsGift(final int points, final String strFrom, final Handler pHandler, final Activity pContext) {
        pHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pContext != null) {
                    LogUtil.LogI("OAT", "showToastPoints= Activity available");

                    LayoutInflater inflater = pContext.getLayoutInflater();
                    // With a non-null root, the two-argument inflate attaches the inflated views
                    // to that root and returns the root. If rootContainer is not found, the
                    // inflated layout itself is returned.
                    View layout = inflater.inflate(R.layout.toast_point_gift,
                            (ViewGroup) pContext.findViewById(R.id.rootContainer));

                    RelativeLayout layoutRootAnimation = (RelativeLayout) layout.findViewById(R.id.layoutRootAnimation);

                    final ImageView pImgCash1 = (ImageView) layout.findViewById(R.id.imgCash1);
                    final ImageView pImgCash2 = (ImageView) layout.findViewById(R.id.imgCash2);
                    final ImageView pImgCash3 = (ImageView) layout.findViewById(R.id.imgCash3);
                    final ImageView pImgCash4 = (ImageView) layout.findViewById(R.id.imgCash4);

                    final ImageView pImgComma1 = (ImageView) layout.findViewById(R.id.imgComma1);

                    final ImageView imgPoint = (ImageView) layout.findViewById(R.id.imgPoint);
                    final ImageView tvPoint = (ImageView) layout.findViewById(R.id.tvPoint);
                    final ImageView imgRadius = (ImageView) layout.findViewById(R.id.imgRadius);

                    // The rotation on imgRadius runs on its own and is not part of the fade chain.
                    Animation myRotation = AnimationUtils.loadAnimation(pContext, R.anim.radius_points);
                    imgRadius.startAnimation(myRotation);

                    // The plural label is used only when points is greater than 1, so 0 and 1 both
                    // get the singular image.
                    if (points > 1) {
                        imgPoint.setImageResource(R.drawable.bz_tv_points);
                    } else {
                        imgPoint.setImageResource(R.drawable.bz_tv_point);
                    }

                    // The comparison ignores case, so "Like" matches "like". Any other value hides
                    // the label. A null strFrom throws NullPointerException here.
                    if (strFrom.toLowerCase().equals("comment")) {
                        tvPoint.setVisibility(View.VISIBLE);
                        tvPoint.setImageResource(R.drawable.bz_tv_comment);
                    } else if (strFrom.toLowerCase().equals("like")) {
                        tvPoint.setVisibility(View.VISIBLE);
                        tvPoint.setImageResource(R.drawable.bz_tv_like);
                    } else if (strFrom.toLowerCase().equals("weeklytopup")) {
                        tvPoint.setVisibility(View.VISIBLE);
                        tvPoint.setImageResource(R.drawable.bz_tv_weekly_top);
                    } else {
                        tvPoint.setVisibility(View.GONE);
                    }

                    // The views are set up and the fade is attached before the Toast is shown, so
                    // the animation begins when the toast view is first drawn.
                    PlayPointAnimationFade(points, layoutRootAnimation, pImgCash1, pImgCash2, pImgCash3, pImgCash4, pImgComma1);
                    Toast toast = new Toast(pContext);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);

                    toast.setView(layout);
                    toast.show();
                } else {
                    // The Activity is null here, so nothing is inflated or shown.
                    LogUtil.LogW("OAT", "showToastPoints= Activity incorrect");
                }
            }
        });
    }
}
