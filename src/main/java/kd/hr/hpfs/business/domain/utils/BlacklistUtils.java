/*
 * Records blacklist add, remove and modify operations as log entities, and serves blacklist
 * lookups and employee departure data. A log save runs through saveBlacklistOperationLog.
 * assembleLogParams flattens the page entity and its original into a map keyed by log field names.
 * For modifications, assembleModifyEntry, changedField and compareIsChange build before/after rows
 * for each changed field. saveBlackListLog then turns that map into an hrpi_blacklistlog entity
 * with getBlackListLog and addEntryEntity and hands it to the repository. queryOutEmpInfoByEmpId
 * must run getQuitBaseInfoFromErman before getFieldFromHtmAdvance, because the second fills in
 * maps the first creates; the only shared state is the logger.
 */
package kd.hr.hpfs.business.domain.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HRPIBlackListLogRepository;
import kd.hr.hpfs.business.infrastructure.client.hrpi.HRPIBlackListRepository;
import kd.hr.hpfs.common.enums.BlackListLogEnum;
import kd.hrmp.hrpi.business.application.service.IAssignmentApplicationService;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.enums.BlackListPageEnum;

/**
 * Stateless holder of static helpers; every method works only on its arguments and on the
 * repositories and services it calls.
 */
public class BlacklistUtils {

    private static final Log LOG = LogFactory.getLog(BlacklistUtils.class);

    /**
     *  保存黑名单操作日志
     * @param operateType 1-增加 2-删除 3-修改
     * @param dy 页面操作dy
     * @param sourceDy 原值dy
     * @return 保存结果
     */
    public static Map<String,Object> saveBlacklistOperationLog(String operateType, DynamicObject dy, DynamicObject sourceDy) {
        //解析参数
        Map<String, Object> map = assembleLogParams(operateType, dy, sourceDy);
        //保存黑名单操作日志
        // Failures inside saveBlackListLog come back in the map instead of being thrown, but
        // assembleLogParams runs first and is not guarded: sourceDy must be non-null for operation
        // "2" and "3", or the call throws before any map is returned.
        return saveBlackListLog(map);
    }


    /**
     *  组装、解析参数，将其封装成统一格式
     * @param operationType 操作类型
     * @param dynamicObject 页面操作dy
     * @return 统一格式的map
     */
    private static Map<String, Object> assembleLogParams(String operationType, DynamicObject dynamicObject, DynamicObject sourceDy) {
        // These common fields are written for every operation code, including unknown ones;
        // creator is the current request user's id, not a user entity.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("operation",operationType);
        paramMap.put("creator", RequestContext.get().getCurrUserId());
        paramMap.put("createtime", new Date());
        paramMap.put("personname", dynamicObject.getString("name"));
        paramMap.put("personnumber", dynamicObject.getString("number"));
        paramMap.put("issysperson", dynamicObject.getBoolean("issysperson"));
        paramMap.put("source", dynamicObject.getString("datasource"));
        paramMap.put("empnumber", dynamicObject.getString("empnumber"));
        // Operation codes are compared as strings; any code other than "1", "2" or "3" leaves
        // operationreason and description unset, and saveBlackListLog then decides whether the
        // code is accepted at all.
        switch (operationType){
            case "1":
                paramMap.put("operationreason",dynamicObject.getString("toreason.name"));
                paramMap.put("description", dynamicObject.getString("reasondetail"));
                break;
            case "2":
                // Removal data is read from sourceDy, not the page entity: the removereason
                // base-data name is preferred and the free-text rmreasonstr is used only when that
                // name is empty.
                paramMap.put("operationreason", HRStringUtils.isEmpty(sourceDy.getString("removereason.name"))?
                        sourceDy.getString("rmreasonstr"):sourceDy.getString("removereason.name"));
                paramMap.put("description", sourceDy.getString("rmreasondetail"));
                break;
            case "3":
                // For a modification the reason is a fixed localized label rather than a value
                // from the data, and the user's own explanation goes into description.
                paramMap.put("operationreason", ResManager.loadKDString("修改","BlackListForPageUtils_1",
                        "hrmp-hrpi-business",new Object[0]));
                paramMap.put("description", dynamicObject.getString("modifyreason"));
                // Only this branch puts entryentity in the map, and addEntryEntity throws when an
                // update log lacks it, so operation "3" always needs it.
                paramMap.put("entryentity", assembleModifyEntry(dynamicObject, sourceDy));
                break;
            default:
                break;
        }
        return paramMap;
    }

