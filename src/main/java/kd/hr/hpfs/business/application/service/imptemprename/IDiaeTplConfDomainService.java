/*
 * Domain service over template configuration headers that loads them with their tree entry rows
 * and turns each one into a DiaeTplConf. Callers get the shared instance from getInstance.
 */
package kd.hr.hpfs.business.application.service.imptemprename;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hpfs.business.application.service.imptemprename.impl.DiaeTplConfDomainServiceImpl;
import kd.hr.hpfs.common.entity.DiaeTplConf;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IDiaeTplConfDomainService extends IHRBaseDomainService {

    /**
     * Columns fetched by queryTplConfs, with the entry values coming from the tpltreeentryentity
     * rows.
     */
    String QUERY_FIELDS =
        "id,entity,entity.number,"
        + "tpltreeentryentity.fieldname,"
        + "tpltreeentryentity.fieldnumber,"
        + "tpltreeentryentity.entitydescription,"
        + "tpltreeentryentity.imptattr,"
        + "tpltreeentryentity.isimport";

    /**
     * Registers the implementation class once by name and returns that same singleton on later
     * calls.
     */
    static IDiaeTplConfDomainService getInstance() {
        return (IDiaeTplConfDomainService) TypesContainer.getOrRegisterSingletonInstance(
            DiaeTplConfDomainServiceImpl.class.getName());
    }

    default List<DiaeTplConf> queryTplConfs(QFilter[] filters) {
        DynamicObject[] dys = query(QUERY_FIELDS, filters);
        // A null or empty query result yields an immutable empty list.
        if (dys == null || dys.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(dys)
            .map(DiaeTplConf::fromDynamicObject)
            .collect(Collectors.toList());
    }
}
