package com.lannorio.KcApp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.framework.xappframework.Framework.XAppWebView;

import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.security.Permission;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does and waits for work done on other threads. */
class AppTestSupport {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("XApp", Context.MODE_PRIVATE);
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
    }

    /** Launches MainActivity; its onDestroy ends the process, so it is never destroyed here. */
    static MainActivity launch() {
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
    }

    static XAppWebView webView(MainActivity activity) {
        return activity.xAppWebView;
    }

    /** The page the WebView last loaded. */
    static String page(android.webkit.WebView webView) {
        return String.valueOf(((PageRecordingWebView) Shadow.extract(webView)).lastPage);
    }

    static String wwwroot() {
        return app().getFilesDir().getAbsolutePath() + "/wwwroot/";
    }

    /** Runs the step with System.exit turned into a SecurityException, so the test JVM lives on. */
    static void withExitGuarded(ThrowingRunnable step) throws Throwable {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            step.run();
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
