// Part of the host stand-in: the data model of an open form. Setting a value fires the
// plug-ins' propertyChanged, as the host does, except while the model is initialising (new data
// being created, or between beginInit and endInit); references are set by id or object.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Holds one form's data object and calls every plug-in's beforePropertyChanged and then
 * propertyChanged on each value that really changes, and records each change in Seen. A field is
 * read from the header when the data object has it, otherwise from the entry whose metadata lists
 * it. The current entry row is kept in a plain map that only setFocus moves.
 */
public class HostModel implements IDataModel {
    private final String entity;
    private final List<AbstractFormPlugin> plugins;
    private DynamicObject data;
    private final Map<String, Integer> focus = new java.util.HashMap<>();
    private int initialising;

    public HostModel(String entity, DynamicObject data, List<AbstractFormPlugin> plugins) {
        this.entity = entity;
        this.data = data;
        this.plugins = plugins;
    }

    /** The entry a field belongs to, or null for a header field. */
    private String entryOf(String key) {
        if (data.containsProperty(key)) {
            return null;
        }
        for (Map.Entry<String, Map<String, Object>> e : Metadata.of(entity).entries().entrySet()) {
            if (e.getValue().containsKey(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
        Object old = target.get(key);
        String before = show(old);
        Object v = convert(entry, key, value);
        target.set(key, v);
        if (Objects.equals(old, target.get(key)) && before.equals(show(v))) {
            return;
        }
        Seen.add("value " + key + (entry == null ? "" : "[" + row + "]") + " = " + show(v));
        if (initialising > 0) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(new IDataEntityProperty(key),
                new ChangeData[]{new ChangeData(row, target, old, v)});
        for (AbstractFormPlugin p : plugins) {
            p.beforePropertyChanged(args);
        }
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    /** A reference given by id becomes the object; a multi-select field takes a list or array of ids. */
    private Object convert(String entry, String key, Object value) {
        Metadata meta = Metadata.of(entity);
        Object mul = meta.mulbasedata().get(key);
        if (mul != null && value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (mul != null && value instanceof Collection) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
            rows.clear();
            for (Object id : (Collection<?>) value) {
                rows.addNew().set("fbasedataid", id instanceof DynamicObject ? id : reference(mul.toString(), id));
            }
            return rows;
        }
        if (meta.isDate(key) && value instanceof String) {
            DynamicObject holder = new DynamicObject(data.getDataEntityType());
            holder.set(key, value);
            return holder.getDate(key);
        }
        Object field = entry == null ? meta.fields().get(key) : meta.entries().get(entry).get(key);
        if (value instanceof java.math.BigDecimal && field instanceof String) {
            return ((java.math.BigDecimal) value).toPlainString();
        }
        String target = meta.basedata(entry, key);
        if (target != null && value != null && !(value instanceof DynamicObject)) {
            return reference(target, value);
        }
        return value;
    }

    private static DynamicObject reference(String target, Object id) {
        DynamicObject obj = Store.find(target, id);
        if (obj == null) {
            obj = DynamicObject.create(target);
            obj.set("id", Long.valueOf(id.toString()));
        }
        return obj;
    }

    static String show(Object v) {
        if (v instanceof DynamicObject) {
            return "#" + ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                Object pick = r.get("fbasedataid");
                rows.add(pick != null ? show(pick) : r.values());
            }
            return rows.toString();
        }
        return String.valueOf(v);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /**
     * The flag is ignored here, unlike the host's model, which keeps it to tell whether the form's
     * data has changed.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    /** The focused row of an entry; the runner's "focus" step moves it. */
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return focus.getOrDefault(entry, 0);
    }

    public void setFocus(String entry, int row) {
        focus.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        int row = rows.size() - 1;
        Seen.add("row added " + entry + "[" + row + "]");
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new kd.bos.entity.property.EntryProp(entry));
        for (AbstractFormPlugin p : plugins) {
            p.afterAddRow(args);
        }
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
        Seen.add("row deleted " + entry + "[" + row + "]");
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entry, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        Seen.add("rows cleared " + entry);
    }

    @Override
    public void beginInit() {
        initialising++;
    }

    @Override
    public void endInit() {
        initialising--;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }
}
