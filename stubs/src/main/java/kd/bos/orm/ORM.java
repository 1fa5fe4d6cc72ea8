// Stand-in of the platform class kd.bos.orm.ORM: id generation and counting on the in-memory store.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import standin.Reads;
import standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Reads.load(entityName, filters, null, 0, -1).length;
    }
}
