/*
 * Maps latitude and longitude, in radians, to a point on the unit sphere.
 */
package com.syrodex.html;

public class Geocoder {
	
	public static void worldToXYZ(float[] latlon, float[] xyz) {
		float lat = latlon[0];
		float lon = latlon[1];
		float cos = (float) Math.cos(lat);
		float sin = (float) Math.sin(lat);
		// For example, lat 0 and lon 0 give (1, 0, 0).
		xyz[0] = (float) (cos * Math.cos(lon));
		xyz[1] = (float) (cos * Math.sin(lon));
		xyz[2] = sin;
	}
	
}
