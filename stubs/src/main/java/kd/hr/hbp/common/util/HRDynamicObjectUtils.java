// Stand-in of the platform class kd.hr.hbp.common.util.HRDynamicObjectUtils: turns an object into a map of its values.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    /** Property name to value; a reference gives its pk, a collection a list of row maps. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(convertDynamicObjectToMap(row));
                }
                value = rows;
            }
            map.put(property.getName(), value);
        }
        return map;
    }
}
