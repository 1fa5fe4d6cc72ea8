/*
 * Declares cached reads of function-version rows. getInstance hands out the one
 * FunctionVersionDomainServiceImpl kept by InstanceGenUtil, so all callers share that object.
 */
package kd.hr.hpfs.business.domain.config.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hr.hpfs.business.domain.config.service.impl.FunctionVersionDomainServiceImpl;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IFunctionVersionDomainService extends IHRBaseDomainService {
    static IFunctionVersionDomainService getInstance() {
        return (IFunctionVersionDomainService) InstanceGenUtil.getSingletonInstance(FunctionVersionDomainServiceImpl.class);
    }

    /**
     * Each read takes one filter, and the implementation adds the effective condition itself.
     */
    DynamicObject getSingleFromCache(String selectProperties, QFilter customFilter);

    DynamicObject[] queryFromCache(String selectProperties, QFilter customFilter);
}
