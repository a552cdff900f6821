// Stand-in for the host platform's API (kd.bos): the rows of an entry, or a query's flat rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final transient Object parent;
    private final transient Map<String, Object> rowDefaults;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("rows"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this(type, parent, Collections.emptyMap());
    }

    DynamicObjectCollection(DynamicObjectType type, Object parent, Map<String, Object> rowDefaults) {
        this.type = type;
        this.parent = parent;
        this.rowDefaults = rowDefaults;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    Map<String, Object> rowDefaults() {
        return rowDefaults;
    }

    /** Appends a new row with the entry's default values. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        rowDefaults.forEach(row::set);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }
}
