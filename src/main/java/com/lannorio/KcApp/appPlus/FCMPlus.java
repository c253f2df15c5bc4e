package com.lannorio.KcApp.appPlus;

import com.framework.xappframework.AppPlus.XAppPlus;
import com.framework.xappframework.Framework.JsCallback;

/**
 * Registered as "FCM": the page hands over the function that FCM messages are given to.
 */
public class FCMPlus extends XAppPlus {
    public static JsCallback MessageCallback;

    public void OnMessage(JsCallback callback) {
        MessageCallback = callback;
    }
}
