// Stand-in of the platform class kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil: the hrpi filters for current-version and valid data.
package kd.hrmp.hrpi.business.infrastructure.utils;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {

    public static QFilter getCurrentQf() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static QFilter getDataStatusFilter() {
        return new QFilter("datastatus", "=", "1");
    }
}
