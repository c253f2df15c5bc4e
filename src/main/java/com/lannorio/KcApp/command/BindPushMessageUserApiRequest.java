/*
 * Builds a Volley JSON POST in the constructor but only queues it when add is called, under the
 * given tag on the application's request queue. The body has userId, companyId, token and
 * pushType. A response first marks the token as synced in preferences and then tells the listener.
 * An error is passed straight to the listener.
 */
package com.lannorio.KcApp.command;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lannorio.KcApp.KcAppApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the push token with the user's ids and the push type to the company's bind URL as JSON.
 */
public class BindPushMessageUserApiRequest {
    private final String tag;
    private final JsonObjectRequest request;

    public BindPushMessageUserApiRequest(final ApiListener listener, String tag, String bindUrl, int userId,
                                         int companyId, String token, int pushType) {
        this.tag = tag;
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
            body.put("companyId", companyId);
            body.put("token", token);
            body.put("pushType", pushType);
        } catch (JSONException e) {
            // The keys are fixed strings, so the checked JSONException is wrapped unchecked
            // instead of being declared by the constructor.
            throw new IllegalArgumentException(e);
        }
        request = new JsonObjectRequest(Request.Method.POST, bindUrl, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The flag is committed before onApiSuccess runs, so the listener already
                        // sees getIsFcmTokenSync() as true.
                        KcAppApplication.getInstance().getKcAppPreferenceManager().setIsFcmTokenSync(true);
                        listener.onApiSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure leaves the sync flag as it was.
                        listener.onApiFail(error);
                    }
                });
    }

    public void add() {
        KcAppApplication.getInstance().addRequestQueue(request, tag);
    }
}
