/*
 * Serves development parameter values through an app cache named hpfs:DevelopParamConfig, falling
 * back to DevParamConfigRepository on a miss. It also forwards app-number queries to the
 * repository and app parameter loads to SystemParamServiceHelper.
 */
package kd.hr.hpfs.business.application.service.config.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hpfs.business.application.service.config.IDevParamConfigService;
import kd.hr.hpfs.business.domain.config.DevParamConfigRepository;

import org.apache.commons.lang3.StringUtils;

public class DevParamConfigServiceImpl implements IDevParamConfigService {

    @Override
    public String queryBusinessValueByBusinessKey(String businessKey) {
        return getDevParamConfigByBusinessKey(businessKey,"businessvalue");
    }

    @Override
    public String queryLargeBusinessValueByBusinessKey(String businessKey) {
        return getDevParamConfigByBusinessKey(businessKey,"largebusinessvalue_tag");
    }

    /**
     * Both public value getters share this path. The cache holds the whole config object as a
     * Base64 string under the business key, so one repository read serves both the businessvalue
     * and largebusinessvalue_tag fields.
     */
    private String getDevParamConfigByBusinessKey(String businessKey, String queryValue){
        IHRAppCache ihrAppCache = HRAppCache.get("hpfs:DevelopParamConfig");
        String cache = ihrAppCache.get(businessKey, String.class);
        if(StringUtils.isNotBlank(cache)){
            DynamicObject cacheObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(cache);
            // A blank entry, or one that deserializes to null, falls through to the repository
            // query below, which then refreshes the cache entry.
            if(cacheObject!=null){
                return cacheObject.getString(queryValue);
            }
        }
        DynamicObject configObject = DevParamConfigRepository.queryConfigByBusinessKey(businessKey);
        ihrAppCache.put(businessKey,SerializationUtils.serializeToBase64(configObject));
        // When no config exists for the key the caller gets an empty string, not null.
        return configObject==null?"": configObject.getString(queryValue);
    }

    @Override
    public DynamicObject[] listDevParamConfigByAppNumber(String selectProperties, String appNumber) {
        QFilter qFilter = new QFilter("app.number", "=", appNumber);
        return DevParamConfigRepository.listDevParamConfig(selectProperties,qFilter);
    }

    @Override
    public Object getAppParam(String appId, Long orgId, String paramKey) {
        // The key is read from the platform's cached app parameters for the given app id and org.
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
    }
}
