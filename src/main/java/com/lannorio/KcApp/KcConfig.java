/*
 * Global static settings: the push implementation, a KCFCMPush instance, and an update URL that
 * starts empty.
 */
package com.lannorio.KcApp;

import com.lannorio.KcApp.push.KCPush;
import com.lannorio.KcApp.push.fcmpush.KCFCMPush;

public class KcConfig {
    public static KCPush KcAppPushType = new KCFCMPush();
    public static String UpdateAddressUrl = "";
}
