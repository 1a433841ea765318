/*
 * Carries a popup's type, id, text and optional BadgeAlert. Only the type is set at construction.
 */
package com.pelleren.samsung.af.bean;

public class MessagePopup {
	public String message_type="";
	public String message_id="";
	public String message_text="";
	public BadgeAlert badgeAlert=null;
	
	
	
	public MessagePopup(String pMsgType){
		message_type=pMsgType;
	}
}
