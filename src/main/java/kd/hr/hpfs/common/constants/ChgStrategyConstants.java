/*
 * Constants of the change strategies.
 */
package kd.hr.hpfs.common.constants;

public interface ChgStrategyConstants {

    /**
     * 离职的用工关系状态阶段（hbss_laborrelstatus.labrelstatusprd）
     */
    Long LABREL_STATUSPRD_ID = 1030L;
}
