/*
 * Handles MiPush receiver callbacks: pass-through messages, clicks and general command results are
 * only logged. A successful register result stores the registration id as the KCPush token and
 * binds it. When a notification message arrives, its title, description and optional sound_uri
 * extra are packed into a KcAppRemoteMessage. The three-argument showNotification then posts that
 * as a local notification that opens MainActivity and wakes the screen. Afterwards the screen is
 * woken again and an insecure keyguard is disabled.
 */
package com.lannorio.KcApp.push.mipush;

import android.app.KeyguardManager;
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

import com.lannorio.KcApp.MainActivity;
import com.lannorio.KcApp.R;
import com.lannorio.KcApp.push.KCPush;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiPushMessageReceiver extends PushMessageReceiver {
    private static String TAG = "MiPushMessageReceiver";
    public static MediaPlayer mp;

    /**
     * Set only by a successful register result in onReceiveRegisterResult.
     */
    private String mRegId;
    private String mAccount;
    private String mAlias;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;

    //透传消息
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        Log.v(TAG, "onReceivePassThroughMessage is called. " + miPushMessage.toString());
    }

    //推送消息的点击事件
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        Log.v(TAG, "onNotificationMessageClicked is called. " + miPushMessage.toString());
    }

    //到达通知栏时发送本地通知并点亮屏幕
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        Log.v(TAG, "onNotificationMessageArrived is called. " + miPushMessage.toString());

        // The keys match what the KcAppRemoteMessage constructor reads; vibrate is always "true"
        // and notificationID always "666".
        Map<String,String> messageData = new HashMap<>();
        messageData.put("title",miPushMessage.getTitle());
        messageData.put("body",miPushMessage.getDescription());
        messageData.put("vibrate","true");
        messageData.put("notificationID","666");
        // The sound URI also becomes the channel id on Android O and later, so each distinct sound
        // value gets its own channel. Without one, the default sound and channel are used.
        messageData.put("sound",miPushMessage.getExtra().get("sound_uri"));

        // The sound value travels twice: inside the message it chooses the channel id on Android O
        // and later, and as the argument it chooses the sound URI.
        showNotification(context,new KcAppRemoteMessage(messageData),miPushMessage.getExtra().get("sound_uri"));
        try{
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
            // the 10000 ms timeout caps the hold, and the lock is released right after.
            PowerManager.WakeLock wl = pm.newWakeLock
                    (PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeAndLock");
            wl.acquire(10000);
            wl.release();
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            //获取键盘锁管理器
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Only a keyguard without PIN, pattern or password is disabled; a secure one stays in
            // place.
            if (!keyguardManager.isKeyguardSecure()) {
                KeyguardManager.KeyguardLock unLock = keyguardManager.newKeyguardLock("unLock");
                //解除锁屏
                unLock.disableKeyguard();
            }
        }catch (Exception e){
            // Failures are printed and swallowed so the arrival callback does not throw.
            e.printStackTrace();
        }

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Log.v(TAG, "onCommandResult is called. " + miPushCommandMessage.toString());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Log.v(TAG, "onReceiveRegisterResult is called. " + miPushCommandMessage.toString());
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // For a register command the first argument holds the registration id; it is null when the
        // list is null or empty.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        if ("register".equals(command)) {
            // Result code 0 means success; any other code leaves mRegId and the token unchanged.
            if (miPushCommandMessage.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.v(TAG, "onReceiveRegisterResult mRegId is SUCCESS:" + mRegId);
                // Unlike KCMiPush.registerPush, this overwrites any existing token before calling
                // bindToKC; with no KCPush instance the id is kept only in mRegId.
                KCPush kcPush = KCPush.getInstance();
                if (kcPush!=null){
                    kcPush.setToken(mRegId);
                    kcPush.bindToKC();
                }
            }
        }
    }

    /**
     * Formats the current time as month-day then hours:minutes:seconds; hh is the 12-hour clock
     * with no AM/PM marker, so 14:05:09 prints as 02:05:09.
     */
    private static String getSimpleDate() {

        return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
    }

    /**
     * Posts a notification with fixed title and text under id 0, distinct from the id 1 used by
     * the message version, then wakes the screen the same way.
     */
    private void showNotification(Context context) {
        System.out.println("MiPushMessageReceiver showNotification");
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from-notification", true);
        // Request code 0 with FLAG_ONE_SHOT means the PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent. getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        //新建一个信息类的notification构造器
        NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(context);
        //设置文本
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle("test mi push local");
        mBuilder.setContentText("test mi push local");
        //设置自动取消消息
        mBuilder.setAutoCancel(true);
        //设置震动节奏
        mBuilder.setVibrate(new long[]{100, 1000, 2000, 1000, 2000,1000, 2000, 1000, 2000, 1000});
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context. getSystemService(Context.NOTIFICATION_SERVICE) ;
        // 创建一个notification对象
        Notification notification = mBuilder.build();
        manager.notify(0,notification);
        //获取电源管理器对象
        try{
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock
                    (PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeAndLock");
            //点亮屏幕
            wl.acquire(10000);
            //任务结束后释放
            wl.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the message under id 1, then wakes the screen. A non-null sound is parsed as the sound
     * URI; null falls back to the default notification ringtone.
     */
    private void showNotification(Context context, KcAppRemoteMessage remoteMessage,String sound) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from-notification", true);
        PendingIntent pendingIntent = PendingIntent. getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        //将string 转换为URI
        Uri soundUri = sound != null ? Uri.parse(sound) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager manager = (NotificationManager) context. getSystemService(Context.NOTIFICATION_SERVICE) ;

        // From Android O on, sound and vibration are set on the channel, not on the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id comes from the sound value (the default channel without one) and the
            // channel name from the message title.
            String channelId = remoteMessage.getSound() != null ? remoteMessage.getSound() : context.getString(R.string.default_notification_channel_id);
            // Recreating a channel with an existing id keeps its original sound and vibration;
            // only its name can change, so a given sound value keeps the settings it was first
            // created with.
            String channelName = remoteMessage.getTitle();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // IMPORTANCE_HIGH lets the notification make sound and appear as a heads-up.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            //设置铃声
            AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            channel.setSound(soundUri,att);
            //设置震动效果
            if (remoteMessage.getVibrate())
                channel.setVibrationPattern(new long[]{100, 1000, 2000, 1000, 2000,1000, 2000, 1000, 2000, 1000});

            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(context,channelId)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(remoteMessage.getTitle())
                    .setContentText(remoteMessage.getBody())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            // Both branches use id 1, so on every version a newer message replaces the one still
            // shown.
            manager.notify(1,notification);

        } else {
            // An empty pattern means no vibration; when vibrate is true the pattern gives a 100 ms
            // delay, then five 1000 ms pulses separated by 2000 ms pauses.
            long[] vibrate = new long[]{};
            //设置震动效果
            if (remoteMessage.getVibrate())
                vibrate = new long[]{100, 1000, 2000, 1000, 2000,1000, 2000, 1000, 2000, 1000};
            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(remoteMessage.getTitle())
                    .setContentText(remoteMessage.getBody())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setVibrate(vibrate)
                    .build();
            // Below Android O the sound argument and soundUri are not applied; DEFAULT_SOUND plays
            // the system default sound for every message.
            notification.defaults |= Notification.DEFAULT_SOUND;
            manager.notify(1,notification);
        }
        //获取电源管理器对象
        try{
            // onNotificationMessageArrived calls this method and then acquires its own wake lock,
            // so the screen is woken twice per arrival.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock
                    (PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeAndLock");
            //点亮屏幕
            wl.acquire(10000);
            //任务结束后释放
            wl.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Turns the string map into typed fields; each value is read once, at construction.
     */
    private class KcAppRemoteMessage {
        private String mTitle;
        private String mBody;
        private Boolean mVibrate;
        private int mNotificationId;
        private String mSoundName;

        private KcAppRemoteMessage(Map<String, String> data) {
            mTitle = data.get("title");
            mBody = data.get("body");
            // Boolean.valueOf is true only for "true" in any letter case; null or any other text
            // gives false.
            mVibrate = Boolean.valueOf(data.get("vibrate"));
            // Integer.valueOf throws NumberFormatException when notificationID is missing or not a
            // decimal int, so construction fails without it.
            mNotificationId = Integer.valueOf(data.get("notificationID"));
            mSoundName = data.get("sound");
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }

        /**
         * Never null, since Boolean.valueOf always returns TRUE or FALSE, so unboxing it in an if
         * condition is safe from a NullPointerException.
         */
        public Boolean getVibrate() {
            return mVibrate;
        }

        /**
         * Boxes the int field; messages built in onNotificationMessageArrived give 666.
         */
        public Integer getNotificationId() {
            return mNotificationId;
        }

        public String getSound() {
            return mSoundName;
        }
    }

}
