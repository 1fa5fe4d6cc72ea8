/*
 * Collects missing-field messages into a set the caller supplies, and keeps writing to that set
 * after construction.
 */
package kd.hr.hpfs.business.domain.utils;

import kd.hr.hbp.common.util.HRMapUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

public class ValidateHelper<T> {

    private final Set<String> errSet;

    private ValidateHelper(Set<String> errList) {
        this.errSet = errList;
    }

    public static ValidateHelper getInstance(Set<String> errList) {
        return new ValidateHelper<>(errList);
    }

    /**
     * For each key, null, an empty collection, an empty map or an empty string counts as missing
     * and adds one localized message naming the key. The predicate itself always returns false, so
     * results come only from the set.
     */
    public Predicate<Map> validateMustInput(String... keys) {
        return (map -> {
            Arrays.asList(keys).forEach(oneKey -> {
                if (null == map.get(oneKey) ||
                        (map.get(oneKey) instanceof Collection && CollectionUtils.isEmpty((Collection) map.get(oneKey))) ||
                        (map.get(oneKey) instanceof Map && HRMapUtils.isEmpty((Map) map.get(oneKey))) ||
                        (map.get(oneKey) instanceof String && StringUtils.isEmpty(map.get(oneKey)))) {
                    errSet.add(ResManager.loadKDString("入参“%s”必填，请检查请求参数；", "ValidateHelper_0", "hrmp-hrpi-business", new Object[]{oneKey}));
                }
            });
            return false;
        });
    }

}
