// Part of the host stand-in: the in-memory database. Rows are kept by entity id; loads hand out
// copies with references (the metadata's "basedata" fields) resolved to objects. A transaction
// (kd.bos.db.tx) logs how to undo each write made on its thread, and undoes them on rollback.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    /** Ids of seeded entry rows that have none: rows stored before the run, apart from the ids the run gives. */
    private static final AtomicLong SEEDED_IDS = new AtomicLong(900000000L);
    /** The transaction of each open handle of a thread, innermost first. */
    private static final ThreadLocal<Deque<Tx>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** A transaction: the steps that undo its writes, and whether it ends in a rollback. */
    public static final class Tx {
        private final List<Runnable> undo = new ArrayList<>();
        private boolean rollback;

        public void markRollback() {
            rollback = true;
        }
    }

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        IDS.set(100000L);
        SEEDED_IDS.set(900000000L);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Opens a handle: on the thread's open transaction, or on a new one when none or asked. */
    public static Tx begin(boolean requiresNew) {
        Deque<Tx> open = OPEN.get();
        Tx tx = requiresNew || open.isEmpty() ? new Tx() : open.peek();
        open.push(tx);
        return tx;
    }

    /** Closes a handle; closing the last handle on a transaction marked for rollback undoes its writes. */
    public static synchronized void end(Tx tx) {
        Deque<Tx> open = OPEN.get();
        if (!open.remove(tx) || open.contains(tx) || !tx.rollback) {
            return;
        }
        for (int i = tx.undo.size() - 1; i >= 0; i--) {
            tx.undo.get(i).run();
        }
        Seen.add("transaction rolled back");
    }

    /** Logs how to undo a write in the thread's open transaction, if any. */
    private static void logUndo(Runnable step) {
        Tx tx = OPEN.get().peek();
        if (tx != null) {
            tx.undo.add(step);
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Resolved copies of every row of an entity. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject raw : table(entity).values()) {
            rows.add(resolve(raw.copy(), entity, 0));
        }
        return rows;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        if (!(pk instanceof Number) && !(pk instanceof String)) {
            return null;
        }
        DynamicObject raw = table(entity).get(Long.valueOf(pk.toString()));
        return raw == null ? null : resolve(raw.copy(), entity, 0);
    }

    /** Loads the references of an unsaved object that are given by id, as a load does. */
    public static synchronized DynamicObject resolve(DynamicObject obj) {
        return resolve(obj, obj.getDataEntityType().getName(), 0);
    }

    private static DynamicObject resolve(DynamicObject obj, String entity, int depth) {
        Metadata meta = Metadata.of(entity);
        resolveFields(obj, meta, null, depth);
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                String entry = ((DynamicObjectCollection) v).getDynamicObjectType().getName();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolveFields(row, meta, entry, depth);
                }
            }
        }
        return obj;
    }

    private static void resolveFields(DynamicObject obj, Metadata meta, String entry, int depth) {
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
            String target = meta.basedata(entry, e.getKey());
            if (target == null || depth > 2) {
                continue;
            }
            Object v = e.getValue();
            Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            if (pk instanceof Number && ((Number) pk).longValue() != 0L) {
                DynamicObject raw = table(target).get(((Number) pk).longValue());
                if (raw != null) {
                    obj.values().put(e.getKey(), resolve(raw.copy(), target, depth + 1));
                }
            }
        }
    }

    /** Stores a copy of the object, giving it and its entry rows ids where they have none. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (isEmptyId(obj.getPkValue())) {
            obj.set("id", newId());
        }
        giveRowIds(obj, IDS);
        long id = ((Number) obj.getPkValue()).longValue();
        boolean isNew = !table(entity).containsKey(id);
        DynamicObject stored = unresolve(obj.copy(), entity);
        DynamicObject before = table(entity).put(id, stored);
        logUndo(() -> {
            if (before == null) {
                table(entity).remove(id);
            } else {
                table(entity).put(id, before);
            }
        });
        Seen.add((isNew ? "saved new " : "saved ") + entity + " " + id + " " + stored);
        return obj;
    }

    /** Seeds a row as the scenario gives it, without recording it as a change; entry rows get ids where they have none. */
    public static synchronized void seed(DynamicObject obj) {
        long id = ((Number) obj.getPkValue()).longValue();
        IDS.set(Math.max(IDS.get(), id));
        giveRowIds(obj, SEEDED_IDS);
        table(obj.getDataEntityType().getName()).put(id, obj);
    }

    private static void giveRowIds(DynamicObject obj, AtomicLong ids) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (isEmptyId(row.getPkValue())) {
                        row.set("id", ids.incrementAndGet());
                    }
                }
            }
        }
    }

    private static DynamicObject unresolve(DynamicObject obj, String entity) {
        Metadata meta = Metadata.of(entity);
        unresolveFields(obj, meta, null);
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                String entry = ((DynamicObjectCollection) v).getDynamicObjectType().getName();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    unresolveFields(row, meta, entry);
                }
            }
        }
        return obj;
    }

    private static void unresolveFields(DynamicObject obj, Metadata meta, String entry) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObject && meta.basedata(entry, e.getKey()) != null) {
                e.setValue(((DynamicObject) e.getValue()).getPkValue());
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        long id = Long.parseLong(pk.toString());
        DynamicObject removed = table(entity).remove(id);
        if (removed != null) {
            Seen.add("deleted " + entity + " " + pk);
            logUndo(() -> table(entity).put(id, removed));
        }
        return removed != null;
    }

    private static boolean isEmptyId(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk);
    }
}
