/*
 * Every broadcast this receiver gets, whatever its action, runs each runnable in one static list,
 * in the order they were added.
 */
package com.framework.xappframework.Command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each added runnable when the connectivity changes.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    /**
     * Copy-on-write, so a runnable may add or remove runnables while onReceive loops, and the loop
     * keeps its snapshot. A runnable added twice runs twice, and one remove drops one copy.
     */
    private static final List<Runnable> runnables = new CopyOnWriteArrayList<>();

    public static void addRunnable(Runnable runnable) {
        runnables.add(runnable);
    }

    public static void removeRunnable(Runnable runnable) {
        runnables.remove(runnable);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }
}
