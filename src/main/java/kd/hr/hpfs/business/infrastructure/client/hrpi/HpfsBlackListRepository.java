/*
 * Reads and saves hpfs_blacklist rows. The query joins the employee filter and a businessstatus
 * "1" filter with and into one QFilter, so only rows with that status return.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HpfsBlackListRepository {

    private static final HRBaseServiceHelper HPFS_BLACK_LIST_HELPER = new HRBaseServiceHelper("hpfs_blacklist");

    public static DynamicObject[] queryBlackListByEmployeeIds(String selectProp, List<Long> employeeIds) {
        QFilter filter = new QFilter("employee.id", "in", employeeIds).and(new QFilter("businessstatus", "=", "1"));
        return HPFS_BLACK_LIST_HELPER.query(selectProp, new QFilter[]{filter});
    }

    /**
     * Saves all given objects in one helper call and returns nothing.
     */
    public static void saveBlackList(DynamicObject[] dys) {
        HPFS_BLACK_LIST_HELPER.save(dys);
    }

}
