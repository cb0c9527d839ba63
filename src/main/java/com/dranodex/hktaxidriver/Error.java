/*
 * Holds an error's type, message and follow-up URL; followUrl starts as an empty string rather
 * than null.
 */
package com.dranodex.hktaxidriver;

public class Error {
    String type;
    String message;
    String followUrl = "";
}
