/*
 * Describes one source-to-target field mapping with an operate type and two person-info flags. The
 * flags are derived from a prefix on the source field that is built from the current ISV id.
 */
package kd.hr.hpfs.business.application.service.fileMap.vo;

import java.io.Serializable;

import kd.bos.isv.ISVService;
import kd.hr.hbp.common.util.HRStringUtils;

public class FileMapVO implements Serializable {
    private static final long serialVersionUID = 3828180089407891207L;
    /**
     * 源字段
     */
    private String sourceField;
    /**
     * 目标字段
     */
    private String targetField;
    /**
     * 是否查询人员信息
     */
    private boolean loadpersoninfo;
    /**
     * 是否写入人员信息
     */
    private boolean writepersoninfo;
    /**
     * 操作类型
     */
    private String operateType;

    /**
     * 维度(字段区分)
     */
    private final String isv = ISVService.getISVInfo().getId();

    /**
     * 人员附件标识
     */
    private static final String SUFFIX_B = "_b";
    /**
     * 员工附件标识
     */
    private static final String SUFFIX_A = "_a";


    /**
     * Leaves every field at its default: the field names and operate type are null and both flags
     * are false.
     */
    public FileMapVO() {
    }

    /**
     * The isv field is set by its initializer before this body runs, so the prefix checks can use
     * it; sourceField must not be null. An empty operateType becomes "new". With an ISV id of abc,
     * a source field starting abc_a gets load false and write true, while abc_b or any other
     * prefix gets both flags true.
     */
    public FileMapVO(String sourceField, String targetField, String operateType) {
        this.sourceField = sourceField;
        this.targetField = targetField;
        if (HRStringUtils.isEmpty(operateType)) {
            this.operateType = "new";
        } else {
            this.operateType = operateType;
        }
        // 判断附件维度
        if (sourceField.startsWith(isv.concat(SUFFIX_A))) {
            // 员工附件
            this.loadpersoninfo = false;
            this.writepersoninfo = true;
        } else if (sourceField.startsWith(isv.concat(SUFFIX_B))) {
            // 人员附件
            this.loadpersoninfo = true;
            this.writepersoninfo = true;
        } else {
            // 默认查询人员信息
            this.loadpersoninfo = true;
            this.writepersoninfo = true;
        }
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public boolean isLoadpersoninfo() {
        return loadpersoninfo;
    }

    public boolean isWritepersoninfo() {
        return writepersoninfo;
    }

    public String getOperateType() {
        return operateType;
    }
}
