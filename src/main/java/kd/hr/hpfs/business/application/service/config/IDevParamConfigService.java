/*
 * Declares lookups of development parameter values by business key, of config rows by app number,
 * and of app parameters per org.
 */
package kd.hr.hpfs.business.application.service.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hpfs.business.application.service.config.impl.DevParamConfigServiceImpl;

public interface IDevParamConfigService {

    /**
     * Returns a new implementation on every call; no instance is shared between callers.
     */
    static IDevParamConfigService getInstance() {
        return new DevParamConfigServiceImpl();
    }

    String queryBusinessValueByBusinessKey(String businessKey);

    String queryLargeBusinessValueByBusinessKey(String businessKey);

    DynamicObject[] listDevParamConfigByAppNumber(String selectFields, String appNumber);

    Object getAppParam(String appId, Long orgId, String key);

}
