package com.lanrenia.welfareh5sdk.data.pwd;

import org.json.JSONObject;

/**
 * The server's answer to the pay-password phone check.
 */
public class UpdateCoinPwdBean {
    private final String checkNext;

    public UpdateCoinPwdBean(JSONObject data) {
        checkNext = data.optString("check_next");
    }

    public String getCheckNext() {
        return checkNext;
    }
}
