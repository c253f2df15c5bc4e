/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushMessage: a notification's title, description and
 * extra values.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only title, description and extra; the SDK's MiPushMessage also gives content and a
 * message id.
 */
public class MiPushMessage implements Serializable {
    private final String title;
    private final String description;
    private final HashMap<String, String> extra;

    public MiPushMessage(String title, String description, Map<String, String> extra) {
        this.title = title;
        this.description = description;
        this.extra = new HashMap<>(extra);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ", description=" + description + ", extra=" + extra + "}";
    }
}
