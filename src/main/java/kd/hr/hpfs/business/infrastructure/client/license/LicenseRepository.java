/*
 * Pages through license detail records in ascending id order, and writes changed records back
 * through one shared helper bound to the hpfs_licensedetail entity.
 */
package kd.hr.hpfs.business.infrastructure.client.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: license信息仓库类
 */
public class LicenseRepository {

    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_licensedetail");

    public static DynamicObject[] queryLicenseDetail(Long minId, int top) {
        // The filter is strictly greater-than, so passing a page's last id returns the next page.
        // For example, minId 100 with top 50 returns up to 50 rows with ids above 100.
        QFilter idFilter = new QFilter("id", ">", minId);
        return helper.query("id,person,sign,modifier,modifytime", new QFilter[]{idFilter}, "id asc", top);
    }

    public static Object[] update(final DynamicObject[] details) {
        return helper.update(details);
    }

}
