/*
 * The departed employee whose number a new onboarding takes, and the replacement number built
 * for that employee.
 */
package kd.hr.hpfs.common.model;

public class PreEmployeeModel {

    private final Long oldEmployeeId;

    private final Long oldPersonId;

    private final String oldNumber;

    public PreEmployeeModel(Long oldEmployeeId, Long oldPersonId, String oldNumber) {
        this.oldEmployeeId = oldEmployeeId;
        this.oldPersonId = oldPersonId;
        this.oldNumber = oldNumber;
    }

    public String getOldNumber() {
        return oldNumber;
    }
}
