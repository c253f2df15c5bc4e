/*
 * Robolectric tests of the keep-alive parts and of logging: the foreground service's notification
 * and wake lock, KeepLiveService start and stop, PowerLockHelper, CrashHandler's chaining, and
 * XApp's log file. Wake locks are checked through ShadowPowerManager.getLatestWakeLock, so each
 * check relies on the lock made just before it.
 */
package com.lannorio.KcApp;

import static com.lannorio.KcApp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.framework.xappframework.Framework.XApp;
import com.lannorio.KcApp.command.PowerLockHelper;
import com.lannorio.KcApp.keeplive.KeepLiveService;
import com.lannorio.KcApp.keeplive.LannorioForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Test
    public void foregroundServiceHoldsWakeLockUntilDestroyed() {
        // Only create runs, with no start command, so the notification and the wake lock must both
        // come from onCreate.
        ServiceController<LannorioForegroundService> controller = Robolectric.buildService(LannorioForegroundService.class).create();

        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // destroy must release the lock that create took.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void keepLiveServiceStartsOnceInForegroundAndStops() {
        Application app = (Application) app();
        String title = app.getString(R.string.keepLiveServiceNotice);

        KeepLiveService.startService(app, title);
        // The second start is absorbed, so exactly one start intent is recorded and the next poll
        // gives null.
        KeepLiveService.startService(app, title);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepLiveService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The captured intent is replayed into a real service: flags 0, startId 1.
        KeepLiveService service = Robolectric.buildService(KeepLiveService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The title passed to startService becomes the foreground notification's title.
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        // The channel named by the notification must already have been created.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));

        KeepLiveService.stopService(app);
        // stopService records a stop for the same component.
        assertEquals(KeepLiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void powerLockHelperAcquiresAndReleases() {
        PowerLockHelper helper = new PowerLockHelper(app());

        // Acquire and release go through the same lock, so the latest lock's state reflects each
        // call.
        helper.acquireWakeLock();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        helper.releaseWakeLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler is installed first, so init remembers it as the handler to forward
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            CrashHandler.getInstance().init(app());
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom in worker");
            });
            thread.start();
            // join returns only after the thread has finished, and the uncaught-exception dispatch
            // runs on that thread before it ends, so both results are ready.
            thread.join();
        } finally {
            // Restored in finally so that CrashHandler is not left as the JVM default for later
            // tests, even if this one fails.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        assertEquals("boom in worker", handedOn.get(0).getMessage());
        // The same throwable is both forwarded and written to the log file.
        assertTrue(log().contains("boom in worker"));
    }

    @Test
    public void logLinesAreAddedAndClearLogEmptiesTheLog() throws Exception {
        XApp.log("Tag", "first line");
        XApp.errorLog("Tag", "second line");
        assertTrue(log().contains("first line"));
        assertTrue(log().contains("second line"));

        XApp.clearLog();
        // clearLog deletes the file, and log() reads a missing file as an empty string.
        assertEquals("", log());
    }

    private static String log() throws Exception {
        File file = new File(app().getFilesDir(), "XApp.log");
        // A log file that doesn't exist counts as empty.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
