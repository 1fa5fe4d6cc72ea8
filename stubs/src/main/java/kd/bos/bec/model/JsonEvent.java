// Stand-in of the platform class kd.bos.bec.model.JsonEvent: a business event whose payload is JSON text.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {

    private String source;

    public JsonEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
