package com.lannorio.KcApp;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps the last page URL loaded, which Bugly's "javascript:" monitor load would hide, and the
 * last remote debugging switch.
 */
@Implements(WebView.class)
public class PageRecordingWebView extends ShadowWebView {
    String lastPage;
    static boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            lastPage = url;
        }
        super.loadUrl(url);
    }
}
