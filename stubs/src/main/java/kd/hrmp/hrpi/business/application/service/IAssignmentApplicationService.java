// Stand-in of the platform interface kd.hrmp.hrpi.business.application.service.IAssignmentApplicationService: the hrpi assignment service; answered by standin.svc.hrpi.
package kd.hrmp.hrpi.business.application.service;

import java.util.List;
import java.util.Map;

import standin.Services;

public interface IAssignmentApplicationService {

    @SuppressWarnings("unchecked")
    static IAssignmentApplicationService getInstance() {
        return assignmentIds -> (Map<Long, Map<String, Object>>) Services.invoke("hrpi",
                "IAssignmentApplicationService", "queryCardFields", new Object[]{assignmentIds});
    }

    Map<Long, Map<String, Object>> queryCardFields(List<Long> assignmentIds);
}
