// Stand-in of the platform class kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService: reads and saves of the @EntityNumber entity (no cache).
package kd.hrmp.hrpi.business.domain.base.service.abs;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public abstract class AbstractHRBaseDomainService implements IHRBaseDomainService {

    protected HRBaseServiceHelper getHelper() {
        return new HRBaseServiceHelper(getClass().getAnnotation(EntityNumber.class).value());
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return getHelper().query(selectProperties, filters);
    }

    @Override
    public Object[] save(DynamicObject[] objects) {
        return getHelper().save(objects);
    }

    /** The "cache" reads read the store each time, so saves are always seen. */
    public DynamicObject getSingleFromCache(String selectProperties, QFilter[] filters) {
        return getHelper().queryOne(selectProperties, filters);
    }

    public Map<Object, DynamicObject> getMapFromCache(String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : getHelper().query(selectProperties, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
