/*
 * Handles token refresh from the Firebase instance-id service. It reads the new token, stores it
 * on the current push provider and sends it with bindToKC. When no provider is set, the token is
 * only logged.
 */
package com.lannorio.KcApp.push.fcmpush.notifications;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lannorio.KcApp.push.KCPush;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = FCMInstanceIdService.class.getName();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "onTokenRefresh: " + refreshedToken);
        System.out.println("OLD Refreshed token: " + refreshedToken);
        KCPush push = KCPush.getInstance();
        if (push != null) {
            push.setToken(refreshedToken);
            push.bindToKC();
        }
    }

}
