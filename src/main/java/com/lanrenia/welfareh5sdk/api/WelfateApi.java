/*
 * Gives the game one shared instance for starting the SDK. init keeps the application context,
 * prepares resource lookup by name, stores the token in the shared cache and requests the user's
 * info. updateUserInfo depends on that state, so it works only after init.
 */
package com.lanrenia.welfareh5sdk.api;

import android.content.Context;
import android.util.Log;

import com.lanrenia.welfareh5sdk.data.user.UserInfo;
import com.lanrenia.welfareh5sdk.helper.CacheHelper;
import com.lanrenia.welfareh5sdk.net.WelfareController;
import com.lanrenia.welfareh5sdk.utils.RUtil;

/**
 * The SDK's entry point for the game.
 */
public class WelfateApi {
    private static final WelfateApi api = new WelfateApi();

    private final WelfareController controller = new WelfareController();
    private Context context;

    public static WelfateApi getApi() {
        return api;
    }

    /**
     * Called by the game with its logged-in user's token, before it opens any screen of the SDK.
     */
    public void init(Context context, String token) {
        this.context = context.getApplicationContext();
        RUtil.init(this.context);
        CacheHelper.getCache().setToken(token);
        // The request runs on its own thread, so init returns before the info arrives. A failure
        // only logs, which leaves any earlier cached user info in place.
        updateUserInfo();
    }

    public void updateUserInfo() {
        controller.getUserInfo(context, new WelfareController.ResultCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                CacheHelper.getCache().setmUserInfo(data);
            }

            @Override
            public void onFailed(int code, String message) {
                Log.w("WelfateApi", "user info not loaded: " + code + " " + message);
            }
        });
    }
}
