/*
 * Keeps a process-wide list of post listeners and passes post lifecycle events to them. Callers
 * register with addPostListener, and each static on* method calls the matching callback on every
 * registered listener in registration order. The list is static, so listeners stay registered
 * until they are removed or cleared.
 */
package com.pelleren.samsung.af.event;

import com.pelleren.samsung.af.PostData;
import com.pelleren.samsung.af.bean.BadgeAlert;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class PostEvents {
	/**
	 * A listener added twice is kept twice and gets each event twice; remove drops only the first
	 * match.
	 */
	private static LinkedList<PostEvents.PostListener> mPostListeners = new LinkedList<PostEvents.PostListener>();
	
	public interface PostListener{
		/** Called when a post begins. */
		void onPostBegin();
		
		/** Called after a post succeeded. */
		void onPostSucceed(String postId, int earnedPoint, ArrayList<BadgeAlert> badges);
		
		/** Called after a review succeeded. */
		void onPostReviewSucceed(JSONObject jsonRoot, int earnedPoint, ArrayList<BadgeAlert> badges);
		
		/** Called if a post failed. */
		void onPostFail(String errorMessage, PostData postData);
	}
	
	public static void addPostListener(PostListener postListener){
		mPostListeners.add(postListener);
	}
	
	public static void removePostListener(PostListener postListener){
		mPostListeners.remove(postListener);
	}
	
	public static void clearPostListener(){
		mPostListeners.clear();
	}
	
	public static void onPostBegin(){
		// Iterates the live list, so a listener that adds or removes listeners inside a callback
		// makes the iterator throw ConcurrentModificationException.
		for (PostListener post : mPostListeners) {
			post.onPostBegin();
		}
	}
	
	public static void onPostSuccess(String postId, int earnedPoint, ArrayList<BadgeAlert> badges){
		for (PostListener post : mPostListeners) {
			post.onPostSucceed(postId, earnedPoint, badges);
		}
	}
	
	public static void onPostSuccessReview(JSONObject jsonRoot, int earnedPoint, ArrayList<BadgeAlert> badges){
		for (PostListener post : mPostListeners) {
			post.onPostReviewSucceed(jsonRoot, earnedPoint, badges);
		}
	}
	
	public static void onPostError(String errorMessage, PostData postData){
		for (PostListener post : mPostListeners) {
			post.onPostFail(errorMessage, postData);
		}
	}
}
