/*
 * Helper service that KeepLiveService starts on API 18 to 23. When created, it goes into the
 * foreground with the notification from KeepLiveService.FadeNotification, under the same id that
 * KeepLiveService uses. Its first start command then removes its foreground notification and stops
 * the service. Binding returns a LocalBinder that hands back this service instance.
 */
package com.lannorio.KcApp.keeplive;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class KeepLiveAssistService  extends Service {
    private static final String TAG = "XApp";
    /**
     * Same value as KeepLiveService.PID, so both services call startForeground with one
     * notification id.
     */
    public static int PID = 1314500;
    public KeepLiveAssistService() {
    }
    @Override
    public void onCreate() {
        Log.d(TAG, "KeepLiveAssistService: onCreate()");
        super.onCreate();
        // FadeNotification returns null if building fails, and its title is whatever
        // KeepLiveService.startService last stored.
        startForeground(PID, KeepLiveService.FadeNotification(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "KeepLiveAssistService: onStartCommand()");
        // Passing true removes the notification posted under PID, not just the foreground state.
        stopForeground(true);
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "AssistService: onDestroy()");
    }

    public class LocalBinder extends Binder {
        public KeepLiveAssistService getService(){
            return KeepLiveAssistService.this;
        }
    }
}
