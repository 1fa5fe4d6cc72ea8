/*
 * Thin wrapper that sends single-row lookups on hrpi_cmpemp through one HRBaseServiceHelper built
 * in the constructor. getInstance hands out a shared instance, but the public constructor also
 * allows separate ones, each with its own helper.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 
 * hrpi_cmpemp 仓储
 */
public class CmpEmpRepository {

    private static final CmpEmpRepository HRPI_CMP_EMP_REPOSITORY = new CmpEmpRepository();

    private final HRBaseServiceHelper HRPI_CMP_EMP_HELPER;

    public CmpEmpRepository() {
        HRPI_CMP_EMP_HELPER = new HRBaseServiceHelper("hrpi_cmpemp");
    }

    public static CmpEmpRepository getInstance(){
        return HRPI_CMP_EMP_REPOSITORY;
    }

    public DynamicObject queryOne(String selectFields, QFilter[] qFilters){
        return HRPI_CMP_EMP_HELPER.queryOne(selectFields, qFilters);
    }
}
