// Stand-in of the platform class kd.bos.entity.EntryType: the row type of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;

public class EntryType extends EntityType {
    public EntryType(Meta.EntityMeta meta, DynamicObjectType parentType) {
        super(meta);
    }
}
