/*
 * Turns each account call into a form-encoded POST to the resource base URL plus a path, run on a
 * new thread for each call. Each body starts with the cached token, followed by the caller's
 * name/value pairs in order. A reply code of zero sends the data object through the call's parser
 * and reports success; any other code reports that code with the server's msg. Both outcomes and
 * any thrown error are posted to the main looper, so callbacks may touch views.
 */
package com.lanrenia.welfareh5sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrenia.welfareh5sdk.data.pwd.UpdateCoinPwdBean;
import com.lanrenia.welfareh5sdk.data.user.UserInfo;
import com.lanrenia.welfareh5sdk.helper.CacheHelper;
import com.lanrenia.welfareh5sdk.utils.RUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls the account server (protocol in the README); callbacks run on the main looper.
 */
public class WelfareController {
    public interface ResultCallback<T> {
        void onSuccess(T data);

        void onFailed(int code, String message);
    }

    private interface Parser<T> {
        T parse(JSONObject data) throws JSONException;
    }

    /**
     * Bound to the main looper explicitly, so it posts there whichever thread first loads the
     * class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void sendSMS(Context context, String phone, String type, String areaCode, ResultCallback<Object> callback) {
        // Calls that need nothing from the reply pass the data object through unchanged; it is
        // null when the reply has no data object.
        post("sms/send", callback, data -> data, "phone", phone, "type", type, "area_code", areaCode);
    }

    public void bindPhone(Context context, String phone, String code, ResultCallback<Object> callback) {
        post("user/bind_phone", callback, data -> data, "phone", phone, "code", code);
    }

    public void checkUser(Context context, String phone, String code, ResultCallback<UpdateCoinPwdBean> callback) {
        // The check_next parsed here is the value updateCoinPwd takes afterwards.
        post("pay/check_user", callback, UpdateCoinPwdBean::new, "phone", phone, "code", code);
    }

    public void updateCoinPwd(Context context, String checkNext, String pwd, String rePwd, ResultCallback<Object> callback) {
        post("pay/update_coin_pwd", callback, data -> data, "check_next", checkNext, "pwd", pwd, "re_pwd", rePwd);
    }

    public void getUserInfo(Context context, ResultCallback<UserInfo> callback) {
        post("user/info", callback, UserInfo::new);
    }

    /**
     * params alternate name and value, so their count must be even. An odd count, or a null value
     * or token, throws on the worker thread and reaches the callback as a -1 failure.
     */
    private <T> void post(String path, ResultCallback<T> callback, Parser<T> parser, String... params) {
        // Both are read on the calling thread before the worker starts. The base URL must end with
        // a slash for paths like user/info to join.
        String url = RUtil.string("sdk7477_base_url") + path;
        String token = CacheHelper.getCache().getToken();
        new Thread(() -> {
            try {
                // With token t and params phone, 139, type, 5, the body is
                // token=t&phone=139&type=5. Only values are encoded; names go in as given.
                StringBuilder body = new StringBuilder("token=").append(URLEncoder.encode(token, "UTF-8"));
                for (int i = 0; i < params.length; i += 2) {
                    body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // Statuses of 400 and above read the error stream, so a JSON error body still
                // reaches the code check. A body that is not JSON throws and becomes a -1 failure.
                try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        answer.write(buffer, 0, n);
                    }
                }
                JSONObject json = new JSONObject(answer.toString("UTF-8"));
                int code = json.getInt("code");
                if (code == 0) {
                    // Parsing happens on the worker thread. For user/info, a code-0 reply without
                    // a data object hands the constructor null, which ends as a -1 failure instead
                    // of success.
                    T data = parser.parse(json.optJSONObject("data"));
                    mainHandler.post(() -> callback.onSuccess(data));
                } else {
                    mainHandler.post(() -> callback.onFailed(code, json.optString("msg")));
                }
            } catch (Exception e) {
                // -1 marks local failures (network, malformed reply, parser error) apart from
                // server codes. The message keeps the exception text after a fixed prefix.
                mainHandler.post(() -> callback.onFailed(-1, "网络请求失败：" + e.getMessage()));
            }
        }).start();
    }
}
