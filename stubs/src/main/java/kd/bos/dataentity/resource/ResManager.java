// Stand-in of the platform class kd.bos.dataentity.resource.ResManager: returns the default text, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.Locale;

public final class ResManager {

    private ResManager() {
    }

    /**
     * The text itself when there are no arguments; otherwise the text formatted with them, by
     * String.format when it holds "%" placeholders, else by MessageFormat ("{0}").
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%")) {
            return String.format(Locale.ROOT, text, args);
        }
        return new MessageFormat(text, Locale.ROOT).format(args);
    }
}