    /**
     *  组装更改内容分录
     * @param dataEntity 页面操作dy
     * @param sourceDy 原值dy
     * @return 分录集合
     */
    private static List<Map<String, String>> assembleModifyEntry(DynamicObject dataEntity, DynamicObject sourceDy) {
        List<Map<String, String>> resultList = new ArrayList<>();
        //判断是不是系统人员，
        boolean isSysPerson = dataEntity.getBoolean("issysperson");
        // System persons are compared only on toreason and reasondetail; other persons are also
        // compared on personal fields and on their card entries.
        if (isSysPerson){
            //获取修改后的不予聘用原因
            resultList = changedField("toreason", dataEntity, sourceDy, resultList, Boolean.TRUE);
            //获取修改后的详情说明
            resultList = changedField("reasondetail", dataEntity, sourceDy, resultList, Boolean.FALSE);
        }else{
            //获取修改后的姓名
            resultList = changedField("name", dataEntity, sourceDy, resultList, Boolean.FALSE);
            //获取修改后的电话
            resultList = changedField("phone", dataEntity, sourceDy, resultList, Boolean.FALSE);
            //获取修改后的邮箱
            resultList = changedField("email", dataEntity, sourceDy, resultList, Boolean.FALSE);
            //获取修改后的性别
            resultList = changedField("gender", dataEntity, sourceDy, resultList, Boolean.TRUE);
            //获取修改后的民族
            resultList = changedField("nation", dataEntity, sourceDy, resultList, Boolean.TRUE);
            //获取修改后的不予聘用原因
            resultList = changedField("toreason", dataEntity, sourceDy, resultList, Boolean.TRUE);
            //获取修改后的详情说明
            resultList = changedField("reasondetail", dataEntity, sourceDy, resultList, Boolean.FALSE);
            //获取修改前的卡号信息
            DynamicObjectCollection oriEntryEntity = sourceDy.getDynamicObjectCollection("entryentity");
            // Both card lists are rendered to one text each, so the comparison below yields at
            // most one "cardinfo" row rather than one row per card.
            StringBuilder oriCardInfo = new StringBuilder();
            StringBuilder newCardInfo = new StringBuilder();
            DynamicObjectCollection newEntryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // Each card row becomes "typeName-number" plus CRLF, e.g. two rows give
            // "ID-123\r\nPassport-X9\r\n"; cardnumber must be non-null on every row because it is
            // trimmed.
            if (oriEntryEntity != null && oriEntryEntity.size() != 0) {
                for (DynamicObject dy : oriEntryEntity) {
                    //卡类型
                    String mainCardType = dy.getString("cardtype.name");
                    //卡证号码
                    String mainCardNum = dy.getString("cardnumber").trim();
                    String oriMainCardInfo = mainCardType + "-" + mainCardNum;
                    oriCardInfo.append(oriMainCardInfo);
                    oriCardInfo.append("\r\n");
                }
            }
            // Same rendering as for the original rows, so an unchanged list produces identical
            // text; reordering rows changes the text and therefore counts as a change.
            if (newEntryEntity != null && newEntryEntity.size() != 0) {
                for (DynamicObject dy : newEntryEntity) {
                    //卡类型
                    String mainCardType = dy.getString("cardtype.name");
                    //卡证号码
                    String mainCardNum = dy.getString("cardnumber").trim();
                    String newMainCardInfo = mainCardType + "-" + mainCardNum;
                    newCardInfo.append(newMainCardInfo);
                    newCardInfo.append("\r\n");
                }
            }
            // An empty collection on both sides gives two empty strings, so no row is added.
            compareIsChange(oriCardInfo.toString(), newCardInfo.toString(), "cardinfo", resultList);
        }

        return resultList;
    }

