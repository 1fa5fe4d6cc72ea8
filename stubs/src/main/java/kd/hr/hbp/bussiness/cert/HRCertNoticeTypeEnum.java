// Stand-in of the platform enum kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum: kinds of licence notice.
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {
    ENCODE("encode");

    private final String name;

    HRCertNoticeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
