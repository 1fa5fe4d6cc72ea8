/*
 * Looks up change-reason ids for one change event from hpfs_chgreason, using a single static
 * helper.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 
 *  变动原因仓储
 */
public class ChgReasonRepository {

    public final static HRBaseServiceHelper CHG_REASON_HELPER = new HRBaseServiceHelper("hpfs_chgreason");

    public static List<Long> getIdByChgEventId(Long chgEventId){
        QFilter qFilter = new QFilter("chgcategory.fbasedataid.chgevent.id", "=", chgEventId);
        // Reasons with no change category also match. For chgEventId 7 the list holds the reasons
        // linked to event 7 plus every uncategorised reason.
        qFilter.or("chgcategory.fbasedataid","is null",null);
        DynamicObject[] dys = CHG_REASON_HELPER.queryOriginalArray("id", new QFilter[]{qFilter});
        // Only the id of each row is kept, and an empty query result gives an empty list.
        return Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }
}
