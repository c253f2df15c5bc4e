/*
 * Robolectric tests of push handling: FCM data messages reaching the page callback and the
 * notification shade, notification channels chosen by the message's sound, binding push tokens to
 * a user, and MiPush registration and arrived messages. Tests that need a server start a KcServer
 * over the temporary folder. KcServer logs each request as "METHOD /path" and each POST body,
 * which the assertions then read. The bind state is checked through the application's FCM token
 * sync flag, which each send sets and each new token clears. Static push settings are reset after
 * every test so no test leaks its push type or page callback into the next.
 */
package com.lannorio.KcApp;

import static com.lannorio.KcApp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lannorio.KcApp.appPlus.FCMPlus;
import com.lannorio.KcApp.command.KcAppPreferenceManager;
import com.lannorio.KcApp.push.KCPush;
import com.lannorio.KcApp.push.fcmpush.KCFCMPush;
import com.lannorio.KcApp.push.fcmpush.notifications.FCMService;
import com.lannorio.KcApp.push.mipush.KCMiPush;
import com.lannorio.KcApp.push.mipush.MiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import kcserver.KcServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private KcServer server;

    /**
     * FCMPlus.MessageCallback and KcConfig.KcAppPushType are static, so without this a test that
     * switches to KCMiPush or registers a page callback would change every later test; KCFCMPush
     * is the type the other tests expect.
     */
    @After
    public void reset() {
        if (server != null) server.stop();
        FCMPlus.MessageCallback = null;
        KcConfig.KcAppPushType = new KCFCMPush();
    }

    /**
     * Port 0 lets the system pick a free port, which getUrl then reports; keeping the server in
     * the field lets reset stop it even when an assertion fails.
     */
    private KcServer startServer(int port) throws Exception {
        server = new KcServer("127.0.0.1", port, folder.getRoot());
        server.start();
        return server;
    }

    private static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /**
     * Sends the JSON bridge message a page would send, with the key "Methon" as it stands; for
     * example (url, 7, 3) gives Params ["url",7,3], so the bind URL arrives as a string and both
     * ids as numbers.
     */
    private static void bindFromPage(MainActivity activity, String bindUrl, int userId, int companyId) {
        webView(activity).scriptMessageProcess("{\"Class\":\"KcAppPlus\",\"Methon\":\"BindPushMessageUser\",\"Params\":[\""
                + bindUrl + "\"," + userId + "," + companyId + "]}");
    }

    private static boolean synced() {
        return KcAppApplication.getInstance().isFcmTokenSync();
    }

    @Test
    public void fcmDataMessageReachesPageAndShowsNotificationWithWwwrootSound() throws Exception {
        // Registers AppCallback_onMessage as the page's FCM message callback, then writes a
        // three-byte file under wwwroot at the relative path the message will name as its sound.
        MainActivity activity = launch();
        webView(activity).scriptMessageProcess("{\"Class\":\"FCM\",\"Methon\":\"OnMessage\",\"Params\":[\"AppCallback_onMessage\"]}");
        File sound = new File(wwwroot(), "sounds/bell.mp3");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[]{1, 2, 3});

        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(new RemoteMessage("sender", Map.of("title", "Hello", "body", "World", "sound", "sounds/bell.mp3")));
        // Idling the main looper runs the work the service posted, including the JavaScript call,
        // before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().startsWith("AppCallback_onMessage({"));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is the sound path itself, and its sound is a content URI of the app's
        // FileContentProvider. Reading that URI through the content resolver and getting back the
        // 3 bytes shows it maps onto the wwwroot file.
        NotificationChannel channel = notifications().getNotificationChannel("sounds/bell.mp3");
        assertEquals(Uri.parse("content://com.lannorio.KcApp.FileContentProvider/sounds/bell.mp3"), channel.getSound());
        try (InputStream in = app().getContentResolver().openInputStream(channel.getSound())) {
            assertEquals(3, in.readAllBytes().length);
        }
    }

    /**
     * Three messages in order: an empty data map posts nothing; a sound naming a file that does
     * not exist still notifies, but its channel falls back to the system default notification
     * sound; no sound key at all uses the default channel id from resources.
     */
    @Test
    public void fcmMessageWithoutSoundOrItsFileUsesDefaultAndWithoutDataShowsNothing() {
        launch();
        FCMService service = Robolectric.setupService(FCMService.class);

        service.onMessageReceived(new RemoteMessage("sender", Collections.emptyMap()));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        service.onMessageReceived(new RemoteMessage("sender", Map.of("title", "T", "body", "B", "sound", "missing.mp3")));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications().getNotificationChannel("missing.mp3").getSound());

        service.onMessageReceived(new RemoteMessage("sender", Map.of("title", "No sound", "body", "B")));
        Notification plain = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("No sound", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.default_notification_channel_id), plain.getChannelId());
    }

    @Test
    public void boundUserTokensReachServerAndAreMarkedSynced() throws Exception {
        // The first POST carries the FirebaseInstanceId token. A later onNewToken must clear the
        // sync flag at once and send again, reusing the user and company ids from the first bind;
        // pushType 10 is what the tests expect for FCM, against 1 for MiPush.
        startServer(0);
        MainActivity activity = launch();

        bindFromPage(activity, server.getUrl() + "/bind", 7, 3);
        waitFor(() -> synced() && server.posts.size() == 1);
        JSONObject first = new JSONObject(server.posts.get(0));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), first.getString("token"));

        Robolectric.setupService(FCMService.class).onNewToken("new-token");
        // Checked right after the call, so the flag must be cleared on the calling thread before
        // the new send finishes.
        assertFalse(synced());
        waitFor(() -> synced() && server.posts.size() == 2);
        JSONObject second = new JSONObject(server.posts.get(1));
        assertEquals("new-token", second.getString("token"));
        assertEquals(7, second.getInt("userId"));
        assertEquals(3, second.getInt("companyId"));
        assertEquals(10, second.getInt("pushType"));
    }

    @Test
    public void unboundUserSendsNothing() throws Exception {
        startServer(0);
        launch();

        Robolectric.setupService(FCMService.class).onNewToken("new-token");
        // The pause and idle give any background send time to reach the server, so an empty
        // request log means that no request was made rather than that it was still on its way.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("new-token", KCPush.getInstance().getToken());
        assertTrue(server.requests.isEmpty());
        assertFalse(synced());
    }

    @Test
    public void failedBindStaysUnsyncedUntilConnectivityChangeSendsAgain() throws Exception {
        // Opening and closing a socket on port 0 yields a port with nothing listening, so the
        // first bind attempt fails to connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MainActivity activity = launch();
        bindFromPage(activity, "http://127.0.0.1:" + port + "/bind", 7, 3);
        // Idles the main looper for 1.5 s so the failed attempt can finish and report back before
        // the flag is checked.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(synced());

        // Once a server listens on that port, a connectivity broadcast must make the app send the
        // stored bind again, and exactly one POST arrives.
        startServer(port);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> synced());
        assertEquals(1, server.posts.size());
    }

    @Test
    public void miPushRegisterResultBindsRegIdOnlyForCodeZero() throws Exception {
        startServer(0);
        // The bind URL and ids are stored before launch and the push type switched to MiPush, so
        // startup registration alone must produce the bind, with the reg id as token and pushType
        // 1.
        KcAppPreferenceManager preferences = KcAppApplication.getInstance().getKcAppPreferenceManager();
        preferences.setBindUrl(server.getUrl() + "/bind");
        preferences.setUserId(7);
        preferences.setCompanyId(3);
        KcConfig.KcAppPushType = new KCMiPush();

        launch();
        waitFor(() -> synced() && server.posts.size() == 1);
        String regId = MiPushClient.getRegId(app());
        assertEquals(regId, KCPush.getInstance().getToken());
        JSONObject sent = new JSONObject(server.posts.get(0));
        assertEquals(regId, sent.getString("token"));
        assertEquals(1, sent.getInt("pushType"));

        // A register result with a non-zero code and a different argument must leave the stored
        // token unchanged.
        new MiPushMessageReceiver().onReceiveRegisterResult(app(),
                new MiPushCommandMessage("register", 70000001L, Collections.singletonList("other")));
        assertEquals(regId, KCPush.getInstance().getToken());
    }

    @Test
    public void miPushArrivedMessageShowsNotificationOnItsSoundChannelOrTheDefault() {
        // Runs without launching an activity. The channel id is the sound_uri string and its sound
        // is that URI parsed; a message without sound_uri goes to the default channel from
        // resources.
        String soundUri = "android.resource://com.lannorio.KcApp/raw/ding";
        MiPushMessageReceiver receiver = new MiPushMessageReceiver();

        receiver.onNotificationMessageArrived(app(), new MiPushMessage("Title", "Body", Map.of("sound_uri", soundUri)));

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(soundUri, notification.getChannelId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Uri.parse(soundUri), notifications().getNotificationChannel(soundUri).getSound());

        receiver.onNotificationMessageArrived(app(), new MiPushMessage("No sound", "Body", Collections.emptyMap()));
        notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("No sound", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.default_notification_channel_id), notification.getChannelId());
    }
}
