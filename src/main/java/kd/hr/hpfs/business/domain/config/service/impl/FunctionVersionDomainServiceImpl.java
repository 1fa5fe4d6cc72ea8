/*
 * Serves cached reads of hpfs_functionversion rows and always narrows the caller's filter to
 * effective rows before passing it to the base service's cache lookups.
 */
package kd.hr.hpfs.business.domain.config.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hpfs.business.domain.config.service.IFunctionVersionDomainService;
import kd.hrmp.hrpi.business.domain.base.service.abs.AbstractHRBaseDomainService;

@EntityNumber("hpfs_functionversion")
public class FunctionVersionDomainServiceImpl extends AbstractHRBaseDomainService implements IFunctionVersionDomainService {

    @Override
    public DynamicObject getSingleFromCache(String selectProperties, QFilter customFilter) {
        // The and() result is not kept, so customFilter itself is what goes on to the cache
        // lookup. A null filter throws NullPointerException here.
        customFilter.and("effective","=",true);

        return super.getSingleFromCache(selectProperties,new QFilter[]{customFilter}) ;
    }

    @Override
    public DynamicObject[] queryFromCache(String selectProperties, QFilter customFilter) {
        customFilter.and("effective","=",true);

        // Rows are the values of the cached map, so their order follows that map and not any sort.
        return super.getMapFromCache(selectProperties,new QFilter[]{customFilter}).values().toArray(new DynamicObject[0] );
    }
}
