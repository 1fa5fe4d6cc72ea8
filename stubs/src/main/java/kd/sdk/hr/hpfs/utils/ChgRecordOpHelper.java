// Stand-in of the platform class kd.sdk.hr.hpfs.utils.ChgRecordOpHelper: the change records the running operation works on, per thread.
package kd.sdk.hr.hpfs.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ChgRecordOpHelper {
    private static final ThreadLocal<Map<Long, DynamicObject>> RECORDS = ThreadLocal.withInitial(LinkedHashMap::new);

    /** The running operation's change records by id (the same objects, so changes stay on them). */
    public static Map<Long, DynamicObject> getChgRecords() {
        return RECORDS.get();
    }

    /** The operation's part: registers the records it runs on (the start and tests play it). */
    public static void setChgRecords(DynamicObject[] records) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            map.put(record.getLong("id"), record);
        }
        RECORDS.set(map);
    }
}
