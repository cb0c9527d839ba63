/*
 * Builds request parameters from the stored driver credentials, reloading them from C.settings
 * into C's static fields each time one is constructed.
 */
package com.dranodex.hktaxidriver;

import com.loopj.android.http.RequestParams;

public class MyRequestParams extends RequestParams {    
    public MyRequestParams() {
    	C.memberID = C.settings.getLong("memberID", 0);
        C.token = C.settings.getString("token", "");
        C.userID = C.settings.getLong("userID", -1);
        C.userToken = C.settings.getString("userToken", "");
        
        // A memberID of 0, which is the default when none is stored, is left out, and so is an
        // empty token. The userID is sent even when it is the -1 default.
        if(C.memberID != null && C.memberID.intValue() != 0) {
        	put("driver_id", C.memberID.toString());
        }

        if (C.token != null && !C.token.equalsIgnoreCase("")) {
            put("token", C.token);
        }

        if (C.userID != null) {
            put("driver_user_id", C.userID.toString());
        }

        if (C.userToken != null) {
            put("driver_user_token", C.userToken);
        }
    }
}
