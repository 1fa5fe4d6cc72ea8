/*
 * Metadata lookups: the entity an extension entity extends.
 */
package kd.hr.hpfs.common.utils;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.common.util.HRStringUtils;

public class MetaUtils {

    private MetaUtils() {
    }

    /**
     * The number of the entity that the given entity extends, from its metadata; the given number
     * itself when it extends none or is unknown.
     */
    public static String getSourceEntityNum(String number) {
        if (HRStringUtils.isEmpty(number)) {
            return number;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        if (dataEntityType == null || HRStringUtils.isEmpty(dataEntityType.getExtendName())) {
            return number;
        }
        return dataEntityType.getExtendName();
    }
}
