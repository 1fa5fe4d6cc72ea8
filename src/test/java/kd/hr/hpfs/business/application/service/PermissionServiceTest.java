/*
 * Checks the permission helpers for the request's current user against seeded perm_superuser and
 * perm_userorg rows.
 */
package kd.hr.hpfs.business.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import standin.Host;
import standin.Store;

class PermissionServiceTest {

    /**
     * The current user lives in the request context beyond this test, so it is set back to user 1.
     */
    @AfterEach
    void restoreUser() {
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void a15SuperUserAndPermittedBusinessUnitsFromStoredPermissions() {
        Store.reset();
        Host.seed(JSON.parseObject("""
            {"bos_org": [{"id": 100001}, {"id": 100002}, {"id": 100003}],
             "perm_superuser": [{"user": 1}],
             "perm_userorg": [{"user": 2, "org": 100001}, {"user": 2, "org": 100002}, {"user": 3, "allorg": true}]}
            """));
        RequestContext.get().setCurrUserId(2L);
        assertFalse(PermissionService.isSuperUser());
        // Orgs come from user 2's perm_userorg rows, in seeded order.
        assertEquals(List.of(100001L, 100002L), PermissionService.getUserHasPermOrgs(2L, false));
        // User 3's allorg row gives null instead of a list.
        assertNull(PermissionService.getUserHasPermOrgs(3L, true));
        RequestContext.get().setCurrUserId(1L);
        assertTrue(PermissionService.isSuperUser());
        // When the current user is a super user, the result is null even when asking about user 2.
        assertNull(PermissionService.getUserHasPermOrgs(2L, false));
    }
}
