// Stand-in of the platform class kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer: a change-record data image (JSON) back to an object.
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class CustomDynamicObjectJsonSerializer {

    /**
     * An object of the entity holding the image's values (as ChgUtils writes them: references as pks,
     * dates as text); keys the entity does not declare and entry lists are left out.
     */
    public static DynamicObject parseDynamicObjectJson(DynamicObject chgRecord, String json, String entityNumber) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
        JSONObject values = JSON.parseObject(json);
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (object.containsProperty(key) && !(value instanceof List)) {
                object.set(key, value);
            }
        }
        return object;
    }
}
