/*
 * Builds the comma-separated list of property names to select for an entity, taken from its
 * runtime metadata. A property is skipped when it is in the ignore set, ends in _id, is named
 * multilanguagetext or has no alias.
 */
package kd.hr.hpfs.business.domain.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PersonGenericUtil {

    private static final Log LOG = LogFactory.getLog(PersonGenericUtil.class);

    public static String getAllProps(String actionEntityName, Set<String> ignoreKey) {
        // An empty non-null set is filled with the default audit and version fields, which changes
        // the caller's set. A non-empty set is used as it is.
        if(ignoreKey != null && ignoreKey.size() == 0){
            List<String> ignoreList = Arrays.asList("masterid", "creator", "createtime",
                    "modifier", "modifytime", "disabler", "disabledate");
            ignoreKey.addAll(ignoreList);
        }
        String propString = null;

        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(actionEntityName);
            if (null != dataEntityType) {
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                List<String> propList = new ArrayList<>(properties.size());
                for (IDataEntityProperty property : dataEntityType.getProperties()) {
                    if (shouldKeepField(property.getName(), ignoreKey)
                            && !HRStringUtils.isEmpty(property.getAlias())) {
                        propList.add(property.getName());
                    }
                }
                propString = String.join(",", propList);
            }
        } catch (Exception ex) {
            // Any failure while reading metadata surfaces as a business exception with a localized
            // message.
            throw new KDBizException(ResManager.loadKDString("获取属性失败。", "DynamicTransformUtil_1", "hrmp-hrpi-business", new Object[0]));
        }
        // An unknown entity leaves propString null, so the caller falls back to selecting only id.
        return propString == null ? "id" : propString;
    }

    private static boolean shouldKeepField(String propName, Set<String> ignoreSet) {
        // Returns true for a property that is kept. For example, creator is dropped once the
        // defaults are added, and dept_id is always dropped. A null set ignores no name.
        return (ignoreSet == null || !ignoreSet.contains(propName)) && (!propName.endsWith("_id")) && !propName.equals("multilanguagetext");
    }
}
