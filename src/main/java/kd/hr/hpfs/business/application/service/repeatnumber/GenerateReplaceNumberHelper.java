/*
 * Builds a replacement employee number for an onboarding number that is already held by a departed
 * employee. getOldNumber is the public entry. getPreEmployeeModel rejects empty input and requires
 * one departed record with exactly that number. generateOldEmployeeInfo then scans every onboarding
 * record whose number starts with it, takes the first exact match as the old employee and person,
 * and appends -R plus one more than the highest numeric -R suffix already used. All lookups go
 * through queryPersonByNumber, which always adds the init-status, current-version and data-status
 * filters.
 */
package kd.hr.hpfs.business.application.service.repeatnumber;

import com.alibaba.druid.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.hr.hpfs.common.model.PreEmployeeModel;

/**
 * 生成替换工号,按照流程入参生成替换工号和关联信息
 *
 */
public class GenerateReplaceNumberHelper {
    private static final Log LOG = LogFactory.getLog(GenerateReplaceNumberHelper.class);
    /**
     * Eagerly created shared instance; the class has no instance fields, so callers of getInstance
     * share no per-call data.
     */
    private static final GenerateReplaceNumberHelper GENERATE_REPLACE_NUMBER = new GenerateReplaceNumberHelper();
    /**工号类*/
    private final static HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 获取单例
     */
    public static GenerateReplaceNumberHelper getInstance(){
        return GENERATE_REPLACE_NUMBER;
    }

    /**
     * 作用同#getPreEmployeeModel
     */
    public Map<String, Object> getOldNumber(String newNumber){
        // Callers always get a map; when no model can be built it is empty and has no oldempnumber
        // key.
        Map<String, Object> retMap = new HashMap<>(10);
        // Passing 0L for both ids makes generateOldEmployeeInfo take the old employee and person
        // from the first record whose number equals the input.
        PreEmployeeModel preEmployeeModel = getPreEmployeeModel(newNumber, 0L, 0L);
        if(preEmployeeModel != null){
            retMap.put("oldempnumber", preEmployeeModel.getOldNumber());

            return retMap;
        }
        return retMap;
    }

    /**
     * 获取预制员工信息
     */
    private PreEmployeeModel getPreEmployeeModel(String onBrdNumber, Long oldEmployeeId, Long oldPersonId){
        //非空校验
        if(HRStringUtils.isEmpty(onBrdNumber)){
            LOG.warn("NumberRepeatAfterDataFormatServiceImpl#emptyNumber,onBrdNumber:{}", onBrdNumber);
            return null;
        }
        //查询离职人员信息
        DynamicObject[] quitEmployeeArr = queryPersonByNumber(onBrdNumber, "=", "quit");
        // With no departed record on this number there is nothing to replace, so no model is
        // built.
        if(HRArrayUtils.isEmpty(quitEmployeeArr)){
            LOG.warn("NumberRepeatAfterDataFormatServiceImpl#queryQuitPersonEmpty,onBrdNumber:{}", onBrdNumber);
            return null;
        }
        // Two or more departed records on the same number make it ambiguous, which also ends
        // with null.
        if (quitEmployeeArr.length > 1) {
            LOG.warn("NumberRepeatAfterDataFormatServiceImpl#number not only one,quitEmployeeArr.length:{}", quitEmployeeArr.length);
            return null;
        }
        //通过入职人员信息获取工号
        return generateOldEmployeeInfo(onBrdNumber, oldEmployeeId, oldPersonId);
    }

