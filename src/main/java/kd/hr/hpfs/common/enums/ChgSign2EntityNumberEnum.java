/*
 * Two-way table between the sign a caller uses for a person-model layer and the entity number of
 * that layer. An unknown sign or entity number gives null.
 */
package kd.hr.hpfs.common.enums;

import java.util.Arrays;

public enum ChgSign2EntityNumberEnum {

    PERSON("person", "hrpi_person"),
    EMPLOYEE("employee", "hrpi_employee"),
    CMPEMP("cmpemp", "hrpi_cmpemp"),
    DEPEMP("depemp", "hrpi_depemp"),
    EMPPOSORGREL("empposorgrel", "hrpi_empposorgrel");

    private final String sign;
    private final String entityNumber;

    ChgSign2EntityNumberEnum(String sign, String entityNumber) {
        this.sign = sign;
        this.entityNumber = entityNumber;
    }

    public static String getEntityNumberBySign(String sign) {
        return Arrays.stream(values()).filter(item -> item.sign.equals(sign))
                .map(item -> item.entityNumber).findFirst().orElse(null);
    }

    public static String getSignByEntityNumber(String entityNumber) {
        return Arrays.stream(values()).filter(item -> item.entityNumber.equals(entityNumber))
                .map(item -> item.sign).findFirst().orElse(null);
    }
}
