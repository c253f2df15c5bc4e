/*
 * Holds the outcome of a plug-in call. The JSONField names on the getters make fastjson write
 * capitalized keys instead of the field names.
 */
package com.framework.xappframework.Framework;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A plug-in method's answer to the page: {"Type","Data"}.
 */
public class MethonResult {
    private String type;
    /**
     * Any value fastjson can serialize; it is nested under the Data key.
     */
    private Object data;

    @JSONField(name = "Type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JSONField(name = "Data")
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
