/*
 * Loads one schedule record through the platform cache and reads only the listed fields, including
 * the job and entry rows that TaskLogRepository.isSchduled inspects.
 */
package kd.hr.hpfs.business.domain.perchg.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScheduleRepository {
    public static DynamicObject getSchedule(String id){
        return BusinessDataServiceHelper.loadSingleFromCache(id,"sch_schedule",
                "id,number,job,schprincipal,sfailnotify,ssuccessnotify,snotifytype,msgreceiver,smsgcontent,stimeout,entryentity,entryentity.id,entryentity.jobnumber");
    }

}
