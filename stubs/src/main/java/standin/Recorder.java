// Stand-in internals: what the stand-ins did on the side (operations, messages, jobs, forms), for the start to print.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Recorder {
    private static final List<Map<String, Object>> EVENTS = new ArrayList<>();

    private Recorder() {
    }

    public static synchronized void record(String kind, Object detail) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("kind", kind);
        event.put("detail", detail);
        EVENTS.add(event);
    }

    public static synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(EVENTS);
    }

    /** The recorded details of one kind, in order. */
    public static synchronized List<Object> of(String kind) {
        List<Object> details = new ArrayList<>();
        for (Map<String, Object> event : EVENTS) {
            if (kind.equals(event.get("kind"))) {
                details.add(event.get("detail"));
            }
        }
        return details;
    }

    public static synchronized void clear() {
        EVENTS.clear();
    }
}
