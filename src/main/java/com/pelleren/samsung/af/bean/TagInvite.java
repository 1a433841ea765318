/*
 * Pairs a Friend with a RelativeLayout in a plain holder with no behaviour.
 */
package com.pelleren.samsung.af.bean;

import android.widget.RelativeLayout;

public class TagInvite {
    public Friend friend;
    public RelativeLayout layoutInvite;
}
