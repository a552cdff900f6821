// Stand-in for the host platform's API (kd.bos): queries the in-memory store for flat rows holding
// the selected fields ("epinfo.number", "name as epname"); a field inside an entry gives one row per
// entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stands in for a database query by scanning every stored row, then filtering, sorting and cutting
 * to top; a negative top means no limit.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] fields = selectFields.split(",");
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            // Only the first selected field whose head is an entry splits a bill into one row per
            // entry row; a bill whose entry is empty still gives one row.
            String entry = null;
            for (String f : fields) {
                String head = f.trim().split("[. ]")[0];
                if (obj.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                    break;
                }
            }
            if (entry == null || obj.getDynamicObjectCollection(entry).isEmpty()) {
                views.add(obj);
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    DynamicObject view = obj.copy();
                    view.set(entry, row);
                    views.add(view);
                }
            }
        }
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject view : views) {
            if (QFilter.testAll(view, filters)) {
                hits.add(view);
            }
        }
        sort(hits, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject view : hits) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(new DynamicObjectType(entity));
            for (String f : fields) {
                String[] parts = f.trim().split("(?i)\\s+as\\s+");
                Object v = view.get(parts[0].trim());
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                flat.set(parts[parts.length - 1].trim(), v);
            }
            result.add(flat);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /** Sorts by an order clause such as "createtime desc, id". */
    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> all = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(o -> key(o.get(p[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            all = all == null ? c : all.thenComparing(c);
        }
        rows.sort(all);
    }

    /**
     * Numbers and dates become zero-padded text, so sort compares them as strings, with nulls
     * first.
     */
    private static String key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return String.format("%030.6f", ((Number) v).doubleValue());
        }
        if (v instanceof java.util.Date) {
            return String.format("%020d", ((java.util.Date) v).getTime());
        }
        return v == null ? null : v.toString();
    }
}
