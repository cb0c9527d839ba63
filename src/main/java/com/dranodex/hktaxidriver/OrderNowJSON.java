/*
 * Holds a result flag, a single order and an error; no logic.
 */
package com.dranodex.hktaxidriver;

public class OrderNowJSON
{
    boolean result;
    Order data;
    Error error;
}
