// Stand-in of the platform class kd.bos.service.upgrade.UpgradeResult: the level and log an upgrade step reports.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private String el;
    private String log;

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
