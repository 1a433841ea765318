/*
 * Holds place data and counts for display, built either from an id alone or from a JSON object.
 */
package com.pelleren.samsung.af.bean;

import com.pelleren.samsung.af.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class PlaceNewDetail implements Serializable {

	/**
	 * Sets isBuzzeBeesPlace to false and keeps only the id. Every other field stays null or zero.
	 */
	public PlaceNewDetail(String pId) {
		isBuzzeBeesPlace=false;
		id=pId;
	}

	/**
	 * Reads only four values, with the id taken from the "LocationID" key. isBuzzeBeesPlace is not
	 * assigned, so it keeps its default of false, the same as with the other constructor.
	 */
	public PlaceNewDetail(JSONObject jsonObject) {
		id=JsonUtil.getString(jsonObject,"LocationID");
		name=JsonUtil.getString(jsonObject,"Name");
		latitude=JsonUtil.getDouble(jsonObject,"Latitude");
		longitude=JsonUtil.getDouble(jsonObject,"Longitude");
	}
	public boolean isBuzzeBeesPlace;
	public String id;
	public String name;
	public String city;
	public String country;
	public String state;
	public String zip;
	public String street;
	public String category;
	public double latitude;
	public double longitude;
	public int rating;
	public int rank;
	public float distance;
	public long checkins;
	public long buzz;
	public long were_here_count;
	public long talking_about_count;

}
