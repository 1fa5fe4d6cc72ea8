// Stand-in of the platform class kd.bos.entity.property.BasedataProp: a reference (base-data) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import standin.Meta;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(DynamicObjectType parent, String name, String alias, String label, Meta.FieldMeta field) {
        super(parent, name, alias, label, field);
    }

    public String getBaseEntityId() {
        return getField().refEntity;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }
}
