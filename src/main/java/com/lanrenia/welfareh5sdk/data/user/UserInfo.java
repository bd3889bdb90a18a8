package com.lanrenia.welfareh5sdk.data.user;

import org.json.JSONObject;

/**
 * The logged-in user, as the server reports it.
 */
public class UserInfo {
    public String username;
    public String phone;

    public UserInfo(JSONObject data) {
        username = data.optString("username");
        phone = data.optString("phone");
    }
}
