// Stand-in of the platform class kd.sdk.hr.hpfs.common.constants.FileMapManagerConstants: constants of the file mapping service (none used).
package kd.sdk.hr.hpfs.common.constants;

public interface FileMapManagerConstants {
}
