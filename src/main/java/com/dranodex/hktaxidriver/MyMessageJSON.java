/*
 * Response envelope whose result tells whether data or error applies.
 */
package com.dranodex.hktaxidriver;

public class MyMessageJSON {
	boolean result;
	Error error;
	MyMessage data;
}
