// Stand-in of the platform class kd.bos.schedule.api.ScheduleMsgInfo: notification settings a schedule hands its jobs.
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScheduleMsgInfo {
    private long schPrincipal;
    private long msgreceiver;
    private boolean failNotify;
    private boolean successNotify;
    private String notifyType;
    private String msgContent;
    private boolean timeOut;

    public void setSchPrincipal(long schPrincipal) {
        this.schPrincipal = schPrincipal;
    }

    public void setMsgreceiver(long msgreceiver) {
        this.msgreceiver = msgreceiver;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    /** The settings as a map, for the record of a dispatched job. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("schPrincipal", schPrincipal);
        map.put("msgreceiver", msgreceiver);
        map.put("failNotify", failNotify);
        map.put("successNotify", successNotify);
        map.put("notifyType", notifyType);
        map.put("msgContent", msgContent);
        map.put("timeOut", timeOut);
        return map;
    }
}
