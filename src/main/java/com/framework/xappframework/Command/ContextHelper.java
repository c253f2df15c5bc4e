package com.framework.xappframework.Command;

import android.content.Context;

public class ContextHelper {
    /**
     * The running application's context, asked of the process's ActivityThread, so that code
     * without a context of its own (static loggers, push providers) can reach it.
     */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application context", e);
        }
    }
}
