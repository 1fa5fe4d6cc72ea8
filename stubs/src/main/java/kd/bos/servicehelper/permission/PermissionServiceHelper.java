// Stand-in of the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: super users and business-unit permissions from stored perm_superuser and perm_userorg rows.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        return new HRBaseServiceHelper("perm_superuser").isExists(new QFilter[]{new QFilter("user", "=", userId)});
    }

    /**
     * The user's perm_userorg rows: a row with allorg set grants every business unit (listed from
     * bos_org only when mustQueryAll); otherwise the rows' orgs.
     */
    public static HasPermOrgResult getUserHasPermOrgs(Long userId, boolean mustQueryAll) {
        DynamicObject[] rows = new HRBaseServiceHelper("perm_userorg").queryOriginalArray("org,allorg",
                new QFilter[]{new QFilter("user", "=", userId)});
        boolean allOrg = Arrays.stream(rows).anyMatch(row -> row.getBoolean("allorg"));
        List<Long> orgIds = new ArrayList<>();
        if (allOrg && mustQueryAll) {
            Arrays.stream(new HRBaseServiceHelper("bos_org").queryOriginalArray("id", new QFilter[0]))
                    .forEach(row -> orgIds.add(row.getLong("id")));
        } else if (!allOrg) {
            Arrays.stream(rows).map(row -> row.getLong("org")).filter(id -> id != 0L).distinct().forEach(orgIds::add);
        }
        return new HasPermOrgResult(allOrg, orgIds);
    }
}
