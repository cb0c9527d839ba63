/*
 * Holds a server payload of version, message, ads, tab, location-tracking and order settings. Many
 * numeric fields start at -1 and the tracking strings start empty, so a field that is never
 * assigned keeps that default. webviewTextZoom starts at 100.
 */
package com.dranodex.hktaxidriver;

import java.util.ArrayList;

public class Version {
	String version;
	String upgradeMessage;
	String storeLink;
	String domain;
	String unloginSystemMessage;
	String loginSystemMessage;
	String systemMessage;
	ArrayList<ExtraTab> extraTabs;
	ArrayList<String> adsLinks;
	int adsDisplayInterval = -1;
	int unloginSystemMessageDisplayInterval = -1;
	int loginSystemMessageDisplayInterval = -1;
	int updateMessageDisplayInterval = -1;
	int backgroundLocationUpdateInterval;
	int foregroundLocationUpdateInterval;
	ArrayList<NewAdsLink> newAdsLinks;
	boolean resetFetching;
	boolean forceUpgrade;
	String googleKey;
	int gpsOn = -1;
	Long userID;
	int gpsMinDistance = -1;
	int gpsMinTime = -1;
	int networkMinDistance = -1;
	int networkMinTime = -1;
	ArrayList<DomainMapping> domainMapping;
	int areaFilter = -1;
	int AlwaysTrackPosition = -1;
	int AlwaysTrackPositionMinTime = -1;
	int AlwaysTrackPositionMinDistance = -1;
	long AlwaysTrackPositionDuration = -1;
	String AlwaysTrackPositionProvider = "";
	String AlwaysTrackPositionReturnPath = "";
	int AlwaysTrackPositionPostInterval = -1;
	/**
	 * Same names as the C.TrackPosAfterPick values that TrackLocationService reads for the
	 * provider choice, timing, distance and post path.
	 */
	int TrackPosAfterPick = -1;
	int TrackPosAfterPickMinTime = -1;
	int TrackPosAfterPickMinDistance = -1;
	long TrackPosAfterPickDuration = -1;
	String TrackPosAfterPickProvider = "";
	String TrackPosAfterPickReturnPath = "";
	int TrackPosAfterPickPostInterval = -1;
	long askCarPlateInterval = -1;
	long newOrderShowDuration = -1;
	int disableGCM200 = -1;
	boolean enableCredit = false;
	String userToken;
	String onlineCarNumber;
	ArrayList<OrderFilter> orderFilter;
	int webviewTextZoom = 100;
}
