// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.extpoint.HRMessageAfterSendEventArgs: the request and the send result.
package kd.sdk.hr.hpfs.business.message.extpoint;

import kd.sdk.hr.hpfs.business.message.HRMessageRequest;
import kd.sdk.hr.hpfs.business.message.HRMessageResult;

public class HRMessageAfterSendEventArgs {
    private final HRMessageRequest request;
    private final HRMessageResult result;

    public HRMessageAfterSendEventArgs(HRMessageRequest request, HRMessageResult result) {
        this.request = request;
        this.result = result;
    }
}
