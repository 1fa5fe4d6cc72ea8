// Stand-in of the platform enum kd.hr.impt.common.enu.ValidatorOrderEnum: where an import validator runs among the framework's own checks.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    AFTER
}
