// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.extpoint.HRMessageAfterSendEventArgs: what a plug-in gets after a send.
package kd.sdk.hr.hpfs.business.message.extpoint;

import kd.sdk.hr.hpfs.business.message.HRMessageRequest;
import kd.sdk.hr.hpfs.business.message.HRMessageResult;

public class HRMessageAfterSendEventArgs {
    /** No plug-in reads the request or the result, so neither is kept. */
    public HRMessageAfterSendEventArgs(HRMessageRequest request, HRMessageResult result) {
    }
}