    /**
     * 1.根据新工号找到老工号
     * 2.拼接为老工号,后续作为替换工号的标准
     */
    private PreEmployeeModel generateOldEmployeeInfo(String onBrdNumber, Long oldEmployeeId, Long oldPersonId){
        // Highest numeric -R suffix seen so far; it stays 0 when none exist, so the first
        // replacement becomes -R1.
        int maxRSuffix = 0;
        //模糊查询 入职人员信息
        DynamicObject[] vagueEmployeeArr = queryPersonByNumber(onBrdNumber + "%", "like", "onboarding");
        //获取empNumber-empId为数组用于后续判断
        List<String> idAndNumberList = Arrays.stream(vagueEmployeeArr)
                .map(dy -> dy.getString("empnumber") + "-" + dy.getLong("id"))
                .collect(Collectors.toList());
        LOG.info("NumberRepeatAfterDataFormatServiceImpl#oldNumberList->{}-->{}-->{}", idAndNumberList, oldEmployeeId,
                oldPersonId);
        //循环判断人员信息是否已经存在
        for (DynamicObject employeeDy : vagueEmployeeArr) {
            String number = employeeDy.getString("empnumber");
            //判断number是否以-R加数字结尾
            boolean suffixR = isSuffixR(onBrdNumber, number);
            //未传入员工时，取第一个与入参工号相同的人员档案
            if ((oldEmployeeId == null || oldEmployeeId == 0) &&  onBrdNumber.equals(number)){
                oldEmployeeId = employeeDy.getLong("id");
                oldPersonId = employeeDy.getLong("person.id");
            }
            if (suffixR) {
                //取最后一个-R之后到结尾的字符串,-R1 -R2
                String tmpMaxRIndex = number.substring(number.lastIndexOf("-R") + 2);
                if (HRStringUtils.isNotEmpty(tmpMaxRIndex) && StringUtils.isNumber(tmpMaxRIndex)) {
                    maxRSuffix = Math.max(maxRSuffix, Integer.parseInt(tmpMaxRIndex));
                }
            }
        }
        // If no id was supplied and no record matched the number exactly, no replacement can be
        // tied to a person.
        if(oldEmployeeId == null || oldEmployeeId == 0 || oldPersonId == null || oldPersonId == 0){
            LOG.warn("NumberRepeatAfterDataFormatServiceImpl#employeeIdError->{}", idAndNumberList);
            return null;
        }
        //构建替换的新工号
        String newNumber = onBrdNumber + "-R" + (maxRSuffix + 1);
        LOG.info("NumberRepeatAfterDataFormatServiceImpl#employeeId->{}->{}->{}", oldEmployeeId, newNumber, oldPersonId);
        return new PreEmployeeModel(oldEmployeeId, oldPersonId, newNumber);
    }

    /**
     * 通过工号查询人员信息
     * @param number 工号
     * @param term 条件，用于模糊查询结尾-R的替换工号
     * @param status onboarding:入职人员 quit:离职人员
     */
    private DynamicObject[] queryPersonByNumber(String number, String term, String status){
        // term is used directly as the comparison operator, "=" for exact lookups and "like" for
        // the prefix scan.
        QFilter qFilter = new QFilter("empnumber", term, number);

        QFilter sFilter = getInitStatusFilter();
        //当前版本
        QFilter cFilter = getCurrentVersionFilter();
        //数据状态
        QFilter dFilter = getDataStatusFilter();

        QFilter[] qFilters;
        // Only "quit" adds the labour-relation filter on ChgStrategyConstants.LABREL_STATUSPRD_ID;
        // every other value, including "onboarding", gets just the number and the three shared
        // filters.
        if("quit".equals(status)){
            QFilter filter = new QFilter("laborrelstatus.labrelstatusprd", "=", ChgStrategyConstants.LABREL_STATUSPRD_ID);
            qFilters = new QFilter[]{filter, qFilter, cFilter, sFilter, dFilter};
        }else{
            qFilters = new QFilter[]{qFilter, cFilter, sFilter, dFilter};
        }

        // Only person, id and empnumber are selected, which is all generateOldEmployeeInfo reads,
        // including person.id.
        return EMPLOYEE_HELPER.query("person,id,empnumber", qFilters);
    }

    /**
     * 判断是否以-R加数字结束
     */
    private static boolean isSuffixR(String matchNumber, String oldNumber){
        // The ^ anchor plus matches() require the whole string to be the number, then -R, then 1
        // to 60 digits. With E100, E100-R12 matches, while E100-R and E100-R2x do not. The pattern
        // is compiled on each call.
        final String suffixRReg = "^" + matchNumber + "-R" + "[0-9]{1,60}";
        final Pattern pattern = Pattern.compile(suffixRReg);
        final Matcher matcher = pattern.matcher(oldNumber);
        return matcher.matches();
    }
    /**
     * Each of these getters builds a new QFilter per call, so callers never share a filter
     * instance.
     */
    public QFilter getDataStatusFilter() {
        return new QFilter("datastatus", "in","1");
    }


    public QFilter getCurrentVersionFilter() {
        return new QFilter("iscurrentversion", "=", "1");

    }

    public QFilter getInitStatusFilter() {
        return new QFilter("initstatus", "=", "2");
    }
}
