/*
 * Loads every row of a bill entity named by a subclass and copies the boid of each referenced base
 * data object into a companion field named after that field plus "bo". It then lets the upgradeVid
 * hook rewrite the array and saves it back, in pages of 1000 when the row count calls for it. The
 * subclass supplies the entity, the select string and the header and entry field names; all
 * defaults are empty. getVidByBoid, fed by the two map builders, turns a boid into the version id
 * in force on a date. After the run the job and schedule behind taskId are disabled, so the
 * upgrade runs once.
 */
package kd.hr.hpfs.business.application.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class AbstractUpgradeBoidTask extends AbstractTask {
    private static final String BOID = "boid";
    private static final String BO = "bo";
    private static final int batchSize = 1000;
    /**
     * Matches every row whose id is zero or more; the same filter drives both the count and the
     * loads, so the two agree.
     */
    private static final QFilter allIdQfilter = new QFilter("id", QCP.large_equals, 0L);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        int count = getAllBillCount();
        // Batch path: with 2500 rows, maxloopCount is 2 and pages 0, 1 and 2 of 1000 rows each are
        // loaded in id order. Each page goes through boid, vid and save before the next page is
        // read.
        if(count > batchSize){
            int maxloopCount = count / batchSize;
            for(int i = 0; i < (maxloopCount + 1); i++){
                DynamicObject[] batchDyArr = BusinessDataServiceHelper.load(getBillEntity(), getBillFiledStr(), new QFilter[]{allIdQfilter}, "id",i,batchSize);
                if(batchDyArr != null){
                    DynamicObject[] billDyArr = upgradeBoid(batchDyArr);
                    DynamicObject[] billDyArrNew = upgradeVid(billDyArr);
                    saveBatchBill(billDyArrNew);
                }
            }
        }else {
            DynamicObject[] dyArr = BusinessDataServiceHelper.load(getBillEntity(), getBillFiledStr(), new QFilter[]{allIdQfilter});
            if(dyArr != null){
                DynamicObject[] billDyArr = upgradeBoid(dyArr);
                DynamicObject[] billDyArrNew = upgradeVid(billDyArr);
                saveBatchBill(billDyArrNew);
            }
        }
        // Disabling runs only after every page is saved; an exception earlier leaves the job
        // enabled, so it runs again on its next trigger.
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

    public String getBillEntity(){
        return "";
    }

    /**
     * Select string for both loads; the header and entry fields that upgradeBoid reads and writes
     * come from objects loaded with it.
     */
    public String getBillFiledStr(){
        return "";
    }

    public List<String> getFieldList(){
        return new ArrayList<>();
    }

    /**
     * Keys are entry names on the bill, values are the base data fields inside each row of that
     * entry.
     */
    public Map<String, List<String>> getEntryFieldListMap(){
        return new HashMap<>();
    }

    public int getAllBillCount(){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getBillEntity());
        return hrBaseServiceHelper.count(getBillEntity(), new QFilter[]{allIdQfilter});
    }

    public void saveBatchBill(DynamicObject[] billDyArr){
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getBillEntity());
        hrBaseServiceHelper.save(billDyArr);
    }

    /**
     * Hook run after upgradeBoid and before saving; the default passes the array through
     * unchanged.
     */
    public DynamicObject[] upgradeVid(DynamicObject[] batchDyArr) {
        return batchDyArr;
    }

    /**
     * Works in place and returns the same array: for a header field "org" holding a referenced
     * object, "orgbo" is set to that object's boid. Empty references are skipped and leave the
     * companion field as it was. Entry fields get the same treatment on every row of each named
     * entry.
     */
    public DynamicObject[] upgradeBoid(DynamicObject[] billDyArr){
        List<String> fieldList = getFieldList();
        Map<String, List<String>> entryFieldListMap = getEntryFieldListMap();
        Arrays.stream(billDyArr).forEach(billDy ->{
            fieldList.forEach(field ->{
                DynamicObject dy = billDy.getDynamicObject(field);
                if (dy != null) {
                    billDy.set(field + BO, dy.getLong(BOID));
                }
            });
            entryFieldListMap.forEach((entry, entryFieldList) -> {
                DynamicObjectCollection entryCollection = billDy.getDynamicObjectCollection(entry);
                if (entryCollection != null) {
                    entryCollection.forEach(entryDy -> {
                        entryFieldList.forEach(entryField ->{
                            DynamicObject dy = entryDy.getDynamicObject(entryField);
                            if(dy != null) {
                                entryDy.set(entryField + BO, dy.getLong(BOID));
                            }
                        });
                    });
                }
            });
        });
        return billDyArr;
    }

    /**
     * Returns the id of the first version listed for the boid whose bsed and bsled both bound the
     * date, ends included. When the boid has no versions, or none covers the date, the boid itself
     * is returned.
     */
    public long getVidByBoid(long boid, Date bEffectivedate, Map<Long, List<DynamicObject>> boidAndDyListMap) {
        List<DynamicObject> dynamicObjects = boidAndDyListMap.get(boid);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return boid;
        }
        for (DynamicObject dy : dynamicObjects) {
            Date bsed = dy.getDate("bsed");
            Date bsled = dy.getDate("bsled");
            // The date is cut to its day before comparing, so a time of day on the last valid day
            // still falls inside bsled; repeating this on later passes changes nothing.
            bEffectivedate = HRDateTimeUtils.splitYYYY_MM_DD(bEffectivedate);
            // A version missing either bound, or a null date, never matches.
            if (bsed == null || bsled == null || bEffectivedate == null) {
                continue;
            }
            if (bEffectivedate.getTime() <= bsled.getTime() && bEffectivedate.getTime() >= bsed.getTime()) {
                return dy.getLong("id");
            }
        }
        return boid;
    }

    public Map<Long, List<DynamicObject>> getAdminorgMapByIdSet(Set<Long> allAdminorgBoidList) {
        // 获取组织boid FW
        HRBaseServiceHelper adminorgServiceHelper = new HRBaseServiceHelper("haos_adminorghrf7");
        String adminorgFieldStr = "id,boid,sourcevid,bsed,bsled";
        QFilter adminorgboidQfilter = new QFilter("boid", QCP.in, allAdminorgBoidList);
        // Only rows in the effecting data status with iscurrentversion equal to "0" are read, then
        // grouped by boid into the map getVidByBoid expects.
        QFilter dataStatusQFilter = new QFilter("datastatus", QCP.equals, HisModelDataStatusEnum.EFFECTING.getStatus());
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        DynamicObject[] adminorgDyArr = adminorgServiceHelper.queryOriginalArray(adminorgFieldStr, new QFilter[]{adminorgboidQfilter, dataStatusQFilter, isCurrentVersionQFilter});
        return Arrays.stream(adminorgDyArr).collect(Collectors.groupingBy(dy -> dy.getLong(BOID)));
    }

    /**
     * Same query and grouping as the admin org map, against the position entity.
     */
    public Map<Long, List<DynamicObject>> getPositionMapByIdSet(Set<Long> allPositionBoidList) {
        // 获取岗位boid FW
        HRBaseServiceHelper positionServiceHelper = new HRBaseServiceHelper("hbpm_positionhrf7");
        String positionFieldStr = "id,boid,sourcevid,bsed,bsled";
        QFilter positionboidQfilter = new QFilter("boid", QCP.in, allPositionBoidList);
        QFilter dataStatusQFilter = new QFilter("datastatus", QCP.equals, HisModelDataStatusEnum.EFFECTING.getStatus());
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        DynamicObject[] positionDyArr = positionServiceHelper.queryOriginalArray(positionFieldStr, new QFilter[]{positionboidQfilter, dataStatusQFilter, isCurrentVersionQFilter});
        return Arrays.stream(positionDyArr).collect(Collectors.groupingBy(dy -> dy.getLong(BOID)));
    }
}
