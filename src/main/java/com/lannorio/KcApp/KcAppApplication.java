/*
 * Process-wide state for the app. onCreate resets the resource configuration to defaults,
 * publishes the singleton, starts crash handling, registers two connectivity receivers and
 * initializes crash reporting. Other code reads shared state through getInstance: a lazily created
 * preference manager and Volley queue, a foreground counter that activities adjust, and status
 * checks derived from stored preferences.
 */
package com.lannorio.KcApp;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.framework.xappframework.Command.NetworkBroadcastReceiver;
import com.lannorio.KcApp.command.KcAppPreferenceManager;
import com.lannorio.KcApp.push.fcmpush.broadcasts.NetworkStateBroadcastReceiver;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Application Class
 */

public class KcAppApplication extends Application {

    private static final String TAG = KcAppApplication.class.getName();

    private static KcAppApplication sAppInstance;
    private RequestQueue mRequestQueue;
    private KcAppPreferenceManager mKcAppPreferenceManager;
    private int mActiveActivityCount;

    @Override
    public void onCreate()
    {
        super.onCreate();

        //忽略系统字体大小设置
        Resources res = super.getResources();
        // A default Configuration has font scale 1, so updating with it ignores the system font
        // size; all other configuration fields also take default values.
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );

        // Set during onCreate so getInstance returns null before the application is created.
        sAppInstance = this;
        mActiveActivityCount = 0 ;

        CrashHandler.getInstance().init(getApplicationContext());

        // Manifest receivers no longer get connectivity changes from API 24: registered here.
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers share one filter; NetworkBroadcastReceiver is the class XAppWebView adds
        // its online/offline runnable to.
        registerReceiver(new NetworkBroadcastReceiver(), connectivityFilter);
        registerReceiver(new NetworkStateBroadcastReceiver(), connectivityFilter);

        Context context = getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        //第三个参数为SDK调试模式开关，调试模式的行为特性如下：
        //输出详细的Bugly SDK的Log；
        //每一条Crash都会被立即上报；
        //自定义日志将会在Logcat中输出。
        //建议在测试阶段建议设置成true，发布时设置为false。
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false,strategy);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level)
    {
        Log.e(TAG, " onTrimMemory ... level:" + level);
        super.onTrimMemory(level);
        /****************
         TRIM_MEMORY_RUNNING_MODERATE
         You are running moderately low on memory.
         UI处于可见状态，但整体已经内存紧张，此时也不应该释放Ui资源。


         TRIM_MEMORY_RUNNING_LOW
         You are running low on memory.
         也不应该释放UI资源，但应该检测并去释放一些不必要的资源。


         TRIM_MEMORY_RUNNING_CRITICAL
         You are running extremely low on memory; if your process does not return to the foreground soon, it will be killed;
         UI可见级别，但内存已经严重不足，虽然表现为UI级别，但是==实际状态可认为是RUNNING_LOW
         ****************/
    }

    @Override
    public void onLowMemory()
    {
        Log.e(TAG, " onLowMemory ... ");
        super.onLowMemory();
    }

    /**
     * @return KcAppApplication singleton instance
     */
    public static synchronized KcAppApplication getInstance()
    {
        return sAppInstance;
    }

    public KcAppPreferenceManager getKcAppPreferenceManager()
    {
        // Created on first use from the application context; the check is not synchronized.
        if(mKcAppPreferenceManager==null)
        {
            mKcAppPreferenceManager = new KcAppPreferenceManager(KcAppApplication.this.getApplicationContext());
        }
        return mKcAppPreferenceManager;
    }

    public void resumeActivity()
    {
        // Callers must pair each resumeActivity with a pauseActivity so the counter reflects
        // visible activities.
        mActiveActivityCount++;
    }

    public void pauseActivity()
    {
        mActiveActivityCount--;
    }

    public boolean isInForeground()
    {
        // True while at least one resumed activity has not yet paused.
        return mActiveActivityCount > 0;
    }

    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // Requires isConnected, stricter than the isAvailable check XAppWebView uses for its
        // online event.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean isInit()
    {
        return getKcAppPreferenceManager().getIsInit();
    }

    public boolean isFcmTokenSync()
    {
        return getKcAppPreferenceManager().getIsFcmTokenSync();
    }

    public boolean isBound()
    {
        int userId = getKcAppPreferenceManager().getUserId();
        int companyId = getKcAppPreferenceManager().getCompanyId();
        String bindUrl = getKcAppPreferenceManager().getBindUrl();
        // Bound only when user id and company id are both nonzero and the bind URL is non-empty;
        // e.g. user 5, company 0 gives false.
        if(userId != 0 && companyId != 0 && !bindUrl.equals(""))
        {
            return true;
        }
        return false;
    }

    public <T> void addRequestQueue(Request<T> req, String tag)
    {
        VolleyLog.d("Add request to queue (Tag: %s): %s", tag, req.getUrl());
        // A null or empty tag is replaced by TAG, so cancelPendingRequestQueue(TAG) also cancels
        // requests added without a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequestQueue(Object tag)
    {
        getRequestQueue().cancelAll(tag);
    }

    public String getAppFilePath()
    {
        // Same folder as XAppWebView.wwwrootPath, where local pages are unzipped.
        return getFilesDir().getAbsolutePath()+"/wwwroot/";
    }

    private RequestQueue getRequestQueue()
    {
        // Built on first use from the application context and reused for every later request.
        if (mRequestQueue == null)
        {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }
}
