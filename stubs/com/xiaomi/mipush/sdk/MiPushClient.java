/*
 * Stand-in for the Xiaomi MiPush SDK's client: registering makes a reg id for the app, keeps it,
 * and hands a "register" result with it to the app's PushMessageReceiver, as the SDK's
 * service does.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = getRegId(context);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs(context).edit().putString("regId", regId).commit();
        }
        MiPushCommandMessage result = new MiPushCommandMessage("register", 0L, Collections.singletonList(regId));
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND_MESSAGE, result));
    }

    public static void enablePush(Context context) {
        prefs(context).edit().putBoolean("enabled", true).commit();
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }
}
