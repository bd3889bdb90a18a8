/*
 * A single process-wide instance holds the token that each request sends and the user info that
 * WelfateApi stores after a successful user/info request. Both stay null until they are set.
 */
package com.lanrenia.welfareh5sdk.helper;

import com.lanrenia.welfareh5sdk.data.user.UserInfo;

/**
 * Holds the logged-in user's token and info for the SDK's screens.
 */
public class CacheHelper {
    private static final CacheHelper cache = new CacheHelper();

    private String token;
    private UserInfo mUserInfo;

    public static CacheHelper getCache() {
        return cache;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserInfo getmUserInfo() {
        return mUserInfo;
    }

    public void setmUserInfo(UserInfo mUserInfo) {
        this.mUserInfo = mUserInfo;
    }
}
