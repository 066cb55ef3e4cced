/*
 * Holds one labelled point on the globe. The constructor passes latitude and longitude through
 * UMath.toRad into latlon, then fills the unit-sphere position xyz with Geocoder, so both arrays
 * are set before any other use. Countries order by name.
 */
package com.syrodex.html;

import com.syrodex.math.UMath;

public class Country implements Comparable<Country> {
	
	/**
	 * Alignment codes grouped by tens: sides 0 to 3, corners 10 to 13, line variants 20 to 23.
	 */
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;
	public static final int TOP_RIGHT = 10;
	public static final int BOTTOM_RIGHT = 11;
	public static final int TOP_LEFT = 12;
	public static final int BOTTOM_LEFT = 13;
	public static final int TOP_LINE = 20;
	public static final int BOTTOM_LINE = 21;
	public static final int LEFT_LINE = 22;
	public static final int RIGHT_LINE = 23;
	
	public String name = "";
	public int notice = 0;
	public int weight = 0;
	public ITag tag = null;
	
	public float[] latlon = { 0, 0 };
	public float[] xyz = { 0, 0, 0 };
	public float[] device = { 0, 0, 0 };
	public float[] size = { 0, 0 };
	public float textScale = 1f;
	public int textAlign = 0;
	
	public Country(String name, float lat, float lon, int weight, int textAlign) {
		this.name = name;
		this.weight = weight;
		this.textAlign = textAlign;
		latlon[0] = (float) UMath.toRad(lat);
		latlon[1] = (float) UMath.toRad(lon);
		Geocoder.worldToXYZ(latlon, xyz);
	}

	/**
	 * Case-sensitive name order, so two countries with the same name compare equal whatever their
	 * positions.
	 */
	@Override
	public int compareTo(Country another) {
		return name.compareTo(another.name);
	}
}
