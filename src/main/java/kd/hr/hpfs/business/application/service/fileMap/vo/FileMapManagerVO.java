/*
 * Carries one attachment mapping result: a source attachment entry entity, the target entity it
 * maps into, and the list of field-level FileMapVO pairs filled in after construction.
 */
package kd.hr.hpfs.business.application.service.fileMap.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.hr.hbp.common.util.HRStringUtils;

public class FileMapManagerVO implements Serializable {
    private static final long serialVersionUID = 3545485793477683070L;
    /**
     * 源实体
     */
    private String sourceEntity;
    /**
     * 目的实体
     */
    private final String targetEntity;
    /**
     * 映射关系VO列表
     */
    private List<FileMapVO> fileMapVOList;
    /**
     * 源附件分录实体
     */
    private final String sourceEntryNumber;

    /**
     * The two identity fields are final and set only here; the mapping list stays null until
     * setFileMapVOList is called.
     */
    public FileMapManagerVO(String sourceEntryNumber, String targetEntity) {
        this.sourceEntryNumber = sourceEntryNumber;
        this.targetEntity = targetEntity;
    }

    public String getSourceEntryNumber() {
        return sourceEntryNumber;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public List<FileMapVO> getFileMapVOList() {
        return fileMapVOList;
    }

    public void setFileMapVOList(List<FileMapVO> fileMapVOList) {
        this.fileMapVOList = fileMapVOList;
    }

    /**
     * Equality and hash use only the source entry and the target entity. Two results for the same
     * pair therefore collapse in a set or map even if their mapping lists differ, so keep both
     * methods on the same fields.
     */
    @Override
    public int hashCode() {
        return Objects.hash(sourceEntryNumber, targetEntity);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileMapManagerVO)) {
            return false;
        }
        final FileMapManagerVO otherVO = (FileMapManagerVO) obj;
        return HRStringUtils.equals(getSourceEntryNumber(), otherVO.getSourceEntryNumber()) &&
                HRStringUtils.equals(getTargetEntity(), otherVO.getTargetEntity());
    }
}
