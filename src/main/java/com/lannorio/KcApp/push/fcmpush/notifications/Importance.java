/*
 * Marks int values as notification importance levels, so lint can flag ints outside the seven
 * NotificationManager constants listed. The annotation is kept only in source.
 */
package com.lannorio.KcApp.push.fcmpush.notifications;

import android.app.NotificationManager;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
        NotificationManager.IMPORTANCE_UNSPECIFIED,
        NotificationManager.IMPORTANCE_NONE,
        NotificationManager.IMPORTANCE_MIN,
        NotificationManager.IMPORTANCE_LOW,
        NotificationManager.IMPORTANCE_DEFAULT,
        NotificationManager.IMPORTANCE_HIGH,
        NotificationManager.IMPORTANCE_MAX
})
@Retention(RetentionPolicy.SOURCE)
public @interface Importance {
}
