/*
 * FCM push provider with push type 10. registerPush reads the current Firebase instance-id token
 * and stores it through setToken, printing any error to stdout. unRegisterPush only fetches the
 * FirebaseInstanceId instance.
 */
package com.lannorio.KcApp.push.fcmpush;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lannorio.KcApp.push.KCPush;

public class KCFCMPush extends KCPush {

    public KCFCMPush() {
        setPushType(10);
    }

    @Override
    public void registerPush() {
        System.out.println("firebaseInstanceId:123");
        try {
            FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
            System.out.println("firebaseInstanceId:" + firebaseInstanceId.getToken());
            // getToken returns null while Firebase has not yet generated a token. bindToKC then
            // sends nothing until a refresh callback supplies one.
            setToken(firebaseInstanceId.getToken());
        } catch (Exception e) {
            System.out.println("firebaseInstanceId error:" + e.getMessage());
        }
    }

    @Override
    public void unRegisterPush() {
        FirebaseInstanceId.getInstance();
    }
}
