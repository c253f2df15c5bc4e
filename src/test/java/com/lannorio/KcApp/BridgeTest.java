/*
 * Robolectric tests of the page-to-native bridge. Each test launches MainActivity, then calls
 * XAppWebView.scriptMessageProcess directly or through the chrome client's onJsPrompt. They check
 * the prompt's answer, the last evaluated JavaScript, started activities, stored preferences and
 * finishing state. FCMPlus.MessageCallback is static, so it is cleared after every test to keep
 * tests independent.
 */
package com.lannorio.KcApp;

import static com.lannorio.KcApp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.framework.xappframework.Framework.XAppWebView;
import com.lannorio.KcApp.appPlus.FCMPlus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @After
    public void reset() {
        FCMPlus.MessageCallback = null;
    }

    /**
     * Builds the JSON a page would prompt with. params is pasted raw between the array brackets,
     * so a string must arrive already quoted: "\"x\"" gives "Params":["x"], and "" gives an empty
     * array.
     */
    private static String call(XAppWebView webView, String className, String methon, String params) {
        return webView.scriptMessageProcess("{\"Class\":\"" + className + "\",\"Methon\":\"" + methon + "\",\"Params\":[" + params + "]}");
    }

    private static String lastScript(WebView webView) {
        // Idles the main looper first, so JavaScript evaluations posted there have run before the
        // last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pagePromptReachesPlugInAndLoginStateHoldsForNextStart() {
        XAppWebView webView = webView(launch());
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        List<Object> answered = new ArrayList<>();
        // The result's receiver adds each confirmed answer to the list, so a size of 1 shows the
        // prompt was answered exactly once.
        JsPromptResult result = new JsPromptResult(answered::add);

        // A URL and default value are passed only to satisfy the signature; the message is what
        // decides that this is a bridge call.
        assertTrue(chromeClient.onJsPrompt(webView, "file:///login.html",
                "{\"Class\":\"KcAppPlus\",\"Methon\":\"SetUserLoginState\",\"Params\":[1]}", "", result));
        assertEquals(1, answered.size());

        // A fresh launch reads UserLoginState 1, written by the call above, and loads index.html
        // instead of login.html.
        assertTrue(page(webView(launch())).endsWith("/wwwroot/index.html"));
    }

    @Test
    public void unknownClassOrMethodOrPlainPromptAnswersNothing() {
        XAppWebView webView = webView(launch());

        // An unknown class and an unknown method both come back as null instead of throwing.
        assertNull(call(webView, "NoSuchPlus", "Anything", ""));
        assertNull(call(webView, "KcAppPlus", "NoSuchMethon", "1"));
        // This result fails the test if it is confirmed or cancelled.
        JsPromptResult result = new JsPromptResult(r -> fail("a plain prompt is not a bridge call"));
        // Plain text is not a JSON object with Class and Methon, so the prompt goes to the default
        // handling, which returns false.
        assertFalse(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "", "Your name?", "", result));
    }

    @Test
    public void appCallbackParameterCallsThePageFunctionBack() {
        XAppWebView webView = webView(launch());

        // The AppCallback_ prefix makes the bridge pass a JsCallback bound to that page function
        // name instead of the bare string.
        call(webView, "FCM", "OnMessage", "\"AppCallback_onMessage\"");
        FCMPlus.MessageCallback.Result("text", 2);

        // Result's arguments are JSON-encoded and joined into one call to the named function:
        // "text" and 2 become ("text",2).
        assertEquals("AppCallback_onMessage(\"text\",2);", lastScript(webView));
    }

    @Test
    public void pageCallsOpenPagesAndAskForPermissions() {
        // The loop below drains activities started during launch, such as the privacy page, so the
        // later checks see only what the bridge starts.
        MainActivity activity = launch();
        while (shadowOf(activity).getNextStartedActivity() != null) ;

        call(webView(activity), "KcAppPlus", "OpenWebPage", "\"https://example.test/page\"");
        // OpenWebPage only posts to MyHandler; idling the looper runs the handler, which starts
        // WebPageAc.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building WebPageAc from the captured intent shows that the URL travels in its extras and
        // is loaded.
        WebPageAc page = Robolectric.buildActivity(WebPageAc.class, intent).setup().get();
        assertEquals("https://example.test/page", shadowOf(page.stayWebView).getLastLoadedUrl());

        call(webView(activity), "KcAppPlus", "OpenPrivacy", "");
        shadowOf(Looper.getMainLooper()).idle();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageAc.class.getName(), intent.getComponent().getClassName());
        // OpenPrivacy starts WebPageAc with no WebUrl extra, so that activity falls back to its
        // default page.
        assertFalse(intent.hasExtra("WebUrl"));

        prefs().edit().putString("localHtmlVersion", "2.0.0").commit();
        // With CAMERA denied, RequestPermissions should end in the system's permission-request
        // intent.
        shadowOf((Application) app()).denyPermissions(Manifest.permission.CAMERA);
        call(webView(activity), "KcAppPlus", "RequestPermissions", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void privacyAgreeStoresAndClosesDisagreeEndsTheApp() {
        MainActivity activity = launch();
        // With no intent extras, WebPageAc loads the privacy page with the same locked-down
        // WebView settings as the main view.
        WebPageAc privacy = Robolectric.buildActivity(WebPageAc.class).setup().get();
        assertEquals("https://app-site.example/v2privacy.html", shadowOf(privacy.stayWebView).getLastLoadedUrl());
        WebSettings settings = privacy.stayWebView.getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(PageRecordingWebView.debuggingEnabled);

        // Agree stores isPrivate and finishes only the privacy page; MainActivity keeps running.
        privacy.findViewById(R.id.btnAgree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("isPrivate", false));
        assertTrue(privacy.isFinishing());
        assertFalse(activity.isFinishing());

        WebPageAc again = Robolectric.buildActivity(WebPageAc.class).setup().get();
        // Disagree on a second privacy page finishes MainActivity as well.
        again.findViewById(R.id.btnNot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyAndConnectivityChangesReachThePage() {
        MainActivity activity = launch();
        XAppWebView webView = webView(activity);

        // The back key is not handled natively; it is forwarded to the page as an onBackPressed
        // event.
        activity.onBackPressed();
        assertEquals("window.plus&&window.plus.trigger('onBackPressed')", lastScript(webView));

        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advances the main looper 250 ms, so work posted after the broadcast, including delayed
        // work, has run before the script is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("window.plus&&window.plus.trigger('online')", lastScript(webView));

        // With no active network, the same broadcast makes the page receive offline instead of
        // online.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("window.plus&&window.plus.trigger('offline')", lastScript(webView));
    }
}
