/*
 * Builds, queries and saves hrpi_blacklist records. assembleDy turns each parameter map into a new
 * empty object and copies the map values field by field. It then stamps modifier and
 * businessstatus "1", adds creation data for operateType "1", and fills the entryentity card rows
 * from the employee's hrpi_percre credentials. Both query methods append a businessstatus "1"
 * filter, so only rows with that status are read through them. The class is a singleton reached
 * through getInstance and keeps no per-call state.
 */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRPIBlackListRepository {

	private final static HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrpi_blacklist");

	/**
	 * Single shared instance; the private constructor stops any other instance being created.
	 */
	private static final HRPIBlackListRepository REPOSITORY = new HRPIBlackListRepository();

	private static final Log LOG = LogFactory.getLog(HRPIBlackListRepository.class);

	private HRPIBlackListRepository() {

	}

	public static HRPIBlackListRepository getInstance() {

		return REPOSITORY;

	}

	/**
	 * 单个组装动态对象
	 * @param paramMap
	 * @param dynamicObject
	 * @param operateType
	 */
	private void assembleDyByMap(Map<String, Object> paramMap, DynamicObject dynamicObject, String operateType) {

		// Number comes first, so an empty map value makes the hpfs_blacklist code rule generate
		// one from the freshly generated object. Otherwise the map value is used as a string, e.g.
		// 1001 becomes "1001".
		if (HRObjectUtils.isEmpty(paramMap.get("number"))){
			String number = CodeRuleServiceHelper.getNumber("hpfs_blacklist", dynamicObject, null);
			LOG.info("coderule.generate.number.for.HRPIBlackListRepository.assembleDyByMap.is={}={}", number, new Date());
			dynamicObject.set("number", number);
		}else {
			String number = String.valueOf(paramMap.get("number"));
			LOG.info("HRPIBlackListRepository.assembleDyByMap.number={}={}", number, new Date());
			dynamicObject.set("number", number);
		}
		setField(dynamicObject,paramMap,"empnumber");
		setField(dynamicObject,paramMap,"name");
		setField(dynamicObject,paramMap,"phone");
		setField(dynamicObject,paramMap,"email");
		setField(dynamicObject,paramMap,"reasondetail");
		setField(dynamicObject,paramMap,"datasource");
		setField(dynamicObject,paramMap,"toreason");

		setField(dynamicObject,paramMap,"nation");
		setField(dynamicObject,paramMap,"gender");

		setField(dynamicObject,paramMap,"employee");
		//冗余员工ID
		dynamicObject.set("employeeid", dynamicObject.getLong("employee"));
		setField(dynamicObject,paramMap,"assignment");
		setField(dynamicObject,paramMap,"adminororg");
		setField(dynamicObject,paramMap,"adminorg");
		setField(dynamicObject,paramMap,"position");
		setField(dynamicObject,paramMap,"job");
		setField(dynamicObject,paramMap,"quitreason");
		setField(dynamicObject,paramMap,"quittype");
		setField(dynamicObject,paramMap,"quitdate");
		dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
		dynamicObject.set("businessstatus","1");
		// Creation time and creator are set only for operateType "1". They fall back to the
		// current time and the current user when the map leaves them empty.
		if("1".equals(operateType)){
			dynamicObject.set("createtime",
					HRObjectUtils.isEmpty(paramMap.get("createtime")) ? new Date() : paramMap.get("createtime"));
			dynamicObject.set("creator",
					HRObjectUtils.isEmpty(paramMap.get("creator")) ?
							Long.valueOf(RequestContext.get().getCurrUserId()) : paramMap.get("creator"));
		}
		// issysperson is true only when the map value, turned into a string, equals "1"; an
		// absent, empty or any other value gives false.
		dynamicObject.set("issysperson", !HRObjectUtils.isEmpty(paramMap.get("issysperson")) &&
				"1".equals(String.valueOf(paramMap.get("issysperson"))) ? Boolean.TRUE : Boolean.FALSE);
		setCardInfo(dynamicObject, paramMap, operateType);
	}

	/**
	 * 组装动态对象
	 * @param paramList
	 * @return
	 */
	public List<DynamicObject> assembleDy(List<Map<String, Object>> paramList){

		// Each map yields one new object, in input order, all assembled with operateType "1"; the
		// list is returned without saving.
		List<DynamicObject> dyList = new ArrayList<>(paramList.size());
		for (Map<String, Object> paramMap : paramList) {

			DynamicObject dynamicObject = SERVICE_HELPER.generateEmptyDynamicObject();
			this.assembleDyByMap(paramMap, dynamicObject,"1");
			dyList.add(dynamicObject);

		}
		return dyList;
	}

	/**
	 * 根据过滤条件查询黑名单
	 * 
	 * @param selectProperties
	 *            查询字段,为空查询全部
	 * @param filters
	 *            过滤条件
	 * @return
	 */
	public DynamicObject[] queryByFilter(String selectProperties, QFilter[] filters) {
		// The status filter is appended before the query path is chosen. An empty select list
		// loads whole objects; otherwise only the named fields are queried.
		filters = addStatusQFilters(filters);
		if (HRStringUtils.isEmpty(selectProperties)) {

			return SERVICE_HELPER.loadDynamicObjectArray(filters);
		}
		return SERVICE_HELPER.query(selectProperties, filters);
	}

	/**
	 * 根据过滤条件查询唯一的黑名单
	 * 
	 * @param selectProperties
	 *            查询字段,为空查询全部
	 * @param filters
	 *            过滤条件
	 * @return
	 */
	public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
		// Uses the same status filter and select-list rule as queryByFilter, but returns a single
		// object.
		filters = addStatusQFilters(filters);
		if (HRStringUtils.isEmpty(selectProperties)) {
			return SERVICE_HELPER.loadDynamicObject(filters);
		}
		return SERVICE_HELPER.queryOne(selectProperties, filters);
	}

	/**
	 * 过滤条件增加业务状态过滤
	 * 
	 * @param filters
	 * @return
	 */
	private QFilter[] addStatusQFilters(QFilter[] filters) {
		// Copies the caller's array into a new list, so the passed array is left unchanged; a null
		// array throws NullPointerException here.
		List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
		filterList.add(new QFilter("businessstatus", "=", "1"));
		return filterList.toArray(new QFilter[0]);
	}

	/**
	 * 保存记录
	 * 
	 * @param blackListDys
	 */
	public void saveAtt(DynamicObject[] blackListDys) {
		SERVICE_HELPER.save(blackListDys);
	}

	/**
	 * 设置字段，根据字段标识赋值不同
	 *
	 * @param dy
	 * @param paramMap
	 * @param fieldKey
	 */
	private void setField(DynamicObject dy, Map<String, Object> paramMap, String fieldKey) {
		// Empty map values are skipped, leaving the field as it was. quitreason and quittype are
		// written under their key plus "id", e.g. quittype goes to quittypeid.
		if (HRObjectUtils.isEmpty(paramMap.get(fieldKey))){
			return;
		}
		if ("quitreason".equals(fieldKey) || "quittype".equals(fieldKey)) {
			dy.set(fieldKey + "id", paramMap.get(fieldKey));
		}else {
			dy.set(fieldKey, paramMap.get(fieldKey));
		}
	}

	private void setCardInfo(DynamicObject dynamicObject, Map<String, Object> paramMap, String operateType){

		//分操作类型给卡片信息赋值
		switch (operateType){
			case "1":{
				//为卡片信息赋值
				setCardInfoForNew(dynamicObject);
				break;
			}
		}

	}

	/**
	 * 新增时赋值
	 * @param dynamicObject
	 */
	private void setCardInfoForNew(DynamicObject dynamicObject){

		// Reads every hrpi_percre row for the object's employee and appends one entryentity row
		// per credential, copying its type, number and major flag; no rows are added when none
		// match.
		HRBaseServiceHelper perCreHelper = new HRBaseServiceHelper("hrpi_percre");
		long empid = dynamicObject.getLong("employee");
		QFilter filter = new QFilter("employee", "=", empid);
		DynamicObject[] dys = perCreHelper.query("ismajor, credentialstype, number", new QFilter[]{filter});
		DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
		for (DynamicObject dy : dys) {

			DynamicObject card = entryentity.addNew();
			card.set("cardtype", dy.get("credentialstype"));
			card.set("cardnumber", dy.get("number"));
			card.set("ismaincard", dy.getBoolean("ismajor"));

		}

	}

	/**
	 * 是否存在黑名单记录
	 *
	 * @param employeeId 员工ID
	 * @return
	 */
	public boolean isExistBlackList(Long employeeId) {

		// True when any row has this employee, issysperson true and businessstatus "1".
		QFilter empIdFilter = new QFilter("employee","in",employeeId);
		QFilter isSysFilter = new QFilter("issysperson","=",Boolean.TRUE);
		QFilter enableFilter = new QFilter("businessstatus","=","1");
		return SERVICE_HELPER.isExists(new QFilter[]{ empIdFilter, isSysFilter, enableFilter});

	}

}
