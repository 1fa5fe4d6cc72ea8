// Stand-in of the platform class kd.bos.ext.hr.metadata.prop.QueryProp: a base-data property over a query entity (metadata "query": true).
package kd.bos.ext.hr.metadata.prop;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import standin.Meta;

public class QueryProp extends BasedataProp {

    public QueryProp(DynamicObjectType parent, String name, String alias, String label, Meta.FieldMeta field) {
        super(parent, name, alias, label, field);
    }
}
