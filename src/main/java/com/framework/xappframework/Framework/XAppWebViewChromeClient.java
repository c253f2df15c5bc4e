/*
 * Checks each page prompt. A message that parses as a JSON object with both Class and Methon goes
 * to scriptMessageProcess, and the result is confirmed as the prompt's answer. Any other message
 * gets WebChromeClient's default handling.
 */
package com.framework.xappframework.Framework;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

/**
 * The bridge's entry: a page calls native code with
 * prompt(JSON.stringify({Class, Methon, Params})), and the prompt answers with what
 * scriptMessageProcess returns.
 */
public class XAppWebViewChromeClient extends WebChromeClient {
    XAppWebView xAppWebView;

    public XAppWebViewChromeClient(XAppWebView _xAppWebView) {
        xAppWebView = _xAppWebView;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isScriptMessage(message)) {
            result.confirm(xAppWebView.scriptMessageProcess(message));
            // Returning true tells the WebView this prompt has been handled here, so it shows no
            // dialog of its own.
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    private static boolean isScriptMessage(String message) {
        try {
            JSONObject dic = JSONObject.parseObject(message);
            // Params is not required. parseObject can throw on plain text such as "Your name?" or
            // return null, and both cases count as not a bridge call.
            return dic != null && dic.containsKey("Class") && dic.containsKey("Methon");
        } catch (Exception e) {
            return false;
        }
    }
}
