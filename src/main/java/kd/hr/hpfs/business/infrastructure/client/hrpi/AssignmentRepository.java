/*
 * Builds fixed field lists and filter sets for assignment-related HR entities and hands every read
 * to CommonRepository, so each method is one query that keeps no state of its own. Callers reach
 * the class through the shared instance. The only shared data are that instance and the IS_PRIMARY
 * filter, which the two primary-assignment lookups reuse. The empposorgrel queries run against the
 * same entity with the same field list and differ only in which flags they add.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 雇佣信息仓储类
 *
 */
public class AssignmentRepository {

    /**
     * Created eagerly; because the constructor is private, getInstance is the only way to get an
     * instance.
     */
    private static final AssignmentRepository ASSIGNMENT_REPOSITORY = new AssignmentRepository();

    private AssignmentRepository() {
    }

    public static AssignmentRepository getInstance() {
        return ASSIGNMENT_REPOSITORY;
    }

    /**
     * One static filter object shared by every call that needs primary assignments, so it is added
     * by placing it in a new filter array and never extended with and() on itself.
     */
    public static final QFilter IS_PRIMARY = new QFilter("isprimary", "=", "1");

    /**
     * 根据指定雇佣 ID 查询试用期信息
     *
     * @param assignmentId 雇佣
     * @return 返回结果
     */
    public DynamicObject getTrialperiod(long assignmentId) {
        // Returns one trial-period row for the assignment. Because the select list is non-empty,
        // CommonRepository runs a field-restricted queryOne rather than a full load. If several
        // rows match, the helper decides which one is returned.
        return CommonRepository.queryOne("hrpi_trialperiod", "id,assignment,startdate,enddate,probation,probationunit,preenddate,trialstartdate", new QFilter[]{
                new QFilter("assignment", "=", assignmentId)
        });
    }

    /**
     * 根据指定雇佣 ID 集合查询试用期信息
     *
     * @param assignmentIds 雇佣
     * @return 返回结果
     */
    public DynamicObject[] getTrialperiods(List<Long> assignmentIds) {
        // Batch form of getTrialperiod with the same fields. The 'in' filter yields one element
        // per matching trial period, so an assignment can appear zero or several times in the
        // result.
        return CommonRepository.query("hrpi_trialperiod", "id,assignment,startdate,enddate,probation,probationunit,preenddate,trialstartdate", new QFilter[]{
                new QFilter("assignment", "in", assignmentIds)
        });
    }

    /**
     * 根据雇佣 ID 集合查询雇佣任职经历信息
     *
     * @param assignmentIds 雇佣 ID
     * @return 返回结果
     */
    public DynamicObject[] getLatestPrimaryEmpposorgrel(List<Long> assignmentIds) {
        // Keeps primary, non-deleted rows flagged as latest in their sequence. Unlike
        // getPrimaryEmpposorgrel it does not require iscurrentdata, so rows that are latest but
        // not current can be included.
        return CommonRepository.query("hrpi_empposorgrel", "id,assignment,company,adminorg,position,job,postype,posstatus,employee,startdate,enddate,workplace,orgrelseq",
                new QFilter[]{
                        new QFilter("assignment", "in", assignmentIds),
                        new QFilter("isprimary", "=", "1"),
                        new QFilter("isdeleted", "=", "0"),
                        new QFilter("isseqlatestrecord", "=", "1")});
    }


    /**
     * 根据雇佣 ID 集合查询主任职经历
     *
     * @param assignmentIds 雇佣 ID
     * @return 返回结果
     */
    public DynamicObject[] getPrimaryEmpposorgrel(List<Long> assignmentIds) {
        // Same filters as getLatestPrimaryEmpposorgrel plus iscurrentdata = 1, which makes this
        // the narrowest of the empposorgrel batch queries in this class.
        return CommonRepository.query("hrpi_empposorgrel", "id,assignment,company,adminorg,position,job,postype,posstatus,employee,startdate,enddate,workplace,orgrelseq",
                new QFilter[]{
                        new QFilter("assignment", "in", assignmentIds),
                        new QFilter("isprimary", "=", "1"),
                        new QFilter("iscurrentdata", "=", "1"),
                        new QFilter("isdeleted", "=", "0"),
                        new QFilter("isseqlatestrecord", "=", "1")});
    }

