// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.extpoint.HRMessageBeforeSendEventArgs: the request and built message; a plug-in may cancel.
package kd.sdk.hr.hpfs.business.message.extpoint;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.hr.hpfs.business.message.HRMessageRequest;

public class HRMessageBeforeSendEventArgs {
    private final HRMessageRequest request;
    private final MessageInfo messageInfo;
    private boolean cancel;

    public HRMessageBeforeSendEventArgs(HRMessageRequest request, MessageInfo messageInfo) {
        this.request = request;
        this.messageInfo = messageInfo;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
