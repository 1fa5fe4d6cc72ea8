// Stand-in of the platform class kd.bos.service.upgrade.IUpgradeService: a step run after an upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
