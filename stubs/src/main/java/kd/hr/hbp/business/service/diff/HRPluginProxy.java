// Stand-in of the platform class kd.hr.hbp.business.service.diff.HRPluginProxy: calls each registered plug-in of an extension point.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final List<T> plugins;

    HRPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** Calls the function on every plug-in in order and gives their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
