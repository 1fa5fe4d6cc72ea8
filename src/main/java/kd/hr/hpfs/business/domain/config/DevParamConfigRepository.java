/*
 * Reads rows of the hpfs_devconfig entity through one static HRBaseServiceHelper shared by all
 * callers. Both lookups are static, so they can be called without the object that getInstance
 * returns.
 */
package kd.hr.hpfs.business.domain.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DevParamConfigRepository {
    private static final HRBaseServiceHelper DEV_PARAM_CONFIG = new HRBaseServiceHelper("hpfs_devconfig");
    private static final DevParamConfigRepository DEV_PARAM_CONFIG_REPOSITORY = new DevParamConfigRepository();

    public DevParamConfigRepository() {
    }

    public static DevParamConfigRepository getInstance() {
        return DEV_PARAM_CONFIG_REPOSITORY;
    }

    /**
     * Returns a single row with only businessvalue and largebusinessvalue_tag loaded, matched by
     * an equals test on businesskey.
     */
    public static DynamicObject queryConfigByBusinessKey(String businessKey) {
        return DEV_PARAM_CONFIG.queryOriginalOne("businessvalue,largebusinessvalue_tag", new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }

    /**
     * qFilter must not be null, because toArray is called on it to build the filter array.
     */
    public static DynamicObject[] listDevParamConfig(String selectProperties, QFilter qFilter) {
        return DEV_PARAM_CONFIG.query(selectProperties, qFilter.toArray());
    }
}
