// Stand-in of the platform class kd.hr.hbp.business.service.diff.HRPlugInProxyFactory: a proxy over the extension plug-ins registered for an extension point.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPlugInProxyFactory {

    /**
     * The enabled plug-ins stored for the extension point (entity standin_extplugin: extpoint,
     * pluginclass, enable "1"), in seq order, each a new instance of its class. None stored is the
     * normal case: the proxy then calls nothing.
     */
    public static <T> HRPluginProxy<T> create(Object context, Class<T> type, String extPoint, Object filter) {
        DynamicObject[] rows = new HRBaseServiceHelper("standin_extplugin").query("pluginclass",
                new QFilter[]{new QFilter("extpoint", "=", extPoint), new QFilter("enable", "=", "1")}, "seq asc");
        List<T> plugins = new ArrayList<>();
        for (DynamicObject row : rows) {
            try {
                plugins.add(type.cast(Class.forName(row.getString("pluginclass")).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("stand-in: cannot make plug-in " + row.getString("pluginclass"), e);
            }
        }
        return new HRPluginProxy<>(plugins);
    }
}
