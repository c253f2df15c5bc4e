/*
 * Wraps one partial wake lock, created in the constructor, that keeps the CPU running while the
 * screen may be off.
 */
package com.lannorio.KcApp.command;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock that keeps the CPU running from acquireWakeLock until releaseWakeLock.
 */
public class PowerLockHelper {
    private final PowerManager.WakeLock wakeLock;

    public PowerLockHelper(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KcApp::PowerLockHelper");
        // Not reference-counted, so one release undoes any number of acquires. The isHeld check
        // makes releasing an unheld lock do nothing.
        wakeLock.setReferenceCounted(false);
    }

    public void acquireWakeLock() {
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
