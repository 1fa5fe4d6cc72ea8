/*
 * Resolves per-entity function version settings, reading them through
 * IFunctionVersionDomainService's cached queries. getTargetPage uses the config's entry rows to
 * map a function code to a layout entity, and the three-argument form builds on the two-argument
 * one. Version lookups default to 0 for entities without a config.
 */
package kd.hr.hpfs.business.application.service.config.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.application.service.config.IFunctionVersionApplicationService;
import kd.hr.hpfs.business.domain.config.service.IFunctionVersionDomainService;

public class FunctionVersionApplicationServiceImpl implements IFunctionVersionApplicationService {

    /**
     * Carries the entity and version, plus the entry fields that getTargetPage scans.
     */
    private static final String CONFIG_SELECT_FIELDS = "entityobject,version,entryentity.functioncode,entryentity.layoutentity";

    @Override
    public DynamicObject getFunctionVersionCtrConfig(String entityNum) {
        return IFunctionVersionDomainService.getInstance().getSingleFromCache(CONFIG_SELECT_FIELDS, new QFilter("entityobject.number", "=", entityNum));
    }

    /**
     * Falls back to entityNum when the function code is empty, no config exists, no entry matches,
     * or the matching entry has no layout number; the first matching entry wins. For example, an
     * entry with functioncode f1 and layout page_x turns (e, f1) into page_x, while (e, f2) stays
     * e.
     */
    @Override
    public String getTargetPage(String entityNum, String functionCode) {
        if (HRStringUtils.isEmpty(functionCode)) {
            return entityNum;
        }
        DynamicObject config = getFunctionVersionCtrConfig(entityNum);
        if (HRObjectUtils.isEmpty(config)) {
            return entityNum;
        }
        return Optional.ofNullable(config.getDynamicObjectCollection("entryentity"))
                .flatMap(entries -> entries.stream()
                        .filter(item -> functionCode.equals(item.getString("functioncode")))
                        .findFirst()
                ).map(entry -> entry.getString("layoutentity.number"))
                .filter(HRStringUtils::isNotEmpty)
                .orElse(entityNum);
    }

    @Override
    public String getTargetPage(String virtualEntityNum, String entityNum, String functionCode) {
        // When there is no mapping, the lookup on the virtual entity returns virtualEntityNum
        // unchanged, and that value is then swapped for the real entity; so (v, e, f1) gives the
        // mapped layout or, lacking one, e.
        String targetPage = getTargetPage(virtualEntityNum, functionCode);
        if (HRStringUtils.equals(virtualEntityNum, targetPage)) {
            return entityNum;
        }
        return targetPage;
    }

    @Override
    public String getCurrentEffectVersion(String entityNum) {
        // Empty input yields null, while an entity with no config yields "0", so callers can tell
        // the two apart.
        if (HRStringUtils.isEmpty(entityNum)) {
            return null;
        }
        DynamicObject config = IFunctionVersionDomainService.getInstance().getSingleFromCache("version", new QFilter("entityobject.number", "=", entityNum));
        if (HRObjectUtils.isEmpty(config)) {
            return "0";
        }
        return config.getString("version");
    }

    @Override
    public Map<String, String> batchGetCurrentEffectVersion(List<String> entityNumbers) {
        if (CollectionUtils.isEmpty(entityNumbers)) {
            return Collections.emptyMap();
        }
        String selectFields = "entityobject.number,version";
        // One in query covers all names instead of one cache read per entity.
        DynamicObject[] configs = IFunctionVersionDomainService.getInstance().queryFromCache(selectFields, new QFilter("entityobject.number", "in", entityNumbers));
        Map<String, String> resultMap = new HashMap<>(entityNumbers.size());
        if (configs != null) {
            for (DynamicObject config : configs) {
                resultMap.put(config.getString("entityobject.number"), config.getString("version"));
            }
        }
        // Entities missing from the result get "0", matching the single-entity method; duplicate
        // input names collapse to one key.
        for (String entityNum : entityNumbers) {
            resultMap.putIfAbsent(entityNum, "0");
        }

        return resultMap;
    }
}
