/*
 * Plain data holder for one order, with package-private fields that only classes in this package
 * can read or set directly. Each field starts at the Java default, except where an initializer is
 * given. Most fields are boxed or object types and so start as null.
 */
package com.dranodex.hktaxidriver;

import java.util.ArrayList;

public class Order {
	Long id;
	boolean isDemo;
	Long requestTime;
	String price;
	String reservationText;
	Long createdTime;
	Long lastUpdatedTime;
	String specialRequest;
	String specialRequestText;
	String status;
	int credit;
	int extraTips;
	Long createdBy;
	MyLocation fromLocation;
	MyLocation toLocation;
	String contactNumber;
	Long pickedTime;
	Long endedTime;
	float distance;
	String distanceText;
	Integer additionalPrice;
	String additionalPriceText;
	/**
	 * The member location fields start at 0.
	 */
	double memberLocationLat = 0;
	double memberLocationLng = 0;
	double memberLocationAccuracy = 0;
	long memberLocationLastUpdatedTime = 0;
	ArrayList<String> relatedDrivers;
	Integer sentDriver;
	String tunnel;
	String textColor;
	String color;
	float alpha;
	float textAlpha;
	String specialMessage;
	/**
	 * The URL, button and corner text fields start as empty strings rather than null.
	 */
	String doneUrl = "";
	String orderUrl = "";
	String doneButtonText = "";
	boolean isEpayment = false;
	String leftBottomCornerText = "";
	String leftBottomCornerTextColor = "";
	String leftBottomCornerBgColor = "";
	String rightBottomCornerText = "";
	String rightBottomCornerTextColor = "";
	String rightBottomCornerBgColor = "";
	
	public Order() {

	}

}
