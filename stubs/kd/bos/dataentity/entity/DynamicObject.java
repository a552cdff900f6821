// Stand-in for the host platform's API (kd.bos): a data object holding a property map. Entries are
// DynamicObjectCollections, references are DynamicObjects, getPkValue() is "id". A dotted name reads
// through references ("epinfo.number").
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Metadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A new object of an entity (or entry) with the defaults its metadata gives. */
    public static DynamicObject create(String entity) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        Metadata meta = Metadata.of(entity);
        meta.fields().forEach((k, v) -> obj.values.put(k, v));
        meta.entries().forEach((k, v) -> obj.values.put(k, new DynamicObjectCollection(new DynamicObjectType(k), obj, v)));
        meta.mulbasedata().keySet().forEach(k -> obj.values.put(k, new MulBasedataDynamicObjectCollection(new DynamicObjectType(k), obj)));
        return obj;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * A name with no property gives null here, even after trying a dotted path, while the host
     * throws for a property the type lacks.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof Number && "id".equals(rest)) {
            return head;
        }
        return null;
    }

    /** Whole numbers are kept as Long (ids), except in a field whose metadata default is an Integer. */
    public void set(String name, Object value) {
        if (value instanceof Integer && !(Metadata.of(type.getName()).fields().get(name) instanceof Integer)) {
            value = ((Integer) value).longValue();
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /**
     * When the name holds no collection, an empty one is made and stored under it, where the host
     * would throw for an unknown property.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    /** A deep copy: entries are copied row by row, references are copied too (cycles kept as cycles). */
    public DynamicObject copy() {
        return copy(new java.util.IdentityHashMap<>());
    }

    private DynamicObject copy(Map<DynamicObject, DynamicObject> done) {
        if (done.containsKey(this)) {
            return done.get(this);
        }
        DynamicObject c = new DynamicObject(type);
        done.put(this, c);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), c)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), c, src.rowDefaults());
                src.forEach(r -> rows.add(r.copy(done)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy(done);
            }
            c.values.put(k, v);
        });
        return c;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
