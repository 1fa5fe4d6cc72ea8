// Stand-in of the platform class kd.bos.db.tx.TX: opens transaction scopes (see TXHandle).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle notSupported() {
        return new TXHandle("notSupported");
    }
}
