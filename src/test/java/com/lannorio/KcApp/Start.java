/*
 * Launches MainActivity from a launcher intent, as on a fresh install, and prints what results; it
 * asserts nothing. With the system property kc.updateAddress set, it stores that URL as the update
 * address first, prints the splash state after create, then waits for the update check to end
 * before printing the splash status, any dialog and the page version. It always prints the wwwroot
 * file list, the loaded page and the activity now on top.
 */
package com.lannorio.KcApp;

import static com.lannorio.KcApp.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/**
 * Not a test: starts the app as Android's launcher does on a fresh install, under Robolectric,
 * and prints what it then shows. README: mvn -q test -Dtest=Start [-Dkc.updateAddress=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // An empty value skips storing the address and every update-check printout.
        String updateAddress = System.getProperty("kc.updateAddress", "");
        if (!updateAddress.isEmpty()) {
            prefs().edit().putString("UpdateAddressUrl", updateAddress).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent());
        // Only create runs here, so the splash state can be printed before start and resume begin
        // the update flow.
        MainActivity activity = controller.create().get();
        if (!updateAddress.isEmpty()) {
            System.out.println("Splash shown: " + (activity.splashScreen.getParent() != null)
                    + ", status: " + activity.splashScreen.titleTextView.getText());
        }
        controller.start().resume().visible();
        if (!updateAddress.isEmpty()) {
            // Polls for up to 60 s, advancing the main looper clock 100 ms per round, until an
            // alert dialog appears or the splash is removed from its parent.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end && ShadowAlertDialog.getLatestAlertDialog() == null
                    && activity.splashScreen.getParent() != null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("Splash status: " + activity.splashScreen.titleTextView.getText()
                    + (activity.splashScreen.getParent() == null ? ", faded" : ""));
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
            System.out.println("Page version: " + prefs().getString("localHtmlVersion", "1.0.0"));
        }
        System.out.println("Files in files/wwwroot: " + String.join(", ", new File(wwwroot()).list()));
        System.out.println("WebView loaded: " + page(webView(activity)));
        // Intents without a component are skipped so the first explicitly started activity is
        // reported; if there is none, MainActivity is reported as on top.
        Intent top = shadowOf(activity).getNextStartedActivity();
        while (top != null && top.getComponent() == null) top = shadowOf(activity).getNextStartedActivity();
        System.out.println("On top: " + (top != null ? top.getComponent().getShortClassName() : ".MainActivity"));
    }
}
