package com.framework.xappframework.Framework;

/**
 * A page function handed to a plug-in as an "AppCallback_…" parameter: Result calls it back.
 */
public class JsCallback {
    XAppWebView xAppWebView;
    String callbackName;

    public JsCallback(XAppWebView _xAppWebView, String _callbackName) {
        xAppWebView = _xAppWebView;
        callbackName = _callbackName;
    }

    public void Result(Object... args) {
        xAppWebView.invokeJsMethon(callbackName, args);
    }
}