    /**
     *  获取更改后的字段值放到分录中
     * @param field 字段名
     * @param dataEntity 页面操作dy
     * @param sourceDy 原值dy
     * @param list 分录集合
     * @param isBaseData 是否为基础资料
     * @return 分录集合
     */
    private static List<Map<String, String>> changedField(String field, DynamicObject dataEntity,
                                                 DynamicObject sourceDy,List<Map<String, String>> list, Boolean isBaseData) {


        StringBuilder fieldName = new StringBuilder(field);
        // Base-data fields are compared by their display name, e.g. "gender" reads "gender.name",
        // so the log stores readable text; the row still uses the bare field key for its label.
        if (isBaseData == true){
            fieldName.append(".name");
        }
        String afterName = dataEntity.getString(fieldName.toString());
        String beforeName = sourceDy.getString(fieldName.toString());
        // Arguments are passed before-then-after, matching the updatebefore/updateafter columns
        // compareIsChange fills.
        compareIsChange(beforeName, afterName, field, list);

        return list;
    }

    /**
     * Appends a row only when the two values differ; the label comes from BlackListPageEnum using
     * the bare key, so "toreason" rather than "toreason.name" and "cardinfo" for the card text.
     */
    private static void compareIsChange(String oriValue, String updateValue, String field, List<Map<String, String>> list) {
        if (!HRStringUtils.equals(updateValue, oriValue)) {
            Map<String, String> map = new HashMap<>(3);
            //字段名称
            map.put("fieldname", BlackListPageEnum.getValueByKey(field));
            //更新前
            map.put("updatebefore", oriValue);
            //更新后
            map.put("updateafter", updateValue);
            list.add(map);
        }
    }

    /**
     * 保存黑名单日志
     * @param params 封装成统一格式的参数
     * @return 保存结果
     */
    public static Map<String, Object> saveBlackListLog(Map<String, Object> params) {

        // The result starts as a failure, so every early return and every caught exception reports
        // failure; only a completed save switches it to success.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put("success", Boolean.FALSE);
        result.put("ErrMsg", "saveBlackListLog is fail !!!");
        result.put("data", null);


        // A null map returns the failure result without logging anything.
        if (params == null) {
            return result;
        }

        try {
            String operation = (String)params.get("operation");
            //添加、删除和修改
            Set<String> operationSet = Sets.newHashSet(BlackListLogEnum.ADD.getValue(),
                    BlackListLogEnum.REMOVE.getValue(),
                    BlackListLogEnum.UPDATE.getValue());
            // Codes outside the ADD, REMOVE and UPDATE set return failure without creating or
            // saving an entity.
            if(!operationSet.contains(operation)){
                return result;
            }

            DynamicObject dynamicObject = getBlackListLog(params,operation);
            // Only update logs carry detail rows; add and remove logs are saved with just the
            // header fields.
            if(BlackListLogEnum.UPDATE.getValue().equals(operation)){
                addEntryEntity(params, dynamicObject);
            }

            // The entity is fully populated, including update rows, before this single save call.
            // The repository returns null when the save failed and was rolled back.
            if (HRPIBlackListLogRepository.saveBlackListLog(dynamicObject) == null) {
                return result;
            }

            result.put("success", Boolean.TRUE);
            result.put("ErrMsg", null);
            result.put("data", null);
            return result;
        } catch (Exception e) {
            LOG.error("handleSaveInfoSyncError", e);
        }
        return result;
    }

    private static void addEntryEntity(Map<String, Object> params, DynamicObject dynamicObject) {
        // A missing list throws, but an empty list is accepted and saves an update log with no
        // rows.
        if(params.get("entryentity")==null){
            throw new KDBizException(ResManager.loadKDString("黑名单日志分录参数为空。", "BlackListLogServiceImpl_0",
                    "hrmp-hrpi-business", new Object[0]));
        }

        List<Map<String, String>> list = (List<Map<String, String>>)params.get("entryentity");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        for(Map<String, String> map : list){
            // Each row is created from the collection's own row type, and operationname is stamped
            // with the UPDATE value for every row.
            DynamicObject tmpDynamicObject = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            tmpDynamicObject.set("fieldname",map.get("fieldname"));
            tmpDynamicObject.set("updatebefore",map.get("updatebefore"));
            tmpDynamicObject.set("updateafter",map.get("updateafter"));
            tmpDynamicObject.set("operationname",BlackListLogEnum.UPDATE.getValue());
            dynamicObjectCollection.add(tmpDynamicObject);
        }

    }

    private static DynamicObject getBlackListLog(Map<String, Object> params,String operation) {
        // Builds a fresh hrpi_blacklistlog entity from the flat map; map keys are copied
        // one-to-one into same-named fields.
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hrpi_blacklistlog"));
        //操作编号：时间戳加三位随机数
        SecureRandom random = new SecureRandom();
        // The number is a 17-digit yyyyMMddHHmmssSSS timestamp plus nextInt(900)+100, which is
        // always 100 to 999 and so always three digits, giving 20 characters; logs created in the
        // same millisecond differ only by that suffix.
        String number = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Instant.now().toEpochMilli()) +
                (random.nextInt(900) + 100);

