// Stand-in of the platform interface kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService: reads and saves of one entity.
package kd.hrmp.hrpi.business.domain.base.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDomainService {
    DynamicObject[] query(String selectProperties, QFilter[] filters);

    Object[] save(DynamicObject[] objects);
}
