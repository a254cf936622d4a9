package com.welbefen.kit.internal.common.util;

import com.alibaba.fastjson.JSON;

/**
 * Objects written as JSON text (beans by their getters, lists as arrays).
 */
public class JsonUtils {

    public static String toJson(Object object) {
        // fastjson's default features leave out fields that are null.
        return JSON.toJSONString(object);
    }
}
