// Stand-in of the platform class kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry or multi-select field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType itemType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    /** Creates a row of the item type with its defaults and appends it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        if (parent instanceof DynamicObject) {
            row.setParent((DynamicObject) parent);
        }
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }
}
