/*
 * Hosts the app's web pages and bridges their script calls to native plugin classes. Relative URLs
 * load from a wwwroot folder under the app's files directory, which unZipToLocal fills from a zip
 * stream. Script messages carry JSON with Class, Methon and Params; scriptMessageProcess finds the
 * class registered under that name, builds a fresh instance, injects this view and invokes the
 * method by name. Native code answers through invokeJsMethon and evalJavascript, which post the
 * script to the view's thread. A connectivity runnable registered in the constructor triggers
 * 'online' or 'offline' events in the page until destroy removes it.
 */
package com.framework.xappframework.Framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.framework.xappframework.AppPlus.AudioPlus;
import com.framework.xappframework.AppPlus.CameraPlus;
import com.framework.xappframework.AppPlus.DevicePlus;
import com.framework.xappframework.AppPlus.FileManagerPlus;
import com.framework.xappframework.AppPlus.NativeUIPlus;
import com.framework.xappframework.AppPlus.NetworkPlus;
import com.framework.xappframework.AppPlus.NotificationPlus;
import com.framework.xappframework.AppPlus.SettingsPlus;
import com.framework.xappframework.AppPlus.SystemPlus;
import com.framework.xappframework.AppPlus.TestPlus;
import com.framework.xappframework.AppPlus.XAppPlus;
import com.framework.xappframework.Command.NetworkBroadcastReceiver;
import com.framework.xappframework.Command.ZipHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class XAppWebView extends WebView {
    /**
     * Static fields overwritten by every constructor, so they refer to the most recently built
     * view and activity; loadUrlEx and unZipToLocal both read the static wwwrootPath.
     */
    public static XAppWebView Current = null;
    public static Activity MainActivity =null ;
    public static String wwwrootPath="";
    /**
     * Script-facing plugin name to plugin class; scriptMessageProcess looks up the message's Class
     * value here, and registering the same name twice keeps only the later class.
     */
    public Map<String, Class> javascriptInterfaceList = new HashMap<>();

    public XAppWebView(Activity context) {
        super(context);
        Current = this;
        MainActivity = context ;
        wwwrootPath = context.getFilesDir().getAbsolutePath()+"/wwwroot/";
        //region WebSetting设置
        WebSettings webSettings = this.getSettings();
        //启用图片资源自动加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webSettings.setLoadsImagesAutomatically(true);
            //只在可调试的构建中启用远程调试（chrome://inspect）
            WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }else{
            webSettings.setLoadsImagesAutomatically(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        //不允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        }
        //使用软件渲染
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 开启 DOM storage API
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // 开启application Cache功能
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        String appCacheDir = getContext().getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCacheDir);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLightTouchEnabled(false);
        //缩放操作
        webSettings.setSupportZoom(false);//不支持缩放
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        webSettings.setTextZoom(100);//webview内文本缩放，和整体不相关。
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //web端定位服务
        webSettings.setGeolocationEnabled(true);
        String dir = getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();//定位数据库
        webSettings.setGeolocationDatabasePath(dir);
        webSettings.setDatabaseEnabled(true);
        //开启数据库的相关调用
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            // Before KitKat the database path is given explicitly, built from the package name.
            webSettings.setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases/");
        }
        webSettings.setDefaultTextEncodingName("utf-8");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //endregion
        //region View属性的设置
        //滚动条在WebView内侧显示
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //关闭保存表单数据功能
        this.setSaveEnabled(false);
        //背景黑色
        this.setBackgroundColor(Color.BLACK);
        //endregion
        //region 特定版本的设置
        // 移除系统注入的 JavaScript 接口
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Failures while removing these interfaces are only printed, so construction
            // continues.
            try {
                this.removeJavascriptInterface("searchBoxJavaBridge_");
                this.removeJavascriptInterface("accessibility");
                this.removeJavascriptInterface("accessibilityTraversal");
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
        //endregion

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press or release an unfocused view takes focus, through requestFocusFromTouch
                // when in touch mode and requestFocus otherwise.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        if (v.isInTouchMode())
                            v.requestFocusFromTouch();
                        else
                            v.requestFocus();
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView still handles it
                // normally.
                return false;
            }
        });
        this.setWebViewClient(new XAppWebViewClient(this));
        this.setWebChromeClient(new XAppWebViewChromeClient(this));

        // Because Class is more specific than Object, these calls resolve to the two-argument
        // overload below, which only records the name and class in javascriptInterfaceList and
        // puts no object into the page.
        addJavascriptInterface(NotificationPlus.class,"Notification");
        addJavascriptInterface(SystemPlus.class,"System");
        addJavascriptInterface(AudioPlus.class,"Audio");
        addJavascriptInterface(NetworkPlus.class,"Network");
        addJavascriptInterface(CameraPlus.class,"Camera");
        addJavascriptInterface(DevicePlus.class,"Device");
        addJavascriptInterface(FileManagerPlus.class,"FileManager");
        addJavascriptInterface(NativeUIPlus.class,"NativeUI");
        addJavascriptInterface(SettingsPlus.class,"Settings");
        addJavascriptInterface(TestPlus.class,"Test");
        // The runnable is kept in a field so destroy can pass the same instance to removeRunnable.
        NetworkBroadcastReceiver.addRunnable(this.networkBroadcastReceiverRunnable=new NetworkBroadcastReceiverRunnable(this.getContext()));
    }

    /**
     * Records a plugin class under the name that script messages use in their Class value; nothing
     * is instantiated until a message arrives.
     */
    public void addJavascriptInterface(Class appPlusType,String plusName){
        javascriptInterfaceList.put(plusName,appPlusType);
    }

    public void loadUrlEx(final String url)
    {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    super.loadUrl(url);
                } else {
                    super.loadUrl("file://" + wwwrootPath + url);
                }
    }

    /**
     * Extracts the archive into wwwroot; errors are printed and then rethrown so the caller sees
     * the failure.
     */
    public void unZipToLocal(InputStream in) throws Exception
    {
        try {
            ZipHelper.UnZipFolder(in,wwwrootPath);
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Builds a call expression from the arguments: null becomes the literal null, everything else
     * goes through JSON.toJSONString, so invokeJsMethon("f", "a", 1, null) evaluates
     * f("a",1,null);.
     */
    public void invokeJsMethon(final String windowMethon,Object... param) {
        StringBuilder sb = new StringBuilder();
        for(Object s :param){
            if(s==null){
                sb.append("null");
            }else {
                if(s instanceof String){
                    sb.append(JSON.toJSONString(s));
                }
                else {
                    sb.append(JSON.toJSONString(s));
                }
            }
            sb.append(",");
        }
        // Drops the trailing comma only when arguments were given, so a call with none evaluates
        // f();.
        if (param.length > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        evalJavascript(windowMethon + "(" + sb + ");");
    }

    /**
     * Returns the JSON of a MethonResult, or null when the method returns null or void, or when
     * any step inside the try fails; malformed JSON makes parseObject throw before the try and
     * reaches the caller.
     */
    public String scriptMessageProcess(String scriptMessage)
    {
        Log.d("XApp","ScriptMessageProcess:" + scriptMessage.length() + ",OnScriptMessage:" + scriptMessage);
        JSONObject dic = JSONObject.parseObject(scriptMessage);
        String className = dic.getString("Class") ;
        String methonName = dic.getString("Methon") ;
        JSONArray params = dic.getJSONArray("Params") ;
        try {
            // A message without Params makes params null, and the NullPointerException here is
            // caught, giving null.
            Object[] executeParams = new Object[params.size()];
            for(int i=0; i<params.size(); i++)
            {
                Object item = params.get(i);
                if(item instanceof String)
                {
                    String callbackName = item.toString();
                    // Strings starting with "AppCallback_" name a page callback and are wrapped in
                    // a JsCallback bound to this view; other values are passed unchanged.
                    if(callbackName.startsWith("AppCallback_")) {
                        executeParams[i] = new JsCallback(this, callbackName);
                    }
                    else{
                        executeParams[i] = item;
                    }
                }
                else {
                    executeParams[i] = item;
                }
            }


            // An unregistered class name gives null here and the resulting exception is caught;
            // each call creates a new instance through the no-argument constructor, so instance
            // fields do not carry over between calls.
            Class clazz = javascriptInterfaceList.get(className);
            Object object = clazz.newInstance();
            // Sets the xAppWebView field declared on XAppPlus, so the plugin class must extend
            // XAppPlus or the set throws and the call yields null.
            Field f = XAppPlus.class.getDeclaredField("xAppWebView");
            f.setAccessible(true);
            f.set(object, this);
            f.setAccessible(false);
            Method[] classMethons = clazz.getMethods();
            // Methods match by name only: the first public method with that name in getMethods
            // order is invoked, and an argument count or type mismatch throws and is caught.
            for (Method m : classMethons) {
                if (m.getName().equals(methonName)) {
                    Object resultObject = m.invoke(object,executeParams);
                    if (resultObject != null){
                        MethonResult result = new MethonResult();
                        // String results are tagged "String", Boolean results "Bool", and
                        // everything else, numbers and collections included, "Object".
                        if(resultObject instanceof String){
                            result.setType("String");
                            result.setData(resultObject);
                        }
                        else if(resultObject instanceof Boolean)
                        {
                            result.setType("Bool");
                            result.setData(resultObject);
                        }
                        else {
                            result.setType("Object");
                            result.setData(resultObject);
                        }
                        return JSON.toJSONString(result);
                    }
                    // Stops after the first name match even when the result was null.
                    break;
                }
            }
        }catch (Exception e){
            Log.d("XApp","scriptMessageProcessError:" + e);
        }
        return null ;
    }

   /**
    * post queues the script onto the view's thread, so callers may use it from any thread; from
    * KitKat evaluateJavascript runs it without a result callback, earlier versions load a
    * javascript: URL.
    */
   public void evalJavascript(final String script) {
        final XAppWebView view = this;
        post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(script, null);
                }
                else {
                    view.loadUrl("javascript:" + script);
                }
            }
        });
    }

    public void onBackPressed() {
        // The window.plus&& guard makes this a no-op when the page has not set up window.plus.
        evalJavascript("window.plus&&window.plus.trigger('onBackPressed')"); //下发返回键监听
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void destroy(){
        try{
            // The runnable is removed first so later connectivity changes no longer post scripts
            // to this view; the page is then blanked, history and form data cleared, the view
            // detached from its parent and finally destroyed, with any exception logged and
            // swallowed.
            NetworkBroadcastReceiver.removeRunnable(this.networkBroadcastReceiverRunnable);
            loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            clearHistory();
            clearFormData();
            removeAllViews();
            ViewParent vp = this.getParent();
            if (vp instanceof ViewGroup) {
                ((ViewGroup)vp).removeView(this);
            }
            super.destroy();
        }catch (Exception e){
            Log.d("XApp","XAppWebView destroy exception:"+e.getMessage()) ;
            e.printStackTrace();
        }
    }

    private NetworkBroadcastReceiverRunnable networkBroadcastReceiverRunnable=null ;
    private class NetworkBroadcastReceiverRunnable implements Runnable{
        private  ConnectivityManager mConnectivityManager=null;
        public NetworkBroadcastReceiverRunnable(Context context){
            mConnectivityManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        @Override
        public void run() {
            // Waits 200 ms on the main looper before reading the active network, then reports
            // online when it exists and isAvailable is true, otherwise offline.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    NetworkInfo mConnectivityInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (mConnectivityInfo != null && mConnectivityInfo.isAvailable()) {
                        XAppWebView.this.evalJavascript("window.plus&&window.plus.trigger('online')");
                    } else {
                        XAppWebView.this.evalJavascript("window.plus&&window.plus.trigger('offline')");
                    }
                }
            }, 200);
        }
    }
}
