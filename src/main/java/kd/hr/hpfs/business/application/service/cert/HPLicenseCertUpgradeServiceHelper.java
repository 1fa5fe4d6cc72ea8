/*
 * Upgrade hook that runs after the upgrade SQL. It counts hrpi_empposorgrel rows matching
 * getFilters and hands that count to HRCertCommonHelper.verifyCertCount. It then creates and saves
 * one signed hpfs_licensedetail record per related person, page by page. getFilters supplies the
 * criteria for both the count and every page load, so the number of pages follows the same rows
 * that are loaded.
 */
package kd.hr.hpfs.business.application.service.cert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.bussiness.cert.HRBizCertSignHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 证书升级改造
 */
public class HPLicenseCertUpgradeServiceHelper implements IUpgradeService {
	private static final String APPID = "0QO140ANVBBZ";
	private static final int PAGECOUNT = 1000;
	private static final String ENTITYNAME = "hrpi_empposorgrel";
	private static final Log LOG = LogFactory.getLog(HPLicenseCertUpgradeServiceHelper.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
	{
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		result.setLog("begin init license detail");

		int count = ORM.create().count("BusinessDataServiceHelper_empcert_count", ENTITYNAME, getFilters());
		LOG.info("license cert count {}", count);
		Map<String, String> verifyCertMap = HRCertCommonHelper.verifyCertCount(APPID, ENTITYNAME, count);
		LOG.info("license verifyCertMap {}", verifyCertMap);
		// saveLicenseDetails catches its own exceptions, so the end log is always set and the
		// result returned even when saving stops partway.
		saveLicenseDetails(count);
		result.setLog("end init license detail");
		return result;
	}

	void saveLicenseDetails(int count){
		// Integer division plus one: a count of 2500 gives 3 iterations, and an exact multiple
		// such as 2000 also gives 3, with any iteration whose load returns nothing skipped by the
		// empty check.
		int pageSize = count / PAGECOUNT + 1;
		try {
			for (int i = 0; i < pageSize; i++) {
					LOG.debug("begin license detail page {}", i);
					DynamicObject[] data = getData(i, PAGECOUNT);
					if (!HRArrayUtils.isEmpty(data)) {
						SaveServiceHelper.save(data);
						LOG.debug("end license detail page {}", i);
					}
			}
		} catch (Exception ex) {
			LOG.error(" license cert error ", ex);
		}
	}

	DynamicObject[] getData(int start, int limit){
		// Only the person field is selected, ordered by number so that successive loads with the
		// same filters return rows in a stable order.
		DynamicObject[] primaryPersonArray = BusinessDataServiceHelper.load(ENTITYNAME, "person", getFilters(), "number",start, limit);
		if (!HRArrayUtils.isEmpty(primaryPersonArray)) {
			List<DynamicObject> dys = new ArrayList<>(primaryPersonArray.length);
			// Rows whose person is empty are dropped, so the result can be shorter than the page,
			// or empty but non-null.
			Arrays.stream(primaryPersonArray).map(t -> t.getDynamicObject("person")).filter(person -> !HRObjectUtils.isEmpty(person)).forEach(person -> {
				DynamicObject tmpPerson = BusinessDataServiceHelper.newDynamicObject("hpfs_licensedetail");
				tmpPerson.set("person", person.getLong("id"));
				tmpPerson.set("sign", HRBizCertSignHelper.getSignData(person.getString("id"), person.getString("number")));
				dys.add(tmpPerson);
			});
			return dys.toArray(new DynamicObject[0]);
		}
		// Null rather than an empty array when the page has no rows; saveLicenseDetails treats
		// both alike through HRArrayUtils.isEmpty.
		return null;
	}

	QFilter[] getFilters(){
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("iscurrentversion", "=", "1"));
		filters.add(new QFilter("businessstatus", "=", "1"));
		filters.add(new QFilter("isprimary", "=", "1"));
		filters.add(new QFilter("postype", "=", 1010L));
		filters.add(new QFilter("employee.laborrelstatus.labrelstatusprd", "in", 1010L));
		filters.add(new QFilter("employee.laborrelstatus.laborreltypecls", "in", Arrays.asList(1010L, 1020L)));
		return filters.toArray(new QFilter[0]);
	}
}
