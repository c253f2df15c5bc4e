/*
 * Asks NotificationManagerCompat whether the user currently allows this app's notifications.
 */
package com.lannorio.KcApp.command;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NoticePermissionUtil {
    public static boolean isNotifyEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
