package com.framework.xappframework.Framework;

import android.webkit.WebViewClient;

/**
 * Keeps the pages inside the XAppWebView.
 */
public class XAppWebViewClient extends WebViewClient {
    XAppWebView xAppWebView;

    public XAppWebViewClient(XAppWebView _xAppWebView) {
        xAppWebView = _xAppWebView;
    }
}
