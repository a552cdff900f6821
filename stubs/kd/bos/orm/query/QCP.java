// Stand-in for the host platform's API (kd.bos): the compare operators of a QFilter.
package kd.bos.orm.query;

public final class QCP {
    /**
     * Only four operators are defined in this stub, while the platform's QCP also has others such
     * as like and not_in; this stub's QFilter still accepts those as plain strings.
     */
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String large_than = ">";

    private QCP() {
    }
}
