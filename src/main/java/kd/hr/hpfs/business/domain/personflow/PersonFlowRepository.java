/*
 * Thin access layer over the hpfs_personflow entity. One shared helper creates empty records,
 * saves a collection, updates an array and queries selected fields with filters, and every method
 * passes its arguments straight to that helper.
 */
package kd.hr.hpfs.business.domain.personflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonFlowRepository {

    private static final HRBaseServiceHelper PERSON_FLOW_HELPER = new HRBaseServiceHelper("hpfs_personflow");

    public static DynamicObject generate() {
        return PERSON_FLOW_HELPER.generateEmptyDynamicObject();
    }

    public static void save(DynamicObjectCollection dyCols) {
        PERSON_FLOW_HELPER.save(dyCols);
    }

    public static void update(DynamicObject[] dyCols) {
        PERSON_FLOW_HELPER.update(dyCols);
    }

    public static DynamicObject[] query(String fields, QFilter[] filters) {
        return PERSON_FLOW_HELPER.query(fields, filters);
    }
}
