/*
 * Robolectric tests of MainActivity's start-up paths. A first start unpacks pages into wwwroot,
 * loads login.html and opens the privacy page. A stored login state loads index.html without
 * unpacking. A later start after agreeing to the privacy page skips both unpacking and the privacy
 * page. A relaunch brought to the front finishes at once. Each launch goes through AppTestSupport,
 * which grants permissions first.
 */
package com.lannorio.KcApp;

import static com.lannorio.KcApp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.lannorio.KcApp.keeplive.LannorioForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartUnpacksPagesLoadsLoginAndOpensPrivacyPage() {
        MainActivity activity = launch();

        // Both files exist only because the first start unpacked the bundled pages into wwwroot.
        assertTrue(new File(wwwroot(), "login.html").isFile());
        assertTrue(new File(wwwroot(), "htmlUpdateConfig.xml").isFile());
        // isInit marks that first-start setup has run, which is what stops a later start from
        // unpacking again.
        assertTrue(prefs().getBoolean("isInit", false));
        assertEquals("file://" + wwwroot() + "login.html", page(webView(activity)));
        // The privacy page is started on top because isPrivate has not been set yet.
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageAc.class.getName(), top.getComponent().getClassName());

        NotificationManager notificationManager = app().getSystemService(NotificationManager.class);
        // The default notification channel is created during start-up.
        assertNotNull(notificationManager.getNotificationChannel(app().getString(R.string.default_notification_channel_id)));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Start-up also keeps the screen on, starts the foreground service and holds a wake lock.
        assertEquals(LannorioForegroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        WebSettings settings = webView(activity).getSettings();
        // The main WebView blocks universal access from file URLs and all mixed content, and
        // remote debugging is off.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse("no remote debugging in a release build", PageRecordingWebView.debuggingEnabled);
    }

    @Test
    public void loggedInStartLoadsIndexWithoutUnpacking() {
        // Written before launch, so start-up reads it and takes the logged-in path.
        prefs().edit().putInt("UserLoginState", 1).commit();

        MainActivity activity = launch();

        assertEquals("file://" + wwwroot() + "index.html", page(webView(activity)));
        // No login.html shows that this path unpacked nothing.
        assertFalse(new File(wwwroot(), "login.html").exists());
    }

    @Test
    public void laterStartLoadsLoginAndSkipsPrivacyPageOnceAgreed() {
        MainActivity first = launch();
        while (shadowOf(first).getNextStartedActivity() != null) ;
        // Deleting login.html lets the second start prove it didn't unpack again; its page URL
        // still points to login.html.
        new File(wwwroot(), "login.html").delete();
        // Agreeing ahead of time means the second start opens no WebPageAc.
        prefs().edit().putBoolean("isPrivate", true).commit();

        MainActivity activity = launch();

        assertEquals("file://" + wwwroot() + "login.html", page(webView(activity)));
        assertFalse("no unpacking on a later start", new File(wwwroot(), "login.html").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void relaunchBroughtToFrontFinishesAtOnceAndLeavesTheRunningInstance() throws Throwable {
        MainActivity running = launch();
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks an existing task being brought forward;
        // MainActivity treats this as a duplicate start.
        Intent intent = launcherIntent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // Only create runs, because the duplicate finishes inside it.
        ActivityController<MainActivity> relaunch = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity activity = relaunch.get();

        assertTrue(activity.isFinishing());
        // The duplicate finished before creating its WebView.
        assertNull(webView(activity));
        // Destroyed under the exit guard, because MainActivity's onDestroy can end the process.
        withExitGuarded(relaunch::destroy);
        // The static instance pointer still names the running activity, not the duplicate.
        assertSame(running, MainActivity.mainActivityThis);
        // Message 0 on MyHandler, the one Disagree sends, must still reach and finish the running
        // instance.
        MainActivity.MyHandler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Disagree's message still finishes the running instance", running.isFinishing());
    }
}
