/*
 * Helpers for the termination step of a personnel change. They build the parameter maps sent to
 * other HR services from a change bill, and they invoke a service and reduce its reply to a
 * boolean.
 */
package kd.hr.hpfs.business.domain.utils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;

public class PerChgTplTerminationUtils {

    private static final Log LOG = LogFactory.getLog(PerChgTplTerminationUtils.class);

    public static boolean callBizService(String appId, String serviceName, String methodName, Map<String, Object> param) {
        LOG.info("callBizService appId:{},serviceName:{},methodName:{},param:{}",
                new Object[]{appId, serviceName, methodName, param.toString()});
        //noinspection unchecked
        Map<String, Object> response = (Map<String, Object>) HRMServiceHelper.invokeHRService(appId, serviceName, methodName, new Object[]{param});
        LOG.info("callBizService response:{}", response);
        //api接口没有实现兼容
        if (HRMapUtils.isEmpty(response)) {
            return true;
        }

        // Only an explicit Boolean false in success fails the call. An empty reply, a missing key
        // or a non-Boolean value all count as success.
        if (response.containsKey("success") && response.get("success") instanceof Boolean) {
            return (boolean) response.get("success");
        }
        return true;
    }


    public static Map<String, Object> buildBillParams(DynamicObject bill) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("employee_id", bill.getLong("bb_em_tid.id"));
        params.put("assignment_id", bill.getLong("bb_a_tid.id"));
        params.put("alaborrelstatus_id", bill.getLong("ba_e_laborrelstatus.id"));
        // The contract end date is the day before the bill's effective date, while effecttime
        // carries the effective date itself.
        params.put("contractenddate", HRDateTimeUtils.addDay(bill.getDate("b_effectivedate"), -1L));
        params.put("effecttime", bill.getDate("b_effectivedate"));
        LOG.info("buildCallBizRequestParams:{}", params.toString());
        return params;
    }

    /**
     * 构造终止调劳动合同参数
     */
    public static Map<String, Object> buildContractParams(DynamicObject bill) {
        Map<String, Object> paramsMap = new HashMap<>(16);
        // The employee id goes into a one-element mutable list. The protocol types and the cause
        // id are the same for every bill.
        paramsMap.put("employeeIds", Lists.newArrayList(bill.getLong("bb_em_tid.id")));
        paramsMap.put("protocolTypes", ImmutableList.of("1", "2"));
        paramsMap.put("terminateCauseId", 1020L);
        return paramsMap;
    }


}
