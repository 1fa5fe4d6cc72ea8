/*
 * Wraps a call outcome in a map with success, errorMsg and data keys. errorMsg and data are stored
 * as given, null included.
 */
package kd.hr.hpfs.business.domain.utils;

import java.util.HashMap;
import java.util.Map;

public class ChgApiDataReturnUtils {
    public static Map<String,Object> formatDataReturned(boolean success,Object errorMsg,Object data){
        Map<String,Object> map = new HashMap<>(4);
        map.put("success", success);
        map.put("errorMsg",errorMsg);
        map.put("data",data);
        return map;
    }
}
