package com.velsavan.tracking.manager.userprofile;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.tracking.utils.TKUtils;

/**
 * QA helper writing the user's profile: POST /api3/user_profile/write with the user keys and
 * {"installSource", "adRevenue", "iapRevenue", "cpi"}, answered {"err_code": "OK"}.
 */
public class TKUserProfileWriter {
    static final String USER_PROFILE_WRITE_API = "/api3/user_profile/write";
    private final Context context;

    public TKUserProfileWriter(Context context) {
        this.context = context;
    }

    /**
     * Blocking. True when the server took the profile.
     */
    public boolean writeUserProfile(String installSource, float adRevenue, float iapRevenue, float cpi) {
        JsonObject request = TKUserProfileReader.createUserRequest(context);
        request.addProperty("installSource", installSource);
        request.addProperty("adRevenue", adRevenue);
        request.addProperty("iapRevenue", iapRevenue);
        request.addProperty("cpi", cpi);
        TKUserProfileReader.TKUserProfile response = TKUtils.postToSdkAgentServer(USER_PROFILE_WRITE_API, request, TKUserProfileReader.TKUserProfile.class);
        return response != null && "OK".equals(response.err_code);
    }
}
