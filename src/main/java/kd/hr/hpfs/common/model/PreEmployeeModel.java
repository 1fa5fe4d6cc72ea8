/*
 * The departed employee whose number a new onboarding takes, and the replacement number built
 * for that employee.
 */
package kd.hr.hpfs.common.model;

public class PreEmployeeModel {

    private final String oldNumber;

    /**
     * Only the number is read back, so the employee and person ids are not kept.
     */
    public PreEmployeeModel(Long oldEmployeeId, Long oldPersonId, String oldNumber) {
        this.oldNumber = oldNumber;
    }

    public String getOldNumber() {
        return oldNumber;
    }
}
