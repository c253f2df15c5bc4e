package com.framework.xappframework.AppPlus;

import com.framework.xappframework.Framework.XAppWebView;

/**
 * Base of every plug-in. XAppWebView.scriptMessageProcess sets xAppWebView before it calls a
 * plug-in method.
 */
public class XAppPlus {
    protected XAppWebView xAppWebView;
}
