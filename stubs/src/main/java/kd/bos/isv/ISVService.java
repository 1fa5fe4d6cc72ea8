// Stand-in of the platform class kd.bos.isv.ISVService: the developer (ISV) identity, from the stored bos_isv row.
package kd.bos.isv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ISVService {

    /** The first stored bos_isv row's number as the id; "" when none is stored. */
    public static ISVInfo getISVInfo() {
        DynamicObject[] rows = new HRBaseServiceHelper("bos_isv").queryOriginalArray("number", new QFilter[0]);
        return new ISVInfo(rows.length == 0 ? "" : rows[0].getString("number"));
    }

    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
