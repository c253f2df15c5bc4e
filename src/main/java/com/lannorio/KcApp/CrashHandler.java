/*
 * A singleton that slots into the default uncaught-exception chain. init installs it and remembers
 * the handler that was in place, and each uncaught throwable is written with its stack trace
 * through XApp.errorLog and then passed on.
 */
package com.lannorio.KcApp;

import android.content.Context;
import android.util.Log;

import com.framework.xappframework.Framework.XApp;

/**
 * The default uncaught-exception handler: writes the crash to the log, then hands it to the
 * handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler previousHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second init would store this handler as its own previous handler
        // and forward to itself without end.
        if (current != this) {
            previousHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            XApp.errorLog("XApp", "Crash in " + thread.getName() + ": " + Log.getStackTraceString(throwable));
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
