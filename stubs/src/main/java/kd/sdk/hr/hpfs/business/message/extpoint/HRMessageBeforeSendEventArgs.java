// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.extpoint.HRMessageBeforeSendEventArgs: a plug-in may cancel the send.
package kd.sdk.hr.hpfs.business.message.extpoint;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.hr.hpfs.business.message.HRMessageRequest;

public class HRMessageBeforeSendEventArgs {
    private boolean cancel;

    /** No plug-in reads the request or the message, so neither is kept. */
    public HRMessageBeforeSendEventArgs(HRMessageRequest request, MessageInfo messageInfo) {
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
