/*
 * A started service, not a bound one, that keeps itself in the foreground and is driven through
 * the static startService and stopService pair. startService launches it once per process, tracked
 * by a static flag, and stores the notification title. onStartCommand then calls
 * setForegroundService, which builds the notification with FadeNotification and, below API 24,
 * also starts KeepLiveAssistService under the same notification id. stopService clears the flag,
 * stops the service and cancels NOTIFICATION_ID. FadeNotification is shared with the assist
 * service.
 */
package com.lannorio.KcApp.keeplive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.lannorio.KcApp.R;

public class KeepLiveService extends Service {
    public static int PID = 1314500;
    public static int NOTIFICATION_ID = 20170317;
    private static String NoticeTitle;
    /**
     * Reset in stopService and in onDestroy, so a service that stopped any other way is started
     * again by the next startService.
     */
    private static Boolean keepLiveServiceIsStart = false;

    public KeepLiveService() {

    }

    public static void startService(Context context, String title) {
        Log.d(TAG, "KeepLiveService_startService");
        try {
            // Repeated calls while the flag is true send no new start, so onStartCommand is not
            // run again.
            if (!keepLiveServiceIsStart) {
                keepLiveServiceIsStart = true;
                context.startService(new Intent(context, KeepLiveService.class));
            }
            // The title is stored even when no start is sent. A running service keeps its old
            // title until some later onStartCommand rebuilds the notification.
            NoticeTitle = title;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void stopService(Context context) {
        Log.d(TAG, "KeepLiveService_stopService");
        try {
            // Does nothing when the flag is already false, for example after onDestroy has reset
            // it.
            if (keepLiveServiceIsStart) {
                keepLiveServiceIsStart = false;
                context.stopService(new Intent(context, KeepLiveService.class));
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_ID);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "KeepLiveService_onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setForegroundService(this);
        // If the process is killed, the system does not recreate the service, and the static flag
        // starts again as false in the new process.
        return START_NOT_STICKY;
    }

    private static final String TAG = "XApp";

    public void setForegroundService(Context context) {
        //增加解决<4.3版本问题
        try {
            // Below API 18, foreground is entered with an empty Notification instead of
            // FadeNotification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.d(TAG, "setForegroundService <4.2");
                startForeground(PID, new Notification());
            } else {
                Log.d(TAG, "setForegroundService <7.0");
                startForeground(PID, FadeNotification(this));
                // Only API 18 to 23 reach this branch, because API 24 and later skip the assist
                // service.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent innerIntent = new Intent(context, KeepLiveAssistService.class);
                    context.startService(innerIntent);
                }

            }
        } catch (Exception e) {
            // A failure is only logged, so the service keeps running without being in the
            // foreground.
            Log.e(TAG, "setForegroundService error");
            e.printStackTrace();
        }
    }

    /**
     * Returns null if building fails. The title is the static NoticeTitle, which is null until
     * startService has set it. The icon is looked up by the name "ic_launcher" in mipmap. From
     * API 26 it goes on the app's default notification channel, which is created if missing.
     */
    public static Notification FadeNotification(Context context) {
        try {
            Notification.Builder builder = new Notification.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getString(R.string.default_notification_channel_id);
                // From API 26 the channel is created on every call. When the channel already
                // exists, the system only updates its name.
                context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
                builder.setChannelId(channelId);
            }
            Resources r = context.getResources();
            // getIdentifier returns 0 when no mipmap named ic_launcher exists in the package.
            builder.setSmallIcon(r.getIdentifier("ic_launcher", "mipmap", context.getPackageName()));
            builder.setOngoing(true);
            builder.setContentTitle(NoticeTitle);
            // getNotification is the older name for build() on Notification.Builder.
            return builder.getNotification();
        } catch (Exception e) {
            Log.e(TAG, "FadeNotification error");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        //onDestroy不一定被执行，不能完全依赖这个方法
        keepLiveServiceIsStart = false;
        // Removes the foreground notification posted under PID when the service is destroyed.
        stopForeground(true);
        super.onDestroy();

    }


}