        dynamicObject.set("number",number);
        //操作类型
        dynamicObject.set("operation",operation);
        //操作人
        dynamicObject.set("creator",params.get("creator"));
        dynamicObject.set("personname",params.get("personname"));
        dynamicObject.set("issysperson",params.get("issysperson"));
        dynamicObject.set("empnumber",params.get("empnumber"));
        // createtime is copied only when present, so a map without it leaves the entity's own
        // default in place.
        if(params.get("createtime") !=null){
            //操作时间
            dynamicObject.set("createtime",params.get("createtime"));
        }
        //人员编号
        dynamicObject.set("personnumber",params.get("personnumber"));
        //操作原因详情
        dynamicObject.set("description",params.get("description"));
        //操作原因
        dynamicObject.set("operationreason",params.get("operationreason"));
        //来源
        dynamicObject.set("source",params.get("source"));
        return dynamicObject;
    }

    /**
     * Builds the open parameters; targetKey is set only when non-empty, and custom parameters are
     * copied one by one, so an empty or null map adds none.
     */
    public static FormShowParameter showFormParam(ShowType showType, String formId, Map<String, Object> customParam, String targetKey) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(showType);
        if(HRStringUtils.isNotEmpty(targetKey)){
            formShowParameter.getOpenStyle().setTargetKey(targetKey);
        }
        if(!CollectionUtils.isEmpty(customParam)){
            Set<Map.Entry<String, Object>> entries = customParam.entrySet();
            entries.stream().forEach(entry -> {
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            });
        }
        return formShowParameter;
    }

    /**
     * The close callback is attached only when it is non-empty, so the view opens the form without
     * a callback when none is given.
     */
    public static void showForm(FormShowParameter formShowParameter, IFormView view, CloseCallBack closeCallBack){
        if (!HRObjectUtils.isEmpty(closeCallBack)) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(formShowParameter);
    }

    /**
     * Returns an empty list rather than null when nothing matches, on both the name and no-name
     * paths.
     */
    public static List<Map<String, Object>> queryBlackListByCardInfo(String name, Long cardId, String cardNumber) {
            /* 如果姓名传入不为空，查询条件设置由：卡类型+卡证号码 改成（并且）：
            姓名+卡类型+卡证号码  */
        //卡类型过滤条件
        QFilter cardTypeFilter = new QFilter("entryentity.cardtype", "=", cardId);
        //卡证号码过滤条件
        QFilter cardNumFilter = new QFilter("entryentity.cardnumber", "=", cardNumber);
        // With an empty name the lookup matches on card type and card number alone.
        if(validateNameIsEmpty(name)){
            QFilter[] qFilters = {cardTypeFilter, cardNumFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", qFilters);
            if(dynamicObjects == null || dynamicObjects.length == 0){
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        }

        //姓名过滤条件
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter[] qFilters = {nameFilter, cardTypeFilter, cardNumFilter};
        // The name filter is added alongside the two card filters in one array.
        return queryAndTransferResult(qFilters);
    }

    private static List<Map<String, Object>> queryAndTransferResult(QFilter[] filters) {
        DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", filters);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        return resultTransferList(dynamicObjects);
    }

    /**
     * Null and empty arrays both yield an empty list, so callers never receive null.
     */
    private static List<Map<String, Object>> resultTransferList(DynamicObject[] dynamicObjects) {
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return new ArrayList<>();
        }
        List<Map<String, Object>> resultList = new ArrayList<>(dynamicObjects.length);
        for(DynamicObject dy : dynamicObjects){
            resultList.add(dyToMap(dy));
        }
        return resultList;
    }

    /**
     * Base-data fields are flattened to their names and employee to its id; creator here is the
     * creator's name, unlike the id stored in log maps.
     */
    private static Map<String,Object> dyToMap(DynamicObject dy) {
        Map<String,Object> dyMap = new HashMap<>(1);
        //封装结果，id，name,maincardtype,maincardnumber,cardtype,cardnumber,empnumber phone email gender nation toreason reasondetail
        //查出来的结果放入map
        dyMap.put("id", dy.getLong("id"));
        dyMap.put("name", dy.getString("name"));
        dyMap.put("empnumber", dy.getString("empnumber"));
        dyMap.put("number",dy.getString("number"));
        dyMap.put("phone", dy.getString("phone"));
        dyMap.put("email", dy.getString("email"));
        dyMap.put("gender", dy.getString("gender.name"));
        dyMap.put("nation", dy.getString("nation.name"));
        dyMap.put("toreason", dy.getString("toreason.name"));
        dyMap.put("reasondetail", dy.getString("reasondetail"));
        dyMap.put("createtime", dy.getDate("createtime"));
        dyMap.put("creator", dy.getString("creator.name"));
        dyMap.put("datasource", dy.getString("datasource"));
        dyMap.put("businessstatus", dy.getString("businessstatus"));
        dyMap.put("issysperson", dy.getString("issysperson"));
        dyMap.put("employeeid", dy.getLong("employee.id"));
        dyMap.put("adminororg", dy.getString("adminororg.name"));
        DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
        // Main-card rows fill maincardtype, maincardtypeid and maincardnumber; if several rows are
        // marked main, the last one processed overwrites the earlier values.
        entryentity.stream().filter(dynamicObject -> dynamicObject.getBoolean("ismaincard"))
                .forEach(cardRow ->{
                    dyMap.put("maincardtype", cardRow.getString("cardtype.name"));
                    dyMap.put("maincardtypeid",cardRow.getLong("cardtype.id"));
                    dyMap.put("maincardnumber", cardRow.getString("cardnumber"));
                });
        // Non-main rows share one set of keys, so with several secondary cards only the last
        // processed card remains in the map.
        entryentity.stream().filter(dynamicObject -> !dynamicObject.getBoolean("ismaincard"))
                .forEach(cardRow ->{
                    dyMap.put("cardtype", cardRow.getString("cardtype.name"));
                    dyMap.put("cardtypeid",cardRow.getLong("cardtype.id"));
                    dyMap.put("cardnumber", cardRow.getString("cardnumber"));
                });
        return dyMap;
    }

    private static Boolean validateNameIsEmpty(String name){
        return HRStringUtils.isEmpty(name);
    }

    /**
     * property is used directly as the filter field name, so it must be a field of the blacklist
     * entity.
     */
    public static List<Map<String, Object>> queryBlackListByContactNum(String name, String property, String contactNum) {
        //电话号码过滤条件
        QFilter contactFilter = new QFilter(property, "=", contactNum);
        // With an empty name only the contact filter is applied; otherwise the name must match as
        // well.
        if (validateNameIsEmpty(name)) {
            QFilter[] qFilters = {contactFilter};
            DynamicObject[] dynamicObjects = HRPIBlackListRepository.getInstance().queryByFilter("", qFilters);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                return new ArrayList<>();
            }
            return resultTransferList(dynamicObjects);
        }
        //姓名过滤条件
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter[] filters = {nameFilter, contactFilter};
        return queryAndTransferResult(filters);
    }

    /**根据员工id查询是否存在离职记录，若存在则封装返回
     * @param employees 待查询是否存在离职记录的员工
     * @return 封装员工离职
    */
    public static Map<String, Object> queryOutEmpInfoByEmpId(List<DynamicObject> employees) {
        //获取员工对应人员基本信息人事异动数据
        Map<String, Object> returnMap = getQuitBaseInfoFromErman(employees);
        //获取员工对应离职单数据
        getFieldFromHtmAdvance(employees, returnMap);
        // The map is keyed by employee primary key as a string; each value is a map of base, card
        // and, where found, quit-bill fields.
        return returnMap;
    }

    public static List<DynamicObject> assembleBlackListDy(List<Map<String, Object>> mapList) {
        // Turns caller-supplied field maps into blacklist entities through the repository; nothing
        // is saved here.
        return HRPIBlackListRepository.getInstance().assembleDy(mapList);
    }

    public static void saveBlackList(DynamicObject[] dys) {
        // Persists the given entities through the repository; saving is separate from
        // assembleBlackListDy.
        HRPIBlackListRepository.getInstance().saveAtt(dys);
    }

    /**
     * 校验身份证号
     * @param countryId 国家地区
     * @param number 身份证类型
     * @param identityNo 身份证号码
     * @return 是否有效
     */
    public static Boolean validateIdentityCardNo(Long countryId, String number, String identityNo) {
        // Delegates entirely to CommonServiceUtil with the country, the certificate type number
        // and the identity number.
        return CommonServiceUtil.validIdentityCardNo(countryId, number, identityNo);
    }

    /**
     * 校验电话号码
     * @param phone 号码
     */
    public static Boolean validatePhoneFormate(String phone) {
        // Delegates the phone format check to CommonServiceUtil.
        return CommonServiceUtil.validatePhone(phone);
    }

    /**
     * 根据查询条件获取黑名单数据
     *
     * @param filters 过滤条件
     * @return 黑名单数据
     */
    public static DynamicObject[] queryByFilter(String selectProperties, QFilter[] filters) {
        // Thin pass-through so callers can query the blacklist without using the repository
        // directly; selectProperties is forwarded as given.
        return HRPIBlackListRepository.getInstance().queryByFilter(selectProperties,filters);
    }

    /**
     * 根据员工id查询对应人员信息
     * @param employeeIds 员工id集合
     * @return 员工对应人员信息
     */
    public static DynamicObject[] getAllEmployees(Set<Long> employeeIds){
        // First finds current, valid employees for the ids and collects their global persons, then
        // returns every employee row of those persons without those filters; e.g. id 10 of person
        // G returns all of G's employee records, including other employments.
        HRBaseServiceHelper employeeServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter idFilter = new QFilter("id", "in", employeeIds);
        DynamicObject[] cols = employeeServiceHelper.query("id, globalperson", new QFilter[]{idFilter,
                QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter()});
        List<Long> globalpersonIds = Arrays.stream(cols).map(dy -> dy.getLong("globalperson.id"))
                .collect(Collectors.toList());
        QFilter globalFilter = new QFilter("globalperson", "in", globalpersonIds);
        return employeeServiceHelper.query("id, globalperson, oldemployee", new QFilter[]{globalFilter});
    }

    /**
     * 获取处于入职/转入/重聘待生效员工id
     * @param empIds 员工id集合
     * @return 员工关系数据集合
     */
    public static DynamicObjectCollection getOnBoardEmployee(List<Long> empIds){
        // Matches employment-relation rows with ishired 1 whose iscurrentdata is not 1, i.e. hired
        // rows that are not yet the current data.
        HRBaseServiceHelper empEntRelHelper = new HRBaseServiceHelper("hrpi_empentrel");
        // 本次返回数据是有效数据、待生效，非历史
        //不是历史数据、且未离职
        QFilter qFilter = new QFilter("employee", "in", empIds);
        QFilter hireFilter = new QFilter("ishired", "=", '1');
        QFilter currFilter = new QFilter("iscurrentdata", "not in", "1");
        // 查找员工待生效数据, 关联人员, is_hired=1:数据录入:表示入职/转入数据待生效
        return empEntRelHelper.queryOriginalCollection("id, employee",
                new QFilter[]{qFilter, hireFilter, currFilter});
    }

    /**
     * 获取人员基本信息
     * @param employees 员工关系表员工对应信息
     * @return 根据员工id查询到的人员基本信息
     */
    private static Map<String, Object> getQuitBaseInfoFromErman(List<DynamicObject> employees) {
        // 任职经历id
        List<Long> assignmentIds = employees.stream().map(dy -> dy.getLong("assignment.id")).collect(Collectors.toList());
        // 获取人员最新卡片信息
        Map<Long, Map<String, Object>> cardResult = IAssignmentApplicationService.getInstance().queryCardFields(assignmentIds);
        // 返回对象集合
        Map<String, Object> resultMaps = new HashMap<>(16);
        // Each employee's map starts with identity fields; card fields are added only when
        // queryCardFields returned data for that employee's assignment.
        for (DynamicObject emp : employees) {
            Map<String, Object> map = new HashMap<>(16);
            // 基本信息订阅主字段
            map.put("employee.id", emp.getPkValue());
            // 基本信息订阅子字段1
            map.put("employee", emp.getPkValue());
            // 员工工号
            map.put("empnumber", emp.get("empnumber"));
            // 姓名 name
            map.put("name", emp.get("name"));
            // 任职经历
            Long assignmentId = emp.getLong("assignment.id");
            map.put("assignment", assignmentId);
            // 卡片信息
            Map<String, Object> cardMap = cardResult.get(assignmentId);
            // Base-data references from the card come as *_id values and are converted to Long
            // with getLongValOfCustomParam before storing.
            if (!CollectionUtils.isEmpty(cardMap)) {
                // 国籍（nationality） nation
                map.put("nation", HRJSONUtils.getLongValOfCustomParam(cardMap.get("nationality_id")));
                // 性别（gender）
                map.put("gender", HRJSONUtils.getLongValOfCustomParam(cardMap.get("gender_id")));
                // 头像（headsculpture）
                map.put("emppicture", cardMap.get("headsculpture"));
                // 手机号码（phone）
                map.put("phone", cardMap.get("phone"));
                // 邮箱（peremail）
                map.put("email", cardMap.get("peremail"));
                // 用工类型（laborreltype） emptype
                map.put("emptype", HRJSONUtils.getLongValOfCustomParam(cardMap.get("laborreltype_id")));
                // 行政组织仅记录日志
                LOG.debug("employeeId:{},adminororg:{},adminorg:{}", emp.getPkValue(), cardMap.get("affiliateadminorg_id"), cardMap.get("adminorg_id"));
            }
            // The key must be the string form of the primary key, because getFieldFromHtmAdvance
            // looks maps up with String.valueOf(empId).
            resultMaps.put(emp.getPkValue().toString(), map);
        }
        return resultMaps;
    }

    /**
     * 员工关系获取员工类型
     * @param empIds 员工id
     * @return 员工类型等信息
     */
    private static Map<Object, DynamicObject> getEmptypeMap(List<Object> empIds) {
        // 本次返回数据是有效数据、待生效，非历史
        // 有效数据| 是历史数据
        QFilter qFilter = new QFilter("employee", "in", empIds);
        // Only current rows are read, and when an employee has several the first one wins because
        // of the merge function.
        QFilter currFilter = new QFilter("iscurrentdata", "=", "1");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empentrel");
        DynamicObject[] dys = serviceHelper.query("id, employee, laborreltype",
                new QFilter[] {qFilter, currFilter});
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getDynamicObject("employee").getPkValue(),
                Function.identity(), (k1, k2) -> k1));
    }

    /**
     * 员工联系方式获取对应信息
     * @param empIds 员工ID
     * @return 员工联系方式
     */
    private static Map<Object, DynamicObject> getContactMap(List<Object> empIds) {
        // No current-data filter is applied here; duplicate rows for one employee keep the first
        // one returned.
        QFilter qFilter = new QFilter("employee", "in", empIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_percontact");
        DynamicObject[] dys = serviceHelper.query("id, employee, phone, busemail",
                new QFilter[]{qFilter});
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getDynamicObject("employee").getPkValue(),
                Function.identity(), (k1, k2) -> k1));
    }

    /**
     * 获取员工离职单的部分信息
     * @param empList 员工
     * @param returnMap 离职单对应数据map
     * @return 员工组织id列表暂不使用
     */
    private static List<Long> getFieldFromHtmAdvance(List<DynamicObject> empList, Map<String, Object> returnMap) {
        //基层单位暂时不参与
        List<Long> misOrgId = new ArrayList<>();
        // Employee ids are read from the same objects getQuitBaseInfoFromErman keyed its maps
        // with, so every lookup below finds a map.
        List<Long> empidList = empList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Map<Long, Object> quitMap = queryQuitBillByEmployeeIds(empidList);
        empidList.forEach(empId -> {
            Object quitObj = quitMap.get(empId);
            // The instanceof check also skips employees without a quit bill, whose lookup gives
            // null, leaving their maps unchanged.
            if (quitObj instanceof Map) {
                Map<String, Object> quitDyMap = (Map<String, Object>)quitObj;
                Map<String, Object> map = (Map<String, Object>)returnMap.get(String.valueOf(empId));
                //离职日期
                map.put("quitdate", quitDyMap.get("lastworkdate"));
                //离职原因
                map.put("quitreasonid", quitDyMap.get("chgreason"));
                //离职类型
                map.put("quittypeid", quitDyMap.get("quittype"));
                //行政组织
                map.put("adminororg", quitDyMap.get("bb_a_manageadminorg"));
                //工作组织
                map.put("adminorg", quitDyMap.get("bb_po_adminorg"));
                //职位
                map.put("position", quitDyMap.get("bb_po_position"));
                //职务
                map.put("job", quitDyMap.get("jobhis"));
            }
        });
        return misOrgId;
    }

    /**
     * 根据员工编号查询最新离职单信息
     * @param employeeIds 员工编号
     * @return 最新离职单信息
     */
    public static Map<Long, Object> queryQuitBillByEmployeeIds(List<Long> employeeIds) {
        // 查询字段集合
        String properties = "bb_em_tid,bb_a_tid,bb_po_adminorg,bb_po_position,jobhis,bb_a_manageadminorg," +
                "contractenddate,lastworkdate,quittype,chgreason,quitreasondetail,assignment";
        // 基本查询条件：员工ID集合
        QFilter qFilter = new QFilter("employee", "in", employeeIds);
        // 基本查询条件：是否有效数据
        QFilter currFilter = new QFilter("iscurrentdata", "in", "1");
        // 查询动作：hrpi_terminationinfo（离职信息）
        HRBaseServiceHelper terminationInfoHelper = new HRBaseServiceHelper("hrpi_terminationinfo");
        // 查询字段：assignment（任职经历）
        DynamicObject[] infos = terminationInfoHelper.query("assignment", new QFilter[]{qFilter, currFilter});
        // 任职经历ID列表
        List<Long> assignIds = Arrays.stream(infos)
                .map(dy -> dy.getLong("assignment.id"))
                .collect(Collectors.toList());
        // 查询动作：htm_quitapply（员工离职单）
        HRBaseServiceHelper quitApplyHelper = new HRBaseServiceHelper("htm_quitapply");
        // 基本查询条件：任职经历ID
        QFilter assignFilter = new QFilter("bb_a_tid", "in", assignIds);
        // 基本查询条件：员工ID
        QFilter empFilter = new QFilter("bb_em_tid", "in", employeeIds);
        // 基本查询条件：是否主任职
        QFilter isPrimaryAssignFilter = new QFilter("bb_a_ispriassign", "=", "1");
        // 查询要素：员工、任职经历、是否主任职、字段集合
        DynamicObject[] applys = quitApplyHelper.query(properties, new QFilter[]{empFilter, assignFilter, isPrimaryAssignFilter});
        // 返回集合
        Map<Long, Object> resultMap = Maps.newHashMapWithExpectedSize(employeeIds.size());
        // 遍历查询结果集
        for (DynamicObject apply : applys) {
            // Quit applies were selected in two steps: current termination records supply
            // assignment ids, then applies must match those assignments, the employee ids and a
            // primary assignment.
            Map<String, Object> quitFileInfoMap = buildQuitFileInfo(apply);
            // Keyed by the bill's employee id; if one employee has several matching applies, the
            // one processed last replaces the earlier ones.
            resultMap.put(apply.getLong("bb_em_tid.id"), quitFileInfoMap);
        }
        return resultMap;
    }

    /**
     * 构建离职单信息MAP
     * @return Map<String, Object> 离职单信息
     */
    private static Map<String, Object> buildQuitFileInfo(DynamicObject apply){
        // 返回集合
        Map<String, Object> quitFileInfoMap = new HashMap<>(16);
        // 员工
        quitFileInfoMap.put("employee", apply.get("bb_em_tid"));
        // 任职经历
        quitFileInfoMap.put("assignment", apply.get("bb_a_tid"));
        // 合同终止日期
        quitFileInfoMap.put("contractenddate", apply.get("contractenddate"));
        // 最后工作日
        quitFileInfoMap.put("lastworkdate", apply.get("lastworkdate"));
        // 离职类型
        quitFileInfoMap.put("quittype", apply.get("quittype"));
        // 离职原因
        quitFileInfoMap.put("chgreason", apply.get("chgreason"));
        // 岗位组织ID
        quitFileInfoMap.put("bb_po_adminorg", apply.getLong("bb_po_adminorg.id"));
        // 职务
        quitFileInfoMap.put("jobhis", apply.getLong("jobhis.id"));
        // 职位
        quitFileInfoMap.put("bb_po_position", apply.getLong("bb_po_position.id"));
        // 管理行政组织
        quitFileInfoMap.put("bb_a_manageadminorg", apply.getLong("bb_a_manageadminorg.id"));
        // Employee, assignment, quittype and chgreason keep their raw values, while organization,
        // job and position fields are stored as Long ids.
        return quitFileInfoMap;
    }
}
