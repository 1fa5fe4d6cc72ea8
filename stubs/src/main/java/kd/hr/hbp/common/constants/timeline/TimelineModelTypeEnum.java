// Stand-in of the platform class kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum: timeline model types of person-file entities.
package kd.hr.hbp.common.constants.timeline;

public enum TimelineModelTypeEnum {
    INTERRUPTION_OVERLAP("3");

    private final String type;

    TimelineModelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
