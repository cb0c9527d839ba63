/*
 * Gson model for a response with a result flag, an Error and member details such as plate number,
 * credit, activation and phone number.
 */
package com.dranodex.hktaxidriver;

import java.util.ArrayList;

public class InfoJSON {
    boolean result;
    MemberInfo data;
    Error error;

    public class MemberInfo {
        String idCode = "";
        String plateNumber = "";
        String taxiType;
        String shift;
        boolean moreRedDot;
        int remainingCredit;
        boolean isActivated;
        String referer;
        ArrayList<String> moreRedDotExtraTab;
        String phoneNumber;
    }
}
