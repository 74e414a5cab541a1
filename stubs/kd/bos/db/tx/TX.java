// Stand-in for the host platform's transaction scopes; a no-op, as the stand-in has no transactions.
package kd.bos.db.tx;

public final class TX {
    public static TXHandle notSupported() { return new TXHandle(); }
}
