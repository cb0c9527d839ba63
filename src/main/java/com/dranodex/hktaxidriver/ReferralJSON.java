/*
 * Holds a result flag, an error and data made of two string lists plus start and end timestamps.
 */
package com.dranodex.hktaxidriver;

import java.util.ArrayList;

public class ReferralJSON {
    Error error;
    ReferralJSONDATA data;
    boolean result;

    class ReferralJSONDATA {
        ArrayList<String> notActivated;
        ArrayList<String> referral;
        Long endTS;
        Long startTS;
    }
}
