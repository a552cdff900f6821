// Stand-in for the host platform's API (kd.bos): a transaction handle. What the store wrote while
// its transaction was open is undone when it closes marked for rollback (host.Store keeps the log).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final host.Store.Tx tx;

    TXHandle(boolean requiresNew) {
        tx = host.Store.begin(requiresNew);
    }

    public void markRollback() {
        tx.markRollback();
        host.Seen.add("transaction marked for rollback");
    }

    @Override
    public void close() {
        host.Store.end(tx);
    }
}
