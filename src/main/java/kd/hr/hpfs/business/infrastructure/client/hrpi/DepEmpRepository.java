/*
 * Wraps one HRBaseServiceHelper bound to hrpi_depemp and exposes batch and single-row queries on
 * it. The caller supplies both the field list and the filters, so no filtering rules live here.
 * getInstance returns the shared instance, though the public constructor also allows others.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 
 * hrpi_depemp 仓储
 */
public class DepEmpRepository {

    private static final DepEmpRepository HRPI_DEP_EMP_REPOSITORY = new DepEmpRepository();

    private final HRBaseServiceHelper DEP_EMP_HELPER;

    public DepEmpRepository() {
        DEP_EMP_HELPER = new HRBaseServiceHelper("hrpi_depemp");
    }

    public static DepEmpRepository getInstance(){
        return HRPI_DEP_EMP_REPOSITORY;
    }

    public DynamicObject[] query(String selectFields, QFilter[] qFilters){
        return DEP_EMP_HELPER.query(selectFields, qFilters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] qFilters){
        return DEP_EMP_HELPER.queryOne(selectFields, qFilters);
    }
}
