// Stand-in for the host platform's transaction handle; a no-op, as the stand-in has no transactions.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {}
}
