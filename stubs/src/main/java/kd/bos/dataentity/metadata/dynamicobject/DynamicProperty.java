// Stand-in of the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a declared property of a type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Meta;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final LocaleString displayName;
    private final Meta.FieldMeta field;
    private final DynamicObjectType parent;

    public DynamicProperty(DynamicObjectType parent, String name, String alias, String label, Meta.FieldMeta field) {
        this.parent = parent;
        this.name = name;
        this.alias = alias;
        this.displayName = label == null ? null : new LocaleString(label);
        this.field = field;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** The metadata of the field, or null for id, seq and query-result columns. */
    public Meta.FieldMeta getField() {
        return field;
    }

    @Override
    public String toString() {
        return name;
    }
}
