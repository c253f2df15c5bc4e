/*
 * Base for push providers. It holds the app-wide provider instance, the current token and a
 * numeric push type. A subclass obtains a token in registerPush and stores it with setToken.
 * bindToKC then sends the token, push type, user id and company id to the bind URL kept in
 * preferences, but only when the app reports being bound. The provider is its own listener for the
 * request, and both outcomes are only logged. getInstance returns null until setInstance is
 * called, so callers check for null.
 */
package com.lannorio.KcApp.push;

import android.util.Log;

import com.android.volley.VolleyError;
import com.framework.xappframework.Framework.XApp;
import com.lannorio.KcApp.KcAppApplication;
import com.lannorio.KcApp.command.ApiListener;
import com.lannorio.KcApp.command.BindPushMessageUserApiRequest;

import org.json.JSONObject;

public abstract class KCPush implements ApiListener {

    private static KCPush instance;
    private static String PostToken;
    private static final String TAG = "KCMiPush";
    /**
     * Stays at -1 until a subclass sets it, for example 10 in KCFCMPush.
     */
    private int pushType = -1;
    private String token = null;

    public static KCPush getInstance() {
        return instance;
    }

    public static void setInstance(KCPush instance) {
        KCPush.instance = instance;
    }


    public abstract void registerPush();

    public abstract void unRegisterPush();

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        Log.d(TAG, "setToken:" + token);
        this.token = token;
        XApp.log("Push", "setToken:" + token);
    }


    public void bindToKC() {
        // With no token yet there is nothing to send, and the sync flag is left as it is.
        if (getToken() == null) {
            return;
        }
        PostToken = getToken();
        // The token is marked as not synced before any request goes out, including when the app is
        // not bound. This leaves it pending for later calls such as the one in
        // NetworkStateBroadcastReceiver.
        KcAppApplication.getInstance().getKcAppPreferenceManager().setIsFcmTokenSync(false);
        if (KcAppApplication.getInstance().isBound()) {
            // This object is passed as the listener, so the result comes back to onApiSuccess or
            // onApiFail below.
            BindPushMessageUserApiRequest request = new BindPushMessageUserApiRequest(this,
                    "api", KcAppApplication.getInstance().getKcAppPreferenceManager().getBindUrl(),
                    KcAppApplication.getInstance().getKcAppPreferenceManager().getUserId(),
                    KcAppApplication.getInstance().getKcAppPreferenceManager().getCompanyId(),
                    getToken(), getPushType());
            request.add();
        } else {
            Log.d(TAG, "onTokenRefresh: not bound");
        }
    }

    @Override
    public void onApiSuccess(JSONObject jsonObject) {
        Log.i(TAG, "onApiSuccess");
    }

    @Override
    public void onApiFail(VolleyError volleyError) {
        Log.d(TAG, "onApiFail: " + volleyError.toString());
    }
}
