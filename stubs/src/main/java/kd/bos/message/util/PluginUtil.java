// Stand-in of the platform class kd.bos.message.util.PluginUtil: tells whether a template value is a JSON object.
package kd.bos.message.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class PluginUtil {

    /** True for a map, or for text that parses as a JSON object. */
    public static boolean isJSONObject(Object value) {
        if (value instanceof Map) {
            return true;
        }
        if (!(value instanceof String) || !((String) value).trim().startsWith("{")) {
            return false;
        }
        try {
            return JSON.parse((String) value) instanceof JSONObject;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
