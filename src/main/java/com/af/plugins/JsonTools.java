/*
 * Turns JSON text into a fastjson JSONObject through one static helper call.
 */
package com.af.plugins;

import com.alibaba.fastjson.JSONObject;

public class JsonTools {
    /**
     * Parses JSON text into a fastjson JSONObject.
     */
    public static JSONObject convertToFastJson(String json) {
        return JSONObject.parseObject(json);
    }
}
