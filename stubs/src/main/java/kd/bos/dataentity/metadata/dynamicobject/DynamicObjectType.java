// Stand-in of the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: an entity type built from metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import standin.Meta;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Meta.EntityMeta meta;
    private final boolean queryResult;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null, true);
    }

    protected DynamicObjectType(String name, Meta.EntityMeta meta, boolean queryResult) {
        this.name = name;
        this.meta = meta;
        this.queryResult = queryResult;
        if (meta != null && !queryResult) {
            properties.add(new DynamicProperty(this, "id", "fid", null, null));
            if (meta.parent != null) {
                properties.add(new DynamicProperty(this, "seq", "fseq", null, null));
            }
            for (Meta.FieldMeta field : meta.fields.values()) {
                if (field.isRef() && field.raw != null && field.raw.getBooleanValue("query")) {
                    properties.add(new kd.bos.ext.hr.metadata.prop.QueryProp(this, field.name, field.alias, field.label, field));
                    properties.add(new DynamicProperty(this, field.name + "_id", field.alias, null, null));
                } else if (field.isRef()) {
                    properties.add(new BasedataProp(this, field.name, field.alias, field.label, field));
                    properties.add(new DynamicProperty(this, field.name + "_id", field.alias, null, null));
                } else {
                    properties.add(new DynamicProperty(this, field.name, field.alias, field.label, field));
                }
                if (field.isEntry()) {
                    entryTypes.put(field.name, new kd.bos.entity.EntryType(field.entry, this));
                } else if (field.isMulRef()) {
                    entryTypes.put(field.name, new kd.bos.entity.EntryType(Meta.mulRefRow(field, meta), this));
                }
            }
        }
    }

    /** A query-result type over an entity: its columns are added as they are selected. */
    public static DynamicObjectType queryType(Meta.EntityMeta meta) {
        return new DynamicObjectType(meta.number, meta, true);
    }

    /** A query-result column: a declared field of the entity, or any dotted path. */
    public void addQueryColumn(String column) {
        if (!properties.containsKey(column)) {
            Meta.FieldMeta field = meta == null ? null : meta.field(column);
            if (field != null && field.isRef()) {
                properties.add(new BasedataProp(this, column, field.alias, field.label, field));
            } else {
                properties.add(new DynamicProperty(this, column.toLowerCase(Locale.ROOT), "",
                        field == null ? null : field.label, field));
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(meta == null ? name : meta.name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public boolean isQueryResult() {
        return queryResult;
    }

    /** The metadata behind the type (null for a free query type). */
    public Meta.EntityMeta getMeta() {
        return meta;
    }

    /** The item type of an entry field, or null. */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.get(entryName.toLowerCase(Locale.ROOT));
    }

    public List<DynamicObjectType> entryTypes() {
        return List.copyOf(entryTypes.values());
    }

    @Override
    public String toString() {
        return name;
    }
}