    /**
     * 根据雇佣 ID 查询任职经历集合
     *
     * @param assignmentIds 雇佣 ID
     * @return DynamicObject[]
     */
    public DynamicObject[] getEmpposorgrelsWithAssignment(List<Long> assignmentIds) {
        // Only the latest-in-sequence flag is applied, so deleted and non-primary rows are kept.
        // Use the primary variants above when those must be excluded.
        return CommonRepository.query("hrpi_empposorgrel", "id,assignment,company,adminorg,position,job,postype,posstatus,employee,startdate,enddate,workplace,orgrelseq",
                new QFilter[]{new QFilter("assignment", "in", assignmentIds),
                        new QFilter("isseqlatestrecord", "=", "1")});
    }


    /**
     * 根据人员ID集合 获取主雇佣
     * @param employeeIds 人员ID
     * @return DynamicObject[]
     */
    public DynamicObject[] getPrimaryAssignments(Collection<Long> employeeIds) {
        // Filters on the employee list and the shared IS_PRIMARY filter. isdeleted and
        // assignmentstatus are selected but not filtered, so callers must check them on the
        // returned rows.
        return CommonRepository.query("hrpi_assignment", "id,org,adminorg,persongroup,employee,isprimary,isdeleted,assignmentstatus", new QFilter[]{
                new QFilter("employee", "in", employeeIds),
                IS_PRIMARY
        });
    }

    /**
     * 根据人员ID 获取主雇佣
     * @param employeeId 人员ID
     * @return DynamicObject
     */
    public DynamicObject getPrimaryAssignment(String selectProperties, Long employeeId) {
        // The caller chooses the fields. An empty selectProperties makes CommonRepository use
        // loadDynamicObject with the same filters instead of queryOne.
        return CommonRepository.queryOne("hrpi_assignment",selectProperties,new QFilter[]{
                new QFilter("employee","=",employeeId),
                IS_PRIMARY
        });
    }

    /**
     * 获取人员某任职类型的当前有效的主任职经历
     * @param employeeId
     * @param posTypeId
     * @return DynamicObject
     */
    public DynamicObject getPrimaryPostypeEmpposorgrel(long employeeId, long posTypeId) {
        // Narrows by employee and position type together with the primary and latest-in-sequence
        // flags. isdeleted and iscurrentdata are not checked here.
        return CommonRepository.queryOne("hrpi_empposorgrel", "id,assignment,company,adminorg,position,job,postype,posstatus,employee,startdate,enddate,workplace,orgrelseq", new QFilter[]{
                new QFilter("employee","=",employeeId),
                new QFilter("postype","=",posTypeId),
                new QFilter("isprimary","=","1"),
                new QFilter("isseqlatestrecord","=","1")
        });
    }
    /**
     * 根据雇佣ID和任职类型获取雇佣任职经历
     * @param assignmentIds
     * @param posTypeId
     * @return
     */
    public DynamicObject[] getEmpposorgrelByAssignID( List<Long> assignmentIds,long posTypeId) {
        // Only assignment and position type are filtered, so every row of that type is returned,
        // whatever its deleted, current or sequence flags.
        return CommonRepository.query("hrpi_empposorgrel", "id,assignment,company,adminorg,position,job,postype,posstatus,employee,startdate,enddate,workplace,orgrelseq", new QFilter[]{
                new QFilter("assignment","in",assignmentIds),
                new QFilter("postype","=",posTypeId)
        });
    }

    /**
     * 根据人员ID  获取任职经历集合
     * @param employeeIds 人员ID
     * @return DynamicObject[]
     */
    public DynamicObject[] getEmpposorgrelsByEmpID( List<Long> employeeIds) {
        // Compares the flags to Boolean.FALSE where the other queries use the string "0". Rows
        // tied to a quit assignment are dropped. workplace and orgrelseq are not selected, so they
        // cannot be read from these results.
        return CommonRepository.query("hrpi_empposorgrel", "id,assignment,company,adminorg,position,job,postype,posstatus,employee,startdate,enddate", new QFilter[]{
                new QFilter("employee", "in", employeeIds),
                new QFilter("isdeleted","=",Boolean.FALSE),
                new QFilter("isquitassignment","=",Boolean.FALSE),
        });
    }



}
