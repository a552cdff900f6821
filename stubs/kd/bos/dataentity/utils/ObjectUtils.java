// Stand-in for the host platform's API (kd.bos): object checks.
package kd.bos.dataentity.utils;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null, an empty string, collection, map or array. */
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
                || o instanceof java.util.Collection && ((java.util.Collection<?>) o).isEmpty()
                || o instanceof java.util.Map && ((java.util.Map<?, ?>) o).isEmpty()
                || o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }
}
