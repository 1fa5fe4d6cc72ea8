// Stand-in of the platform class kd.bos.bec.model.KDBizEvent: a business event with its id and number.
package kd.bos.bec.model;

public class KDBizEvent {

    private long eventId;
    private String eventNumber;

    public long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }
}
