// Stand-in of the platform class kd.bos.db.tx.TXHandle: a transaction scope; the in-memory store has no rollback, so a marked rollback is only recorded.
package kd.bos.db.tx;

import standin.Recorder;

public class TXHandle implements AutoCloseable {
    private final String propagation;

    TXHandle(String propagation) {
        this.propagation = propagation;
    }

    public void markRollback() {
        Recorder.record("rollback", propagation);
    }

    @Override
    public void close() {
        // nothing to commit: the store writes at once
    }
}
