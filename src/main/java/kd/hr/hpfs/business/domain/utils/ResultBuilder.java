/*
 * Fluent builder for response maps. success and failed fill data, success, errorCode and msg, and
 * the instance methods then overwrite those keys or add new ones.
 */
package kd.hr.hpfs.business.domain.utils;

import java.util.HashMap;
import java.util.Map;

public class ResultBuilder {
    private final Map<String, Object> res;


    public ResultBuilder(Map<String, Object> res) {
        this.res = res;
    }


    public static ResultBuilder success(Object data) {
        ResultBuilder builder = new ResultBuilder(new HashMap<>());
        builder.res.put("data", data);
        builder.res.put("success", true);
        builder.res.put("errorCode", "");
        builder.res.put("msg", "");
        return builder;
    }

    /**
     * data is set to null, and errorCode and msg are stored as given.
     */
    public static ResultBuilder failed(String errorCode, String msg) {
        ResultBuilder builder = new ResultBuilder(new HashMap<>());
        builder.res.put("data", null);
        builder.res.put("success", false);
        builder.res.put("errorCode", errorCode);
        builder.res.put("msg", msg);
        return builder;
    }

    public ResultBuilder addMsg(String msg) {
        res.put("msg", msg);
        return this;
    }

    /**
     * Returns the builder's own map, so later put or addMsg calls still change it.
     */
    public Map<String, Object> get() {
        return res;
    }

    public ResultBuilder put(String customKey,Object customValue){
        res.put(customKey, customValue);
        return this;
    }
}
