// Stand-in of the platform class kd.bos.entity.EntityMetadataCache: entity types from the metadata files, cached.
package kd.bos.entity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Meta;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The type of an entity, or null when no metadata declares it. */
    public static MainEntityType getDataEntityType(String number) {
        Meta.EntityMeta meta = Meta.entity(number);
        if (meta == null) {
            return null;
        }
        return TYPES.computeIfAbsent(meta.number.toLowerCase(Locale.ROOT), key -> new MainEntityType(meta));
    }
}
