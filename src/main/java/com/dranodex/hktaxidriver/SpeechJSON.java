/*
 * Holds a result flag, an Error and a data string, with package-private fields.
 */
package com.dranodex.hktaxidriver;

public class SpeechJSON {
	boolean result;
	Error error;
	String data;
}
