/*
 * Hands out new empty hrpi_terminationinfo objects from a shared helper; nothing is saved or
 * queried here.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TerminationInfoRepository {

    public static final HRBaseServiceHelper terminationServiceHelper= new HRBaseServiceHelper("hrpi_terminationinfo");


    public static DynamicObject generateTerminationInfo() {
        return terminationServiceHelper.generateEmptyDynamicObject();
    }

}
