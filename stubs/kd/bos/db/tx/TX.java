// Stand-in for the host platform's API (kd.bos): opens transaction handles: required joins the thread's
// open transaction, requiresNew starts one of its own.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    public static TXHandle required() {
        return new TXHandle(false);
    }
}
