// Stand-in of the platform class kd.sdk.hr.hpfs.business.internal.Repository.FileMapManagerRepository: file mappings (hpfs_filemapmanager) by id.
package kd.sdk.hr.hpfs.business.internal.Repository;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FileMapManagerRepository {

    /** The mappings with the ids, keyed by id: full objects when select is empty, else the selected fields. */
    public static Map<Long, DynamicObject> queryByIds(Collection<Long> ids, String select) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_filemapmanager");
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObject[] rows = select == null || select.trim().isEmpty() ? helper.loadDynamicObjectArray(filters)
                : helper.query(select, filters);
        for (DynamicObject row : rows) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }
}
