// Stand-in internals: turns results, objects and store rows into JSON text for the start's output.
package standin;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class Json {

    private Json() {
    }

    public static String text(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    /** Maps, lists and scalars only: an object as its carried values, a reference as its pk, an entity type as its name. */
    public static Object plain(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof IDataEntityType) {
            return ((IDataEntityType) value).getName();
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).carried().forEach((key, item) ->
                    map.put(key, item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : plain(item)));
            return map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(plain(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof OperationResult) {
            OperationResult result = (OperationResult) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("success", result.isSuccess());
            map.put("message", result.getMessage());
            map.put("successPkIds", plain(result.getSuccessPkIds()));
            List<String> errors = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                errors.add(info.getMessage());
            }
            map.put("errors", errors);
            return map;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        try {
            return plain(JSON.toJSON(value));
        } catch (RuntimeException e) {
            return value.toString();
        }
    }
}
