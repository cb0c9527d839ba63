/*
 * Holder for a result flag, an Error value and a string list.
 */
package com.dranodex.hktaxidriver;

import java.util.ArrayList;

public class CancelOrderChoices {
	boolean result;
	Error error;
	ArrayList<String> data;
}
