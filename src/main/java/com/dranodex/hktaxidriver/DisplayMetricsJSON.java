/*
 * Plain holder of display size in pixels, density and dpi values, all starting at zero.
 */
package com.dranodex.hktaxidriver;

public class DisplayMetricsJSON {
	public Integer densityDpi	= 0;
	public Integer widthPixels	= 0;
	public Integer heightPixels = 0;
	
	public float density 		= 0;
	public float scaledDensity 	= 0;
	public float xdpi			= 0;
	public float ydpi			= 0;
	
}
