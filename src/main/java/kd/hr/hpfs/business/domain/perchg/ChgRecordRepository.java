/*
 * Gives static access to change records in hpfs_chgrecord: single lookups by id or filter, bulk
 * loads, saving, and turning a set of record ids into employee ids for one change category.
 */
package kd.hr.hpfs.business.domain.perchg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ChgRecordRepository {

    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    public static DynamicObject queryOneById(String selectField, Long id) {
        QFilter qFilter = new QFilter("id", "=", id);

        // An id lookup is a one-filter call to queryOneByFilter, so both paths share the same
        // helper query.
        return queryOneByFilter(selectField, new QFilter[] {qFilter});
    }

    public static DynamicObject queryOneByFilter(String selectField, QFilter[] qFilters) {
        return RECORD_HELPER.queryOne(selectField, qFilters);
    }

    public static DynamicObject[] load(String selectField, QFilter[] qFilters) {
        // Loads only the listed fields for every record matching the filters.
        return RECORD_HELPER.load(selectField, qFilters);
    }

    public static DynamicObject[] load(QFilter[] qFilters) {
        // Without a field list, whole record objects are loaded for the matching filters.
        return RECORD_HELPER.loadDynamicObjectArray(qFilters);
    }

    public static void save(DynamicObject[] dys) {
        RECORD_HELPER.save(dys);
    }

    //通过ChgRecordIdList查询雇员信息变更类变动记录对应的雇员id
    public static List<Long> getEmpInfoChangeRecordMapByChgRecordId(List<Long> chgRecordIdList){

        // Reads only employee.id, for records whose id is in the given list and whose category id
        // equals 1240.
        DynamicObject[] chgRecordArr = RECORD_HELPER.queryOriginalArray(
            "employee.id",
            new QFilter[]{
                new QFilter("id", "in", chgRecordIdList),
                new QFilter("chgcategory.id", "=", 1240L) //雇员信息变更
        });

        // Ids equal to 0 are dropped and duplicates are kept, so two records for one employee
        // return that employee's id twice.
        return Arrays.stream(chgRecordArr)
            .map(dy -> dy.getLong("employee.id"))
            .filter(empId -> empId != 0)
            .collect(Collectors.toList());
    }

}
