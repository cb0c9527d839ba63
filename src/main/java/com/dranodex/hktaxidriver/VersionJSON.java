/*
 * Wraps a Version payload with a result flag and an Error.
 */
package com.dranodex.hktaxidriver;

public class VersionJSON {
	Version data;
	boolean result;
	Error error;
}
