/*
 * Maps string codes to employment experience scope constants.
 */
package kd.hr.hpfs.business.domain.utils;

import java.util.Arrays;

public class HpfsPersonInfoParamUtil {

    public enum EmpExpTypeEnum {
        NONE("0"),
        ALL("1"),
        ONLY_DEPT("2"),
        ONLY_AND_AFTER_DEPT("3"),
        ONLY_AND_BEFORE_DEPT("4");

        private String value;

        EmpExpTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns the constant whose code equals value. Unknown codes and null both fall back to
         * NONE, so "3" gives ONLY_AND_AFTER_DEPT and "9" gives NONE.
         */
        public static EmpExpTypeEnum of(String value) {
            return Arrays.stream(EmpExpTypeEnum.values())
                    .filter(extType -> extType.getValue().equals(value))
                    .findFirst()
                    .orElse(NONE);
        }

    }

}
