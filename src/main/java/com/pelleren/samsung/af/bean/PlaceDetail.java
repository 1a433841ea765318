/*
 * Plain holder for a place's id, name, address parts, category and float coordinates. Nothing here
 * fills it, so each field starts null or zero.
 */
package com.pelleren.samsung.af.bean;

import java.io.Serializable;

public class PlaceDetail implements Serializable {

	public PlaceDetail() {
	}

	public String id;
	public String name;
	public String city;
	public String country;
	public String state;
	public String zip;
	public String street;
	public String category;
	public float latitude;
	public float longitude;

}
