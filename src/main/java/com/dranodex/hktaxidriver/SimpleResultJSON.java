/*
 * Holds a result flag, a message and an Error, with package-private fields.
 */
package com.dranodex.hktaxidriver;

public class SimpleResultJSON {
	boolean result;
	String message;
	Error error;
}
