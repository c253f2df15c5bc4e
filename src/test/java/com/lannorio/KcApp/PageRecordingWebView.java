package com.lannorio.KcApp;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps the last page URL loaded, which Bugly's "javascript:" monitor load would hide. */
@Implements(WebView.class)
public class PageRecordingWebView extends ShadowWebView {
    String lastPage;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            lastPage = url;
        }
        super.loadUrl(url);
    }
}
