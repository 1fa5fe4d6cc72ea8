// Stand-in of the platform enum kd.sdk.hr.hpfs.common.enums.FileListAndDetailEnum: the registry of file list forms and their detail forms (the stand-in registers none).
package kd.sdk.hr.hpfs.common.enums;

public enum FileListAndDetailEnum {
    ;

    private String listFormId;
    private String detailFormId;

    /** The detail form registered for a list form, or "" when none is. */
    public static String getFormIdByList(String listFormId) {
        for (FileListAndDetailEnum item : values()) {
            if (item.listFormId.equals(listFormId)) {
                return item.detailFormId;
            }
        }
        return "";
    }
}
