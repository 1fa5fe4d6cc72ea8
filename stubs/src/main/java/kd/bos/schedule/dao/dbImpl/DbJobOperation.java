// Stand-in of the platform class kd.bos.schedule.dao.dbImpl.DbJobOperation: hands out new job group numbers.
package kd.bos.schedule.dao.dbImpl;

import java.util.concurrent.atomic.AtomicLong;

public class DbJobOperation {
    private static final AtomicLong GROUPS = new AtomicLong();

    /** A group number higher than any handed out before. */
    public static long getGroupMax() {
        return GROUPS.incrementAndGet();
    }
}
