/*
 * Plain holder pairing an ad link with an integer ad time.
 */
package com.dranodex.hktaxidriver;

public class NewAdsLink {
	String adUrl;
	int adTime;
}
