/*
 * Hosts the app's single WebView screen and prepares the process around it. onCreate turns away a
 * brought-to-front relaunch, publishes the static MyHandler and mainActivityThis, asks for
 * permissions and notification access, starts a keep-alive service and wake lock, then builds an
 * XAppWebView inside a FrameLayout. Which page loads depends on stored login state, a first-run
 * flag and a saved update address; with an address, CheckIfNeedUpdate lays the SplashScreen over
 * the WebView until the update check finishes. Other code drives the activity by sending message
 * codes to MyHandler. onDestroy releases the wake lock and WebView and then ends the process.
 */
package com.lannorio.KcApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.framework.xappframework.Framework.XApp;
import com.framework.xappframework.Framework.XAppWebView;
import com.lannorio.KcApp.appPlus.FCMPlus;
import com.lannorio.KcApp.appPlus.KcAppPlus;
import com.lannorio.KcApp.command.FileContentProvider;
import com.lannorio.KcApp.command.NoticePermissionUtil;
import com.lannorio.KcApp.command.PowerLockHelper;
import com.lannorio.KcApp.keeplive.KeepLiveService;
import com.lannorio.KcApp.keeplive.LannorioForegroundService;
import com.lannorio.KcApp.push.KCPush;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class MainActivity extends Activity
{
    /**
     * Null until onCreate builds it, and again after onDestroy; the lifecycle methods check for
     * null before use.
     */
    XAppWebView xAppWebView;
    FrameLayout frameLayout;
    SplashScreen splashScreen;
    /**
     * Static so code outside this class can post message codes (see MyHandler) without holding the
     * activity.
     */
    public static Handler MyHandler;
    public static MainActivity mainActivityThis;
    /**
     * Acquired in onCreate and released in onDestroy.
     */
    PowerLockHelper powerLockHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the launch intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance reports the
        // relaunch and finishes before the static references, permission, service or WebView
        // setup, so nothing below runs for it.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            String relaunchMessage="MainActivity recurring run!!!!";
            Exception exception = new Exception(relaunchMessage);
            CrashReport.postCatchedException(exception);
            // 这里通过Log记录日志
            XApp.errorLog("XApp",relaunchMessage);

            finish();
            return;
        }
        // Set after the relaunch check, so the static reference keeps pointing at the running
        // instance and not at one that finishes at once.
        mainActivityThis=this;

        // Built on the main thread, so handleMessage runs on the main looper even when messages
        // are sent from another thread.
        MyHandler = new MyHandler(this);
        //动态权限(读取外部存储器+写入外部存储器+照相机)
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // The CAMERA check alone decides whether storage and camera are requested together;
            // every request here uses code 1.
            if(this.checkSelfPermission( Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);

            if(this.checkSelfPermission( Manifest.permission.FOREGROUND_SERVICE ) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.FOREGROUND_SERVICE}, 1);

        }

        //动态权限-写入外部存储器
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int permissionCheck = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
        // 创建通知channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel id and name come from string resources; high importance lets notifications
            // on this channel pop up.
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // 测试 Android 12 以上系统, 申请权限是否成功
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // If notifications look disabled, a test notification is posted first, and the check
            // runs again before the settings dialog is shown.
            if (!NoticePermissionUtil.isNotifyEnabled(this)) {
                showNotification();
            }
            if (!NoticePermissionUtil.isNotifyEnabled(this)) {
                new AlertDialog.Builder(this)
                    .setTitle("Need make notify on")
                    .setMessage("Please allow notify for Northwind.")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("Open Setting", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's details page in system settings, where the user can
                            // turn notifications on.
                            Intent localIntent = new Intent();
                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(localIntent);
                        }
                    })
                    .setNegativeButton("Already allow,close",null)
                    .create()
                    .show();
            }
        }
        // Any failure in this block, such as being refused the system setting write, is caught and
        // reported, so the WebView setup below still runs.
        try
        {
            //WiFi常亮
            Settings.System.putInt(getContentResolver(),"wifi_sleep_policy", Settings.System.WIFI_SLEEP_POLICY_NEVER);
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // From API 26 the foreground service is started; older versions use KeepLiveService
            // with the notice text from resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(new Intent(this, LannorioForegroundService.class));
            else
                KeepLiveService.startService(this, getString(R.string.keepLiveServiceNotice));
            powerLockHelper=new PowerLockHelper(this);
            powerLockHelper.acquireWakeLock();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            CrashReport.postCatchedException(ex);
        }

        Boolean isPrivate=false;
        frameLayout = new FrameLayout(this);
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(true);
        splashScreen=new SplashScreen(this);

        try
        {
            // The JavaScript interfaces are exposed to page scripts under the names "KcAppPlus"
            // and "FCM". The software layer set here is replaced at the end of this block.
            xAppWebView = new XAppWebView(this);
            xAppWebView.addJavascriptInterface(KcAppPlus.class, "KcAppPlus");
            xAppWebView.addJavascriptInterface(FCMPlus.class, "FCM");
            xAppWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            try
            {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    xAppWebView.setDefaultFocusHighlightEnabled(false);
            }
            catch (Exception e) {}

            // Push registration runs only when a push type is configured.
            if (KcConfig.KcAppPushType != null)
            {
                KCPush.setInstance(KcConfig.KcAppPushType);
                KCPush.getInstance().registerPush();
            }

            frameLayout.addView(xAppWebView);
            SharedPreferences sharedPref = this.getSharedPreferences("XApp",Context.MODE_PRIVATE);
            // A login state of 1 loads index.html directly and skips the first-run unpacking and
            // update paths.
            if(KcAppPlus.GetUserLoginState(this)==1)
            {
                setContentView(frameLayout);
                xAppWebView.loadUrlEx("index.html");
                CrashReport.setJavascriptMonitor(xAppWebView, true);
            }
            else
            {
                // isInit is false on the first run; the web content is unpacked from assets once,
                // and the flag is set only after unZipToLocal returns.
                Boolean isInit=sharedPref.getBoolean("isInit",false);
                if(!isInit )
                {
                    Log.d("XApp","KcApp One Init..............");
                    try
                    {
                        InputStream fileIn = getAssets().open("Content/wwwroot.zip");
                        xAppWebView.unZipToLocal(fileIn);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isInit",true);
                        // commit writes synchronously, so the flag is stored before the page
                        // loads.
                        editor.commit();

                        setContentView(frameLayout);
                        xAppWebView.loadUrlEx("login.html");

                    }catch (Exception ex) {
                        BuglyLog.e("XApp", "首次初始化异常", ex); // bugly 上报E
                        ex.printStackTrace();
                        CrashReport.postCatchedException(ex);
                        // Shows what was unpacked rather than a blank screen.
                        setContentView(frameLayout);
                        xAppWebView.loadUrlEx("login.html");
                    }
                }

                // Trace: first run with no saved address unpacks and loads login.html above, and
                // isInit stays false here, so the page is not loaded twice. Later runs with no
                // address take the isInit branch. A saved address hands loading to
                // CheckIfNeedUpdate, which loads login.html after its check.
                String UpdateAddressUrl = sharedPref.getString("UpdateAddressUrl", "");
                if( UpdateAddressUrl != null && !UpdateAddressUrl.equals("") )
                {
                    KcConfig.UpdateAddressUrl = UpdateAddressUrl;
                    CheckIfNeedUpdate(false);
                }
                else if(isInit)
                {
                    setContentView(frameLayout);
                    xAppWebView.loadUrlEx("login.html");
                }
            }
            isPrivate = sharedPref.getBoolean("isPrivate",false);
            // Opens WebPageAc over this activity whenever isPrivate is false and no update address
            // is saved; this is independent of login state.
            if(!isPrivate && sharedPref.getString("UpdateAddressUrl", "").equals(""))
            {
                Intent intent=new Intent();
                intent.setClass(MainActivity.this,WebPageAc.class);
                MainActivity.mainActivityThis.startActivity(intent);
            }
            xAppWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                xAppWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            else
                xAppWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            CrashReport.postCatchedException(ex);
        }
        // 清除所有推送消息
        try {
            // This also removes the test notification posted by showNotification earlier in this
            // method.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }catch (Exception ex){
            BuglyLog.e("XApp", "MainActivity-清除所有通知异常", ex); // bugly 上报E
            ex.printStackTrace();
            CrashReport.postCatchedException(ex);
        }
    }

    /**
     * Precondition: xAppWebView, frameLayout and splashScreen exist, which holds only after
     * onCreate's setup. The splash must not already be in the layout, because addView fails for a
     * view that has a parent; SplashScreen.hide removes it again after fading. isNeedReload clears
     * the WebView cache before login.html loads.
     */
    public void CheckIfNeedUpdate(final boolean isNeedReload)
    {
        if(xAppWebView!=null && frameLayout!=null && splashScreen!=null)
        {
            frameLayout.addView(splashScreen);

            setContentView(frameLayout);
            UpdateManager updateManager = new UpdateManager(xAppWebView, splashScreen);
            updateManager.checkUpdate(new Runnable()
            {
                @Override
                public void run()
                {
                    // The update callback is not guaranteed to run on the main thread, so view
                    // work is posted to the main looper.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            splashScreen.setTitle(getString(R.string.Loading));
                            if(isNeedReload)
                                xAppWebView.clearCache(false);
                            xAppWebView.loadUrlEx("login.html");
                        }
                    });
                    // The splash starts its 500 ms fade 500 ms after the page load is posted, so
                    // the WebView is covered for about a second.
                    Handler mainHandlerEx = new Handler(Looper.getMainLooper());
                    mainHandlerEx.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            splashScreen.hide();
                            CrashReport.setJavascriptMonitor(xAppWebView, true);
                        }
                    }, 500);
                }
            });
        }
    }
    /**
     * Holds the activity through a WeakReference so the static handler does not keep a destroyed
     * activity alive. Codes not listed in the switch are ignored.
     */
    static class MyHandler extends Handler
    {
        WeakReference<MainActivity> mActivity;

        MyHandler(MainActivity activity)
        {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            System.out.println("DCIM MMMMMMMMMMMMMM:" + msg.what);
            MainActivity theActivity = mActivity.get();
            switch (msg.what)
            {
                //退出软件
                case 0:
                {
                    theActivity.finish();
                    break;
                }
                case 20221110:
                {
                    Context context = theActivity.getApplicationContext();
                    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
                    // 初始化Bugly
                    CrashReport.initCrashReport(theActivity.getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
                    break;
                }
                case 20221111:
                {
                    SharedPreferences sharedPref = theActivity.getSharedPreferences("XApp",Context.MODE_PRIVATE);
                    // 本地页面版本不是默认版本时，申请动态权限
                    if( !sharedPref.getString("localHtmlVersion", "1.0.0").equals("1.0.0") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if(theActivity.checkSelfPermission( Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED)//动态权限(读取外部存储器+写入外部存储器+照相机)
                            ActivityCompat.requestPermissions(theActivity, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.FOREGROUND_SERVICE}, 1);
                    }
                    break;
                }
                case 20221113:
                {
                    Intent intent = new Intent();
                    intent.setClass(theActivity, WebPageAc.class);
                    mainActivityThis.startActivity(intent);
                    break;

                }
                // 打开指定网页
                case 20240716: {
                    Intent intent = new Intent();
                    // msg.obj must be non-null; its string form becomes the "WebUrl" extra for
                    // WebPageAc.
                    intent.putExtra("WebUrl", msg.obj.toString());
                    intent.setClass(theActivity, WebPageAc.class);
                    mainActivityThis.startActivity(intent);

                    break;
                }
            }
        }
    }
    /**
     * 弹出通知
     */
    private void showNotification() {
        // Tapping the notification brings back MainActivity with CLEAR_TOP and marks the intent
        // with "from-notification".
        Intent localActivity = new Intent(this, MainActivity.class);
        localActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        localActivity.putExtra("from-notification", true);
        PendingIntent intentActivity = PendingIntent.getActivity(this, 0,
                localActivity,
                PendingIntent.FLAG_IMMUTABLE);

        // Falls back to the default notification sound unless images/quantum_bell.mp3 exists under
        // the app file path, in which case it is served through FileContentProvider's content URI.
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        //本地localProvicer的URI
        if(new File(KcAppApplication.getInstance().getAppFilePath(), "images/quantum_bell.mp3").exists())
        {
            System.out.println(" Aaaaaaaaaa File exist");
            defaultSoundUri = Uri.parse("content://"+FileContentProvider.FILE_CONTENT_PROVIDER_AUTHORITIES+"/images/quantum_bell.mp3");
        }

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Sound and vibration are set on the channel because, from API 26, the channel rather
            // than the notification controls them.
            NotificationChannel notificationChannel = new NotificationChannel("start_default_notify",
                    "Notify Tips",
                    NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes audioAttributes=new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // Alternating milliseconds: wait 100, vibrate 1000, pause 2000, and so on, ending on a
            // 1000 ms vibration.
            long[] longArray = new long[]{100,1000,2000,1000,2000,1000,2000,1000,2000,1000};
            notificationChannel.setVibrationPattern(longArray);
            notificationChannel.setSound(defaultSoundUri, audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);
            // Posted with id 1, so repeated calls replace the earlier test notification.
            notificationManager.notify(1, new Notification.Builder(MainActivity.this, "start_default_notify")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("First test notify")
                    .setContentText("Please allow the notify.")
                    .setContentIntent(intentActivity)
                    .setAutoCancel(true)
                    .build());
        }
        else {
            long[] vibratePattern = new long[]{};
            notificationManager.notify(1, new NotificationCompat.Builder(this)
                    .setContentTitle("This is content title")
                    .setContentText("This is content text")
                    .setContentIntent(intentActivity)
                    //设置通知提示小icon
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setSound(defaultSoundUri)
                    .setVibrate(vibratePattern)
                    .build());
        }
    }
    @Override
    public void onBackPressed()
    {
        // super is not called, so the activity does not finish here; what back does is up to
        // xAppWebView.
        xAppWebView.onBackPressed();
    }
    @Override
    protected void onStop()
    {
        Log.d("XApp","MainActivity_onStop");
        super.onStop();
    }
    @Override
    protected void onResume()
    {
        // xAppWebView may be null if onCreate finished early, or if WebView setup threw.
        if (xAppWebView != null) {
            xAppWebView.onResume();
        }
        Log.d("XApp","MainActivity_onResume");
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        if (xAppWebView != null) {
            xAppWebView.onPause();
        }
        Log.d("XApp","MainActivity_onPause");
        super.onPause();
    }
    @Override
    protected void onDestroy()
    {
        Log.d("XApp","MainActivity_onDestroy");
        try {
            // Releases the wake lock taken in onCreate. KeepLiveService is stopped only when the
            // WebView was created.
            if(powerLockHelper!=null)
                powerLockHelper.releaseWakeLock();
            if (xAppWebView != null) {
                KeepLiveService.stopService(this);
                xAppWebView.destroy();
                xAppWebView = null;
            }
        }
        catch (Exception e)
        {
            Log.d("XAPP", "onDestroy 异常:" + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // In finally so the framework call runs even if cleanup throws.
            super.onDestroy();
        }
        // Ends the whole process after the instance that the static fields MyHandler and
        // mainActivityThis point at is destroyed, so they do not outlive it. A relaunch that
        // finished at once leaves the running instance alone.
        if (mainActivityThis == this)
            System.exit(0);
    }
    @Override
    public void onLowMemory()
    {
        XApp.errorLog("XApp","System Memory Low");
        // Only requests a collection; the runtime may ignore it.
        System.gc();
        super.onLowMemory();
    }
}
