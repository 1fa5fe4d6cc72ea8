// Stand-in of the platform class kd.bos.dataentity.serialization.SerializationUtils: JSON text and Base64 Java serialisation.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class SerializationUtils {

    /** Turns DynamicObjects met inside beans into plain maps before fastjson writes them. */
    private static final ValueFilter PLAIN_VALUES = (owner, name, value) -> plain(value);

    private SerializationUtils() {
    }

    /**
     * JSON text of the value. A DynamicObject is written as {property: value} over its type's
     * properties: a reference as its pk, an entry or multi-select collection as a list of rows,
     * a multilingual text as its current-language value.
     */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj), PLAIN_VALUES);
    }

    /** The JSON text read as the given type (a bean's generic field types are honoured). */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /** Java serialisation of the value (null allowed) as Base64 text. */
    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialise " + obj, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The value that serializeToBase64 wrote. */
    public static Object deSerializeFromBase64(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialise Base64 data", e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return toMap((DynamicObject) value);
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object v : (Object[]) value) {
                list.add(plain(v));
            }
            return list;
        }
        return value;
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(prop.getName(), plain(value));
        }
        return map;
    }
}
