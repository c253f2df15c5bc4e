/*
 * Retries the token upload whenever a broadcast this receiver is registered for arrives. If the
 * app is bound but its token is not yet synced, it calls bindToKC on the current push provider,
 * and it does nothing when no provider is set.
 */
package com.lannorio.KcApp.push.fcmpush.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lannorio.KcApp.KcAppApplication;
import com.lannorio.KcApp.push.KCPush;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkStateBroadcastReceiver.class.getName();

    public NetworkStateBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (KcAppApplication.getInstance().isBound() && !KcAppApplication.getInstance().isFcmTokenSync()) {
            KCPush push = KCPush.getInstance();
            if (push != null) {
                push.bindToKC();
            }
        }
    }
}
