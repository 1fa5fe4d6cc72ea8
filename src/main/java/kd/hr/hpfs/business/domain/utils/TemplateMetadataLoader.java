/*
 * Caches entity types and form control names by entity number for the life of one loader instance,
 * so repeated lookups read the metadata once.
 */
package kd.hr.hpfs.business.domain.utils;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 加载实体信息
 */
public class TemplateMetadataLoader {
    private final Map<String, MainEntityType> entityTypeCache = new HashMap<>();

    private final Map<String, Map<String, String>> formControlNameCache = new HashMap<>();

    public MainEntityType getMainEntityType(String entityNumber) {
        // computeIfAbsent stores nothing when the loader returns null, so an unknown entity is
        // looked up again on every call.
        return entityTypeCache.computeIfAbsent(entityNumber, EntityMetadataCache::getDataEntityType);
    }

    public Map<String, String> getFormControlNameMap(String entityNumber) {
        return formControlNameCache.computeIfAbsent(entityNumber, this::loadFormControlNameMap);
    }

    private Map<String, String> loadFormControlNameMap(String entityNumber) {
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        if (HRStringUtils.isEmpty(id)) {
            // This empty map is cached like any other, so a form without metadata is not read
            // again. Callers must not add to the returned map.
            return Collections.emptyMap();
        }
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        if (formMeta == null) {
            return Collections.emptyMap();
        }
        List<ControlAp<?>> items = formMeta.getItems();
        Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(items.size());
        items.forEach(item -> {
            String key = item.getKey();
            // Controls without a name map to a null value, so a present key does not promise a
            // name.
            String name = Objects.nonNull(item.getName()) ?
                    item.getName().getLocaleValue() :
                    null;
            nameMap.put(key, name);
        });
        return nameMap;
    }


}
