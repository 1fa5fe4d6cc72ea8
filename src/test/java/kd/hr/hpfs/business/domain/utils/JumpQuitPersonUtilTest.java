/*
 * Checks JumpQuitPersonUtil.buildFormShowParameter for an assignment id. Assignment 200 points at
 * employee 100. The parameter targets form hspm_ermanfilereform and passes both ids as custom
 * parameters. It opens inside the container keyed flexpanelap and is marked as having rights.
 */
package kd.hr.hpfs.business.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Store;

class JumpQuitPersonUtilTest {

    @Test
    void opensTheFileFormOfTheAssignmentsEmployee() {
        Store.reset();
        Host.seed(JSON.parseObject("{\"hrpi_employee\": [{\"id\": 100}], \"hrpi_assignment\": [{\"id\": 200, \"employee\": 100}]}"));
        // no list/detail pair is registered, so the file form declared in the metadata is used
        FormShowParameter parameter = JumpQuitPersonUtil.buildFormShowParameter(200L);
        assertEquals("hspm_ermanfilereform", parameter.getFormId());
        assertEquals(Map.of("assignment", 200L, "employee", 100L), parameter.getCustomParams());
        assertEquals(ShowType.InContainer, parameter.getOpenStyle().getShowType());
        assertEquals("flexpanelap", parameter.getOpenStyle().getTargetKey());
        assertTrue(parameter.isHasRight());
        // Assignment 299 is not among the seeded rows, so no employee can be found for it; the
        // employee key is then left out of the custom parameters entirely rather than being
        // present with an empty value.
        assertFalse(JumpQuitPersonUtil.buildFormShowParameter(299L).getCustomParams().containsKey("employee"));
    }
}
