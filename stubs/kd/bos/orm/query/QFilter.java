// Stand-in for the host platform's API (kd.bos): a query condition, evaluated in memory by the
// store. Dotted paths go through references and entries (any row may match); and/or nest left to
// right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Evaluates conditions in memory rather than as database SQL. The filter's own condition is tested
 * first, then each nested and/or folds into the running result in the order added, so
 * a.or(b).and(c) means (a or b) and c.
 */
public class QFilter implements Serializable {
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the object meets this condition with its nested ones. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && f.test(obj) : result || f.test(obj);
        }
        return result;
    }

    public static boolean testAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        if ("1".equals(property) && "=".equals(cp)) {
            return value != null && "1".equals(value.toString());
        }
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        // Where a path reaches several values, such as a field of an entry, a positive operator
        // needs one value to match and a negative one needs all of them: with entry qty 5 and 0,
        // qty = 0 passes and qty != 0 fails. A path that reaches nothing is tested once as null.
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp);
        for (Object v : found) {
            boolean hit = matches(v);
            if (negative && !hit) {
                return false;
            }
            if (!negative && hit) {
                return true;
            }
        }
        return negative;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return values().stream().anyMatch(x -> same(v, x));
            case "not in":
                return values().stream().noneMatch(x -> same(v, x));
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "like":
                return v != null && like(v.toString(), String.valueOf(value));
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    private static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof Collection) {
            for (Object row : (Collection<?>) obj) {
                collect(row, path, out);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            if (obj instanceof Number && "id".equals(path)) {
                out.add(obj);
            }
            return;
        }
        DynamicObject d = (DynamicObject) obj;
        if (d.containsProperty(path)) {
            Object v = d.get(path);
            if (v instanceof Collection) {
                out.addAll((Collection<?>) v);
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            collect(d.get(path.substring(0, dot)), path.substring(dot + 1), out);
        }
    }

    private static boolean isNull(Object v) {
        return v == null || "".equals(v.toString().trim());
    }

    /**
     * References compare by primary key and booleans as the text 1 or 0, so a flag field can be
     * matched against "1".
     */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            // an empty reference or number is 0 in the database
            return a == b || isNull(a) && isNull(b) || "0".equals(String.valueOf(a == null ? b : a));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(String.valueOf(b));
    }

    private static boolean like(String s, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return s.matches(regex.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value) + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
