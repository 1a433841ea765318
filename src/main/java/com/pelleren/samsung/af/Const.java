/*
 * Shared constants: a TAG set to null and four screen-size codes, ordered 1 to 4 from small to
 * extra-large.
 */
package com.pelleren.samsung.af;

public class Const {
	final public static String TAG = null;
	
	/**
	 * Using Device Size
	 * */
	public final static int SCREEN_SIZE_SMALL  	= 1;
	public final static int SCREEN_SIZE_MEDIUM 	= 2;
	public final static int SCREEN_SIZE_LARGE  	= 3;
	public final static int SCREEN_SIZE_XLARGE 	= 4;
}
