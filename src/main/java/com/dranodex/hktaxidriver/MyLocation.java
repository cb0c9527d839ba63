/*
 * Holds one place as strings, and every field, coordinates included, starts empty rather than
 * null.
 */
package com.dranodex.hktaxidriver;

public class MyLocation {
	String displayName = "";
	String area = "";
	String district = "";
	String locality = "";
    String street = "";
    String streetNo = "";
    String lat = "";
    String lng = "";
    String source = "";
}
