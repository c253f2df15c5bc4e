/*
 * Sticky foreground service that holds a partial wake lock for its whole lifetime. onCreate posts
 * an ongoing notification on its own channel under id 1 and then acquires the lock, which
 * onDestroy releases. onStartCommand only asks the system to recreate the service after its
 * process is killed. Binding returns null, so the service is only used through startService.
 */
package com.lannorio.KcApp.keeplive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lannorio.KcApp.R;

public class LannorioForegroundService extends Service {
    private PowerManager.WakeLock wakeLock;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after the process dies, and onCreate
        // then takes the lock again.
        return START_STICKY;

    }

    @Override

    public void onCreate() {
        super.onCreate();
        startForegroundService();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        // acquire() has no timeout, so the CPU stays awake until onDestroy releases the lock.
        wakeLock.acquire();

    }

    private void startForegroundService() {
        final String CHANNEL_ID = "lannorio_foreground_service_channel";
        // Channels exist only from API 26. Below that, NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Lannorio Foreground Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );


            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }


        NotificationCompat.Builder builder  = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Lannorio Service")
                .setContentText("Running.")
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Releasing a lock that is not held throws, so the lock is checked first.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
