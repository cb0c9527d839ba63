/*
 * Holds a result flag, a list of orders, an error and extra data.
 */
package com.dranodex.hktaxidriver;

import java.util.ArrayList;

public class OrderJSON
{
    boolean result;
    ArrayList<Order> data;
    Error error;
    OutstandingOrderExtraData extraData;
}
