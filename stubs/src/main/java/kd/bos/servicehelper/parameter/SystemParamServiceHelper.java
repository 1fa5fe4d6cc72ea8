// Stand-in of the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper: app parameters from stored bos_sysparameter rows.
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class SystemParamServiceHelper {

    private static final String ENTITY = "bos_sysparameter";

    private SystemParamServiceHelper() {
    }

    /**
     * The value of the key among the app's parameters: the row for the app's org, else the row
     * for all orgs (orgid 0), else null. The stored text is JSON ("true", "12", "\"x\""); text
     * that is not JSON is returned as it is.
     */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY).queryOriginalArray("orgid,paramvalue",
                new QFilter[]{new QFilter("appid", "=", appParam.getAppId()), new QFilter("paramkey", "=", key)});
        long orgId = appParam.getOrgId() == null ? 0L : appParam.getOrgId();
        DynamicObject found = null;
        for (DynamicObject row : rows) {
            if (row.getLong("orgid") == orgId) {
                found = row;
                break;
            }
            if (row.getLong("orgid") == 0L) {
                found = row;
            }
        }
        return found == null ? null : parse(found.getString("paramvalue"));
    }

    private static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
