/*
 * Thin static helpers over the platform permission service: whether the current request user is a
 * super user, and which business units a user may access.
 */
package kd.hr.hpfs.business.application.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionService {

    /**
     * 是否是超级管理员
     */
    public static boolean isSuperUser() {
        long currUserId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(currUserId);
    }

    /**
     * 获取用户拥有权限的业务单元，拥有全部权限时返回null
     */
    public static List<Long> getUserHasPermOrgs(Long userId, boolean mustQueryAll) {
        // The super-user check uses the current request user, not userId. Null means unrestricted,
        // returned for a super user or when all-org permission is reported, so callers must treat
        // null as no filter, not as no access.
        if (isSuperUser()) {
            return null;
        }
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId, mustQueryAll);
        if (result.hasAllOrgPerm()) {
            return null;
        }
        return result.getHasPermOrgs();
    }
}
