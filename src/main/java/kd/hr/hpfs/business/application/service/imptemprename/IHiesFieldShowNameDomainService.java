/*
 * Domain service over stored field show-name records. Its queryExistUniqueKeys gives the
 * strategies their starting dedupe set, and the singleton comes from getInstance.
 */
package kd.hr.hpfs.business.application.service.imptemprename;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hpfs.business.application.service.imptemprename.impl.HiesFieldShowNameDomainServiceImpl;
import kd.hr.hpfs.common.entity.FieldShowName;
import kd.hrmp.hrpi.business.domain.base.service.IHRBaseDomainService;

public interface IHiesFieldShowNameDomainService extends IHRBaseDomainService {

    String QUERY_FIELDS = "id,number,name,relfieldnumber,reltplid,isshow";

    static IHiesFieldShowNameDomainService getInstance() {
        return (IHiesFieldShowNameDomainService) TypesContainer.getOrRegisterSingletonInstance(
            HiesFieldShowNameDomainServiceImpl.class.getName());
    }

    /**
     * 查询已存在的 uniqueKey 集合
     *
     * @param tplKeys 需要查询的模板 id 集合
     * @return 已存在的 uniqueKey 集合
     */
    default Set<String> queryExistUniqueKeys(Set<Long> tplKeys) {
        // Loads every record tied to the given template ids and reduces each to its unique key, so
        // duplicates collapse in the set.
        DynamicObject[] dys = query(QUERY_FIELDS,
            new QFilter[]{new QFilter("reltplid", "in", tplKeys)});
        if (dys == null || dys.length == 0) {
            // Returns a new mutable set rather than an immutable empty one, because the strategies
            // add keys to it.
            return new HashSet<>();
        }
        return Arrays.stream(dys)
            .map(FieldShowName::fromDynamicObject)
            .map(FieldShowName::toUniqueKey)
            .collect(Collectors.toSet());
    }
}
