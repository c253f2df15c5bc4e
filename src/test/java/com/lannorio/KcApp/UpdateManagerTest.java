/*
 * Tests the update check that runs on launch. KcServer serves version.xml, which names the Android
 * and HTML versions and their download paths, along with htmlUpdateConfig.xml, which lists each
 * page file with an MD5, and the new files under www/. Each test sets up that folder, points the
 * app's UpdateAddressUrl preference at the server, launches, and then checks which requests the
 * server logged, which files landed in wwwroot, the stored localHtmlVersion, and the page or
 * dialog shown.
 */
package com.lannorio.KcApp;

import static com.lannorio.KcApp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kcserver.KcServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private KcServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * The "{server}" placeholders are replaced by KcServer with its own URL when served, so these
     * paths work on the random port. files is the inner XML of Files, one File element with an MD5
     * attribute per relative path.
     */
    private void serve(String androidVersion, String htmlVersion, String files) throws Exception {
        write("version.xml", "<Version><AndroidVersion>" + androidVersion + "</AndroidVersion>"
                + "<AndroidDownloadPath>{server}/app.apk</AndroidDownloadPath>"
                + "<HtmlVersion>" + htmlVersion + "</HtmlVersion>"
                + "<HtmlUpdateConfigPath>{server}/htmlUpdateConfig.xml</HtmlUpdateConfigPath>"
                + "<HtmlDownloadPath>{server}/www/</HtmlDownloadPath></Version>");
        write("htmlUpdateConfig.xml", "<Files>" + files + "</Files>");
        server = new KcServer("127.0.0.1", 0, folder.getRoot());
        server.start();
    }

    private void write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Creating parent folders lets names such as www/js/app.js be written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The first start unpacks the bundled pages; the next one reads this update address. */
    private MainActivity startWithUpdateAddress(String url) {
        launch();
        // commit writes synchronously, so the second launch is sure to read the new address.
        prefs().edit().putString("UpdateAddressUrl", url).commit();
        return launch();
    }

    /**
     * Reads the htmlUpdateConfig.xml in wwwroot and returns the MD5 attribute of the entry whose
     * text is exactly path, or null if there is none; for example, File MD5="abc" around
     * login.html gives "abc". Pattern.quote makes the backslash in js\app.js match literally.
     */
    private static String localMd5(String path) throws Exception {
        String config = new String(Files.readAllBytes(new File(wwwroot(), "htmlUpdateConfig.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("MD5=\"(\\w+)\">" + Pattern.quote(path) + "<").matcher(config);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void newHtmlVersionDownloadsOnlyNewAndChangedFiles() throws Exception {
        launch();
        // login.html is listed with its current local MD5, so it counts as unchanged, index.html
        // with a different MD5, and js\app.js as new. Only the last two may be fetched; the
        // backslash path is stored as js/app.js, and the local config takes the new MD5s.
        serve("1.3.9", "2.0.0", "<File MD5=\"" + localMd5("login.html") + "\">login.html</File>"
                + "<File MD5=\"changed\">index.html</File><File MD5=\"added\">js\\app.js</File>");
        write("www/index.html", "new index");
        write("www/js/app.js", "new script");
        prefs().edit().putString("UpdateAddressUrl", server.getUrl() + "/version.xml").commit();

        MainActivity activity = launch();
        waitFor(() -> "2.0.0".equals(prefs().getString("localHtmlVersion", "")) && page(webView(activity)).endsWith("/login.html"));

        assertFalse(server.requests.contains("GET /www/login.html"));
        assertTrue(server.requests.contains("GET /www/index.html"));
        assertEquals("new script", new String(Files.readAllBytes(new File(wwwroot(), "js/app.js").toPath())));
        assertEquals("new index", new String(Files.readAllBytes(new File(wwwroot(), "index.html").toPath())));
        assertEquals("changed", localMd5("index.html"));
        assertEquals("added", localMd5("js\\app.js"));
        assertNotNull(localMd5("login.html"));
    }

    @Test
    public void sameHtmlVersionLoadsLoginWithoutDownloading() throws Exception {
        // The served HTML version 1.0.0 equals the preference's default, so the only request
        // allowed is version.xml itself.
        serve("1.3.9", "1.0.0", "<File MD5=\"x\">index.html</File>");

        MainActivity activity = startWithUpdateAddress(server.getUrl() + "/version.xml");
        waitFor(() -> page(webView(activity)).endsWith("/login.html") && server.requests.size() == 1);

        assertEquals("[GET /version.xml]", server.requests.toString());
        assertEquals("1.0.0", prefs().getString("localHtmlVersion", "1.0.0"));
    }

    @Test
    public void pathOutsideWwwrootIsRefused() throws Exception {
        // Under the www/ download path, ../evil.txt would resolve to /evil.txt, which exists on
        // the server. The update must stop with a dialog before any request for it, write nothing
        // outside wwwroot, and keep the version.
        serve("1.3.9", "2.0.0", "<File MD5=\"x\">../evil.txt</File>");
        write("evil.txt", "evil");

        startWithUpdateAddress(server.getUrl() + "/version.xml");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertFalse(new File(wwwroot(), "../evil.txt").exists());
        assertFalse(server.requests.contains("GET /evil.txt"));
        assertEquals("1.0.0", prefs().getString("localHtmlVersion", "1.0.0"));
    }

    @Test
    public void unreachableServerOffersRetryThatChecksAgain() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MainActivity activity = startWithUpdateAddress("http://127.0.0.1:" + port + "/version.xml");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.UpdateError), shadowOf(dialog).getMessage().toString());

        // Once the error dialog is up, a server starts on the same port with matching versions, so
        // pressing the positive button must repeat the check and reach the login page.
        write("version.xml", "<Version><AndroidVersion>1.3.9</AndroidVersion><HtmlVersion>1.0.0</HtmlVersion></Version>");
        server = new KcServer("127.0.0.1", port, folder.getRoot());
        server.start();
        String before = page(webView(activity));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests.contains("GET /version.xml") && page(webView(activity)) != before);
        assertTrue(page(webView(activity)).endsWith("/login.html"));
    }

    @Test
    public void newAndroidVersionDownloadsApkAndOpensInstaller() throws Throwable {
        // AndroidVersion 2.0.0 is above the 1.3.9 the other tests serve, so this case must fetch
        // the APK and open an installer through the apkfileprovider content URI without asking for
        // htmlUpdateConfig.xml.
        serve("2.0.0", "1.0.0", "");
        write("app.apk", "apk bytes");

        ShadowApplication started = shadowOf((Application) app());
        // the app ends itself after opening the installer, maybe while it is still starting
        try {
            withExitGuarded(() -> {
                startWithUpdateAddress(server.getUrl() + "/version.xml");
                waitFor(() -> started.peekNextStartedActivity() != null
                        && Intent.ACTION_VIEW.equals(started.peekNextStartedActivity().getAction()));
            });
        } catch (SecurityException expected) {
            // the installer was opened, then the app tried to end itself
        }
        // Earlier started activities are skipped until the ACTION_VIEW intent that opens the
        // installer.
        Intent install = started.getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction())) install = started.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lannorio.KcApp.apkfileprovider", install.getData().getAuthority());
        assertTrue(server.requests.contains("GET /app.apk"));
        assertFalse(server.requests.contains("GET /htmlUpdateConfig.xml"));
    }
}
