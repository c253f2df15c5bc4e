/*
 * Callbacks for a Volley request: the parsed JSON body on success, or the VolleyError on failure.
 */
package com.lannorio.KcApp.command;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface ApiListener {
    void onApiSuccess(JSONObject jsonObject);

    void onApiFail(VolleyError volleyError);
}
