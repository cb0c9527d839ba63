/*
 * Holds a result flag, one order and an error; no logic.
 */
package com.dranodex.hktaxidriver;

public class PickOrderJSON
{
    boolean result;
    Order data;
    Error error;
}
