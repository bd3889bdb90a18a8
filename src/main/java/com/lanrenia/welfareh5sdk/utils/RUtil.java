package com.lanrenia.welfareh5sdk.utils;

import android.content.Context;

/**
 * Looks up the SDK's resources by name, so that they resolve in the game's merged resources.
 */
public class RUtil {
    private static Context context;

    public static void init(Context context) {
        RUtil.context = context;
    }

    private static int getId(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(String name) {
        return getId(name, "layout");
    }

    public static int id(String name) {
        return getId(name, "id");
    }

    public static int drawable(String name) {
        return getId(name, "drawable");
    }

    public static String string(String name) {
        return context.getString(getId(name, "string"));
    }
}
