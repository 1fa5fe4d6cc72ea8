/*
 * Declares lookups of the function version control config for an entity: the config row itself,
 * the page a function code maps to, and the current effective version, singly or in batch.
 */
package kd.hr.hpfs.business.application.service.config;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hr.hpfs.business.application.service.config.impl.FunctionVersionApplicationServiceImpl;

public interface IFunctionVersionApplicationService {

    static IFunctionVersionApplicationService getInstance() {
        // Obtains the implementation through InstanceGenUtil's singleton lookup, so callers share
        // one instance; the implementation keeps no fields besides a constant.
        return (IFunctionVersionApplicationService) InstanceGenUtil.getSingletonInstance(FunctionVersionApplicationServiceImpl.class);
    }

    DynamicObject getFunctionVersionCtrConfig(String entityNum);

    String getTargetPage(String entityNum, String functionCode);

    String getTargetPage(String virtualEntityNum, String entityNum, String functionCode);

    String getCurrentEffectVersion(String entityNum);


    /**
     * 批量获取当前版本
     *
     * @param entityNumbers 实体编码列表
     * @return 实体编码对应版本信息
     */
    Map<String, String> batchGetCurrentEffectVersion(List<String> entityNumbers);
}
