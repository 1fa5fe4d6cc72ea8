/*
 * Saves one blacklist log object in its own new transaction, so the save commits or rolls back
 * apart from any transaction the caller holds.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIBlackListLogRepository {

    protected static final HRBaseServiceHelper blackListLogHelper = new HRBaseServiceHelper("hrpi_blacklistlog");

    public static DynamicObject saveBlackListLog(DynamicObject dynamicObject) {
        try(TXHandle txHandle = TX.requiresNew()) {
            try {
                blackListLogHelper.saveOne(dynamicObject);
                return dynamicObject;
            } catch (Exception ex) {
                // On any save failure the new transaction is marked for rollback and null is
                // returned instead of an exception, so callers must check for null.
                txHandle.markRollback();
                return null;
            }
        }
    }
}
