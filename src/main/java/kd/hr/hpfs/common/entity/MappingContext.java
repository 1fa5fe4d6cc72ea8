/*
 * The re-onboarding mapping of one change action, read from the candidate ("_c") rows of the
 * action's file mapping (hpfs_filemapmanager). Each entryentity_c row pairs a candidate (hcf)
 * entity, sourceentity_c, with a person-file (hrpi) entity, targetentity_c; its subentryentity_c
 * rows pair a candidate field, sourcefieldtag_c (inside the entry sourceentrykey_c when that is
 * set), with a person-file field, targetfieldnew_c. Only rows flagged loadpersoninfo_c, which
 * load person data into the candidate, and that are not the primary-key row, are used.
 */
package kd.hr.hpfs.common.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class MappingContext {

    /**
     * Key of the field map under which the Base64-serialised entry mapping travels.
     */
    private static final String ENTRY_KEY = "entryentity";

    private Long chgActionId;

    /**
     * hrpi实体编码
     */
    private final Set<String> personEntityNumbers = new LinkedHashSet<>();

    /**
     * hcf实体编码 -> hrpi实体编码
     */
    private final Map<String, Set<String>> entityNumberMap = new LinkedHashMap<>();

    /**
     * hcf实体编码 -> hrpi实体编码 -> (hcf字段 -> hrpi字段)
     */
    private final Map<String, Map<String, Map<String, String>>> entityNumberFieldMap = new HashMap<>();

    public Long getChgActionId() {
        return chgActionId;
    }

    public Collection<String> getPersonEntityNumbers() {
        return personEntityNumbers;
    }

    public Map<String, Set<String>> getEntityNumberMap() {
        return entityNumberMap;
    }

    public Map<String, Map<String, Map<String, String>>> getEntityNumberFieldMap() {
        return entityNumberFieldMap;
    }

    public static class MappingContextBuilder {

        private final MappingContext context = new MappingContext();

        private DynamicObject fileMapping;

        public static MappingContextBuilder create() {
            return new MappingContextBuilder();
        }

        /**
         * Takes the action's id and loads its file mapping with entries and sub-entries.
         */
        public MappingContextBuilder initContext(DynamicObject chgAction) {
            context.chgActionId = chgAction.getLong("id");
            DynamicObject fileMappingRef = chgAction.getDynamicObject("filemapping");
            if (fileMappingRef != null && fileMappingRef.getLong("id") != 0L) {
                fileMapping = new HRBaseServiceHelper("hpfs_filemapmanager")
                        .loadDynamicObject(new QFilter("id", "=", fileMappingRef.getLong("id")));
            }
            return this;
        }

        public MappingContextBuilder analyseMapping() {
            if (fileMapping == null) {
                return this;
            }
            // hcf -> hrpi -> entry key -> (hcf entry field -> hrpi entry field), serialised at the end
            Map<String, Map<String, HashMap<String, HashMap<String, String>>>> entryFieldMaps = new HashMap<>();
            DynamicObjectCollection entryCol = fileMapping.getDynamicObjectCollection("entryentity_c");
            for (DynamicObject entry : entryCol) {
                String hcfEntityNumber = getEntityNumber(entry, "sourceentity_c");
                String hrpiEntityNumber = getEntityNumber(entry, "targetentity_c");
                if (HRStringUtils.isEmpty(hcfEntityNumber) || HRStringUtils.isEmpty(hrpiEntityNumber)) {
                    continue;
                }
                context.personEntityNumbers.add(hrpiEntityNumber);
                context.entityNumberMap.computeIfAbsent(hcfEntityNumber, k -> new LinkedHashSet<>()).add(hrpiEntityNumber);
                Map<String, String> fieldMap = context.entityNumberFieldMap
                        .computeIfAbsent(hcfEntityNumber, k -> new HashMap<>())
                        .computeIfAbsent(hrpiEntityNumber, k -> new HashMap<>());
                for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentryentity_c")) {
                    if (!subEntry.getBoolean("loadpersoninfo_c") || "1".equals(subEntry.getString("ispkid_c"))) {
                        continue;
                    }
                    String hcfField = subEntry.getString("sourcefieldtag_c");
                    String hrpiField = subEntry.getString("targetfieldnew_c.number");
                    if (HRStringUtils.isEmpty(hcfField) || HRStringUtils.isEmpty(hrpiField)) {
                        continue;
                    }
                    String entryKey = subEntry.getString("sourceentrykey_c");
                    if (HRStringUtils.isEmpty(entryKey)) {
                        fieldMap.put(hcfField, hrpiField);
                    } else {
                        entryFieldMaps.computeIfAbsent(hcfEntityNumber, k -> new HashMap<>())
                                .computeIfAbsent(hrpiEntityNumber, k -> new HashMap<>())
                                .computeIfAbsent(entryKey, k -> new HashMap<>())
                                .put(hcfField, hrpiField);
                    }
                }
            }
            entryFieldMaps.forEach((hcfEntityNumber, hrpiMap) -> hrpiMap.forEach((hrpiEntityNumber, entryFieldMap) ->
                    context.entityNumberFieldMap.get(hcfEntityNumber).get(hrpiEntityNumber)
                            .put(ENTRY_KEY, SerializationUtils.serializeToBase64(entryFieldMap))));
            return this;
        }

        public MappingContext build() {
            return context;
        }

        /**
         * The entity number of an entity-object reference, set either as the object or as its number.
         */
        private static String getEntityNumber(DynamicObject row, String field) {
            String number = row.getString(field + ".number");
            if (HRStringUtils.isEmpty(number)) {
                number = row.getString(field + "_id");
            }
            return number;
        }
    }
}
