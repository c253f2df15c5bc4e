/*
 * Page-callable methods. Two of them store login state and the update address in the "XApp"
 * SharedPreferences. One saves push-binding data and starts binding. The rest post numbered
 * messages to MainActivity.MyHandler, which does the work on its own thread. The instance methods
 * read the context from xAppWebView, so that field must be set before they are called.
 */
package com.lannorio.KcApp.appPlus;

import android.content.Context;

import com.framework.xappframework.AppPlus.XAppPlus;
import com.lannorio.KcApp.KcAppApplication;
import com.lannorio.KcApp.MainActivity;
import com.lannorio.KcApp.command.KcAppPreferenceManager;
import com.lannorio.KcApp.push.KCPush;

/**
 * The app's own page calls, registered as "KcAppPlus".
 */
public class KcAppPlus extends XAppPlus {

    /**
     * Static and takes a context, so native code can read the state without a plug-in instance. It
     * returns 0 when no state has been stored.
     */
    public static int GetUserLoginState(Context context) {
        return context.getSharedPreferences("XApp", Context.MODE_PRIVATE).getInt("UserLoginState", 0);
    }

    public void SetUserLoginState(int state) {
        // commit writes to disk before returning, so the next launch reads the new state.
        xAppWebView.getContext().getSharedPreferences("XApp", Context.MODE_PRIVATE).edit().putInt("UserLoginState", state).commit();
    }

    /**
     * Read by MainActivity from the next start on.
     */
    public void SetUpdateAddressUrl(String updateAddressUrl) {
        xAppWebView.getContext().getSharedPreferences("XApp", Context.MODE_PRIVATE).edit().putString("UpdateAddressUrl", updateAddressUrl).commit();
    }

    public void BindPushMessageUser(String bindUrl, int userId, int companyId) {
        // The three values are stored even when no push instance exists yet. Binding runs only
        // when KCPush.getInstance() is not null.
        KcAppPreferenceManager preferenceManager = KcAppApplication.getInstance().getKcAppPreferenceManager();
        preferenceManager.setBindUrl(bindUrl);
        preferenceManager.setUserId(userId);
        preferenceManager.setCompanyId(companyId);
        if (KCPush.getInstance() != null) {
            KCPush.getInstance().bindToKC();
        }
    }

    public void RequestPermissions() {
        // The number must match a case MyHandler handles. This call only queues the message.
        MainActivity.MyHandler.sendEmptyMessage(20221111);
    }

    public void OpenPrivacy() {
        MainActivity.MyHandler.sendEmptyMessage(20221113);
    }

    public void OpenWebPage(String url) {
        // obtainMessage puts the url in Message.obj for the handler to read.
        MainActivity.MyHandler.obtainMessage(20240716, url).sendToTarget();
    }
}
