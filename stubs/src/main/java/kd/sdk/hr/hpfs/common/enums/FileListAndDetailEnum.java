// Stand-in of the platform enum kd.sdk.hr.hpfs.common.enums.FileListAndDetailEnum: the registry of file list forms and their detail forms (the stand-in registers none).
package kd.sdk.hr.hpfs.common.enums;

public enum FileListAndDetailEnum {
    ;

    /** The detail form registered for a list form; "" as none is registered. */
    public static String getFormIdByList(String listFormId) {
        return "";
    }
}
