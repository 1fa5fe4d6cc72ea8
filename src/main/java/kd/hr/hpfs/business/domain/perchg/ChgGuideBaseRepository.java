/*
 * Looks up change-guide base data in hpfs_chgguidebase by primary key, by filters, or by change
 * action and carrier. All lookups go through a singleton that holds one shared helper.
 */
package kd.hr.hpfs.business.domain.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.domain.utils.RepositoryUtils;

/**
 * @Description 人事变动指引基础数据
 */
public class ChgGuideBaseRepository {

    private static final HRBaseServiceHelper CHG_GUIDE_HELPER = new HRBaseServiceHelper("hpfs_chgguidebase");
    private static final ChgGuideBaseRepository CHG_GUIDE_BASE_REPOSITORY = new ChgGuideBaseRepository();

    public static ChgGuideBaseRepository getInstance() {
        return CHG_GUIDE_BASE_REPOSITORY;
    }

    public DynamicObject queryOne(String selectFields, long id) {
        // Reads the listed fields of the single record with primary key id.
        return CHG_GUIDE_HELPER.queryOne(selectFields, id);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] qFilters) {
        return CHG_GUIDE_HELPER.loadDynamicObject(qFilters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        // Loads full objects for every primary key in pkArray in one call.
        return CHG_GUIDE_HELPER.loadDynamicObjectArray(pkArray);
    }

    /**
     * 根据变动动作和承载对象查询业务指引
     */
    public DynamicObject queryGuideBaseByAction(long chgActionId,  String carrier) {
        String selectFields = "chgrule, chgevent, carrier,entryentity";
        // A guide matches only when its action id, its carrier and the RepositoryUtils.isEnable()
        // condition all hold; the three filters go into one queryOne call.
        QFilter chgActionQFilter = new QFilter("chgaction", "=", chgActionId);
        QFilter actionCarrier = new QFilter("carrier", "=", carrier);
        // The call is routed through getInstance() rather than this, so it always uses the shared
        // singleton.
        return ChgGuideBaseRepository.getInstance().queryOne(selectFields, new QFilter[] {chgActionQFilter, RepositoryUtils.isEnable(), actionCarrier});
    }

}
