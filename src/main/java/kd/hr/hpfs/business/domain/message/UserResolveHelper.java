/*
 * Maps employee ids to platform user ids through the hrpi employee service, returning an empty
 * list when the input or the service reply is null or empty.
 */
package kd.hr.hpfs.business.domain.message;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 用户解析助手类
 * 用于将员工ID转换为BOS用户ID
 */
public class UserResolveHelper {

    private static final Log LOG = LogFactory.getLog(UserResolveHelper.class);

    /**
     * 员工ID转BOS用户ID
     *
     * @param employeeIds 员工ID列表
     * @return BOS用户ID列表
     */
    public List<Long> employeeIdsToBosUserIds(List<Long> employeeIds) {
        if (employeeIds == null || employeeIds.isEmpty()) {
            return Collections.emptyList();
        }

        // The empty second argument is passed as is. Each returned record's "user" field becomes
        // one entry, so the result follows the order and size of the reply, not of the input.
        List<DynamicObject> dynamicObjects = (List<DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIEmployeeService", "queryUsersByEmployeeIds",
                new Object[]{employeeIds, ""});

        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return Collections.emptyList();
        }

        LOG.debug("员工ID转BOS用户ID, employeeIds:{}", employeeIds);
        return dynamicObjects.stream()
                .map(dynamicObject -> dynamicObject.getLong("user"))
                .collect(Collectors.toList());
    }
}
