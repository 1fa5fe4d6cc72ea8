// Stand-in of the platform class kd.bos.entity.MainEntityType: the type of a main entity from metadata.
package kd.bos.entity;

import standin.Meta;

public class MainEntityType extends EntityType {

    public MainEntityType(Meta.EntityMeta meta) {
        super(meta);
    }

    public String getExtendName() {
        return getMeta().inherit;
    }

    /** Whether the metadata id is in the entity's "inheritPath" (comma-separated ancestor ids) or is the "metaId" of an entity up its "inherit" chain. */
    public boolean isInheritFrom(String metaId) {
        for (Meta.EntityMeta meta = getMeta(); meta != null; meta = Meta.entity(meta.inherit)) {
            String path = meta.raw == null ? null : meta.raw.getString("inheritPath");
            if (path != null && java.util.Arrays.asList(path.split(",")).contains(metaId)) {
                return true;
            }
            if (meta != getMeta() && meta.raw != null && metaId.equals(meta.raw.getString("metaId"))) {
                return true;
            }
        }
        return false;
    }

    /** The comma-separated bos_formmeta ids of the ancestors ("inheritPath" of the metadata), "" when none. */
    public String getInheritPath() {
        String path = getMeta().raw == null ? null : getMeta().raw.getString("inheritPath");
        return path == null ? "" : path;
    }
}
