/*
 * Saves one blacklist log object in its own new transaction, so the save commits or rolls back
 * apart from any transaction the caller holds.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIBlackListLogRepository {

    private static final Log LOG = LogFactory.getLog(HRPIBlackListLogRepository.class);

    protected static final HRBaseServiceHelper blackListLogHelper = new HRBaseServiceHelper("hrpi_blacklistlog");

    public static DynamicObject saveBlackListLog(DynamicObject dynamicObject) {
        try(TXHandle txHandle = TX.requiresNew()) {
            try {
                blackListLogHelper.saveOne(dynamicObject);
                return dynamicObject;
            } catch (Exception ex) {
                // On any save failure the cause is logged, the new transaction is marked for
                // rollback and null is returned instead of an exception, so callers must check for
                // null.
                LOG.error("HRPIBlackListLogRepository.saveBlackListLog failed", ex);
                txHandle.markRollback();
                return null;
            }
        }
    }
}
