/*
 * Checks that EmpExpTypeEnum.of maps code "3" to ONLY_AND_AFTER_DEPT, and that an unmatched code
 * such as "9" falls back to NONE rather than failing.
 */
package kd.hr.hpfs.business.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.hr.hpfs.business.domain.utils.HpfsPersonInfoParamUtil.EmpExpTypeEnum;
import org.junit.jupiter.api.Test;

class HpfsPersonInfoParamUtilTest {

    @Test
    void codesMapToScopesAndUnknownIsNone() {
        assertEquals(EmpExpTypeEnum.ONLY_AND_AFTER_DEPT, EmpExpTypeEnum.of("3"));
        assertEquals(EmpExpTypeEnum.NONE, EmpExpTypeEnum.of("9"));
    }
}
