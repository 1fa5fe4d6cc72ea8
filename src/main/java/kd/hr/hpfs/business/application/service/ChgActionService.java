/*
 * Answers queries about change actions (hpfs_chgaction), change records and hbss_action entries.
 * Most public methods wrap their result with ChgApiDataReturnUtils.formatDataReturned as a success
 * flag, a message and a data payload. They turn exceptions into a false flag with a message
 * instead of throwing. getNewChgRuleByActionIds, getHBSSActionId and
 * queryOnbrdChangeOperateByLabTypeAndLabStatus have no such catch, and getHBSSActionId returns a
 * bare id code. One shared instance is exposed through getInstance, and the only static state is
 * the hbss_action helper and the request key constants.
 */
package kd.hr.hpfs.business.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.perchg.ChgActionRepository;
import kd.hr.hpfs.business.domain.perchg.executor.enums.ChgRecordStatusEnum;
import kd.hr.hpfs.business.domain.utils.ChgApiDataReturnUtils;
import kd.hr.hpfs.business.domain.utils.PersonGenericUtil;

/**
 * @Description 变动操作
 */
public class ChgActionService {

    /**
     * Created eagerly when the class loads; the service keeps no per-call fields, so all callers
     * share this one instance.
     */
    private static final ChgActionService CHG_ACTION_SERVICE = new ChgActionService();
    /**
     * Shared by every getHBSSActionId call, which uses it for both the name lookup and the number
     * lookup.
     */
    private static final HRBaseServiceHelper HBSS_ACTION_HELPER = new HRBaseServiceHelper("hbss_action");

    private static final Log LOG = LogFactory.getLog(ChgActionService.class);

    public static ChgActionService getInstance() {
        return CHG_ACTION_SERVICE;
    }

    private static String PARAM_KEY_SIGN = "sign";
    private static String PARAM_KEY_VALUES = "values";
    /**
     * The list order decides which missing key validateRequestMap reports first: sign is checked
     * before values.
     */
    private static List<String> PARAM_KEY_LIST = Arrays.asList(PARAM_KEY_SIGN,PARAM_KEY_VALUES);

    @Deprecated
    public Map<String, Object> getActionResByBill(final String entityName){
        // Performs no query and returns a new empty map on every call.
        return new HashMap<>();
    }

    @Deprecated
    public Map<String, Object> getActionResByBillNew(final String entityName){
        return new HashMap<>();
    }

    /**
     * @Description 根据单据标识获取变动操作信息
     * 返回结果：多值结构 多个变动操作
     * @Param entityName
     * @return
     */
    public Map<String, Object> getActionResByBillSourceExt(final String entityName){
        // The field list is every property of hpfs_chgaction as built by
        // PersonGenericUtil.getAllProps, so each returned map carries all action fields.
        String fields = PersonGenericUtil.getAllProps("hpfs_chgaction", new HashSet<>());
        return getActionResByBillSourceInfo(entityName, fields);
    }

    public Map<String, Object> getActionResByBillSourceInfo(final String entityName,String fields){
        try {
            // A null or empty entity name returns success with an empty list and runs no query.
            if(HRStringUtils.isEmpty(entityName)){
                return ChgApiDataReturnUtils.formatDataReturned(
                        Boolean.TRUE, null, Collections.emptyList());
            }
            DynamicObject[] dynamicObjects = ChgActionRepository.getInstance().queryActionByBill(fields, entityName);
            final List<Map<String, Object>> retList = new ArrayList<>(10);
            // Each action becomes its own map, kept in the order the repository returned the
            // records.
            for (final DynamicObject dy : dynamicObjects) {
                final Map<String, Object> map = HRDynamicObjectUtils.convertDynamicObjectToMap(dy);
                retList.add(map);
            }
            return ChgApiDataReturnUtils.formatDataReturned(
                    Boolean.TRUE, null, retList);
        }catch (Exception e){
            // The failure message includes the entity name and the exception message, and the data
            // is an empty list rather than null.
            final String errorInfo = String.format("ChgActionService getActionResByBillSourceInfo entityName : %s, error : %s",
                    entityName, e.getMessage());
            LOG.error(errorInfo,e);
            return ChgApiDataReturnUtils.formatDataReturned(
                    Boolean.FALSE, errorInfo, Collections.emptyList());
        }
    }

