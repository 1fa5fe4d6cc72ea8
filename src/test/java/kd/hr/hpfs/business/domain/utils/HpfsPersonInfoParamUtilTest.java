package kd.hr.hpfs.business.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.hr.hpfs.business.domain.utils.HpfsPersonInfoParamUtil.EmpExpTypeEnum;
import org.junit.jupiter.api.Test;
import standin.Store;

class HpfsPersonInfoParamUtilTest {

    @Test
    void codesMapToScopesAndUnknownIsNone() {
        Store.reset();
        assertEquals(EmpExpTypeEnum.ONLY_AND_AFTER_DEPT, EmpExpTypeEnum.of("3"));
        assertEquals(EmpExpTypeEnum.ONLY_AND_BEFORE_DEPT, EmpExpTypeEnum.of("4"));
        assertEquals(EmpExpTypeEnum.NONE, EmpExpTypeEnum.of("9"));
        assertEquals(EmpExpTypeEnum.NONE, EmpExpTypeEnum.of(null));
    }
}
