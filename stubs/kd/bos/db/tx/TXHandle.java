// Stand-in for the host platform's API (kd.bos): a transaction handle; a no-op here.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
        host.Seen.add("transaction marked for rollback");
    }

    @Override
    public void close() {
    }
}
