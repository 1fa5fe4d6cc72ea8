/*
 * Query parameters of a change-record lookup by person-model ids, read from the request as JSON:
 * the sign of the layer, its ids, and optional status codes, category and event. entityNumber is
 * filled from the sign by the service.
 */
package kd.hr.hpfs.common.model;

import java.util.List;

public class ChgRecordQueryModel {

    private String sign;

    private List<Long> signList;

    private List<String> status;

    private Long chgcategory;

    private Long chgevent;

    private String entityNumber;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public List<Long> getSignList() {
        return signList;
    }

    public void setSignList(List<Long> signList) {
        this.signList = signList;
    }

    public List<String> getStatus() {
        return status;
    }

    public void setStatus(List<String> status) {
        this.status = status;
    }

    public Long getChgcategory() {
        return chgcategory;
    }

    public void setChgcategory(Long chgcategory) {
        this.chgcategory = chgcategory;
    }

    public Long getChgevent() {
        return chgevent;
    }

    public void setChgevent(Long chgevent) {
        this.chgevent = chgevent;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
