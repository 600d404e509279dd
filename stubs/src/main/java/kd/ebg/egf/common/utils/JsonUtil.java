/*
 * Hands each conversion straight to fastjson's JSON class, adding no checks or options.
 */
package kd.ebg.egf.common.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Stand-in for the gateway framework's JSON helper, over fastjson.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> json2Array(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
