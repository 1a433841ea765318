/*
 * Holds the string fields of one push message, each defaulting to empty, and joins them into one
 * key=value text.
 */
package com.pelleren.samsung.af.bean;

import java.io.Serializable;

public class MessageGCM  implements Serializable {
	public String collapse_key="";
	public String from="";
	public String type="";
	public String alert="";
	public String object_id="";
	public String subject="";
	public String agency_id="";
	
	
	
	
	
	/**
	 * Pairs are joined with "%2C", the URL-encoded comma, as in "collapse_key=x%2Csubject=y". The
	 * values are inserted as they are.
	 */
	public String toString(){
		String text="";
		text += "collapse_key="+this.collapse_key+"%2C";
		text += "subject="+this.subject+"%2C";
		text += "from="+this.from+"%2C";
		text += "type="+this.type+"%2C";
		text += "alert="+this.alert+"%2C";
		text += "object_id="+this.object_id+"%2C";
		text += "agency_id="+this.agency_id;
		
		return text;
	}
}
