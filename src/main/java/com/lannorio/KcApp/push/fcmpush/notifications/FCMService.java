/*
 * Receives FCM messages and turns each one that carries a data payload into a system notification.
 * onMessageReceived first hands the raw data to FCMPlus.MessageCallback when one is set. It then
 * wraps the title, body and sound name in KcAppRemoteMessage and calls showNotification, which
 * picks a sound, posts the notification and briefly wakes the screen. onNewToken forwards each new
 * token to the current KCPush provider, like FCMInstanceIdService does.
 */
package com.lannorio.KcApp.push.fcmpush.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lannorio.KcApp.KcAppApplication;
import com.lannorio.KcApp.MainActivity;
import com.lannorio.KcApp.R;
import com.lannorio.KcApp.appPlus.FCMPlus;
import com.lannorio.KcApp.command.FileContentProvider;
import com.lannorio.KcApp.push.KCPush;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = FCMService.class.getName();
    public static MediaPlayer mp;

    public FCMService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "FCM From: " + remoteMessage.getFrom());
            // Messages with an empty data map, such as notification-only messages, are skipped
            // here.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                if (FCMPlus.MessageCallback != null) {
                    FCMPlus.MessageCallback.Result(remoteMessage.getData());
                }
                KcAppRemoteMessage message = new KcAppRemoteMessage(remoteMessage.getData());
                showNotification(message);

            }
        } catch (Exception e) {
            // Any failure is reported to Bugly with the raw data and then swallowed, and no
            // notification is shown.
            BuglyLog.e("XApp", "FCM Message Exception:" + remoteMessage.getData());
            CrashReport.postCatchedException(e);
            Log.d(TAG, "[Exception] " + e.getMessage());

        }
    }

    /**
     * Whole seconds since the epoch, for example 1,700,000,000,123 ms becomes 1,700,000,000. The
     * UTC calendar does not change the value, because getTime does not depend on the time zone.
     */
    private Long getDateTimestamp() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.getTime().getTime() / 1000;
    }

    private void showNotification(KcAppRemoteMessage message) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from-notification", true);


        // Android 12 and later require an explicit mutability flag
        PendingIntent pendingIntent;
        // Both branches use request code 0 with the same intent, so every notification's
        // PendingIntent matches the same one. Below API 31, FLAG_ONE_SHOT lets it be sent only
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent =
                    PendingIntent.getActivity(
                            this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (message.getSound() != null && new File(KcAppApplication.getInstance().getAppFilePath(), message.getSound()).exists()) {
            defaultSoundUri = Uri.parse("content://" + FileContentProvider.FILE_CONTENT_PROVIDER_AUTHORITIES + "/" + message.getSound());
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the sound name, so each distinct sound gets its own channel; a
            // message without one goes on the default channel. Once a channel exists, the system
            // keeps its sound and vibration; recreating it only updates the name.
            String channelId = message.getSound() != null ? message.getSound() : getString(R.string.default_notification_channel_id);
            String channelDetail = message.getTitle();
            NotificationChannel channel = new NotificationChannel(channelId, channelDetail, NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(defaultSoundUri, audioAttributes);

            if (message.getVibrate()) {
                // Alternating off and on times in ms: wait 100 ms, then five 1000 ms pulses
                // separated by 2000 ms pauses, 13,100 ms in total. mVibrate is always true, so
                // this branch always runs.
                long[] vibratePattern = new long[]{100, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000};
                channel.setVibrationPattern(vibratePattern);
            }

            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this, channelId)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(message.getTitle())
                    .setContentText(message.getBody())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            // Uses a fixed id, so each new message replaces the previous notification.
            notificationManager.notify(1 /* ID of notification */, builder.build());
        } else {
            // An empty pattern is used when vibration is off.
            long[] vibratePattern = new long[]{};
            if (message.getVibrate()) {
                vibratePattern = new long[]{100, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000};
            }
            // Always 1, because KcAppRemoteMessage sets no other id, so this path also replaces
            // the previous notification.
            Integer requestCode = message.getNotificationId();
            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(message.getTitle())
                    .setContentText(message.getBody())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setSound(defaultSoundUri)
                    .setVibrate(vibratePattern);
            Notification notification = notiBuilder.build();
            notificationManager.notify(requestCode, notification);
        }


        // Briefly wake the screen
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeAndLock");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is acquired. The
            // immediate release then lets the screen time out normally, and 10000 ms is only an
            // upper bound.
            wl.acquire(10000);
            wl.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 26 it creates channel "1" with default importance and posts the builder's
     * notification under the message's id. Below API 26 it does nothing.
     */
    private void createNotificationChannel(KcAppRemoteMessage message, NotificationCompat.Builder notiBuilder) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            CharSequence name = "lannorio_n_group";
            String description = "Lannorio notify group desc";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(message.getNotificationId(), notiBuilder.build());
        }
    }

    /**
     * Reads the "title", "body" and "sound" keys from the data map, and any missing key gives
     * null. Vibration is always true and the notification id is always 1.
     */
    private class KcAppRemoteMessage {

        private String mTitle;
        private String mBody;
        private Boolean mVibrate;
        private int mNotificationId;
        private String mSoundName;

        private KcAppRemoteMessage(Map<String, String> remoteData) {
            this.mTitle = remoteData.get("title");
            this.mBody = remoteData.get("body");
            this.mVibrate = true;
            this.mNotificationId = 1;
            this.mSoundName = remoteData.get("sound");
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }

        public Boolean getVibrate() {
            return mVibrate;
        }

        public Integer getNotificationId() {
            return mNotificationId;
        }

        public String getSound() {
            return mSoundName;
        }
    }


    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        System.out.println("Refreshed token: " + token);
        KCPush push = KCPush.getInstance();
        if (push != null) {
            push.setToken(token);
            push.bindToKC();
        }
    }
}
