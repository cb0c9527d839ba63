/*
 * Holds one queued new-order notification's text, detail text and show time.
 */
package com.dranodex.hktaxidriver;

public class NotificationMsg {
	String msg;
	Long showTime;
	String longMsg = "";
	
	public NotificationMsg() {
		
	}
}
