/*
 * Wraps the MiPush client as a KCPush of push type 1, using the application context taken at
 * construction. registerPush registers with the app id and key and enables push. It then stores
 * the current registration id as the token if none is set yet; unRegisterPush unregisters with the
 * same context.
 */
package com.lannorio.KcApp.push.mipush;

import android.content.Context;

import com.framework.xappframework.Command.ContextHelper;
import com.lannorio.KcApp.push.KCPush;
import com.xiaomi.mipush.sdk.MiPushClient;

public class KCMiPush extends KCPush {
    public static final String TAG = "KCMiPush";
    private Context context;
    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    public KCMiPush() {
        context = ContextHelper.getApplicationContext();
        setPushType(1);
    }

    @Override
    public void registerPush(){
        MiPushClient.registerPush(context, APP_ID, APP_KEY);
        MiPushClient.enablePush(context);
        // If getRegId is still null here, the token stays unset until
        // MiPushMessageReceiver.onReceiveRegisterResult sets it; an existing token is never
        // overwritten by this method.
        if(this.getToken()==null&&MiPushClient.getRegId(context)!=null){
            setToken(MiPushClient.getRegId(context));
        }
    }
    @Override
    public void unRegisterPush(){
        MiPushClient.unregisterPush(context);
    }

}
