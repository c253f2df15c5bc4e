/*
 * Typed getters and setters over the "XApp" SharedPreferences, which KcAppPlus also writes. Each
 * setter commits at once. Each getter falls back to false, 0 or an empty string when its key was
 * never written.
 */
package com.lannorio.KcApp.command;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the SharedPreferences "XApp" that MainActivity writes too.
 */
public class KcAppPreferenceManager {
    private final SharedPreferences sharedPref;

    public KcAppPreferenceManager(Context context) {
        sharedPref = context.getSharedPreferences("XApp", Context.MODE_PRIVATE);
    }

    public boolean getIsInit() {
        // Only read here. MainActivityTest shows the key set to true after the first start.
        return sharedPref.getBoolean("isInit", false);
    }

    public boolean getIsFcmTokenSync() {
        return sharedPref.getBoolean("isFcmTokenSync", false);
    }

    public void setIsFcmTokenSync(boolean isFcmTokenSync) {
        // commit writes synchronously. BindPushMessageUserApiRequest sets this to true when a bind
        // request succeeds.
        sharedPref.edit().putBoolean("isFcmTokenSync", isFcmTokenSync).commit();
    }

    public int getUserId() {
        return sharedPref.getInt("userId", 0);
    }

    public void setUserId(int userId) {
        sharedPref.edit().putInt("userId", userId).commit();
    }

    public int getCompanyId() {
        return sharedPref.getInt("companyId", 0);
    }

    public void setCompanyId(int companyId) {
        sharedPref.edit().putInt("companyId", companyId).commit();
    }

    public String getBindUrl() {
        // An empty string means no bind URL has been stored yet.
        return sharedPref.getString("bindUrl", "");
    }

    public void setBindUrl(String bindUrl) {
        sharedPref.edit().putString("bindUrl", bindUrl).commit();
    }
}
