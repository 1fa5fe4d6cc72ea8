// Stand-in of the platform class kd.bos.servicehelper.MetadataServiceHelper: entity types from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    /** The entity type, or null when no metadata declares it. */
    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
