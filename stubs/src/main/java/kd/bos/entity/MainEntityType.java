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
}
