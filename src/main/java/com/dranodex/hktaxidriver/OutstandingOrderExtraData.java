/*
 * Carries a count defaulting to zero and four top message bar strings defaulting to empty.
 */
package com.dranodex.hktaxidriver;

public class OutstandingOrderExtraData
{
    int numOfOutstandingEpaymentOrder = 0;
    String topMsgBarBackground = "";
    String topMsgBarTextColor = "";
    String topMsgBarText = "";
    String topMsgBarUrl = "";
}
