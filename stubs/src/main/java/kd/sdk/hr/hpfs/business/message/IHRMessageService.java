// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.IHRMessageService: the HR message service contract.
package kd.sdk.hr.hpfs.business.message;

import java.util.List;
import java.util.Map;

public interface IHRMessageService {

    HRMessageResult send(HRMessageRequest request);

    Map<Long, HRMessageResult> batchSend(List<HRMessageRequest> requests);

    void retractMessage(Long messageId);

    void deleteMessage(Long messageId);

    String resolveTemplateNumber(String appId, String sceneNumber, String buNumber, Map<String, Object> context);
}
