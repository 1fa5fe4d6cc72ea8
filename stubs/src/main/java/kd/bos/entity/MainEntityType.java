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

    /** The comma-separated bos_formmeta ids of the ancestors ("inheritPath" of the metadata), "" when none. */
    public String getInheritPath() {
        String path = getMeta().raw == null ? null : getMeta().raw.getString("inheritPath");
        return path == null ? "" : path;
    }
}
