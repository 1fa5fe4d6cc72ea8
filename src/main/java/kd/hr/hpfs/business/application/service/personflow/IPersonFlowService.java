/*
 * Contract for person-flow subjects: one method builds rows from a change record and reports
 * success or an error message, the other retries rows whose completion did not succeed.
 */
package kd.hr.hpfs.business.application.service.personflow;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.hr.hpfs.business.application.service.personflow.impl.PersonFlowServiceImpl;

/**
 * @Description: 人员流动科目相关接口
 */
public interface IPersonFlowService {

    /**
     * 人员流动科目实例
     * @return
     */
    static IPersonFlowService getInstance(){
        // Creates a new PersonFlowServiceImpl on every call instead of sharing one instance.
        return new PersonFlowServiceImpl();
    }

    /**
     * 生成人员流动科目服务接口
     * @param param
     * @return
     */
    Tuple<Boolean, String> generatePersonFlow(Map<String, Object> param);

    /**
     * 满足条件但是未完成人员信息补全的人员流动科目，进行重新补全
     */
    public void completePersonFlow();
}