    public Map<String, Object> getActionByName(final String entityName,final String name){
        try{
            // The id list comes from getActionIdByBill, and only ids in it can match the name
            // filter below.
            List<Long> actionIds = getActionIdByBill(entityName);
            DynamicObject dy = new HRBaseServiceHelper("hpfs_chgaction")
                    .queryOriginalOne("id", new QFilter[]{new QFilter("id", QCP.in, actionIds),new QFilter("name", QCP.equals, name),new QFilter("enable", QCP.equals, "1")});
            // The data is the matched action id, or null when no enabled action in the list has
            // exactly this name.
            return ChgApiDataReturnUtils.formatDataReturned(
                    Boolean.TRUE, null, dy==null ? null :dy.get("id"));
        }catch (Exception e){
            final String errorInfo = String.format("ChgActionService getActionByName entityName : %s,name : %s, error : %s",
                    entityName, name, e.getMessage());
            LOG.error(errorInfo,e);
            return ChgApiDataReturnUtils.formatDataReturned(
                    Boolean.FALSE, errorInfo, Collections.emptyList());
        }
    }

    @Deprecated
    public List<Long> getActionIdByBill(String entityName){
        // The ids of the enabled actions whose bill sources contain the entity.
        return Arrays.stream(ChgActionRepository.getInstance().queryActionByBill("id", entityName))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    public Map<String, Object> isSuccessBill(final Map<String, Object> params) {
        try {
            LOG.info("ChgActionService#isSuccessBill,{}", params);
            // billId and actionId are read from the params map through
            // HRJSONUtils.getLongValOfCustomParam.
            Long billId = HRJSONUtils.getLongValOfCustomParam(params.get("billId"));
            Long actionId = HRJSONUtils.getLongValOfCustomParam(params.get("actionId"));
            final HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgrecord");
            final QFilter billIdFilter = new QFilter("bill", QCP.equals, billId);
            final QFilter actionFilter = new QFilter("chgaction", QCP.equals, actionId);
            // Only records in the CHANGED status count, so the result is true when at least one
            // record has this bill, this action and that status.
            final QFilter transactionStatusFilter = new QFilter("datastatus", QCP.equals, ChgRecordStatusEnum.CHANGED.getCode());
            final DynamicObject dy = helper.queryOne("id,bill,billsource,event", new QFilter[]{billIdFilter, transactionStatusFilter, actionFilter});
            final boolean isSuccessBill = !Objects.isNull(dy);
            return ChgApiDataReturnUtils.formatDataReturned(
                    Boolean.TRUE, null, isSuccessBill);
        }catch (Exception e){
            // The exception is only logged; control falls through to the failure return below with
            // "query fail" and null data.
            LOG.error("ChgActionService#isSuccessBill fail,",e);
        }
        return ChgApiDataReturnUtils.formatDataReturned(
                Boolean.FALSE, "query fail", null);
    }

    /**
     * 通过异动事件编号或名称获取异动动作
     * 请求参数 {
     *          sign : 标识传递的是名称还是编号 number 编号 name 名称
     *          values : 具体编号或名称 HashSet
     *     }
     * @param requestMap 参数
     * @return 返回结果
     */
    public Map<String, Object> getChgActionByNumberOrName(Map<String, Object> requestMap) {
        try {
            Map<String, DynamicObject> data = new HashMap<>();
            String errorMsg = validateRequestMap(requestMap);
            // validateRequestMap returns the empty string when the request is valid; any other
            // text is the error message sent back.
            if(!HRStringUtils.equals("", errorMsg)){
                return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorMsg, null);
            }

            String sign = (String)requestMap.get(PARAM_KEY_SIGN);
            // validateRequestMap has already confirmed that values is a non-empty HashSet and sign
            // is "number" or "name", so this cast succeeds.
            Set values = (HashSet)requestMap.get(PARAM_KEY_VALUES);
            // sign is used directly as the field name, so the filter is either number in values or
            // name in values.
            QFilter signQFilter = new QFilter(sign, QCP.in, values);
            QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");

            DynamicObject[] dyns = new HRBaseServiceHelper("hpfs_chgaction")
                    .loadDynamicObjectArray(new QFilter[]{signQFilter,enableQFilter});
            if(HRArrayUtils.isNotEmpty(dyns)){
                // Keyed by that same field, and the merge keeps the first record loaded. If two
                // enabled actions share the name "X", the map holds only the first one.
                data.putAll(Arrays.asList(dyns).stream().collect(Collectors.toMap(dy->dy.getString(sign), dy->dy, (dy1,dy2)->dy1)));
            }
            // When nothing matches, the data is an empty map rather than null.
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, null, data);
        } catch (Exception ex) {
            LOG.error("ChgActionService#getChgActionByNumberOrName error", ex);
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, "request exception", null);
        }
    }

    /**
     * Returns the first problem found, in this order: a missing sign or values, a sign other than
     * exactly "number" or "name", values not being a HashSet (a List or TreeSet is rejected), or
     * an empty set.
     */
    private String validateRequestMap(Map<String, Object> requestMap){
        for(String paramKey : PARAM_KEY_LIST){
            Object param = requestMap.get(paramKey);
            if(Objects.isNull(param)){
                return String.format("request parameter %s cannot be empty", paramKey);
            }
        }
        String sign = (String)requestMap.get(PARAM_KEY_SIGN);
        if(!HRStringUtils.equals("number", sign) && !HRStringUtils.equals("name", sign)){
            return "request param sign only be 'number' or 'name'";
        }
        if(!(requestMap.get(PARAM_KEY_VALUES) instanceof HashSet)){
            return "request param values only be HashSet class type";
        }
        if(CollectionUtils.isEmpty((HashSet)requestMap.get(PARAM_KEY_VALUES))){
            return "request param values is empty";
        }
        return "";
    }

    /**
     * 入参是ChgAction的id列表
     * 返回值为Map<变动操作id, Map<业务字段, 基础资料集合[单据来源｜关联关系类型｜关联关系状态]>>
     * 从异动操作实体上取值
     *
     * @param actionIds
     * @return
     */
    public Map<String, Object> getNewChgRuleByActionIds(final List<Long> actionIds){
        // A null or empty id list is a failure with a localized message, and no query runs.
        if(actionIds == null || actionIds.isEmpty()){
            String errorMsg = ResManager.loadKDString( "变动操作不能为空。", "ChgRuleService_0",
                    "hr-hpfs-business");
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.FALSE, errorMsg, null);
        }
        final DynamicObject[] chgActionDyArr = new HRBaseServiceHelper("hpfs_chgaction")
                .query("id,mulbillsource,mulpersonlaborreltype,mulpersonlaborrelstatus,mulemplaborreltype,mulemplaborrelstatus", new QFilter[]{new QFilter("id", QCP.in, actionIds),new QFilter("enable", QCP.equals, "1")});
        // When no enabled action matches, the result is success with null data. This differs from
        // an empty input, which is reported as a failure.
        if (chgActionDyArr == null || chgActionDyArr.length == 0) {
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, "", null);
        }

        // Record ids are unique, so toMap needs no merge function. Each action maps to five keys;
        // bill sources are kept regardless of state, while the four labor-relation collections
        // drop records that are not audited or not enabled.
        Map<Long, Map<String, Object>>  chgActionDyMap = Arrays.stream(chgActionDyArr).collect(Collectors.toMap(chgActionDy-> chgActionDy.getLong("id"),
                chgActionDy -> {    Map<String, Object> valueMap = new HashMap<>(16);
                    valueMap.put("billsource", getCollect(chgActionDy, "mulbillsource", false));
                    valueMap.put("personlaborreltype", getCollect(chgActionDy, "mulpersonlaborreltype", true));
                    valueMap.put("personlaborrelstatus", getCollect(chgActionDy, "mulpersonlaborrelstatus", true));
                    valueMap.put("laborreltype", getCollect(chgActionDy, "mulemplaborreltype", true));
                    valueMap.put("laborrelstatus", getCollect(chgActionDy, "mulemplaborrelstatus", true));
                    return valueMap;
                }) );
        return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, "", chgActionDyMap);
    }
    /**
     * Unwraps a multi-select basedata field into a new collection of the referenced records and
     * never returns null. When checkEnable is set, a record is skipped if its type has a status
     * other than "C" (ignoring case) or an enable value other than "1". Entries whose fbasedataid
     * is not loaded are logged with their raw fbasedataid_id and left out.
     */
    private DynamicObjectCollection getCollect(DynamicObject chgActionDy, String mulDyField, boolean checkEnable) {
        DynamicObjectCollection mulDyCollection = chgActionDy.getDynamicObjectCollection(mulDyField);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        if (HRCollUtil.isEmpty(mulDyCollection)) {
            return dynamicObjectCollection;
        }
        LOG.info("mulDyField: {}, size: {}", mulDyField, mulDyCollection.size());
        for (DynamicObject mulDy : mulDyCollection) {
            DynamicObject basedataDy = mulDy.getDynamicObject("fbasedataid");
            if (Objects.nonNull(basedataDy)) {
                if (checkEnable) {
                    IDataEntityType dataEntityType = basedataDy.getDataEntityType();
                    DataEntityPropertyCollection properties = dataEntityType == null ? null : dataEntityType.getProperties();
                    // When the entity type or its properties are unavailable, the record is kept
                    // unchecked. A type with only one of status and enable is checked on that
                    // field alone.
                    if (null != properties) {
                        if(properties.containsKey("status")
                                && !HRStringUtils.equalsIgnoreCase("C", basedataDy.getString("status"))) {
                            LOG.warn("data is invalid basedataDy.id:{}", basedataDy.getLong("id"));
                            continue;
                        }
                        if(properties.containsKey("enable")
                                && !HRStringUtils.equals("1", basedataDy.getString("enable"))) {
                            LOG.warn("data is disable basedataDy.id:{}", basedataDy.getLong("id"));
                            continue;
                        }
                    }
                }
                dynamicObjectCollection.add(basedataDy);
            } else {
                Object basedataid = mulDy.get("fbasedataid_id");
                LOG.info("mulDyField: {}, basedataDy is null, basedataid:{}", mulDyField, basedataid);
            }
        }
        return dynamicObjectCollection;
    }

    /**
     * Looks up hbss_action once by name and once by number and returns a code: 0 when neither is
     * found, -1 when no rule below applies, and otherwise the matching id. Both lookups must hit
     * the same record of type hbssActionTypeId, or only one lookup hits and its type matches. If
     * the name finds id 5 of type 7 and the number finds nothing, the result is 5 when
     * hbssActionTypeId is 7 and -1 when it is 8. A null hbssActionTypeId throws
     * NullPointerException once a comparison with it is reached, because it is unboxed.
     */
    public Long getHBSSActionId(String name,Long hbssActionTypeId,String number){
        DynamicObject actionByName = HBSS_ACTION_HELPER.loadDynamicObject(new QFilter("name", QCP.equals, name));
        DynamicObject actionByNumber = HBSS_ACTION_HELPER.loadDynamicObject(new QFilter("number", QCP.equals, number));
        if(actionByName==null && actionByNumber==null){
            return 0L;
        }else if(actionByName!=null && actionByNumber!=null && actionByName.getLong("id")==actionByNumber.getLong("id") && actionByName.getLong("actiontype_id")==actionByNumber.getLong("actiontype_id") && actionByName.getLong("actiontype_id")==hbssActionTypeId){
            return actionByName.getLong("id");
        }else if(actionByName==null && actionByNumber.getLong("actiontype_id")==hbssActionTypeId){
            return actionByNumber.getLong("id");
        }else if(actionByNumber==null && actionByName.getLong("actiontype_id")==hbssActionTypeId){
            return actionByName.getLong("id");
        }else{
            // Also reached when the name and the number find two different records, even if both
            // have the requested type.
            return -1L;
        }
    }

    /**
     * 硬编码，通过雇佣类型和雇员状态查询对应的入职异动操作
     * @param laborRelTypeId 雇佣类型id
     * @param laborRelStatusId 雇员状态id
     * @return {@link Map}<{@link String}, {@link Object}>
     */
    public Map<String, Object> queryOnbrdChangeOperateByLabTypeAndLabStatus(final Long laborRelTypeId, final Long laborRelStatusId) {
        // There is no try/catch here, so a query failure reaches the caller as an exception.
        LOG.info("queryChangeOperateByLabTypeAndLabStatus, labTypeId:{}, labStatusId:{}",
                laborRelTypeId, laborRelStatusId);
        // 构造查询条件: 雇佣类型：laborRelTypeId; 雇员状态：laborRelStatusId; 异动事件: 入职; 单据来源: 入职申请单
        QFilter labTypeFilter = new QFilter("mulemplaborreltype.fbasedataid.id", QCP.equals, laborRelTypeId);
        QFilter labStatusFilter = new QFilter("mulemplaborrelstatus.fbasedataid.id", QCP.equals, laborRelStatusId);
        QFilter chgEventFilter = new QFilter("chgcategory.chgevent.id", QCP.equals, 1010L);
        QFilter billSourceFilter = new QFilter("mulbillsource.fbasedataid.number", QCP.equals, "hom_onbrdinfo");
        QFilter filemappingFilter = new QFilter("filemapping.personnelbusinessbill.id", QCP.equals, "hom_onbrdbilltpl");
        // A record is returned only if all five conditions hold together.
        QFilter[] filters = {labTypeFilter, labStatusFilter, chgEventFilter, billSourceFilter, filemappingFilter};

        DynamicObject[] chgActionArr = new HRBaseServiceHelper("hpfs_chgaction").loadDynamicObjectArray(filters);
        // With no match, the result is success with an empty list; otherwise it is a mutable list
        // of the fully loaded action records.
        if (chgActionArr == null || chgActionArr.length == 0) {
            LOG.info("queryChangeOperateByLabTypeAndLabStatus, no data found");
            return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, "", new ArrayList<>(0));
        }
        return ChgApiDataReturnUtils.formatDataReturned(Boolean.TRUE, "", new ArrayList<>(Arrays.asList(chgActionArr)));
    }

}
