// Stand-in of the platform class kd.bos.entity.EntityType: an entity type read from metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;

public class EntityType extends DynamicObjectType {

    protected EntityType(Meta.EntityMeta meta) {
        super(meta.number, meta, false);
    }

    /** Every field of the entity and of its entries by name (not id, seq or the _id companions). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            Meta.FieldMeta field = ((DynamicProperty) property).getField();
            if (field == null || !field.name.equals(property.getName())) {
                continue;
            }
            if (field.isEntry()) {
                collect(type.getEntryType(field.name), fields);
            } else {
                fields.putIfAbsent(field.name, property);
            }
        }
    }
}
