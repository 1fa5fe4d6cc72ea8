/*
 * Builds the form parameters for opening a departed person's file page inside the flexpanelap
 * container of the current page. It uses the form id registered for the quit person list, or
 * hspm_ermanfilereform when none is registered. The assignment id, and the employee id read from
 * that assignment, are passed as custom parameters.
 */
package kd.hr.hpfs.business.domain.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.common.enums.FileListAndDetailEnum;

public class JumpQuitPersonUtil {

    private final static Log LOG = LogFactory.getLog(JumpQuitPersonUtil.class);

    private static final String HTM_QUITPERSONLIST = "htm_quitpersonlist";
    private static final String HSPM_ERMANFILEREFORM = "hspm_ermanfilereform";
    private static final String HRPI_ASSIGNMENT = "hrpi_assignment";
    private static final String ASSIGNMENT = "assignment";
    private static final String FLEX_PANELAP = "flexpanelap";

    public static FormShowParameter buildFormShowParameter(Long assignmentId){
        FormShowParameter showParameter = new FormShowParameter();
        String formIdByList = FileListAndDetailEnum.getFormIdByList(HTM_QUITPERSONLIST);
        if (HRStringUtils.isEmpty(formIdByList)) {
            String idByNumber = MetadataDao.getIdByNumber(HSPM_ERMANFILEREFORM, MetaCategory.Form);
            // When neither form exists the method returns null, so callers must check for null
            // before showing the form.
            if (!HRStringUtils.isNotEmpty(idByNumber)) {
                LOG.warn("JumpQuitPersonUtil find_filelist_detail_error");
                return null;
            }
            formIdByList = HSPM_ERMANFILEREFORM;
        }
        showParameter.setFormId(formIdByList);
        // The assignment id is set even when the lookup below finds no assignment.
        showParameter.setCustomParam(ASSIGNMENT, assignmentId);
        //拿到员工id
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRPI_ASSIGNMENT);
        DynamicObject assignment = serviceHelper.loadSingle(assignmentId);
        // A missing assignment record leaves out the employee parameter, but the method still
        // returns a complete parameter object.
        if(assignment != null){
            showParameter.setCustomParam("employee", assignment.getLong("employee.id"));
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_PANELAP);
        showParameter.setHasRight(true);
        return showParameter;
    }
}
